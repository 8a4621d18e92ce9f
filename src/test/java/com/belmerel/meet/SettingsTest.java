package com.belmerel.meet;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;
import android.media.MediaPlayer;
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
import com.belmerel.meet.xml.XmlUserGetOk;
import com.belmerel.meet.xml.XmlUserGetParam;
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
public class SettingsTest extends JobTest {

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
		loginInSeoul(false, 1994);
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
}
