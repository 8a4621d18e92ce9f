package com.belmerel.meet;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.akexorcist.localizationactivity.LanguageSetting;
import com.belmerel.meet.activity.CFilterActivity;
import com.belmerel.meet.activity.CGateActivity;
import com.belmerel.meet.activity.CLangActivity;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CPhotoActivity;
import com.belmerel.meet.activity.CSettingActivity;
import com.belmerel.meet.activity.CVideoActivity;
import com.belmerel.meet.activity.CWebActivity;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.service.CFetchAddrService;
import com.github.javiersantos.appupdater.LibraryPreferences;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = SettingsTest.DeviceGeocoder.class)
public class SettingsTest extends AppTest {

	/** The device's geocoder: answers every lookup with the addresses set here (null: I/O fails). */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		static List<Address> addresses;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			if (addresses == null) {
				throw new IOException("offline");
			}
			return addresses;
		}
	}

	private static Address seoul() {
		Address address = new Address(Locale.KOREA);
		address.setCountryCode("KR");
		address.setAdminArea("Seoul");
		address.setSubLocality("Jongno-gu");
		return address;
	}

	/** The users the Meet tab lists now. */
	@SuppressWarnings("unchecked")
	private static List<DbUser> meetItems(CMainActivity main) {
		try {
			Object frag = main.getSupportFragmentManager().getFragments().stream()
					.filter(f -> f instanceof com.belmerel.meet.fragment.CMeetFrag).findFirst().get();
			Field field = frag.getClass().getDeclaredField("filteredItems");
			field.setAccessible(true);
			return (List<DbUser>) field.get(frag);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Signs a new user in (after the app's own local logout of the last one) on a device in Seoul:
	 * the location permission is granted, GPS gives a fix and the Geocoder knows its address.
	 */
	private static CMainActivity loginInSeoul(boolean male, int birthYear) {
		// As a logout's new task does, the last user's screens go away first.
		for (Activity screen : screens) {
			close(screen);
		}
		screens.clear();
		CClient.getInstance().didLogout();
		CData.getInstance().didLogout();
		// login() answers the terms question, which the gate asks only until it was agreed once.
		CPrefs.put("confirmedTerms", false);
		// Drops what the last user's screens started (Main's location permission request), which
		// would stand before the new Main in the list that nextActivity reads.
		while (shadowOf(CApp.getInstance()).getNextStartedActivity() != null) {
		}
		shadowOf(CApp.getInstance()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		DeviceGeocoder.addresses = Collections.singletonList(seoul());
		LocationManager manager = (LocationManager) CApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		CMainActivity main = login(male, birthYear);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.57);
		fix.setLongitude(126.98);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		waitFor(() -> "KR".equals(CData.getInstance().getMe().countryCode));
		screens.add(main);
		return main;
	}

	private static List<String> genders(List<DbUser> users) {
		List<String> genders = new ArrayList<>();
		for (DbUser u : users) {
			genders.add(u.gender);
		}
		return genders;
	}

	private static CSettingActivity openSettings(CMainActivity main) {
		main.selectTab(0);
		waitFor(() -> main.findViewById(R.id.setting_viewgroup) != null);
		tap(main.findViewById(R.id.setting_viewgroup));
		return nextActivity(main, CSettingActivity.class);
	}

	private static final List<Activity> screens = new ArrayList<>();

	/** Plays Android's part when a screen is destroyed: its callbacks, and its window goes. */
	private static void close(Activity screen) {
		android.app.Instrumentation instrumentation = new android.app.Instrumentation();
		if (!screen.isDestroyed()) {
			instrumentation.callActivityOnPause(screen);
			instrumentation.callActivityOnStop(screen);
			instrumentation.callActivityOnDestroy(screen);
		}
		if (screen.getWindow().getDecorView().isAttachedToWindow()) {
			screen.getWindowManager().removeViewImmediate(screen.getWindow().getDecorView());
		}
	}

	/** Plays Android's part when the screen on top of it closes: pauses and resumes it. */
	private static void backTo(Activity activity) {
		android.app.Instrumentation instrumentation = new android.app.Instrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
	}

	/** Drags the slider's thumb at fraction `from` to fraction `to` of its width. */
	private static void drag(RangeSeekBar<?> bar, double from, double to) {
		float y = bar.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		float x0 = (float) (from * bar.getWidth()), x1 = (float) (to * bar.getWidth());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
	}

	@Test
	public void filterOfFemalesOnlyIsSavedAndTheMeetTabsNextSearchUsesIt() {
		loginInSeoul(true, 1994);
		loginInSeoul(false, 2000);
		CMainActivity main = loginInSeoul(false, 1990);
		waitFor(() -> !meetItems(main).isEmpty());
		assertTrue(genders(meetItems(main)).stream().allMatch("Male"::equals));

		tap(main.findViewById(R.id.filters_textview));
		CFilterActivity filter = nextActivity(main, CFilterActivity.class);
		tap(filter.findViewById(R.id.gender_viewgroup));
		tapInDialog(str(R.string.gender_female_only));
		drag(filter.findViewById(R.id.age_slider), 1, 0.5);
		tap(filter.findViewById(R.id.newusers_viewgroup));
		tap(filter.findViewById(R.id.done_textview));
		waitFor(filter::isFinishing);

		DbSetting setting = CData.getInstance().getSetting();
		assertFalse(setting.allowMale);
		assertTrue(setting.allowFemale);
		assertTrue(setting.theNewUsersOnly);
		assertTrue(setting.ageMax > 18 && setting.ageMax < 50);
		assertTrue(setting.needsRefreshMeetFrag);

		backTo(main);
		waitFor(() -> !setting.needsRefreshMeetFrag && !meetItems(main).isEmpty()
				&& meetItems(main).stream().allMatch(u -> "Female".equals(u.gender)));
	}

	@Test
	public void filterLeftAsItIsKeepsTheStoredDistance() {
		CMainActivity main = loginInSeoul(false, 1992);
		DbSetting setting = CData.getInstance().getSetting();
		setting.distanceMax = 128;
		setting.save();
		tap(main.findViewById(R.id.filters_textview));
		CFilterActivity filter = nextActivity(main, CFilterActivity.class);
		tap(filter.findViewById(R.id.done_textview));
		waitFor(filter::isFinishing);
		assertEquals(Integer.valueOf(128), CData.getInstance().getSetting().distanceMax);
	}

	@Test
	public void notificationSwitchAndDistanceUnitAreSetOneFieldAtATimeAndTermsOpenTheServersPage() {
		CSettingActivity settings = openSettings(loginInSeoul(false, 1991));
		DbSetting setting = CData.getInstance().getSetting();
		boolean chat = setting.notifChat, match = setting.notifMatch, km = setting.displayInKm;

		tap(settings.findViewById(R.id.newmessages_viewgroup));
		waitFor(() -> setting.notifChat != chat);
		tap(settings.findViewById(R.id.distanceunit_viewgroup));
		waitFor(() -> setting.displayInKm != km);
		assertEquals(match, setting.notifMatch);
		assertEquals(km, ((android.widget.RadioButton) settings.findViewById(R.id.distanceunitmiles_radiobutton)).isChecked());

		tap(settings.findViewById(R.id.termsofuse_viewgroup));
		CWebActivity web = nextActivity(settings, CWebActivity.class);
		String url = web.getIntent().getStringExtra(CWebActivity.EXTRA_URL);
		assertTrue(url, url.startsWith("http://" + CConfig.WEB_API_BASE_URL + "/info/terms/"));
	}

	@Test
	public void logoutEndsTheSessionAndOpensTheGateInANewTask() {
		CMainActivity main = loginInSeoul(true, 1992);
		CSettingActivity settings = openSettings(main);
		tap(settings.findViewById(R.id.logout_viewgroup));
		Intent gate = gateStartedBy(settings, main);

		assertTrue(settings.isFinishing());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, gate.getFlags());
		assertNull(CPrefs.get("token", (String) null));
		assertFalse(CPrefs.get("autoLoginWithFacebook", false));
		assertNull(CClient.getInstance().getMyUserId());
		assertNull(new com.activeandroid.query.Select().from(DbUser.class).executeSingle());
	}

	@Test
	public void deletedAccountIsForgottenByTheServerSoItsSignInMakesANewUser() {
		CSettingActivity settings = openSettings(loginInSeoul(true, 1993));
		tap(settings.findViewById(R.id.deleteacount_viewgroup));
		tapInDialog(str(R.string.delete_account));
		Intent intent = gateStartedBy(settings, screens.get(0));
		assertNull(CPrefs.get("token", (String) null));

		// The same Facebook account signs in again: the server asks who the new user is.
		CGateActivity gate = Robolectric.buildActivity(CGateActivity.class, intent).setup().get();
		android.view.ViewGroup pager = gate.findViewById(R.id.login_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof com.belmerel.meet.control.CLoginButton
					&& ((com.belmerel.meet.control.CLoginButton) pager.getChildAt(i)).getLoginKind() == 0) {
				tap(((com.belmerel.meet.control.CLoginButton) pager.getChildAt(i)).bgr_imageview);
			}
		}
		dialogWith(str(R.string.male));
	}

	/** Waits for the gate that a logout starts, and plays the new task's part: the old screens go. */
	private static Intent gateStartedBy(Activity settings, Activity main) {
		waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null
				&& CGateActivity.class.getName().equals(shadowOf(settings).peekNextStartedActivity().getComponent().getClassName()));
		close(main);
		close(settings);
		screens.clear();
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void languageChoiceIsStoredAndAppliedAndMainStartsAnew() {
		CLangActivity lang = Robolectric.buildActivity(CLangActivity.class).setup().get();
		String before = LanguageSetting.getLanguage(lang);
		assertNotEquals("ko", before);
		// A touch on the greyed confirm, before another language is picked, starts nothing.
		View confirm = lang.findViewById(R.id.confirm_textview);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		confirm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		confirm.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(lang).getNextStartedActivity());
		tap(lang.findViewById(R.id.langko_viewgroup));
		assertEquals(View.VISIBLE, lang.findViewById(R.id.langkocheck_viewgroup).getVisibility());
		tap(lang.findViewById(R.id.confirm_textview));

		Intent main = shadowOf(lang).getNextStartedActivity();
		assertEquals(CMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
		assertTrue(lang.isFinishing());
		assertEquals("ko", LanguageSetting.getLanguage(CApp.getInstance()));
		assertEquals("ko", CApp.getInstance().getResources().getConfiguration().getLocales().get(0).getLanguage());
		LanguageSetting.setLanguage(CApp.getInstance(), before);
	}

	@Test
	public void profileVideoPlaysOnceItsSurfaceExists() {
		String url = CS3Mgr.getInstance().getCfUsrUri("us-west-1;profile.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CApp.getInstance(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		Intent intent = new Intent(CApp.getInstance(), CVideoActivity.class).putExtra("title", "Kim").putExtra("videoUri", url);
		CVideoActivity video = Robolectric.buildActivity(CVideoActivity.class, intent).setup().get();
		SurfaceView surface = video.findViewById(R.id.video_surfaceview);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		waitFor(video::isPlaying);
		assertEquals(View.GONE, video.findViewById(R.id.loading_indicatorview).getVisibility());
		assertEquals(5000, video.getDuration());
	}

	@Test
	public void chatPhotoIsShownAndSavedToTheGalleryWithTheWritePermission() throws Exception {
		java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL(
				CConfig.S3_ENDPOINT + "/" + CConfig.S3_BUCKET_NAME_PREFIX + "-us-west-1/usr/chat.png").openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.setRequestProperty("Content-Type", "image/png");
		// The sender's upload, as the AWS SDK signs it (the stand-in doesn't check signatures).
		put.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=sender");
		put.getOutputStream().write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/kakaoaccount_icon.png")));
		assertEquals(200, put.getResponseCode());
		shadowOf(CApp.getInstance()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		Intent intent = new Intent(CApp.getInstance(), CPhotoActivity.class)
				.putExtra("imageUrl", CS3Mgr.getInstance().getCfUsrUri("us-west-1;chat.png"));
		CPhotoActivity photo = Robolectric.buildActivity(CPhotoActivity.class, intent).setup().get();
		waitFor(() -> ((android.widget.ImageView) photo.findViewById(R.id.photo_imageview)).getDrawable() != null);
		tap(photo.findViewById(R.id.download_viewgroup));
		dialogWith(str(R.string.photo_saved_to_album));
		assertNotNull(shadowOf(photo.getContentResolver()).getInsertStatements().stream()
				.filter(s -> s.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())).findFirst().orElse(null));
	}

	@Test
	public void addressLookupAnswersTheAddressOrSaysWhyNot() {
		List<Object[]> results = new ArrayList<>();
		ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				results.add(new Object[] {resultCode, resultData});
			}
		};
		Location here = new Location("gps");
		here.setLatitude(37.57);
		here.setLongitude(126.98);
		DeviceGeocoder.addresses = Collections.singletonList(seoul());
		lookUp(receiver, here, results);
		lookUp(receiver, null, results);
		DeviceGeocoder.addresses = Collections.emptyList();
		lookUp(receiver, here, results);
		DeviceGeocoder.addresses = null;
		lookUp(receiver, here, results);

		Bundle found = (Bundle) results.get(0)[1];
		assertEquals(CFetchAddrService.SUCCESS_RESULT, results.get(0)[0]);
		assertEquals("KR", found.getString(CFetchAddrService.KEY_COUNTRY_CODE));
		assertEquals("Seoul", found.getString(CFetchAddrService.KEY_ADMIN_AREA));
		assertEquals("Jongno-gu", found.getString(CFetchAddrService.KEY_SUBLOCALITY));
		assertFalse(found.containsKey(CFetchAddrService.KEY_LOCALITY));
		assertEquals(37.57, ((Location) found.getParcelable(CFetchAddrService.KEY_LOCATION)).getLatitude(), 0);
		String[] why = {"No location data provided", "Sorry, no address found", "Sorry, the service is not available"};
		for (int i = 1; i < 4; i++) {
			assertEquals(CFetchAddrService.FAILURE_RESULT, results.get(i)[0]);
			assertEquals(why[i - 1], ((Bundle) results.get(i)[1]).getString(CFetchAddrService.KEY_ERROR_MESSAGE));
		}
	}

	/** Starts a lookup as Main does, and waits for its answer (the service works on its own thread). */
	private static void lookUp(ResultReceiver receiver, Location location, List<Object[]> results) {
		int answers = results.size();
		CApp.getInstance().startService(new Intent(CApp.getInstance(), CFetchAddrService.class)
				.putExtra(CFetchAddrService.KEY_RESULT_RECEIVER, receiver)
				.putExtra(CFetchAddrService.KEY_LOCATION, location));
		waitFor(() -> results.size() > answers);
	}

	@Test
	public void updateAlertsNoAsksNothingAndNoTurnsTheCheckOff() {
		LibraryPreferences updater = new LibraryPreferences(CApp.getInstance());
		Robolectric.buildActivity(CGateActivity.class).setup();
		waitFor(() -> updater.getSuccessfulChecks() == 1);
		assertNull(ShadowDialog.getLatestDialog());

		System.setProperty("standin.appupdater.latestVersion", "99.0");
		try {
			CApp.getInstance().startCheckingAppUpdate();
			tapInDialog(str(R.string.rta_dialog_no));
			assertFalse(updater.getAppUpdaterShow());
			CApp.getInstance().startCheckingAppUpdate();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, updater.getSuccessfulChecks());
		} finally {
			System.clearProperty("standin.appupdater.latestVersion");
		}
	}
}
