package com.belmerel.meet;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belmerel.meet.activity.CAddQuizActivity;
import com.belmerel.meet.activity.CAnswersActivity;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CProfileActivity;
import com.belmerel.meet.activity.CQuizAnswerActivity;
import com.belmerel.meet.activity.CQuizDetailActivity;
import com.belmerel.meet.activity.CQuizsActivity;
import com.belmerel.meet.control.CAddQuizCell;
import com.belmerel.meet.control.CAnswerCell;
import com.belmerel.meet.control.CAnswerPanel;
import com.belmerel.meet.control.CQuizCell;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.xml.XmlAnswerGroup;
import com.belmerel.meet.xml.XmlAnswerGroupNewParam;
import com.belmerel.meet.xml.XmlApiParam;
import com.belmerel.meet.xml.XmlQuizNewParam;
import com.belmerel.meet.xml.XmlQuizStatsOk;
import com.belmerel.meet.xml.XmlQuizStatsParam;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.simpleframework.xml.core.Persister;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuizTest extends AppTest {

	/** The first quiz from the me tab's mark (autoAddQuiz) with the dice, the next with own text. */
	@Test
	public void addQuizWithTheDiceThenWithOwnText() {
		CMainActivity main = login(true, 1988);
		ActivityController<CQuizsActivity> list = openQuizsFromVitalMark(main);
		CAddQuizActivity add = next(list.get(), CAddQuizActivity.class).get();
		EditText body = add.findViewById(R.id.body_edittext);
		View done = add.findViewById(R.id.done_textview);
		assertEquals(View.GONE, done.getVisibility());
		tap(add.findViewById(R.id.dice_viewgroup));
		waitFor(() -> body.length() > 0);
		assertEquals(View.VISIBLE, done.getVisibility());
		String dice = body.getText().toString();
		tap(done);
		waitFor(add::isFinishing);
		list.pause().resume();
		addQuiz(list, "Do I play chess?", false);
		assertEquals(Arrays.asList(dice, "Do I play chess?"), bodies(myQuizs()));
		assertEquals(Integer.valueOf(1), myQuizs().get(1).correctAnswer);
		assertEquals(3, recycler(list.get()).getAdapter().getItemCount());
		assertEquals("Do I play chess?", cell(list, 1).text_textview.getText().toString());
	}

	/** Edit mode moves a quiz down and deletes one; a tap opens its detail. */
	@Test
	public void myQuizListMovesDeletesAndOpens() {
		ActivityController<CQuizsActivity> list = setUpQuizs(login(false, 1992), "A?", "B?", "C?");
		tap(list.get().findViewById(R.id.edit_textview));
		tap(cell(list, 0).movedown_viewgroup);
		waitFor(() -> bodies(myQuizs()).equals(Arrays.asList("B?", "A?", "C?")));
		tap(cell(list, 1).delete_viewgroup);
		waitFor(() -> myQuizs().size() == 2);
		assertEquals(Arrays.asList("B?", "C?"), bodies(myQuizs()));
		assertEquals(Integer.valueOf(1), myQuizs().get(1).idx);
		tap(list.get().findViewById(R.id.done_textview));
		tap(cell(list, 1).main_viewgroup);
		CQuizDetailActivity detail = next(list.get(), CQuizDetailActivity.class).get();
		assertEquals("C?", ((TextView) detail.findViewById(R.id.body_textview)).getText().toString());
	}

	/** The only quiz can't be deleted from the list: an alert instead of quiz/del, and edit mode ends. */
	@Test
	public void theLastQuizCannotBeDeleted() {
		ActivityController<CQuizsActivity> list = setUpQuizs(login(true, 1990), "Only?");
		tap(list.get().findViewById(R.id.edit_textview));
		tap(cell(list, 0).delete_viewgroup);
		tapInDialog(str(R.string.dismiss));
		waitFor(() -> list.get().findViewById(R.id.edit_textview).getVisibility() == View.VISIBLE);
		assertEquals(1, myQuizs().size());
		assertEquals(View.GONE, cell(list, 0).delete_viewgroup.getVisibility());
	}

	/** Quiz detail: stats, the premium gate on who answered, the answer list and its profile, delete. */
	@Test
	public void quizDetailShowsStatsWhoAnsweredAndDeletes() {
		login(false, 1993);
		String[] guest = session();
		ActivityController<CQuizsActivity> list = setUpQuizs(switchUser(true, 1987), "Yes one?", "No one?");
		List<DbQuiz> quizs = myQuizs();
		call(guest, "answergroup/new", answers(CClient.getInstance().getMyUserId(), quizs, 0, 0));
		tap(cell(list, 1).main_viewgroup);
		CQuizDetailActivity detail = next(list.get(), CQuizDetailActivity.class).get();
		TextView total = detail.findViewById(R.id.total_textview);
		waitFor(() -> total.getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.total_1_user_answered), total.getText().toString());
		assertEquals(String.format(str(R.string.n_percent_users_answered_no), "0"),
				((TextView) detail.findViewById(R.id.percent_textview)).getText().toString());
		tap(detail.findViewById(R.id.see_textview));
		tapInDialog(str(R.string.dismiss));
		assertTrue(shadowOf(detail).peekNextStartedActivity() == null); // no list of who answered before premium
		DbSetting setting = CData.getInstance().getSetting();
		setting.proExpTime = CUtil.getTimestampFromDate(new java.util.Date()) + 86400;
		setting.save();
		tap(detail.findViewById(R.id.see_textview));
		CAnswersActivity answers = next(detail, CAnswersActivity.class).get();
		RecyclerView rv = answers.findViewById(R.id.list_recyclerview);
		waitFor(() -> recycler(answers).getAdapter().getItemCount() == 1 && rv.findViewHolderForAdapterPosition(0) instanceof CAnswerCell);
		tap(((CAnswerCell) rv.findViewHolderForAdapterPosition(0)).main_viewgroup);
		CProfileActivity profile = next(answers, CProfileActivity.class).get();
		assertFalse(profile.isFinishing());
		tap(detail.findViewById(R.id.delete_textview));
		tapInDialog(str(R.string.delete));
		waitFor(detail::isFinishing);
		assertEquals(Arrays.asList("Yes one?"), bodies(myQuizs()));
	}

	/** B answers A's quizzes from A's profile; the server scores them and A is revealed to B. */
	@Test
	public void answerSomeonesQuizzesFromTheirProfile() {
		setUpQuizs(login(false, 1991), "Yes?", "No?");
		String[] host = session();
		long hostId = Long.parseLong(host[1]);
		CMainActivity main = switchUser(true, 1989);
		CQuizAnswerActivity quiz = openQuizAnswer(main, hostId, 2);
		tap(quiz.findViewById(R.id.startnotagain_viewgroup));
		assertFalse(CData.getInstance().getSetting().showQuizAnswerTip);
		tap(quiz.findViewById(R.id.startstart_textview));
		tap(panel(quiz, 0).yes_textview);
		tap(panel(quiz, 1).yes_textview);
		waitFor(() -> Boolean.TRUE.equals(user(hostId).revealed));
		assertFalse(user(hostId).needToAnswer);
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.result_scrollview).getVisibility());
		XmlQuizStatsOk stats = stats(host, new Select().from(DbQuiz.class).where("hostUserId = ? AND idx = 1", hostId).executeSingle());
		assertEquals(Integer.valueOf(1), stats.totalUsers);
		assertEquals(Integer.valueOf(0), stats.correctUsers);
	}

	/** Answers that no longer cover the host's quizzes are refused; the app says so and keeps the host hidden. */
	@Test
	public void staleAnswersAreRefusedAndTheHostStaysHidden() {
		setUpQuizs(login(false, 1994), "First?");
		String[] host = session();
		long hostId = Long.parseLong(host[1]);
		CMainActivity main = switchUser(true, 1986);
		CQuizAnswerActivity quiz = openQuizAnswer(main, hostId, 1);
		XmlQuizNewParam more = new XmlQuizNewParam();
		more.index = 1;
		more.body = "Second?";
		more.correctAnswer = 0;
		call(host, "quiz/new", more);
		tap(quiz.findViewById(R.id.startstart_textview));
		tap(panel(quiz, 0).no_textview);
		dialogWith(str(R.string.data_not_exists));
		assertFalse(Boolean.TRUE.equals(user(hostId).revealed));
		assertTrue(user(hostId).needToAnswer);
		// Answering one's own quizzes is refused as well.
		assertTrue(call(session(), "answergroup/new", answers(CClient.getInstance().getMyUserId(), new ArrayList<>())).contains("Incorrect Argument"));
	}

	// ---- helpers ----------------------------------------------------------------------------

	/** Signs out as the settings screen does, then signs a new user in (the terms are asked again, as login expects). */
	private static CMainActivity switchUser(boolean male, int birthYear) {
		CClient.getInstance().didLogout();
		CData.getInstance().didLogout();
		CPrefs.put("confirmedTerms", false);
		while (shadowOf(CApp.getInstance()).getNextStartedActivity() != null) {
			// The old session's screens and permission requests are not the new login's.
		}
		return login(male, birthYear);
	}

	private static ActivityController<CQuizsActivity> openQuizsFromVitalMark(CMainActivity main) {
		tap(main.findViewById(R.id.metab_viewgroup));
		waitFor(() -> main.findViewById(R.id.quizvital_viewgroup) != null
				&& main.findViewById(R.id.quizvital_viewgroup).getVisibility() == View.VISIBLE);
		tap(main.findViewById(R.id.quizvital_viewgroup));
		tapInDialog(str(R.string.add_quiz));
		return next(main, CQuizsActivity.class);
	}

	/** Adds the quizzes through the list screen (the first through autoAddQuiz); yes, no, yes, ... */
	private static ActivityController<CQuizsActivity> setUpQuizs(CMainActivity main, String... texts) {
		ActivityController<CQuizsActivity> list = openQuizsFromVitalMark(main);
		for (int i = 0; i < texts.length; i++) {
			if (i > 0) {
				tap(((CAddQuizCell) holder(list, i)).main_viewgroup);
			}
			CAddQuizActivity add = next(list.get(), CAddQuizActivity.class).get();
			((EditText) add.findViewById(R.id.body_edittext)).setText(texts[i]);
			tap(add.findViewById(i % 2 == 0 ? R.id.yes_textview : R.id.no_textview));
			tap(add.findViewById(R.id.done_textview));
			waitFor(add::isFinishing);
			list.pause().resume();
		}
		return list;
	}

	private static void addQuiz(ActivityController<CQuizsActivity> list, String text, boolean yes) {
		tap(((CAddQuizCell) holder(list, recycler(list.get()).getAdapter().getItemCount() - 1)).main_viewgroup);
		CAddQuizActivity add = next(list.get(), CAddQuizActivity.class).get();
		((EditText) add.findViewById(R.id.body_edittext)).setText(text);
		tap(add.findViewById(yes ? R.id.yes_textview : R.id.no_textview));
		tap(add.findViewById(R.id.done_textview));
		waitFor(add::isFinishing);
		list.pause().resume();
	}

	/** Opens the host's profile as the app does for a user id, waits for the quizzes and taps the answer button. */
	private static CQuizAnswerActivity openQuizAnswer(CMainActivity main, long hostId, int quizCount) {
		CProfileActivity.showProfileActivity(main, null, hostId);
		CProfileActivity profile = next(main, CProfileActivity.class).get();
		waitFor(() -> new Select().from(DbQuiz.class).where("hostUserId = ?", hostId).execute().size() == quizCount);
		assertTrue(user(hostId).needToAnswer);
		tap(profile.findViewById(R.id.bottombutton_viewgroup));
		return next(profile, CQuizAnswerActivity.class).get();
	}

	private static CAnswerPanel panel(CQuizAnswerActivity quiz, int i) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return (CAnswerPanel) ((ViewGroup) quiz.findViewById(R.id.answerpanels_viewgroup)).getChildAt(i);
	}

	private static DbUser user(long userId) {
		return new Select().from(DbUser.class).where("userId = ?", userId).executeSingle();
	}

	private static RecyclerView recycler(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView rv = a.findViewById(R.id.list_recyclerview);
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 1920);
		return rv;
	}

	private static RecyclerView.ViewHolder holder(ActivityController<CQuizsActivity> list, int position) {
		return recycler(list.get()).findViewHolderForAdapterPosition(position);
	}

	private static CQuizCell cell(ActivityController<CQuizsActivity> list, int position) {
		return (CQuizCell) holder(list, position);
	}

	private static List<DbQuiz> myQuizs() {
		return new Select().from(DbQuiz.class).where("hostUserId = ?", CClient.getInstance().getMyUserId()).orderBy("idx ASC").execute();
	}

	private static List<String> bodies(List<DbQuiz> quizs) {
		List<String> out = new ArrayList<>();
		for (DbQuiz q : quizs) {
			out.add(q.body);
		}
		return out;
	}

	/** Like nextActivity, but keeps the controller so the test can pause and resume the screen. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		waitFor(() -> {
			// The started-activity queue is shared; the main screen's permission requests sit in it too.
			while (shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity().getComponent() == null) {
				shadowOf(from).getNextStartedActivity();
			}
			Intent i = shadowOf(from).peekNextStartedActivity();
			return i != null && type.getName().equals(i.getComponent().getClassName());
		});
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
	}

	// ---- another user over HTTP, as CClient.callAPI signs its calls ---------------------------

	/** The signed-in user's token and id, to act as that user after another login. */
	private static String[] session() {
		return new String[] {CPrefs.get("token", (String) null), String.valueOf(CClient.getInstance().getMyUserId())};
	}

	private static XmlAnswerGroupNewParam answers(long hostUserId, List<DbQuiz> quizs, int... values) {
		XmlAnswerGroupNewParam p = new XmlAnswerGroupNewParam();
		p.hostUserId = hostUserId;
		p.answers = new ArrayList<>();
		for (int i = 0; i < quizs.size(); i++) {
			XmlAnswerGroup a = new XmlAnswerGroup();
			a.quizId = quizs.get(i).quizId;
			a.answer = values[i];
			p.answers.add(a);
		}
		return p;
	}

	private static XmlQuizStatsOk stats(String[] session, DbQuiz quiz) {
		XmlQuizStatsParam p = new XmlQuizStatsParam();
		p.quizId = quiz.quizId;
		try {
			return new Persister().read(XmlQuizStatsOk.class, call(session, "quiz/stats", p), false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String call(String[] session, String name, XmlApiParam param) {
		try {
			return post(name, param, Long.parseLong(session[1]), session[0]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
