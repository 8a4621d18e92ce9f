package com.belmerel.meet;

import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.db.DbUser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {
	@Test
	public void facebookLoginOfANewUserAsksGenderAndBirthYearThenOpensMain() {
		CMainActivity main = login(false, 1990);
		assertNotNull(main);
		assertTrue(CClient.getInstance().allInfoReady);
		DbUser me = CData.getInstance().getMe();
		assertEquals("Female", me.gender);
		assertEquals(Integer.valueOf(1990), me.birthYear);
	}
}
