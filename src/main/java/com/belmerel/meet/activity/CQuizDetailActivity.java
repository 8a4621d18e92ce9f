/*
 * Shows one stored quiz and its answer statistics. onCreate reads a quiz id from the intent, loads
 * the matching DbQuiz, fills in the body and the correct answer, and then calls startLoading.
 * startLoading asks the "quiz/stats" API for counts, and stopLoading turns those counts into text.
 * Delete goes through a confirmation alert to deleteQuiz, which calls "quiz/del" and then updates
 * local data in one transaction. Every network and alert callback reaches the activity through a
 * WeakReference and does nothing if the activity has already been collected.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CData;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlQuizDelOk;
import com.belmerel.meet.xml.XmlQuizDelParam;
import com.belmerel.meet.xml.XmlQuizStatsOk;
import com.belmerel.meet.xml.XmlQuizStatsParam;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.List;

import junit.framework.Assert;

/**
 * This class implements the activity to show a quiz detail.
 */
public class CQuizDetailActivity extends CBaseActivity {

    // **********************************************************************************************
    // Member data
    // **********************************************************************************************

    // (Following data must be saved if overriding 'onSaveInstanceState()' is added.)

    /**
     * The input quiz.
     */
    private DbQuiz dbQuiz;

    /**
     * The total users answered.
     */
    private Integer totalUsers;

    /**
     * The correct users answered.
     */
    private Integer correctUsers;

    // **********************************************************************************************
    // UI data
    // **********************************************************************************************

    /**
     * The body textview.
     */
    private TextView body_textview;

    /**
     * The title of answer textview.
     */
    private TextView answertitle_textview;

    /**
     * The yes or no text of answer textview.
     */
    private TextView answeryesno_textview;

    /**
     * The loading indicator.
     */
    private AVLoadingIndicatorView loading_indicatorview;

    /**
     * The delete textview.
     */
    private TextView delete_textview;

    /**
     * The total user description textview.
     */
    private TextView total_textview;

    /**
     * The percent detail description textview.
     */
    private TextView percent_textview;

    /**
     * The see button textview.
     */
    private TextView see_textview;

    // **********************************************************************************************
    // Event handlers
    // **********************************************************************************************

    /**
     * The click listener.
     */
    private CSingleClickListener onClickListener = new CSingleClickListener() {
        // The listener holds the activity only weakly, so it does not keep a finished screen in
        // memory. Clicks that arrive after the activity is gone are ignored.
        final WeakReference<CQuizDetailActivity> weakActivity = new WeakReference<>(CQuizDetailActivity.this);

        @Override
        public void onSingleClick(View v) {
            CQuizDetailActivity activity = weakActivity.get();
            if (activity != null) {
                // navbarback_viewgroup is not declared in this class, so it is inherited. Views
                // are matched by identity against the three views that onCreate registers with
                // this listener.
                if (v == activity.navbarback_viewgroup) {
                    activity.onBackPressed();
                } else if (v == activity.delete_textview) {
                    activity.onClickDeleteButton();
                } else if (v == activity.see_textview) {
                    activity.onClickSeeButton();
                }
            }
        }
    };

    // **********************************************************************************************
    // Public methods
    // **********************************************************************************************

    /**
     * Override pending transition animation.
     *
     * @param activity    The activity.
     * @param isAppearing if true, it shows appearing animation otherwise disappearing animation.
     */
    public static void overridePendingTransition(Activity activity, boolean isAppearing) {
        // Used with isAppearing false by the instance override below, so leaving this screen
        // slides out.
        Assert.assertNotNull(activity);

        if (isAppearing) {
            CUtil.slideInOverridePendingTransition(activity);
        } else {
            CUtil.slideOutOverridePendingTransition(activity);
        }
    }


    // **********************************************************************************************
    // Private methods
    // **********************************************************************************************

