package com.belmerel.meet;

import com.belmerel.meet.xml.XmlApiError;
import com.belmerel.meet.xml.XmlApiParam;
import com.belmerel.meet.xml.XmlBriefGetOk;
import com.belmerel.meet.xml.XmlBriefGetParam;
import com.belmerel.meet.xml.XmlUserLoginOk;
import com.belmerel.meet.xml.XmlUserLoginParam;
import com.belmerel.meet.xml.XmlUserLoginParamCoovilmeet;
import com.belmerel.meet.xml.XmlUserLoginParamFacebook;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The server's rules that the gate's login relies on, spoken to over HTTP as the app does. */
public class ServerRulesTest extends AppTest {

	/** Posts the param signed by CClient.callAPI's rule; answers the Ok object or the XmlApiError. */
	private static Object call(String name, XmlApiParam param, Class<?> okType, Long myUserId, String token) throws Exception {
		String answer = post(name, param, myUserId, token);
		try {
			return new Persister().read(okType, answer);
		} catch (Exception e) {
			return new Persister().read(XmlApiError.class, answer);
		}
	}

	private static Object facebookLogin(String account, String gender, Integer birthYear) throws Exception {
		XmlUserLoginParam p = new XmlUserLoginParam();
		p.langCode = "en";
		p.facebook = new XmlUserLoginParamFacebook();
		p.facebook.fbAccessToken = "standin:facebook:" + account + ":nonce" + System.nanoTime();
		p.facebook.gender = gender;
		p.facebook.birthYear = birthYear;
		return call("user/login", p, XmlUserLoginOk.class, null, null);
	}

	private static void assertDenied(String extra, Object answer) {
		assertTrue(String.valueOf(answer), answer instanceof XmlApiError);
		assertEquals("Access Denied", ((XmlApiError) answer).errorReason);
		assertEquals(extra, ((XmlApiError) answer).errorExtra);
	}

	@Test
	public void loginAsksGenderThenBirthYearRefusesMinorsAndTokensAreSignedAndUsedOnce() throws Exception {
		String account = newAccount();
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		assertDenied("Gender Unknown", facebookLogin(account, null, null));
		assertDenied("Birth Year Unknown", facebookLogin(account, "Male", null));
		assertDenied("Too Young", facebookLogin(account, "Male", thisYear - 15));
		// A refused minor leaves no account behind: the questions come again.
		assertDenied("Gender Unknown", facebookLogin(account, null, null));

		XmlUserLoginOk first = (XmlUserLoginOk) facebookLogin(account, "Male", thisYear - 30);
		assertTrue(first.isNewUser);
		XmlUserLoginOk again = (XmlUserLoginOk) facebookLogin(account, null, null);
		assertFalse(again.isNewUser);
		assertEquals(first.myUserId, again.myUserId);

		// Calls are signed with the token; a key made with another token is refused.
		XmlBriefGetParam brief = new XmlBriefGetParam();
		brief.userId = again.myUserId;
		assertTrue(call("brief/get", brief, XmlBriefGetOk.class, again.myUserId, again.token) instanceof XmlBriefGetOk);
		assertDenied("Invalid Secure Key", call("brief/get", brief, XmlBriefGetOk.class, again.myUserId, again.token + "x"));

		// The app's token logs in once and is then replaced by the new one.
		XmlUserLoginParam byToken = new XmlUserLoginParam();
		byToken.coovilmeet = new XmlUserLoginParamCoovilmeet();
		byToken.coovilmeet.token = again.token;
		XmlUserLoginOk renewed = (XmlUserLoginOk) call("user/login", byToken, XmlUserLoginOk.class, null, null);
		assertEquals(again.myUserId, renewed.myUserId);
		assertNotEquals(again.token, renewed.token);
		byToken.coovilmeet.token = again.token;
		assertDenied("Invalid Token", call("user/login", byToken, XmlUserLoginOk.class, null, null));
	}
}
