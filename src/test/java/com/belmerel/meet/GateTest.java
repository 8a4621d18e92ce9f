package com.belmerel.meet;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.belmerel.meet.activity.CGateActivity;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CSettingActivity;
import com.belmerel.meet.activity.CWebActivity;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.control.CLoginButton;
import com.belmerel.meet.db.DbMedia;
import com.belmerel.meet.db.DbSetting;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.SignInActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import meetserver.MeetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GateTest extends AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Forgets the screens started so far (e.g. the main screen's permission request), so nextActivity sees the next one. */
	private static void forgetStarted() {
		while (shadowOf(CApp.getInstance()).getNextStartedActivity() != null) {
			// dropped
		}
	}

	private static CGateActivity startGate() {
		forgetStarted();
		return Robolectric.buildActivity(CGateActivity.class).setup().get();
	}

	private static List<Integer> buttonKinds(CGateActivity gate) {
		List<Integer> kinds = new ArrayList<>();
		ViewGroup pager = gate.findViewById(R.id.login_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof CLoginButton) {
				kinds.add(((CLoginButton) pager.getChildAt(i)).getLoginKind());
			}
		}
		return kinds;
	}

	/** Taps the provider's button; kinds: 0 Facebook, 1 Google, 2 Kakao, 3 Naver. */
	private static void tapLogin(CGateActivity gate, int kind) {
		ViewGroup pager = gate.findViewById(R.id.login_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof CLoginButton && ((CLoginButton) pager.getChildAt(i)).getLoginKind() == kind) {
				tap(((CLoginButton) pager.getChildAt(i)).bgr_imageview);
				return;
			}
		}
		throw new AssertionError("no login button of kind " + kind);
	}

	private static void answerGenderAndYear(boolean male, int birthYear) {
		tapInDialog(str(male ? R.string.male : R.string.female));
		tapInDialog(str(R.string.yes));
		((CAlertView) dialogWith(str(R.string.input_birthyear))).getEditText().setText(String.valueOf(birthYear));
		tapInDialog(str(R.string.done));
	}

	/** Signs a new Google account in: the sign-in screen's result is handed back to the gate. */
	private static CMainActivity loginWithGoogle() {
		System.setProperty("standin.google.account", "guser" + System.nanoTime());
		CGateActivity gate = startGate();
		tapLogin(gate, 1);
		tapInDialog(str(R.string.agree));
		waitFor(() -> shadowOf(gate).peekNextStartedActivityForResult() != null);
		Intent signIn = shadowOf(gate).getNextStartedActivityForResult().intent;
		assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
		ShadowActivity screen = shadowOf(Robolectric.buildActivity(SignInActivity.class, signIn).setup().get());
		shadowOf(gate).receiveResult(signIn, screen.getResultCode(), screen.getResultIntent());
		answerGenderAndYear(true, 1988);
		return nextActivity(gate, CMainActivity.class);
	}

	private static void assertNoMainStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(CApp.getInstance()).getNextStartedActivity()) != null) {
			assertNotEquals(CMainActivity.class.getName(), started.getComponent() == null ? null : started.getComponent().getClassName());
		}
	}

	private static long myUserId() {
		return CClient.getInstance().getMyUserId();
	}

	/** Plays the server's clock passing the life of the user's tokens (the server keeps them in memory). */
	private static void expireServerTokens(long userId) throws Exception {
		Field storeField = MeetServer.class.getDeclaredField("store");
		storeField.setAccessible(true);
		Object store = storeField.get(server);
		Field tokensField = store.getClass().getDeclaredField("tokens");
		tokensField.setAccessible(true);
		synchronized (store) {
			for (Object token : ((Map<?, ?>) tokensField.get(store)).values()) {
				Field user = token.getClass().getDeclaredField("userId");
				Field exp = token.getClass().getDeclaredField("expTime");
				user.setAccessible(true);
				exp.setAccessible(true);
				if (user.getLong(token) == userId) {
					exp.setLong(token, 0);
				}
			}
		}
	}

	private static void pointAt(MeetServer other) {
		CConfig.WEB_API_BASE_URL = "127.0.0.1:" + other.getPort();
		CConfig.S3_ENDPOINT = "http://127.0.0.1:" + other.getPort();
		CConfig.COGNITO_ENDPOINT = CConfig.S3_ENDPOINT;
		CConfig.CF_URI_PREFIX = CConfig.S3_ENDPOINT + "/cf/%s";
		CS3Mgr.getInstance().setup(CApp.getInstance());
	}

	@Test
	public void gateOffersFacebookGoogleKakaoAndTermsLinkToInfoPages() throws Exception {
		newAccount();
		CGateActivity gate = startGate();
		assertEquals(View.VISIBLE, gate.findViewById(R.id.login_viewpager).getVisibility());
		assertEquals(Arrays.asList(0, 1, 2), buttonKinds(gate));

		tapLogin(gate, 0);
		String[][] pages = {{str(R.string.terms_of_use), "info/terms/"}, {str(R.string.privacy_policy), "info/privacy/"}};
		for (String[] page : pages) {
			tapInDialog(page[0]);
			Intent web = shadowOf(gate).getNextStartedActivity();
			assertEquals(CWebActivity.class.getName(), web.getComponent().getClassName());
			assertEquals(page[0], web.getStringExtra(CWebActivity.EXTRA_TITLE));
			String url = web.getStringExtra(CWebActivity.EXTRA_URL);
			assertEquals(CUtil.getServerUrl(page[1] + "?notitlebar&lang_code=en"), url);
			assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
			Robolectric.buildActivity(CWebActivity.class, web).setup();
		}
		assertFalse(CPrefs.get("confirmedTerms", false));
		tapInDialog(str(R.string.agree));
		assertTrue(CPrefs.get("confirmedTerms", false));
		// The Facebook login goes on: the server asks the new user's gender.
		dialogWith(str(R.string.select_gender));
	}

	@Test
	public void googleLoginSignsANewUserInThroughTheSignInScreen() {
		CMainActivity main = loginWithGoogle();
		assertNotNull(main);
		assertTrue(CClient.getInstance().allInfoReady);
		assertTrue(CPrefs.get("autoLoginWithGoogle", false));
		assertFalse(CPrefs.get("autoLoginWithFacebook", false));
		assertEquals("Male", CData.getInstance().getMe().gender);
		assertEquals(Integer.valueOf(1988), CData.getInstance().getMe().birthYear);
	}

	@Test
	public void kakaoLoginSignsANewUserIn() {
		System.setProperty("standin.kakao.account", "kuser" + System.nanoTime());
		CGateActivity gate = startGate();
		tapLogin(gate, 2);
		tapInDialog(str(R.string.agree));
		answerGenderAndYear(false, 1995);
		nextActivity(gate, CMainActivity.class);
		assertTrue(CPrefs.get("autoLoginWithKakao", false));
		assertEquals("Female", CData.getInstance().getMe().gender);
	}

	@Test
	@Config(qualifiers = "ko")
	public void naverLoginIsOfferedInKoreanAndSignsANewUserIn() {
		System.setProperty("standin.naver.account", "nuser" + System.nanoTime());
		CGateActivity gate = startGate();
		assertEquals(Arrays.asList(0, 2, 3, 1), buttonKinds(gate));
		tapLogin(gate, 3);
		tapInDialog(str(R.string.agree));
		answerGenderAndYear(true, 1991);
		nextActivity(gate, CMainActivity.class);
		assertTrue(CPrefs.get("autoLoginWithNaver", false));
		assertEquals("ko", CData.getInstance().getMe().langCode);
	}

	@Test
	public void secondStartLogsInAgainByGoogleWhenTheTokenExpiredElseByTheAppToken() {
		loginWithGoogle();
		long me = myUserId();

		// An expired app token: Google signs the same account in again, silently.
		CPrefs.put("tokenExpTime", System.currentTimeMillis() - 1000);
		CGateActivity gate = startGate();
		assertEquals(View.GONE, gate.findViewById(R.id.login_viewpager).getVisibility());
		nextActivity(gate, CMainActivity.class);
		assertEquals(me, myUserId());

		// A valid app token logs in by itself: Google, now signed out, would need its screen.
		Auth.GoogleSignInApi.signOut(CClient.getInstance().getGoogleApiClient());
		String token = CPrefs.get("token", (String) null);
		nextActivity(startGate(), CMainActivity.class);
		assertEquals(me, myUserId());
		assertNotEquals(token, CPrefs.get("token", (String) null));
		assertTrue(CPrefs.get("autoLoginWithGoogle", false));
	}

	@Test
	public void loginPreloadsTheDbIncludingMediaAlsoForTheNextUser() throws Exception {
		File media = tmp.newFolder("media");
		Files.write(new File(media, "explainer_video.en.mp4").toPath(), new byte[16]);
		Files.write(new File(media, "preview_video.en.mp4").toPath(), new byte[16]);
		System.setProperty("meet.server.mediaDir", media.getPath());
		MeetServer withMedia = new MeetServer(0).start();
		System.clearProperty("meet.server.mediaDir");
		try {
			pointAt(withMedia);
			login(false, 1993);
			assertNotNull(CPrefs.get(CPrefs.STR__BEST_REGION_NAME, (String) null));
			assertNotNull(CData.getInstance().getBrief());
			assertEquals(Long.valueOf(myUserId()), CData.getInstance().getMe().userId);
			DbSetting setting = CData.getInstance().getSetting();
			assertFalse(setting.needToGetMyUserInfo || setting.needToGetMyQuizInfo || setting.needToGetMyReqInfo || setting.needToGetMyMatchInfo);
			assertEquals(2, new Select().from(DbMedia.class).execute().size());
			assertNotNull(CData.getInstance().getMedia("explainer_video"));

			// Logging out (which makes the Db anew) and in as another user brings the media list again.
			forgetStarted();
			CSettingActivity settings = Robolectric.buildActivity(CSettingActivity.class).setup().get();
			tap(settings.findViewById(R.id.logout_viewgroup));
			CGateActivity gate = nextActivity(settings, CGateActivity.class);
			newAccount();
			tapLogin(gate, 0);
			answerGenderAndYear(true, 1990);
			nextActivity(gate, CMainActivity.class);
			assertEquals(2, new Select().from(DbMedia.class).execute().size());
			assertNotNull(CData.getInstance().getMedia("preview_video"));
		} finally {
			withMedia.stop();
		}
	}

	@Test
	public void tooYoungBirthYearIsRefusedInTheDialogAndCancelLeavesTheGate() {
		newAccount();
		CGateActivity gate = startGate();
		tapLogin(gate, 0);
		tapInDialog(str(R.string.agree));
		tapInDialog(str(R.string.female));
		tapInDialog(str(R.string.yes));
		CAlertView dialog = (CAlertView) dialogWith(str(R.string.input_birthyear));
		dialog.getEditText().setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 15));
		tapInDialog(str(R.string.done));
		waitFor(() -> str(R.string.login_error_too_young).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());

		tapInDialog(str(R.string.cancel));
		assertFalse(dialog.isShowing());
		assertEquals(View.VISIBLE, gate.findViewById(R.id.login_viewpager).getVisibility());
		assertNoMainStarted();
		assertFalse(CPrefs.contains("token"));
	}

	@Test
	public void tokensAreRenewedBeforeExpiryAndAfterInvalidSecureKeyAndARejectedTokenShowsTheButtons() throws Exception {
		login(true, 1987);
		long me = myUserId();
		String first = CPrefs.get("token", (String) null);

		// Within a minute of expiry, the main screen's calls wait behind user/updatetoken.
		CPrefs.put("tokenExpTime", System.currentTimeMillis() + 30000);
		waitFor(() -> !first.equals(CPrefs.get("token", (String) null)));
		assertFalse(CData.getInstance().needToUpdateToken());
		String second = CPrefs.get("token", (String) null);

		// The server no longer takes the token: "Invalid Secure Key" makes the app renew it.
		expireServerTokens(me);
		waitFor(() -> !second.equals(CPrefs.get("token", (String) null)));
		assertFalse(CData.getInstance().needToUpdateToken());

		// A start whose stored token the server refuses falls back to the login buttons.
		expireServerTokens(me);
		CGateActivity gate = startGate();
		waitFor(() -> !CPrefs.get("autoLoginWithFacebook", true));
		assertEquals(View.VISIBLE, gate.findViewById(R.id.login_viewpager).getVisibility());
		assertNoMainStarted();
	}
}