    /**
     * Start loading the quiz stats.
     */
    private void startLoading() {
        // A weak reference is captured so that an API response arriving after the screen is closed
        // does not touch a dead activity.
        final WeakReference<CQuizDetailActivity> weakActivity = new WeakReference<>(this);

        // The spinner is shown and every result view is hidden until a response arrives.
        // stopLoading decides which views come back.
        loading_indicatorview.setVisibility(View.VISIBLE);
        total_textview.setVisibility(View.GONE);
        percent_textview.setVisibility(View.GONE);
        see_textview.setVisibility(View.GONE);

        XmlQuizStatsParam xmlQuizStatsParam = new XmlQuizStatsParam();
        xmlQuizStatsParam.quizId = dbQuiz.quizId;

        CClient.getInstance().callAPI("quiz/stats", xmlQuizStatsParam, XmlQuizStatsOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);

                // The activity may have been destroyed while the request was running. In that case
                // the counts are dropped.
                CQuizDetailActivity activity = weakActivity.get();
                if (activity != null) {
                    XmlQuizStatsOk xmlQuizStatsOk = (XmlQuizStatsOk) xmlApiOk;
                    // The counts are stored in fields, not passed along, because stopLoading reads
                    // them from there. Either value may be null if the server omitted it.
                    activity.totalUsers = xmlQuizStatsOk.totalUsers;
                    activity.correctUsers = xmlQuizStatsOk.correctUsers;

                    activity.stopLoading();
                }
            }

            @Override
            public boolean onApiError(String errorReason, String errorUserTitle, String errorAlertTitle, String errorAlertMessage) {
                // On an API error only the spinner is removed. The count fields stay as they were,
                // which is null on the first load, so stopLoading returns early and the result
                // views stay hidden.
                CQuizDetailActivity activity = weakActivity.get();
                if (activity != null) {
                    activity.stopLoading();
                }

                // The default behavior of the api error is ok.
                return false;
            }

