package com.belmerel.meet;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belmerel.meet.activity.CFilterActivity;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CProfileActivity;
import com.belmerel.meet.activity.CPromotionActivity;
import com.belmerel.meet.activity.CPromotionsActivity;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.control.CMeetCell;
import com.belmerel.meet.control.CPromotionCell;
import com.belmerel.meet.control.CReqCell;
import com.belmerel.meet.control.CSearchbarCell;
import com.belmerel.meet.xml.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeetProfileTest extends AppTest {
	/** Another member, acting over HTTP as the app would. */
	static class Other {
		long id;
		String token;
		String name;
	}

	@Test
	public void searchShowsOnlyTheOtherGenderMatchingTheKeywordAndHidesPendingRequesters() throws Exception {
		String word = "violin" + System.nanoTime();
		Other woman = other(false, 1992, "plays the " + word);
		other(true, 1992, "plays the " + word);
		CMainActivity main = login(true, 1990);
		Other asker = other(false, 1993, "plays the " + word);
		askMatch(asker, CClient.getInstance().getMyUserId(), "hi");
		tab(main, R.id.reqtab_viewgroup, 2);
		waitFor(() -> reqCells(main).size() == 1);
		tab(main, R.id.meettab_viewgroup, 1);
		List<CMeetCell> cells = search(main, word);
		assertEquals(1, cells.size());
		assertEquals(Long.valueOf(woman.id), cells.get(0).getDbUser().userId);
	}

	@Test
	public void blockButtonOnAGridCellBlocksAndUnblocks() throws Exception {
		String word = "cello" + System.nanoTime();
		Other woman = other(false, 1992, word);
		CMainActivity main = login(true, 1990);
		String myName = "Member" + CClient.getInstance().getMyUserId();
		CMeetCell cell = search(main, word).get(0);
		tap(cell.blockbutton_viewgroup);
		waitFor(() -> Boolean.TRUE.equals(cell.getDbUser().blocked));
		assertTrue(searchIds(woman, myName).isEmpty());
		tap(cell.blockbutton_viewgroup);
		waitFor(() -> Boolean.FALSE.equals(cell.getDbUser().blocked));
		assertTrue(searchIds(woman, myName).contains(CClient.getInstance().getMyUserId()));
	}

	@Test
	public void gridCellOpensTheProfileAndTheButtonsOpenFiltersAndPromotions() throws Exception {
		String word = "harp" + System.nanoTime();
		Other woman = other(false, 1992, word);
		CMainActivity main = login(true, 1990);
		CMeetCell cell = search(main, word).get(0);
		tap(cell.main_viewgroup);
		CProfileActivity profile = screen(main, CProfileActivity.class);
		assertEquals(woman.name, ((TextView) profile.findViewById(R.id.name_textview)).getText().toString());
		View meet = fragView(main, 1);
		assertEquals(CFilterActivity.class.getName(), started(main, meet.findViewById(R.id.filters_textview)));
		assertEquals(CPromotionsActivity.class.getName(), started(main, meet.findViewById(R.id.promotion_viewgroup)));
		for (RecyclerView.ViewHolder h : holders(main, 1)) {
			if (h instanceof CPromotionCell) {
				assertEquals(CPromotionActivity.class.getName(), started(main, ((CPromotionCell) h).main_viewgroup));
			}
		}
	}

	@Test
	public void requestsTabListsAReceivedRequestAndItsProfileAcceptsIt() throws Exception {
		CMainActivity main = login(true, 1990);
		Other asker = other(false, 1993, null);
		askMatch(asker, CClient.getInstance().getMyUserId(), "hello there");
		tab(main, R.id.reqtab_viewgroup, 2);
		waitFor(() -> reqCells(main).size() == 1);
		tap(reqCells(main).get(0).main_viewgroup);
		CProfileActivity profile = screen(main, CProfileActivity.class);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.acceptbutton_viewgroup).getVisibility());
		tap(profile.findViewById(R.id.acceptbutton_viewgroup));
		waitFor(profile::isFinishing);
		assertEquals(1, call(asker, "match/get", new XmlMatchGetParam(), XmlMatchGetOk.class).matchs.size());
	}

	@Test
	public void rejectingARequestOnItsProfileTakesItOffTheList() throws Exception {
		CMainActivity main = login(true, 1990);
		Other asker = other(false, 1993, null);
		askMatch(asker, CClient.getInstance().getMyUserId(), null);
		tab(main, R.id.reqtab_viewgroup, 2);
		waitFor(() -> reqCells(main).size() == 1);
		tap(reqCells(main).get(0).main_viewgroup);
		CProfileActivity profile = screen(main, CProfileActivity.class);
		tap(profile.findViewById(R.id.rejectbutton_viewgroup));
		waitFor(profile::isFinishing);
		tab(main, R.id.meettab_viewgroup, 1);
		tab(main, R.id.reqtab_viewgroup, 2);
		waitFor(() -> reqCells(main).isEmpty());
		XmlUserGetParam p = new XmlUserGetParam();
		p.userId = CClient.getInstance().getMyUserId();
		assertEquals("Rejected", call(asker, "user/get", p, XmlUserGetOk.class).matchReqStatus);
	}

	@Test
	public void blockOnAProfileClosesItAndUnblockOnTheReopenedProfileUndoesIt() throws Exception {
		String word = "lute" + System.nanoTime();
		Other woman = other(false, 1992, word);
		CMainActivity main = login(true, 1990);
		String myName = "Member" + CClient.getInstance().getMyUserId();
		CProfileActivity profile = openProfile(main, word);
		tap(profile.findViewById(R.id.block_viewgroup));
		waitFor(profile::isFinishing);
		waitFor(() -> String.format(str(R.string.has_blocked), woman.name).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(searchIds(woman, myName).isEmpty());
		tap(meetCells(main).get(0).main_viewgroup);
		profile = screen(main, CProfileActivity.class);
		tap(profile.findViewById(R.id.block_viewgroup));
		waitFor(() -> searchIds(woman, myName).contains(CClient.getInstance().getMyUserId()));
	}

	@Test
	public void profileOfAnotherMemberTakesALikeAndAReportWithItsText() throws Exception {
		String word = "oboe" + System.nanoTime();
		Other woman = other(false, 1992, word);
		CMainActivity main = login(true, 1990);
		CProfileActivity profile = openProfile(main, word);
		tap(profile.findViewById(R.id.like_viewgroup));
		TextView likes = profile.findViewById(R.id.numlikes_textview);
		waitFor(() -> "1".contentEquals(likes.getText()));
		tap(profile.findViewById(R.id.more_viewgroup));
		tapInDialog(str(R.string.report_title));
		alertWith(str(R.string.report_desc)).getEditText().setText("rude messages");
		tapInDialog(str(R.string.report));
		waitFor(profile::isFinishing);
		assertEquals("rude messages", reportMsg(CClient.getInstance().getMyUserId(), woman.id));
	}

	@Test
	public void myProfileEditsTheIntroAndAddsAndDeletesAKeyword() throws Exception {
		CMainActivity main = login(false, 1991);
		Other viewer = other(true, 1990, null);
		tab(main, R.id.metab_viewgroup, 0);
		tap(fragView(main, 0).findViewById(R.id.profile_viewgroup));
		CProfileActivity profile = screen(main, CProfileActivity.class);
		tap(profile.findViewById(R.id.bottombutton_viewgroup));
		((CAlertView) dialogWith(str(R.string.input_intro_text))).getClearableEditText().setText("Hiking on weekends");
		tapInDialog(str(R.string.done));
		TextView intro = profile.findViewById(R.id.profileintrotext_textview);
		waitFor(() -> "Hiking on weekends".contentEquals(intro.getText()));
		View root = profile.getWindow().getDecorView();
		waitFor(() -> find(root, str(R.string.add_keyword)) != null);
		tap(find(root, str(R.string.add_keyword)));
		alertWith(str(R.string.add_keyword_desc)).getEditText().setText("Chess");
		tapInDialog(str(R.string.done));
		waitFor(() -> find(root, "Chess") != null);
		assertEquals("Chess", me(viewer).keywords);
		tap(find(root, "Chess"));
		tapInDialog(str(R.string.delete));
		waitFor(() -> find(root, "Chess") == null);
		XmlUserGetOk seen = me(viewer);
		assertEquals("Hiking on weekends", seen.introText);
		assertTrue(seen.keywords == null || seen.keywords.isEmpty());
	}

	@Test
	public void matchRequestFromAProfileWaitsForAnswerAndMatchesWhenTheyHadAskedToo() throws Exception {
		String word = "flute" + System.nanoTime();
		Other first = other(false, 1992, word + " one");
		Other second = other(false, 1992, word + " two");
		CMainActivity main = login(true, 1990);
		CProfileActivity profile = openProfile(main, word + " one");
		sendMatchRequest(profile, "Nice intro");
		TextView bottom = profile.findViewById(R.id.bottombutton_textview);
		String waiting = String.format(str(R.string.waiting_for_response_from), first.name);
		waitFor(() -> waiting.contentEquals(bottom.getText()));
		assertEquals("Nice intro", call(first, "matchreq/get", new XmlMatchReqGetParam(), XmlMatchReqGetOk.class).matchReqs.get(0).msg);
		// the other asked first while the profile was open: the server matches the two
		profile = openProfile(main, word + " two");
		askMatch(second, CClient.getInstance().getMyUserId(), null);
		sendMatchRequest(profile, "");
		View bar = profile.findViewById(R.id.bottom_viewgroup);
		waitFor(() -> bar.getVisibility() == View.GONE);
		assertEquals(1, call(second, "match/get", new XmlMatchGetParam(), XmlMatchGetOk.class).matchs.size());
	}

	// ---- helpers ---------------------------------------------------------------------------

	static CProfileActivity openProfile(CMainActivity main, String keyword) {
		tap(search(main, keyword).get(0).main_viewgroup);
		return screen(main, CProfileActivity.class);
	}

	static void sendMatchRequest(CProfileActivity profile, String msg) {
		tap(profile.findViewById(R.id.bottombutton_viewgroup));
		alertWith(str(R.string.input_matchreq_msg)).getEditText().setText(msg);
		tapInDialog(str(R.string.send));
	}

	/** Taps the view and returns the class of the activity it started. */
	static String started(CMainActivity main, View view) {
		tap(view);
		skipPermissionRequests(main);
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	static <T extends Activity> T screen(Activity from, Class<T> type) {
		skipPermissionRequests(from);
		return nextActivity(from, type);
	}

	/** Drops the system's permission dialog (the location request that Main makes), which has no component. */
	static void skipPermissionRequests(Activity from) {
		waitFor(() -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			if (next != null && next.getComponent() == null) {
				shadowOf(from).getNextStartedActivity();
				return false;
			}
			return next != null;
		});
	}

	/** The app's current user as the other member sees it. */
	static XmlUserGetOk me(Other viewer) throws Exception {
		XmlUserGetParam p = new XmlUserGetParam();
		p.userId = CClient.getInstance().getMyUserId();
		return call(viewer, "user/get", p, XmlUserGetOk.class);
	}

	static List<Long> searchIds(Other o, String keyword) {
		XmlUserSearchParam p = new XmlUserSearchParam();
		p.keyword = keyword;
		List<Long> ids = new ArrayList<>();
		XmlUserSearchOk ok;
		try {
			ok = call(o, "user/search", p, XmlUserSearchOk.class);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		if (ok.users != null) {
			for (XmlUser u : ok.users) {
				ids.add(u.userId);
			}
		}
		return ids;
	}

	/** The text of the report the server keeps from one member about another. */
	static String reportMsg(long from, long target) throws Exception {
		Object store = field(server, "store");
		for (Object r : (List<?>) field(store, "reports")) {
			if (((Number) field(r, "userId")).longValue() == from && ((Number) field(r, "targetUserId")).longValue() == target) {
				return (String) field(r, "msg");
			}
		}
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Waits for the shown alert whose text contains the given part. */
	static CAlertView alertWith(String part) {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CAlertView && ShadowDialog.getLatestDialog().isShowing()
				&& contains(ShadowDialog.getLatestDialog().getWindow().getDecorView(), part));
		return (CAlertView) ShadowDialog.getLatestDialog();
	}

	static boolean contains(View v, String part) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (contains(((ViewGroup) v).getChildAt(i), part)) {
				return true;
			}
		}
		return false;
	}

	static void tab(CMainActivity main, int tabId, int index) {
		tap(main.findViewById(tabId));
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(String.valueOf(index)) != null
				&& main.getSupportFragmentManager().findFragmentByTag(String.valueOf(index)).getView() != null);
	}

	static View fragView(CMainActivity main, int tab) {
		return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(tab)).getView();
	}

	static List<RecyclerView.ViewHolder> holders(CMainActivity main, int tab) {
		RecyclerView list = fragView(main, tab).findViewById(R.id.list_recyclerview);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		List<RecyclerView.ViewHolder> all = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			all.add(list.getChildViewHolder(list.getChildAt(i)));
		}
		return all;
	}

	static List<CMeetCell> meetCells(CMainActivity main) {
		List<CMeetCell> cells = new ArrayList<>();
		for (RecyclerView.ViewHolder h : holders(main, 1)) {
			if (h instanceof CMeetCell) {
				cells.add((CMeetCell) h);
			}
		}
		return cells;
	}

	static List<CReqCell> reqCells(CMainActivity main) {
		List<CReqCell> cells = new ArrayList<>();
		for (RecyclerView.ViewHolder h : holders(main, 2)) {
			if (h instanceof CReqCell) {
				cells.add((CReqCell) h);
			}
		}
		return cells;
	}

	/** Types the keyword in the Meet tab's search bar and presses Go. */
	static List<CMeetCell> search(CMainActivity main, String keyword) {
		EditText bar = null;
		for (RecyclerView.ViewHolder h : holders(main, 1)) {
			if (h instanceof CSearchbarCell) {
				bar = ((CSearchbarCell) h).edit_edittext;
			}
		}
		bar.setText(keyword);
		bar.onEditorAction(EditorInfo.IME_ACTION_GO);
		SwipeRefreshLayout refresh = fragView(main, 1).findViewById(R.id.refresh_viewgroup);
		waitFor(refresh::isEnabled);
		return meetCells(main);
	}

	static Other other(boolean male, int birthYear, String intro) throws Exception {
		XmlUserLoginParam p = new XmlUserLoginParam();
		p.facebook = new XmlUserLoginParamFacebook();
		p.facebook.fbAccessToken = "standin:facebook:" + newAccount() + ":1";
		p.facebook.gender = male ? "Male" : "Female";
		p.facebook.birthYear = birthYear;
		Other o = new Other();
		XmlUserLoginOk ok = call(o, "user/login", p, XmlUserLoginOk.class);
		o.id = ok.myUserId;
		o.token = ok.token;
		o.name = "Member" + o.id;
		if (intro != null) {
			XmlUserSetParam s = new XmlUserSetParam();
			s.introText = intro;
			call(o, "user/set", s, XmlUserSetOk.class);
		}
		return o;
	}

	static XmlMatchReqNewOk askMatch(Other o, long hostUserId, String msg) throws Exception {
		XmlMatchReqNewParam p = new XmlMatchReqNewParam();
		p.hostUserId = hostUserId;
		p.msg = msg;
		return call(o, "matchreq/new", p, XmlMatchReqNewOk.class);
	}

	/** Posts the param as apiParam with the secure key the app computes; reads the Ok or fails with the error. */
	static <T> T call(Other o, String name, XmlApiParam p, Class<T> okType) throws Exception {
		String answer = post(name, p, o.token == null ? null : o.id, o.token);
		try {
			return new Persister().read(okType, answer);
		} catch (Exception e) {
			throw new AssertionError(name + " answered " + answer);
		}
	}
}
