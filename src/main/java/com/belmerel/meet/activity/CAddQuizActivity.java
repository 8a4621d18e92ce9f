/*
 * Screen for writing a yes/no quiz. The user types a body, marks yes or no as the correct answer,
 * and can press the dice to load a random quiz from the server through "quiz/rand". The Done
 * button appears only when the trimmed body is non-empty and an answer is set. Done posts
 * "quiz/new", then saves the result and the quiz-list refresh flags in one ActiveAndroid
 * transaction. It then goes back and broadcasts "updateMarks" inside the app. The click listener,
 * the text watcher and the API callbacks reach the activity through weak references.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlQuizNewOk;
import com.belmerel.meet.xml.XmlQuizNewParam;
import com.belmerel.meet.xml.XmlQuizRandOk;
import com.belmerel.meet.xml.XmlQuizRandParam;

import java.lang.ref.WeakReference;

import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;

public class CAddQuizActivity extends CBaseActivity {

	// static methods
	public static void overridePendingTransition(Activity activity, boolean openActivity) {
		assertNotNull(activity);
		if (openActivity) {
			CUtil.slideInOverridePendingTransition(activity);
		} else {
			CUtil.slideOutOverridePendingTransition(activity);
		}
	}

	// input parameters
	private int quizIndex;

	/**
	 * Set only from a dice result. It is sent as excludedQuizId on the next dice press and as
	 * refQuizId when the quiz is submitted.
	 */
	private Long refQuizId;

	// 0 = yes, 1 = no
	private Integer correctAnswer;

	// quiz view members
	private TextView done_textview;
	private ScrollView form_scrollview;
	private EditText body_edittext;
	private TextView numchars_textview;
	private TextView yes_textview;
	private TextView no_textview;
	private TextView tip_textview;

	private ViewGroup dice_viewgroup;

	// touch handling
	private CSingleClickListener onClickListener = new CSingleClickListener() {
		// The listener is a field of the activity, so it reaches the activity through a weak
		// reference and returns early if the activity is gone. Clicks are routed by comparing the
		// clicked view with the stored view fields.
		final WeakReference<CAddQuizActivity> weakActivity = new WeakReference<>(CAddQuizActivity.this);
		@Override
		public void onSingleClick(View v) {
			CAddQuizActivity activity = weakActivity.get();
			if (activity == null) {
				return;
			}
			if (v == activity.navbarback_viewgroup) {
				// back button at left of nav bar
				activity.onBackPressed();
			} else if (v == activity.done_textview) {
				activity.onClickDoneButton();
			} else if (v == activity.yes_textview) {
				activity.updateCorrectAnswer(0);
				activity.updateNavbarButtons();
			} else if (v == activity.no_textview) {
				activity.updateCorrectAnswer(1);
				activity.updateNavbarButtons();
			} else if (v == activity.dice_viewgroup) {
				activity.onClickDiceButton();
			}
		}
	};

	private void updateNavbarButtons() {

		String body = body_edittext.getText().toString().trim();
		// Trimming means a whitespace-only body keeps Done hidden. correctAnswer stays null until
		// yes, no or a dice result sets it.
		if (CUtil.isEmptyString(body) || (correctAnswer == null)) {
			done_textview.setVisibility(View.GONE);
		} else {
			done_textview.setVisibility(View.VISIBLE);
		}

	}

	private void updateNumChars() {
		String body = body_edittext.getText().toString();
		// Shows the characters left on the untrimmed text. With a limit of 140 and a 40-character
		// body it shows 100.
		numchars_textview.setText(String.valueOf(CConfig.MAX_QUIZ_BODY_LEN - body.length()));
	}

	/**
	 * Highlights yes for 0 and no for 1, and grays the other button. The tip shows the yes text
	 * only for 0 and the no text for any other value.
	 */
	private void updateCorrectAnswer(int answer) {
		// update prompt
		yes_textview.setTextColor(ContextCompat.getColor(this, (answer == 0 ?
				R.color.answer_yes_text_color :
				R.color.answer_gray_text_color)));

		yes_textview.setBackgroundResource((answer == 0 ?
				R.drawable.meet_btn_circle_yes :
				R.drawable.meet_btn_circle_gray));

		no_textview.setTextColor(ContextCompat.getColor(this, (answer == 1 ?
				R.color.answer_no_text_color :
				R.color.answer_gray_text_color)));

		no_textview.setBackgroundResource((answer == 1 ?
				R.drawable.meet_btn_circle_no :
				R.drawable.meet_btn_circle_gray));

		tip_textview.setText(getString((answer == 0 ?
				R.string.correct_answer_is_set_to_yes :
				R.string.correct_answer_is_set_to_no)));

		// update property
		correctAnswer = answer;
	}

	// event handlers
	private void onClickDiceButton() {
		final WeakReference<CAddQuizActivity> weakActivity = new WeakReference<>(CAddQuizActivity.this);

		// hide keyboard
		CUtil.hideSoftKeyboard(this, body_edittext);

		XmlQuizRandParam xmlQuizRandParam = new XmlQuizRandParam();
		if (refQuizId != null) {
			xmlQuizRandParam.excludedQuizId = refQuizId;
		}
		CClient.getInstance().callAPI("quiz/rand", xmlQuizRandParam, XmlQuizRandOk.class, new CClient.CallApiListener() {
			@Override
			public void onApiOk(Object xmlApiOk) {
				assertNotNull(xmlApiOk);

				CAddQuizActivity activity = weakActivity.get();
				if (activity == null) {
					return;
				}

				XmlQuizRandOk xmlQuizRandOk = (XmlQuizRandOk)xmlApiOk;

				// update members and views
				activity.body_edittext.setText(xmlQuizRandOk.body);
				// Uses the returned quiz's own refQuizId when it has one, otherwise its quizId.
				activity.refQuizId = ((xmlQuizRandOk.refQuizId != null) ? xmlQuizRandOk.refQuizId : xmlQuizRandOk.quizId);

				// The body now holds loaded text, so leaving the screen asks whether to discard
				// it.
				activity.setAsksForDiscardBeforeGoingBack(true);

				activity.updateNumChars();

				activity.updateCorrectAnswer(xmlQuizRandOk.correctAnswer);

				activity.updateNavbarButtons();

				// reset scroll offset to top
				activity.form_scrollview.scrollTo(0, 0);
			}
		}, true, true);
	}

	private void onClickDoneButton() {

		final WeakReference<CAddQuizActivity> weakActivity = new WeakReference<>(CAddQuizActivity.this);

		String body = body_edittext.getText().toString().trim();

		XmlQuizNewParam xmlQuizNewParam = new XmlQuizNewParam();
		xmlQuizNewParam.index = quizIndex;
		xmlQuizNewParam.body = body;
		// Not null here, because Done is visible only after an answer has been set.
		xmlQuizNewParam.correctAnswer = correctAnswer;
		if (refQuizId != null) {
			xmlQuizNewParam.refQuizId = refQuizId;
		}

		// submit
		CClient.getInstance().callAPI("quiz/new", xmlQuizNewParam, XmlQuizNewOk.class, new CClient.CallApiListener() {
			@Override
			public void onApiOk(Object xmlApiOk) {
				assertNotNull(xmlApiOk);

				CAddQuizActivity activity = weakActivity.get();
				if (activity == null) {
					return;
				}

				// get database objects
				DbSetting dbSetting = CData.getInstance().getSetting();
				XmlQuizNewOk xmlQuizNewOk = (XmlQuizNewOk) xmlApiOk;

				// update database
				ActiveAndroid.beginTransaction();
				try {
					// update database
					dbSetting.needsRefreshQuizsActivity = true;
					dbSetting.scrollToBottomQuizsActivity = true;
					dbSetting.save();

					// update database
					CData.getInstance().saveQuizNewOk(xmlQuizNewOk);

					// commit transaction
					ActiveAndroid.setTransactionSuccessful();
				} finally {
					ActiveAndroid.endTransaction();
				}

				// clean up
				CUtil.hideSoftKeyboard(activity, activity.body_edittext);

				// Cleared before onBackPressed so that leaving after a successful save does not
				// ask to discard.
				activity.setAsksForDiscardBeforeGoingBack(false);

				// go to immediate previous activity
				activity.onBackPressed();

				// notify that marks need updating
				// this local broadcast will be heard only locally (within this app)
				Intent intent = new Intent("updateMarks");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
		}, true, true);
	}

	@Override
	public void didBack() {
		super.didBack();
		CUtil.playAudio(R.raw.meet_back);
	}

	@Override
	protected void overridePendingTransition() {
		super.overridePendingTransition();
		// Closing this screen uses the slide-out animation.
		overridePendingTransition(this, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addquiz_activity);

		// setup superclass
		setup(new int[] {
			R.id.navbarback_viewgroup,
			R.id.done_textview
		}, false);

		final WeakReference<CAddQuizActivity> weakActivity = new WeakReference<>(CAddQuizActivity.this);

		// get intent parameters
		Intent intent = getIntent();
		if (intent == null) {
			// Without an intent the screen cannot know its quiz index, so setup stops here before
			// any view is bound.
			CApp.handleDataInconsistency(this);
			return;
		}

		// quizIndex is required and is sent as the index of the new quiz.
		assertTrue(intent.hasExtra("quizIndex"));
		quizIndex = intent.getIntExtra("quizIndex", 0);

		// initialize view members
		done_textview = (TextView) findViewById(R.id.done_textview);
		form_scrollview = (ScrollView) findViewById(R.id.form_scrollview);
		body_edittext = (EditText) findViewById(R.id.body_edittext);
		numchars_textview = (TextView) findViewById(R.id.numchars_textview);
		yes_textview = (TextView) findViewById(R.id.yes_textview);
		no_textview = (TextView) findViewById(R.id.no_textview);
		tip_textview = (TextView) findViewById(R.id.tip_textview);

		dice_viewgroup = (ViewGroup) findViewById(R.id.dice_viewgroup);

		// initialize edittext
		CUtil.setMaxLength(body_edittext, CConfig.MAX_QUIZ_BODY_LEN);

		// setup touch handling
		navbarback_viewgroup.setOnClickListener(onClickListener);
		done_textview.setOnClickListener(onClickListener);
		yes_textview.setOnClickListener(onClickListener);
		no_textview.setOnClickListener(onClickListener);

		dice_viewgroup.setOnClickListener(onClickListener);

		// setup edittext change listener
		body_edittext.addTextChangedListener(new TextWatcher() {
			// Runs after every edit, including the setText from a dice result, which keeps the
			// counter and Done in step with the body.
			public void afterTextChanged(Editable s) {
				weakActivity.get().updateNumChars();
				weakActivity.get().updateNavbarButtons();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// update numchars
		updateNumChars();

		// update navbar buttons
		updateNavbarButtons();
	}
}
