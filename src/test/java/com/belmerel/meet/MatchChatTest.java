package com.belmerel.meet;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belmerel.meet.activity.CChatActivity;
import com.belmerel.meet.activity.CGateActivity;
import com.belmerel.meet.activity.CProfileActivity;
import com.belmerel.meet.activity.CRatingActivity;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.service.CGcmListenerService;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.db.DbChat;
import com.belmerel.meet.db.DbMatch;
import com.belmerel.meet.db.DbUser;
import com.eugeneek.smilebar.SmileBar;
import com.belmerel.meet.xml.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.ArrayList;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MatchChatTest extends AppTest {
	/** A member the test acts as over HTTP, the way CClient.callAPI signs its calls. */
	static class Member {
		long id;
		String token;
	}

	/** The member the app is signed in as now. */
	private static Member current() {
		Member m = new Member();
		m.id = CClient.getInstance().getMyUserId();
		m.token = CPrefs.get("token", (String) null);
		return m;
	}

	/** A new member signed in over HTTP with the Facebook stand-in's token form; no device of theirs gets pushes. */
	private static Member other() {
		XmlUserLoginParam p = new XmlUserLoginParam();
		p.facebook = new XmlUserLoginParamFacebook();
		p.facebook.fbAccessToken = "standin:facebook:" + newAccount() + ":1";
		p.facebook.gender = "Female";
		p.facebook.birthYear = 1991;
		XmlUserLoginOk ok = call(null, "user/login", p, XmlUserLoginOk.class);
		Member m = new Member();
		m.id = ok.myUserId;
		m.token = ok.token;
		return m;
	}

	static <T> T call(Member m, String name, XmlApiParam p, Class<T> okType) {
		try {
			String answer = post(name, p, m == null ? null : m.id, m == null ? null : m.token);
			if (answer.contains("<apiError")) {
				throw new ApiError(new Persister().read(XmlApiError.class, answer, false));
			}
			return new Persister().read(okType, answer, false);
		} catch (ApiError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static class ApiError extends RuntimeException {
		final XmlApiError error;

		ApiError(XmlApiError error) {
			super(error.errorReason + " " + error.errorExtra);
			this.error = error;
		}
	}

	/** The guest asks, the host accepts; returns the match id. */
	private static long match(Member guest, Member host) {
		XmlMatchReqNewParam req = new XmlMatchReqNewParam();
		req.hostUserId = host.id;
		XmlMatchReqSetParam set = new XmlMatchReqSetParam();
		set.matchReqId = call(guest, "matchreq/new", req, XmlMatchReqNewOk.class).matchReqId;
		set.status = "Accepted";
		call(host, "matchreq/set", set, XmlMatchReqSetOk.class);
		return call(host, "match/get", new XmlMatchGetParam(), XmlMatchGetOk.class).matchs.get(0).matchId;
	}

	private static XmlChatNewOk say(Member m, long matchId, String msg) {
		XmlChatNewParam p = new XmlChatNewParam();
		p.matchId = matchId;
		p.msg = msg;
		return call(m, "chat/new", p, XmlChatNewOk.class);
	}

	/** Opens the Matches tab and waits for its first row. */
	private static RecyclerView matchesTab(CMainActivity main) {
		tap(main.findViewById(R.id.matchtab_viewgroup));
		waitFor(() -> {
			Fragment frag = main.getSupportFragmentManager().findFragmentByTag("3");
			RecyclerView list = frag == null || frag.getView() == null ? null : frag.getView().findViewById(R.id.list_recyclerview);
			return list != null && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.main_viewgroup) != null;
		});
		return main.getSupportFragmentManager().findFragmentByTag("3").getView().findViewById(R.id.list_recyclerview);
	}

	@Test
	public void matchesTabListsTheMatchAndATapClearsItsHighlightAndMarkThenOpensTheChat() {
		CMainActivity main = login(true, 1990);
		Member me = current(), her = other();
		long matchId = match(me, her);
		RecyclerView list = matchesTab(main);
		say(her, matchId, "hello");
		waitFor(() -> CUtil.safeBool(CData.getInstance().getBrief().markMatchs));
		tap(list.getChildAt(0).findViewById(R.id.main_viewgroup));
		started(main, CChatActivity.class);
		waitFor(() -> !CUtil.safeBool(CData.getInstance().getBrief().markMatchs));
		assertFalse(new Select().from(DbMatch.class).where("matchId = ?", matchId).<DbMatch>executeSingle().highlight);
		assertFalse(call(me, "match/get", new XmlMatchGetParam(), XmlMatchGetOk.class).matchs.get(0).highlight);
	}

	/** Like nextActivity, passing over what the app started that isn't a screen of its own (permission requests). */
	private static <T extends Activity> T started(Activity from, Class<T> type) {
		waitFor(() -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			if (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(from.getPackageName()))) {
				shadowOf(from).getNextStartedActivity();
				return false;
			}
			return next != null;
		});
		return nextActivity(from, type);
	}

	/** Taps the match's row on the Matches tab, as the user opens a chat. */
	private static CChatActivity openChat(CMainActivity main) {
		RecyclerView list = matchesTab(main);
		tap(list.getChildAt(0).findViewById(R.id.main_viewgroup));
		CChatActivity chat = started(main, CChatActivity.class);
		// the rate prompt may come up once the app has been used enough; polling waits while it is up
		waitFor(() -> true);
		CAlertView up = CUtil.getCurrentAlertView();
		if (up != null && up.isShowing() && find(up.getWindow().getDecorView(), "Later") != null) {
			tap(find(up.getWindow().getDecorView(), "Later"));
		}
		return chat;
	}

	@Test
	public void unmatchFromTheChatEndsTheMatchForBothAndDropsItsRow() {
		CMainActivity main = login(true, 1990);
		Member me = current(), her = other();
		long matchId = match(me, her);
		CChatActivity chat = openChat(main);
		String name = ((TextView) chat.findViewById(R.id.navbartitle_textview)).getText().toString();
		tap(chat.findViewById(R.id.more_viewgroup));
		tapInDialog(String.format(str(R.string.unmatch_with), "Member" + her.id));
		tapInDialog(str(R.string.unmatch));
		dialogWith(String.format(str(R.string.unmatched_with), name));
		tapInDialog(str(R.string.dismiss));
		waitFor(chat::isFinishing);
		assertNull(call(her, "match/get", new XmlMatchGetParam(), XmlMatchGetOk.class).matchs);
		assertNull(new Select().from(DbMatch.class).where("matchId = ?", matchId).executeSingle());
	}

	@Test
	public void ratingTheMatchFromTheChatSendsTheSmileBarsRatingAndKeepsTheAverage() {
		CMainActivity main = login(true, 1990);
		Member me = current(), her = other();
		match(me, her);
		CChatActivity chat = openChat(main);
		String name = ((TextView) chat.findViewById(R.id.navbartitle_textview)).getText().toString();
		// Her profile, seen from the empty chat, is what the app keeps her rating on.
		tap(chat.findViewById(R.id.emptyprofile_viewgroup));
		started(chat, CProfileActivity.class).finish();
		waitFor(() -> new Select().from(DbUser.class).where("userId = ?", her.id).executeSingle() != null);
		tap(chat.findViewById(R.id.more_viewgroup));
		tapInDialog(String.format(str(R.string.rate_member), "Member" + her.id));
		CRatingActivity rating = started(chat, CRatingActivity.class);
		SmileBar bar = rating.findViewById(R.id.ratingicons_smilebar);
		float x = bar.getWidth() * 0.7f; // the fourth of five faces
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
		tap(rating.findViewById(R.id.ratingdone_textview));
		dialogWith(String.format(str(R.string.rating_result), name, str(R.string.rate_4)));
		XmlUserGetParam p = new XmlUserGetParam();
		p.userId = her.id;
		assertEquals(80.0, call(me, "user/get", p, XmlUserGetOk.class).cleanRate, 0);
		assertEquals(80.0, new Select().from(DbUser.class).where("userId = ?", her.id).<DbUser>executeSingle().cleanRate, 0);
	}

	/** The posted notification whose text begins with the member's name; null while there is none. */
	private static Notification notificationFrom(NotificationManager nm, Member m) {
		return shadowOf(nm).getAllNotifications().stream()
				.filter(n -> ("" + n.extras.get(Notification.EXTRA_TEXT)).startsWith("Member" + m.id + " ")).findFirst().orElse(null);
	}

	@Test
	public void aPushWhileTheAppIsAwayPostsANotificationWhoseTapOpensItsTarget() {
		CMainActivity main = login(true, 1990);
		Member her = other(), him = other();
		assertEquals(InstanceID.getInstance(main).getId(), CPrefs.get("deviceId", (String) null));
		new Instrumentation().callActivityOnPause(main); // the user leaves the app
		new Instrumentation().callActivityOnStop(main);
		XmlUserLikeParam like = new XmlUserLikeParam();
		like.targetUserId = current().id;
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Member m : new Member[] {her, him}) {
			call(m, "user/like", like, XmlUserLikeOk.class);
			GcmListenerService.pull(main);
			waitFor(() -> notificationFrom(nm, m) != null);
		}
		// The older notification keeps her push, though his came later.
		Intent tapped = shadowOf(notificationFrom(nm, her).contentIntent).getSavedIntent();
		assertEquals(String.valueOf(her.id), tapped.getStringExtra("guest_user_id"));
		CGateActivity gate = Robolectric.buildActivity(CGateActivity.class, tapped).setup().get();
		CMainActivity again = started(gate, CMainActivity.class);
		started(again, CProfileActivity.class);
		assertNull(CGcmListenerService.getPendingNotifData());
	}

	private static XmlChatGetOk chats(Member m, long matchId) {
		XmlChatGetParam p = new XmlChatGetParam();
		p.matchId = matchId;
		p.listOption = new XmlListOption();
		p.listOption.maxItems = 20;
		return call(m, "chat/get", p, XmlChatGetOk.class);
	}


	@Test
	public void aPhotoFromTheGalleryIsCroppedUploadedAndSentAsAPictureChat() throws Exception {
		CMainActivity main = login(true, 1990);
		Member me = current(), her = other();
		long matchId = match(me, her);
		CChatActivity chat = openChat(main);
		shadowOf(CApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		tap(chat.findViewById(R.id.attach_viewgroup));
		tapInDialog(str(R.string.choose_photo));
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File photo = File.createTempFile("photo", ".jpg");
		photo.deleteOnExit();
		assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=red:s=320x200",
				"-frames:v", "1", photo.getPath()).inheritIO().start().waitFor());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ShadowActivity.IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
		shadowOf(chat).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		waitFor(() -> chats(her, matchId).chats != null);
		XmlChat sent = chats(her, matchId).chats.get(0);
		assertNull(sent.msg);
		assertTrue(sent.picS3, sent.picS3 != null && !sent.picS3.isEmpty());
		HttpURLConnection http = (HttpURLConnection) new URL(CS3Mgr.getInstance().getCfUsrUri(sent.picS3)).openConnection();
		assertEquals(200, http.getResponseCode());
	}

	@Test
	public void openingTheChatKeepsTheLoadedMessagesStored() {
		CMainActivity main = login(true, 1990);
		Member me = current(), her = other();
		long chatId = say(her, match(me, her), "still stored?").chatId;
		CChatActivity chat = openChat(main);
		waitFor(() -> find(chat.findViewById(R.id.list_recyclerview), "still stored?") != null);
		assertNotNull(new Select().from(DbChat.class).where("chatId = ?", chatId).executeSingle());
	}

	@Test
	public void chatSendsTypedTextPollsInTheReplyAndLeavingEndsTheChat() {
		CMainActivity main = login(true, 1990);
		Member me = current(), her = other();
		long matchId = match(me, her);
		CChatActivity chat = openChat(main);
		((EditText) chat.findViewById(R.id.msg_edittext)).setText("  hello there ");
		tap(chat.findViewById(R.id.send_viewgroup));
		waitFor(() -> chats(her, matchId).chats != null && "hello there".equals(chats(her, matchId).chats.get(0).msg));
		say(her, matchId, "hi back");
		waitFor(() -> find(chat.findViewById(R.id.list_recyclerview), "hi back") != null);
		List<String> finished = new ArrayList<>();
		CClient.getInstance().getRequestQueue().addRequestFinishedListener(r -> finished.add(r.getUrl()));
		chat.onBackPressed();
		waitFor(() -> CClient.getInstance().getChattingMatchId() == null && finished.stream().anyMatch(u -> u.endsWith("chat/end")));
		// Out of the chat, her next message highlights the match again.
		say(her, matchId, "still there?");
		assertTrue(call(me, "match/get", new XmlMatchGetParam(), XmlMatchGetOk.class).matchs.get(0).highlight);
	}
}
