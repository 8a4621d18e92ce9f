package com.belmerel.meet;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CProfileActivity;
import com.belmerel.meet.activity.CQuizsActivity;
import com.belmerel.meet.activity.CSettingActivity;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.service.CInstanceIDListenerService;
import com.belmerel.meet.xml.XmlBriefGetOk;
import com.belmerel.meet.xml.XmlBriefGetParam;
import com.belmerel.meet.xml.XmlApiParam;
import com.belmerel.meet.xml.XmlMatchReqNewParam;
import com.belmerel.meet.xml.XmlMatchReqNewOk;
import com.belmerel.meet.xml.XmlPromotionPreviewOk;
import com.belmerel.meet.xml.XmlPromotionPreviewParam;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMeTest extends AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The geocoder of the address service answers with this one address. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		static Address address;

		@Implementation
		protected void __constructor__(Context context, Locale locale) {
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return Collections.singletonList(address);
		}
	}

	// ---- helpers ----------------------------------------------------------------------------

	private static Fragment tab(CMainActivity main, int index) {
		return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(index));
	}

	private static View view(Activity a, int id) {
		return a.findViewById(id);
	}

	/** Another member's credentials: signs them in with the app, then leaves the gate as on a new install for the next login. */
	private static String[] otherUser() {
		CMainActivity main = login(true, 1988);
		// drop what that member's screens started (the permission prompt has no component)
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		CPrefs.put("autoLoginWithFacebook", false);
		CPrefs.remove("confirmedTerms");
		return new String[]{String.valueOf(CClient.getInstance().getMyUserId()), CPrefs.get("token", (String) null)};
	}

	/** Calls the server as the given member the way CClient does (secureKey over token, path, id and access key). */
	private static <T> T call(String[] user, String name, XmlApiParam param, Class<T> okType) throws Exception {
		String answer = post(name, param, Long.valueOf(user[0]), user[1]);
		if (answer.contains("<apiError")) {
			throw new IllegalStateException(answer);
		}
		return new Persister().read(okType, answer, false);
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, http.getResponseCode());
		return read(http);
	}

	private static byte[] read(HttpURLConnection http) throws Exception {
		try (InputStream in = http.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				bytes.write(buf, 0, n);
			}
			return bytes.toByteArray();
		}
	}

	private File ffmpeg(String name, String... args) throws Exception {
		File out = new File(tmp.getRoot(), name);
		java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
		cmd.addAll(java.util.Arrays.asList(args));
		cmd.add(out.getPath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return out;
	}

	/** Opens the Me tab, picks the given sheet entry and hands back the file as the gallery's pick. */
	private static void pickFromSheet(CMainActivity main, String entry, File file) {
		shadowOf(CApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		tap(view(main, R.id.metab_viewgroup));
		waitFor(() -> tab(main, 0) != null && tab(main, 0).getView() != null);
		tap(view(main, R.id.video_viewgroup));
		tapInDialog(entry);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** Runs the crop screen the Me tab started and hands its result back. */
	private static void crop(CMainActivity main) {
		ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
		shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	// ---- tests ------------------------------------------------------------------------------

	@Test
	public void mainOpensOnMeetAndTabsSwapFragmentsByTag() {
		CMainActivity main = login(true, 1990);
		waitFor(() -> tab(main, 1) != null && tab(main, 1).isVisible());
		assertEquals(1, main.getSelectedTabIndex());
		tap(view(main, R.id.metab_viewgroup));
		waitFor(() -> tab(main, 0) != null && tab(main, 0).isVisible());
		assertTrue(tab(main, 1).isHidden());
		assertTrue(view(main, R.id.metab_viewgroup).isSelected());
		tap(view(main, R.id.matchtab_viewgroup));
		waitFor(() -> tab(main, 3) != null && tab(main, 3).isVisible());
		assertTrue(tab(main, 0).isHidden());
		assertEquals(3, main.getSelectedTabIndex());
	}

	@Test
	public void anotherMembersRequestRaisesTheReqsBadgeAndOpeningTheTabClearsTheMark() throws Exception {
		String[] guest = otherUser();
		CMainActivity main = login(false, 1992);
		String[] me = {String.valueOf(CClient.getInstance().getMyUserId()), CPrefs.get("token", (String) null)};
		View badge = view(main, R.id.reqtabbadge_textview);
		assertEquals(View.INVISIBLE, badge.getVisibility());

		XmlMatchReqNewParam request = new XmlMatchReqNewParam();
		request.hostUserId = Long.valueOf(me[0]);
		call(guest, "matchreq/new", request, XmlMatchReqNewOk.class);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertTrue(CData.getInstance().getSetting().needToGetMyReqInfo);
		assertEquals(str(R.string.new_), ((android.widget.TextView) badge).getText().toString());

		tap(view(main, R.id.reqtab_viewgroup));
		waitFor(() -> badge.getVisibility() == View.INVISIBLE && tab(main, 2) != null);
		XmlBriefGetParam brief = new XmlBriefGetParam();
		brief.userId = Long.valueOf(me[0]);
		waitFor(() -> {
			try {
				return !call(me, "brief/get", brief, XmlBriefGetOk.class).markRequests;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	@Config(shadows = CityGeocoder.class)
	public void aGrantedLocationFixIsGeocodedAndSentWithTheCity() {
		Address address = new Address(Locale.US);
		address.setCountryCode("US");
		address.setAdminArea("California");
		address.setSubLocality("Mission");
		CityGeocoder.address = address;
		shadowOf(CApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		login(true, 1985);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.76);
		fix.setLongitude(-122.42);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) CApp.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> "California".equals(CData.getInstance().getMe().cityName));
		DbUser me = CData.getInstance().getMe();
		assertEquals("US", me.countryCode);
		assertEquals("Mission", me.subCityName);
		assertEquals(37.76, me.locLat, 1e-6);
		assertEquals(-122.42, me.locLong, 1e-6);
	}

	@Test
	public void aRefreshedPushIdIsSentSoPushesReachThisDevice() throws Exception {
		// no id at login: the registration that CApp started is dropped
		shadowOf(CApp.getInstance()).clearStartedServices();
		login(false, 1993);
		String[] me = {String.valueOf(CClient.getInstance().getMyUserId()), CPrefs.get("token", (String) null)};
		XmlPromotionPreviewParam preview = new XmlPromotionPreviewParam();
		preview.message = "hello";
		assertThrows(IllegalStateException.class, () -> call(me, "promotion/preview", preview, XmlPromotionPreviewOk.class));

		Robolectric.buildService(CInstanceIDListenerService.class).create().get().onTokenRefresh();
		waitFor(() -> CPrefs.get("deviceId", (String) null) != null);
		String pull = CUtil.getServerUrl("gcm/pull?deviceId=" + CPrefs.get("deviceId", (String) null));
		waitFor(() -> {
			try {
				call(me, "promotion/preview", preview, XmlPromotionPreviewOk.class);
				return new String(get(pull), "UTF-8").contains("promotion_preview");
			} catch (IllegalStateException e) {
				return false;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void meTabOpensMyOwnProfile() {
		CMainActivity main = login(true, 1991);
		tap(view(main, R.id.metab_viewgroup));
		waitFor(() -> tab(main, 0) != null && tab(main, 0).getView() != null);
		tap(tab(main, 0).getView().findViewById(R.id.viewprofile_textview));
		CProfileActivity profile = nextActivity(main, CProfileActivity.class);
		// the server names a new member "Member<id>"
		waitFor(() -> ((android.widget.TextView) profile.findViewById(R.id.name_textview)).getText().toString()
				.contains("Member" + CClient.getInstance().getMyUserId()));
	}

	@Test
	public void aPhotoFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
		File photo = ffmpeg("photo.jpg", "-f", "lavfi", "-i", "color=c=red:s=320x200", "-frames:v", "1");
		CMainActivity main = login(false, 1994);
		pickFromSheet(main, str(R.string.choose_photo), photo);
		crop(main);

		waitFor(() -> CData.getInstance().getMe().profilePicS3 != null);
		DbUser me = CData.getInstance().getMe();
		assertEquals("", me.profileVidS3);
		byte[] jpeg = get(CS3Mgr.getInstance().getCfUsrUri(me.profilePicS3));
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		View uploading = tab(main, 0).getView().findViewById(R.id.videouploading_viewgroup);
		waitFor(() -> uploading.getVisibility() == View.GONE);
	}

	@Test
	public void aChosenVideoIsCutIntoPictureGifAndVideoAndAllThreeAreUploaded() throws Exception {
		File video = ffmpeg("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=2", "-pix_fmt", "yuv420p");
		CMainActivity main = login(true, 1987);
		pickFromSheet(main, str(R.string.choose_video), video);

		waitFor(() -> CData.getInstance().getMe().profileVidS3 != null && !CData.getInstance().getMe().profileVidS3.isEmpty());
		DbUser me = CData.getInstance().getMe();
		assertTrue(get(CS3Mgr.getInstance().getCfUsrUri(me.profileVidS3)).length > 0);
		assertEquals("GIF8", new String(get(CS3Mgr.getInstance().getCfUsrUri(me.profileGifS3)), 0, 4, "US-ASCII"));
		assertEquals((byte) 0xFF, get(CS3Mgr.getInstance().getCfUsrUri(me.profilePicS3))[0]);
	}

	@Test
	public void aVideoFfmpegCannotReadEndsTheUploadWithAnAlertAndKeepsTheProfile() throws Exception {
		File broken = tmp.newFile("broken.mp4");
		java.nio.file.Files.write(broken.toPath(), "not a video".getBytes("UTF-8"));
		CMainActivity main = login(false, 1986);
		pickFromSheet(main, str(R.string.choose_video), broken);

		dialogWith(str(R.string.operation_failed) + "\n\n" + str(R.string.video_processing_error));
		View me = tab(main, 0).getView();
		assertEquals(View.GONE, me.findViewById(R.id.videouploading_viewgroup).getVisibility());
		assertTrue(me.findViewById(R.id.video_viewgroup).isClickable());
		assertEquals(str(R.string.upload_profile_video), ((android.widget.TextView) me.findViewById(R.id.videotitle_textview)).getText().toString());
		assertNull(CData.getInstance().getMe().profilePicS3);
	}

	@Test
	public void aFailedS3UploadEndsTheUploadWithTheNetworkAlertAndKeepsTheProfile() throws Exception {
		File photo = ffmpeg("photo.jpg", "-f", "lavfi", "-i", "color=c=blue:s=200x200", "-frames:v", "1");
		CMainActivity main = login(true, 1984);
		// nothing listens here
		CConfig.S3_ENDPOINT = "http://127.0.0.1:1";
		CS3Mgr.getInstance().setup(CApp.getInstance());
		pickFromSheet(main, str(R.string.choose_photo), photo);
		crop(main);

		dialogWith(str(R.string.network_error) + "\n\n" + str(R.string.no_response_from_server));
		View me = tab(main, 0).getView();
		assertEquals(View.GONE, me.findViewById(R.id.videouploading_viewgroup).getVisibility());
		assertTrue(me.findViewById(R.id.video_viewgroup).isClickable());
		assertNull(CData.getInstance().getMe().profilePicS3);
	}

	@Test
	public void vitalHintsQuizzesAndSettingsOpenTheirScreens() {
		CMainActivity main = login(false, 1989);
		tap(view(main, R.id.metab_viewgroup));
		waitFor(() -> tab(main, 0) != null && tab(main, 0).getView() != null);
		View me = tab(main, 0).getView();
		// a new member has neither picture nor quiz: both hints show, and so does the tab's "!"
		assertEquals(View.VISIBLE, me.findViewById(R.id.videovital_viewgroup).getVisibility());
		assertEquals(View.VISIBLE, me.findViewById(R.id.quizvital_viewgroup).getVisibility());
		assertEquals("!", ((android.widget.TextView) view(main, R.id.metabbadge_textview)).getText().toString());

		tap(me.findViewById(R.id.quizvital_viewgroup));
		tapInDialog(str(R.string.add_quiz));
		Intent quizs = shadowOf(main).getNextStartedActivity();
		assertEquals(CQuizsActivity.class.getName(), quizs.getComponent().getClassName());
		assertTrue(quizs.getBooleanExtra("autoAddQuiz", false));

		tap(me.findViewById(R.id.quiz_viewgroup));
		assertEquals(CQuizsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tap(me.findViewById(R.id.setting_viewgroup));
		assertNotNull(nextActivity(main, CSettingActivity.class));
	}
}