            @Override
            public boolean onFailure() {
                // A transport failure is handled the same way as an API error: the spinner goes
                // and no statistics are shown.
                CQuizDetailActivity activity = weakActivity.get();
                if (activity != null) {
                    activity.stopLoading();
                }

                // The default behavior of the failure is ok.
                return false;
            }
        }, false, false);
    }

    /**
     * Stop loading the quiz stats.
     */
    private void stopLoading() {
        // The spinner is always hidden, even when there are no counts to display.
        loading_indicatorview.setVisibility(View.GONE);

        // A missing count means the load did not succeed, so the total, percent and see views stay
        // hidden as startLoading left them.
        if ((this.totalUsers == null) || (correctUsers == null)) {
            return;
        }

        // Unboxing is safe here because of the null check above. The locals shadow the fields from
        // this point on.
        int totalUsers = this.totalUsers;
        int correctUsers = this.correctUsers;

        // Three wordings: none, exactly one, or a formatted count. For example, 5 gives the plural
        // string with "5".
        if (totalUsers == 0) {
            total_textview.setText(R.string.no_one_answered);
        } else if (totalUsers == 1) {
            total_textview.setText(R.string.total_1_user_answered);
        } else {
            total_textview.setText(String.format(getString(R.string.total_n_users_answered), String.valueOf(totalUsers)));
        }

        // The percent is computed only when someone answered, which avoids dividing by zero.
        if (totalUsers > 0) {
            // Integer arithmetic truncates. For example, 2 correct out of 3 gives 200 / 3 = 66.
            int percent = correctUsers * 100 / totalUsers;

            int percentId = 0;
            // A correctAnswer of 0 is the yes answer, matching onCreate. The sentence therefore
            // reports the share that picked the correct option, worded as yes or no.
            if (dbQuiz.correctAnswer == 0) {
                percentId = R.string.n_percent_users_answered_yes;
            } else {
                percentId = R.string.n_percent_users_answered_no;
            }

            percent_textview.setText(String.format(getString(percentId), String.valueOf(percent)));
        }

        total_textview.setVisibility(View.VISIBLE);
        // When nobody answered, the percent and see views stay hidden, so the see button can only
        // be reached when there are answers to show.
        percent_textview.setVisibility((totalUsers == 0) ? View.GONE : View.VISIBLE);
        see_textview.setVisibility((totalUsers == 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Delete quiz.
     */
    private void deleteQuiz() {
        final WeakReference<CQuizDetailActivity> weakActivity = new WeakReference<>(this);
        // The quiz's position is captured before the call, because the renumbering after a
        // successful delete starts from it.
        final int deletedQuizIndex = dbQuiz.idx;

        XmlQuizDelParam xmlQuizDelParam = new XmlQuizDelParam();
        xmlQuizDelParam.quizId = dbQuiz.quizId;
        // Only onApiOk is overridden here, so errors and failures fall back to CClient's own
        // handling.
        CClient.getInstance().callAPI("quiz/del", xmlQuizDelParam, XmlQuizDelOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);

                CQuizDetailActivity activity = weakActivity.get();
                if (activity != null) {
                    XmlQuizDelOk xmlQuizDeleteOk = (XmlQuizDelOk) xmlApiOk;
                    // A mutable copy is needed because the captured final value cannot be
                    // incremented in the loop.
                    int savedQuizIndex = deletedQuizIndex;

                    // Saving the delete result, renumbering and setting the refresh flag run in
                    // one transaction. They commit together or not at all, and endTransaction in
                    // finally closes it even if a step throws.
                    ActiveAndroid.beginTransaction();
                    try {
                        CData.getInstance().saveQuizDelOk(xmlQuizDeleteOk);

                        // Adjust the index of quizs.
                        List<DbQuiz> dbQuizs = new Select().from(DbQuiz.class).where("hostUserId = ? AND idx > ?", CClient.getInstance().getMyUserId(), savedQuizIndex).orderBy("idx ASC").execute();
                        // The current user's quizzes ordered after the deleted one are shifted
                        // down to close the gap. For example, deleting idx 2 turns 3, 4, 5 into 2,
                        // 3, 4. The ascending order makes each quiz take the slot just freed.
                        for (DbQuiz dbQuiz : dbQuizs) {
                            dbQuiz.idx = savedQuizIndex++;
                            dbQuiz.save();
                        }

                        // Mark the quizs activity to be refreshed.
                        DbSetting dbSetting = CData.getInstance().getSetting();
                        Assert.assertNotNull(dbSetting);
                        // This persisted flag tells the quizzes screen to reload the next time it
                        // is shown.
                        dbSetting.needsRefreshQuizsActivity = true;
                        dbSetting.save();

                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    // The screen closes only after the local data is committed. The activity is
                    // still a valid Context for the broadcast that follows.
                    activity.onBackPressed();

                    // Broadcast that the marks need to be updated.
                    Intent intent = new Intent("updateMarks");
                    // The broadcast stays inside the app process, and any receiver registered for
                    // "updateMarks" updates its marks.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            }
        }, true, true);
    }

    /**
     * Called when delete button is clicked.
     */
    private void onClickDeleteButton() {
        // A weak reference is kept so that a tap on the alert after the activity is gone does
        // nothing.
        final WeakReference<CQuizDetailActivity> weakActivity = new WeakReference<>(this);

        CAlertView alertView = new CAlertView(this,
                R.drawable.meet_alert_vital,
                ContextCompat.getColor(this, R.color.alertview_negative_color),
                Color.WHITE);
        alertView.setShouldDismissOnTapOutside(true);
        alertView.setTitle(null, getString(R.string.confirm_delete_quiz));
        // Only this button starts the delete. The close button and a tap outside the alert just
        // dismiss it.
        alertView.addButton(getString(R.string.delete), new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakActivity.get() != null) {
                    weakActivity.get().deleteQuiz();
                }
            }
        });
        alertView.addCloseButton(getString(R.string.cancel));
        alertView.show();
    }

    /**
     * Opens the list of users who answered this quiz, but only for users who do not need to
     * purchase. Everyone else sees an upgrade alert.
     */
    private void onClickSeeButton() {
        final WeakReference<CQuizDetailActivity> weakActivity = new WeakReference<>(this);

        // Check if user is premium user or not.
        if (CData.getInstance().needToPurchase()) {
            // Show alert window to notify that need premium service from Meet.
            CAlertView alertView = new CAlertView(this,
                    R.drawable.meet_tab_premium_on,
                    ContextCompat.getColor(this, R.color.global_tint_color),
                    Color.WHITE);
            alertView.setShouldDismissOnTapOutside(true);
            alertView.setTitle(getString(R.string.premium_service), getString(R.string.premium_service_to_see_who_answered));
            alertView.addButton(getString(R.string.upgrade_to_premium), new CSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (weakActivity.get() != null) {
                        // Choosing upgrade sets a persisted flag asking for the premium tab, then
                        // leaves this screen so that the tab can be shown.
                        DbSetting dbSetting = CData.getInstance().getSetting();
                        Assert.assertNotNull(dbSetting);
                        dbSetting.autoMoveToPremiumTab = true;
                        dbSetting.save();

                        weakActivity.get().onBackPressed();
                    }
                }
            });
            alertView.addCloseButton(getString(R.string.dismiss));
            alertView.show();
        } else {
            Intent intent = new Intent(this, CAnswersActivity.class);
            // The extra key "quizId" is the same key this activity reads in onCreate.
            intent.putExtra("quizId", dbQuiz.quizId);
            startActivity(intent);
            // Entering the answers screen slides in, the mirror of the slide-out this class uses
            // when it leaves.
            CUtil.slideInOverridePendingTransition(this);
        }
    }

    // **********************************************************************************************
    // Override methods
    // **********************************************************************************************

    @Override
    public void didBack() {
        // The base back handling runs first, then the back sound plays.
        super.didBack();

        // Play back audio.
        CUtil.playAudio(R.raw.meet_back);
    }

    @Override
    protected void overridePendingTransition() {
        // The base transition is applied first, then the slide-out animation is used for this
        // screen.
        super.overridePendingTransition();

        // Use the disappearing animation.
        overridePendingTransition(this, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quizdetail_activity);
        // The base setup is given the ids of the back view group and the delete view, after the
        // layout that contains them has been set.
        setup(new int[]{R.id.navbarback_viewgroup, R.id.delete_textview}, false);

        Intent intent = getIntent();
        // With no intent the inconsistency handler runs and the rest of the setup is skipped, so
        // no views are bound and no stats are requested.
        if (intent == null) {
            // Internal error; the intent doesn't have any data.
            CApp.handleDataInconsistency(this);
        } else {
            // junit's Assert throws if the extra is missing, so the default of 0 in the next call
            // is not reached in that case.
            Assert.assertTrue(intent.hasExtra("quizId"));
            Long quizId = intent.getLongExtra("quizId", 0);

            // executeSingle gives one matching row or null. A null result is treated as a data
            // inconsistency, the same as a missing intent.
            dbQuiz = new Select().from(DbQuiz.class).where("quizId = ?", quizId).executeSingle();
            if (dbQuiz == null) {
                // Internal error; there is no quiz with the input id.
                CApp.handleDataInconsistency(this);
            } else {
                // Save references to the views which are using often.
                delete_textview = (TextView) findViewById(R.id.delete_textview);
                body_textview = (TextView) findViewById(R.id.body_textview);
                answertitle_textview = (TextView) findViewById(R.id.answertitle_textview);
                answeryesno_textview = (TextView) findViewById(R.id.answeryesno_textview);
                loading_indicatorview = (AVLoadingIndicatorView) findViewById(R.id.loading_indicatorview);
                total_textview = (TextView) findViewById(R.id.total_textview);
                percent_textview = (TextView) findViewById(R.id.percent_textview);
                see_textview = (TextView) findViewById(R.id.see_textview);

                // Every text view on the screen gets the same thin font except the delete view.
                Typeface typeface = CUtil.getHelveticaThinFont(this);
                body_textview.setTypeface(typeface);
                answertitle_textview.setTypeface(typeface);
                answeryesno_textview.setTypeface(typeface);
                total_textview.setTypeface(typeface);
                percent_textview.setTypeface(typeface);
                see_textview.setTypeface(typeface);

                body_textview.setText(dbQuiz.body);
                // 0 shows the yes badge with its color and background. Any other value shows the
                // no badge.
                if (dbQuiz.correctAnswer == 0) {
                    answeryesno_textview.setTextColor(ContextCompat.getColor(this, R.color.answer_yes_text_color));
                    answeryesno_textview.setText(R.string.yes_uc);
                    answeryesno_textview.setBackgroundResource(R.drawable.meet_btn_circle_yes);
                } else {
                    answeryesno_textview.setTextColor(ContextCompat.getColor(this, R.color.answer_no_text_color));
                    answeryesno_textview.setText(R.string.no_uc);
                    answeryesno_textview.setBackgroundResource(R.drawable.meet_btn_circle_no);
                }

                // Setup event listeners.
                navbarback_viewgroup.setOnClickListener(onClickListener);
                // All three clickable views share one listener, which dispatches on view identity.
                delete_textview.setOnClickListener(onClickListener);
                see_textview.setOnClickListener(onClickListener);

                // The stats request starts only after every view is bound, because startLoading
                // and stopLoading use these fields directly.
                startLoading();
            }
        }
    }
}
