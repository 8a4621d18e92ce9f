/*
 * Runs a quiz about another user in three stages: an optional start screen, a row of yes/no answer
 * panels that slide sideways one at a time over a blurred background, and a result screen showing
 * the share of correct answers. onCreate reads the user and an optional background bitmap from an
 * object looked up by an intent key. It then loads that user's quizzes from the local database in
 * idx order and builds one panel per quiz. Each yes or no tap goes to didAnswer, which stores the
 * value, advances currentAnswerPanelIndex, weakens the profile blur and scrolls the panels. After
 * the last panel it sends every answer to the server and, on success, marks the user revealed
 * locally before showResultScrollView animates the score. Delayed runnables and animation
 * listeners reach the activity through weak references and check them before touching its views.
 */
package com.belmerel.meet.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.target.Target;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CData;
import com.belmerel.meet.CS3Mgr;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAnswerPanel;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.tool.CBlurTransformation;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlAnswerGroup;
import com.belmerel.meet.xml.XmlAnswerGroupNewOk;
import com.belmerel.meet.xml.XmlAnswerGroupNewParam;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import junit.framework.Assert;

/**
 * The three stacked scroll views (start, answer, result) are switched only by changing alpha and
 * visibility; the code never removes them, so the view references found in onCreate stay in use
 * for the whole screen.
 */
public class CQuizAnswerActivity extends CBaseActivity {
    //--------------------------------------------------------------------------------
    // Inner type.
    public static class IntentObjectParam {
        // Intent input.
        DbUser dbUser;
        /**
         * Filled by the launching screen and found through the intent's intentParamKey string.
         * dbUser must be non-null or onCreate hands off to the data-inconsistency handler and
         * returns. bgrBitmap may be null, which gives a plain black background. The bitmap is
         * recycled in onDestroy only after a back navigation.
         */
        Bitmap bgrBitmap;
    }
    //--------------------------------------------------------------------------------
    // Globals.
    private static final int BGR_BLUR_RADIUS = 15;
    /**
     * BGR_BLUR_RADIUS is both the background blur and the starting profile blur; the profile
     * radius then falls linearly with the current panel, e.g. with 5 quizzes panel 2 gives 15 -
     * 15*2/5 = 9.
     */
    private static final int BGR_BLUR_SAMPLING = 3;
    private static final int PROFILE_PIC_BLUR_RADIUS = 15;
    private static final int PROFILE_PIC_BLUR_SAMPLING = 3;
    /**
     * Scaled by display width over 320 in onCreate, so a 1080-pixel screen gets 1080*22/320 = 74
     * pixels after integer division and a sibling gap of 1080*10/320 = 33.
     */
    private static final int ANSWER_PANEL_GAP_TO_PARENT_SIDE = 22; // at 320 display width
    private static final int ANSWER_PANEL_GAP_TO_SIBLING_SIDE = 10; // at 320 display width
    private DbUser dbUser;
    /**
     * Side in pixels of 75dp, passed as both target width and height to the profile blur
     * transformation.
     */
    private int profileWidth;
    private int answerPanelParentWidth;
    /**
     * Panel width is the display width minus two parent gaps and panel height is 0.88 of it, e.g.
     * 320 - 44 = 276 wide and 242 high on a 320-pixel screen.
     */
    private int answerPanelWidth;
    private int answerPanelGapToParentSide;
    private int answerPanelGapToSiblingSide;
    /**
     * Index of the panel now taking an answer; starts at 0, only moves forward in didAnswer, and
     * drives both the scroll targets and the profile blur radius.
     */
    private int currentAnswerPanelIndex;
    private CAnswerPanel[] answerPanels;
    /**
     * Quizzes for the host user in idx order; position i here matches answerPanels[i] and
     * answerValues[i].
     */
    private List<DbQuiz> dbQuizs;
    /**
     * Boxed so unanswered entries stay null; a yes tap stores 0 and a no tap stores 1.
     */
    private Integer[] answerValues;
    /**
     * Set by didBack; onDestroy recycles the background bitmap only when it is true.
     */
    private boolean needsCleanup;
    private ScrollView start_scrollview;
    private TextView starttitle_textview;
    private TextView startdesc_textview;
    private TextView startstart_textview;
    private TextView startcancel_textview;
    private ViewGroup startnotagain_viewgroup;
    private View startnotagainicon_view;
    private TextView startnotagain_textview;
    private ScrollView answer_scrollview;
    private View answercancel_view;
    private ViewGroup answerpanels_viewgroup;
    private ViewGroup profile_viewgroup;
    private View profilebgr_view;
    private ImageView profilepic_imageview;
    private ImageView profilegif_imageview;
    private ScrollView result_scrollview;
    private TextView resulttitle_textview;
    private CircularProgressBar resultpercent_progressbar;
    private TextView resultpercent_textview;
    private TextView resultperfect_textview;
    private TextView resultdesc_textview;
    private TextView resultdismiss_textview;
    /**
     * Glide targets for the two profile images, kept so updateProfileViewGroup can clear an
     * earlier request before starting a new one into the same view.
     */
    private Target target_profilepic_imageview;
    private Target target_profilegif_imageview;

    //--------------------------------------------------------------------------------
    // Animation.

    public static void overridePendingTransition(Activity activity, boolean isStart) {
        Assert.assertNotNull(activity);
        // Static so a caller launching this screen can apply the matching entry pair: entering
        // fades and scales this screen in over an unchanged old one, leaving keeps the other
        // screen still while this one fades and scales out.
        if (isStart)
            activity.overridePendingTransition(R.anim.fade_in_scale, R.anim.nothing);
        else
            activity.overridePendingTransition(R.anim.nothing, R.anim.fade_out_scale);
    }

    @Override
    protected void overridePendingTransition() {
        super.overridePendingTransition();
        // Runs after the base class transition so the exit pair from the static helper is the one
        // finally applied.
        overridePendingTransition(this, false);
    }

    //--------------------------------------------------------------------------------
    // Tools.
    private void updateProfileViewGroup() {
        // Rebuilds the profile area: background colour, then a still picture and, when allowed, an
        // animated gif, both blurred while the user is not yet revealed. Called once in onCreate
        // and again after each answered panel, so the blur lessens as the quiz goes on.
        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);
        boolean isBlurred = !dbUser.revealed;
        int profileBgrColor;
        // A non-empty profileColor must be a string Color.parseColor accepts; an empty one falls
        // back to the default colour resource.
        if (!CUtil.isEmptyString(dbUser.profileColor))
            profileBgrColor = Color.parseColor(dbUser.profileColor);
        else
            profileBgrColor = ContextCompat.getColor(this, R.color.default_profile_color);
        profilebgr_view.setBackgroundColor(profileBgrColor);
        // Clearing the old targets cancels loads still in flight, so an image requested at a
        // stronger blur cannot arrive after the newer, weaker one.
        if (target_profilepic_imageview != null) {
            Glide.clear(target_profilepic_imageview);
            target_profilepic_imageview = null;
        }
        profilepic_imageview.setImageDrawable(null);
        if (target_profilegif_imageview != null) {
            Glide.clear(target_profilegif_imageview);
            target_profilegif_imageview = null;
        }
        profilegif_imageview.setImageDrawable(null);
        // The gif is used only for a revealed user who has a gif key while the gif setting is on;
        // safeBool reads the setting's boxed value.
        boolean hasAnimatedGif = !isBlurred &&
                !CUtil.isEmptyString(dbUser.profileGifS3) &&
                CUtil.safeBool(dbSetting.gifAnimation);
        // Integer math truncates, and the last of n panels still leaves part of the blur, e.g.
        // index 4 of five quizzes gives 15 - 60/5 = 3.
        int blurRadius = BGR_BLUR_RADIUS - BGR_BLUR_RADIUS * currentAnswerPanelIndex / (answerPanels.length);
        int blurSampling = BGR_BLUR_SAMPLING;
        if (hasAnimatedGif) {
            // The stored S3 key becomes a full URL through CS3Mgr; DiskCacheStrategy.SOURCE caches
            // the downloaded original, so each new blur level can be derived again without another
            // download.
            String profileGifUrl = CS3Mgr.getInstance().getCfUsrUri(dbUser.profileGifS3);
            DrawableRequestBuilder<String> requestBuilder = Glide.with(this)
                    .load(profileGifUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE);
            if (isBlurred)
                requestBuilder.bitmapTransform(new CBlurTransformation(this,
                        blurRadius, blurSampling, profileWidth, profileWidth));
            target_profilegif_imageview = requestBuilder.into(profilegif_imageview);
        }
        // The still picture is loaded whenever a key exists, independently of the gif, and
        // cross-fades in over the cleared view.
        if (!CUtil.isEmptyString(dbUser.profilePicS3)) {
            String profilePicUrl = CS3Mgr.getInstance().getCfUsrUri(dbUser.profilePicS3);
            DrawableRequestBuilder<String> requestBuilder = Glide.with(this)
                    .load(profilePicUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .crossFade();
            if (isBlurred)
                requestBuilder.bitmapTransform(new CBlurTransformation(this,
                        blurRadius, blurSampling, profileWidth, profileWidth));
            target_profilepic_imageview = requestBuilder.into(profilepic_imageview);
        }
    }

    /**
     * Handles a yes or no tap on the panel at panelIndex. Before the last panel it hands input to
     * the next panel; on the last it scores all answers, posts them, and shows the result once the
     * server replies.
     */
    private void didAnswer(int panelIndex, int answerValue) {
        // Remember answer.
        answerValues[panelIndex] = answerValue;
        // Switch to next answer panel, or the final result.
        CAnswerPanel answerPanel = answerPanels[panelIndex];
        int nextPanelIndex = panelIndex + 1;
        if (nextPanelIndex < answerPanels.length) {
            // The finished panel is stopped and disabled and the next one started and enabled, so
            // input moves along with the slide.
            answerPanel.stopAnimation();
            CUtil.setViewEnabled(answerPanel, false);
            answerPanel = answerPanels[nextPanelIndex];
            answerPanel.startAnimation();
            CUtil.setViewEnabled(answerPanel, true);
            // The index must change before the two calls below, which both read it for the blur
            // level and the scroll targets.
            currentAnswerPanelIndex = nextPanelIndex;
            updateProfileViewGroup();
            scrollAnswerPanels();
        } else {
            // Taken before the network call so the reply callback does not keep the activity
            // alive; the callback returns without effect if the activity or its user is gone.
            final WeakReference<CQuizAnswerActivity> weakActivity = new WeakReference<>(this);
            // Prepare parameter.
            int index = 0;
            int correctAnswerCount = 0;
            XmlAnswerGroupNewParam xmlAnswerGroupNewParam = new XmlAnswerGroupNewParam();
            xmlAnswerGroupNewParam.hostUserId = dbUser.userId;
            xmlAnswerGroupNewParam.answers = new ArrayList<>(answerValues.length);
            // answerValues and dbQuizs are walked in step by index, so each answer is sent with
            // the quiz at the same position.
            for (Integer aAnswerValue : answerValues) {
                DbQuiz dbQuiz = dbQuizs.get(index++);
                XmlAnswerGroup xmlAnswerGroup = new XmlAnswerGroup();
                xmlAnswerGroup.quizId = dbQuiz.quizId;
                xmlAnswerGroup.answer = aAnswerValue;
                xmlAnswerGroupNewParam.answers.add(xmlAnswerGroup);
                // An answer counts as correct when equals matches the quiz's correctAnswer, e.g. a
                // yes (0) on a quiz whose correct answer is 0.
                if (aAnswerValue.equals(dbQuiz.correctAnswer))
                    correctAnswerCount++;
            }
            // Copied into a final local so the anonymous callback can capture it.
            final int finalCorrectAnswerCount = correctAnswerCount;
            // Call API to remotely store the answers.
            CClient.getInstance().callAPI("answergroup/new", xmlAnswerGroupNewParam, XmlAnswerGroupNewOk.class,
                    new CClient.CallApiListener() {
                        @Override
                        public void onApiOk(Object object) {
                            Assert.assertNotNull(object);
                            CQuizAnswerActivity thisActivity = weakActivity.get();
                            if (thisActivity == null || thisActivity.dbUser == null)
                                return;
                            XmlAnswerGroupNewOk xmlAnswerGroupNewOk = (XmlAnswerGroupNewOk) object;
                            // Save information in local database.
                            ActiveAndroid.beginTransaction();
                            // The flag updates and the save share one ActiveAndroid transaction.
                            // endTransaction in finally closes it even if saving throws, and the
                            // changes are rolled back when setTransactionSuccessful was not
                            // reached.
                            try {
                                thisActivity.dbUser.revealed = true;
                                thisActivity.dbUser.needToAnswer = false;
                                thisActivity.dbUser.localModTime = CUtil.getTimestampFromDate(new Date());
                                CData.getInstance().syncWithUser(thisActivity.dbUser);
                                thisActivity.dbUser.save();
                                ActiveAndroid.setTransactionSuccessful();
                            } finally {
                                ActiveAndroid.endTransaction();
                            }
                            // Hide the answer panel.
                            thisActivity.answer_scrollview.animate().
                                    setDuration(300).
                                    alpha(0.0f).
                                    setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            if (weakActivity.get() != null)
                                                weakActivity.get().answer_scrollview.setVisibility(View.INVISIBLE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {
                                            // A cancelled fade still hides the view, so the answer
                                            // panels do not stay half visible under the result.
                                            onAnimationEnd(animator);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {
                                        }
                                    }).
                                    start();
                            // Show final result.
                            float resultPercent = 100.0f * finalCorrectAnswerCount / answerValues.length;
                            // Percent is the share of correct answers, e.g. 3 of 4 gives 100*3/4 =
                            // 75.0; it is exactly 100 only when every answer matched, which
                            // triggers the perfect banner.
                            thisActivity.showResultScrollView(resultPercent);
                        }
                    }
                    , true, true);
        }
    }

    /**
     * Animates every panel's left margin from where it is now to its slot relative to
     * currentAnswerPanelIndex, so the current panel lands at the parent gap and earlier panels
     * move off to the left. On a 320-wide screen with current index 1, panel 0 goes to 22 - 286 =
     * -264, panel 1 to 22 and panel 2 to 308.
     */
    private void scrollAnswerPanels() {
        for (int idx = 0; idx < answerPanels.length; ++idx) {
            final CAnswerPanel answerPanel = answerPanels[idx];
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) answerPanel.getLayoutParams();
            // Captured once per panel before the animation, so each frame interpolates from the
            // same start instead of building on the previous frame's margin.
            final int oldLeftMargin = lParams.leftMargin;
            // Each panel's target sits one panel width plus one sibling gap per index away from the
            // current panel, which rests where the first one started.
            final int scrollOffset = answerPanelWidth + answerPanelGapToSiblingSide;
            final int newLeftMargin = answerPanelGapToParentSide + (idx - currentAnswerPanelIndex) * scrollOffset;
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, android.view.animation.Transformation t) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) answerPanel.getLayoutParams();
                    // Changes the real layout margin rather than a drawing transform, so the
                    // panel's touch area moves with it; setLayoutParams requests a new layout on
                    // every frame.
                    layoutParams.leftMargin = oldLeftMargin + (int) ((newLeftMargin - oldLeftMargin) * interpolatedTime);
                    answerPanel.setLayoutParams(layoutParams);
                }
            };
            // All panels share the same 300 ms, so the row moves as one.
            animation.setDuration(300);
            answerPanel.startAnimation(animation);
        }
    }

    /**
     * Fades the result screen in and runs a fixed timeline from this call: the fade takes 300 ms,
     * then the percent counts up over 1000 ms, the description and dismiss button fade in at 1600
     * ms, and for a perfect score a banner pops in at 2000 ms and out at 3500 ms.
     */
    private void showResultScrollView(final float percent) {
        final WeakReference<CQuizAnswerActivity> weakActivity = new WeakReference<>(this);
        final Handler handler = new Handler();
        result_scrollview.setAlpha(0.0f); // currently not visible
        // Alpha is zeroed before the view is made visible so it appears only through the fade
        // below.
        result_scrollview.setVisibility(View.VISIBLE);
        // The perfect banner starts hidden for every score and becomes visible only in the delayed
        // runnable below.
        resultperfect_textview.setVisibility(View.INVISIBLE);
        // The float comparison is exact here because 100.0f*n/n gives exactly 100 when all n
        // answers are correct.
        if (percent == 100) {
            final Handler innerHandler = handler;
            innerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (weakActivity.get() != null) {
                        CUtil.playAudio(R.raw.meet_perfect);
                        weakActivity.get().resultperfect_textview.setVisibility(View.VISIBLE);
                        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                        // Grows from 30% to full size around its centre while fading in; fillAfter
                        // keeps the final state once the 300 ms end.
                        ScaleAnimation scaleInAnimation = new ScaleAnimation(
                                0.3f, 1.0f, 0.3f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f
                        );
                        AnimationSet as = new AnimationSet(true);
                        as.setInterpolator(new AccelerateInterpolator());
                        as.setDuration(300);
                        as.setFillAfter(true);
                        as.addAnimation(fadeInAnimation);
                        as.addAnimation(scaleInAnimation);
                        weakActivity.get().resultperfect_textview.startAnimation(as);
                    }
                }
            }, 2000);
            innerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (weakActivity.get() != null) {
                        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                        // Leaves the opposite way, growing to 150% while fading to transparent,
                        // held there by fillAfter, 1.5 seconds after it appeared.
                        ScaleAnimation scaleOutAnimation = new ScaleAnimation(
                                1.0f, 1.5f, 1.0f, 1.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f
                        );
                        AnimationSet as = new AnimationSet(true);
                        as.setInterpolator(new AccelerateInterpolator());
                        as.setDuration(300);
                        as.setFillAfter(true);
                        as.addAnimation(fadeOutAnimation);
                        as.addAnimation(scaleOutAnimation);
                        weakActivity.get().resultperfect_textview.startAnimation(as);
                    }
                }
            }, 3500);
        }
        // The count-up starts only when this fade ends, so the numbers do not animate under a
        // transparent view.
        result_scrollview.animate().
                setDuration(300).
                alpha(1.0f).
                setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (weakActivity.get() != null) {
                            Animation percentAnimation = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, android.view.animation.Transformation t) {
                                    if (weakActivity.get() != null) {
                                        // Each frame sets the bar to percent times progress and
                                        // the label to the truncated integer, e.g. 75 at
                                        // interpolated time 0.5 shows 37; the decelerate
                                        // interpolator slows the count near the end.
                                        weakActivity.get().resultpercent_progressbar.setProgress(
                                                percent * interpolatedTime);
                                        weakActivity.get().resultpercent_textview.setText(String.format("%d%%", (int) (percent * interpolatedTime)));
                                    }
                                }
                            };
                            percentAnimation.setInterpolator(new DecelerateInterpolator());
                            percentAnimation.setDuration(1000);
                            // The animation is attached to the progress bar only to get a frame
                            // clock; its transform is left untouched, and every visible change
                            // comes from the setters above.
                            weakActivity.get().resultpercent_progressbar.startAnimation(percentAnimation);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).
                start();
        // Both start transparent; the dismiss button is made visible now but shows only after its
        // delayed fade.
        resultdesc_textview.setAlpha(0.0f);
        resultdismiss_textview.setAlpha(0.0f);
        resultdismiss_textview.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (weakActivity.get() != null) {
                    weakActivity.get().resultdesc_textview.animate().setDuration(300).alpha(1.0f).start();
                    weakActivity.get().resultdismiss_textview.animate().setDuration(300).alpha(1.0f).start();
                }
            }
        }, 1600);
    }

    //--------------------------------------------------------------------------------
    // Click listener.
    private CSingleClickListener onClickListener = new CSingleClickListener() {
        // Holds the activity weakly; each click first reads this reference and ignores the click
        // if it is gone.
        final WeakReference<CQuizAnswerActivity> weakActivity =
                new WeakReference<>(CQuizAnswerActivity.this);

        @Override
        public void onSingleClick(View view) {
            final CQuizAnswerActivity thisActivity = weakActivity.get();
            if (thisActivity == null)
                return;
            // All three exits go through onBackPressed, so they share the same back path.
            if (view == thisActivity.startcancel_textview || view == thisActivity.answercancel_view ||
                    view == thisActivity.resultdismiss_textview) {
                thisActivity.onBackPressed();
            } else if (view == thisActivity.startstart_textview) {
                // Show answer scroll view and hide start scroll view.
                thisActivity.answer_scrollview.setAlpha(0.0f);
                thisActivity.answer_scrollview.setVisibility(View.VISIBLE);
                // The start screen fades out while the answer screen fades in over the same 300
                // ms.
                thisActivity.start_scrollview.animate().setDuration(300).alpha(0.0f).start();
                thisActivity.answer_scrollview.animate().
                        setDuration(300).
                        alpha(1.0f).
                        setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Input is turned on only once the fade finishes: the start screen
                                // is hidden, and the current panel starts its animation and is
                                // enabled.
                                CQuizAnswerActivity thisActivity = weakActivity.get();
                                if (thisActivity != null) {
                                    thisActivity.start_scrollview.setVisibility(View.INVISIBLE);
                                    CAnswerPanel answerPanel = thisActivity.answerPanels[thisActivity.currentAnswerPanelIndex];
                                    answerPanel.startAnimation();
                                    CUtil.setViewEnabled(answerPanel, true);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        }).
                        start();
            } else if (view == thisActivity.startnotagain_viewgroup) {
                DbSetting dbSetting = CData.getInstance().getSetting();
                Assert.assertNotNull(dbSetting);
                // The "not again" box flips the stored tip setting and saves it right away; the
                // icon shows checked when the tip is now off, which is what onCreate reads on the
                // next visit to decide whether to show the start screen.
                dbSetting.showQuizAnswerTip = !dbSetting.showQuizAnswerTip;
                dbSetting.save();
                thisActivity.startnotagainicon_view.setBackgroundResource(
                        dbSetting.showQuizAnswerTip ? R.drawable.meet_btn_unchecked : R.drawable.meet_btn_checked
                );
            }
        }
    };

    //--------------------------------------------------------------------------------
    // Life cycle.
    @Override
    public void didBack() {
        super.didBack();
        // Marks that the screen is being left through the back path, which onDestroy uses to
        // decide whether to recycle the shared background bitmap.
        needsCleanup = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the user and quizzes must be loaded before the panels are built,
        // and the panel array and geometry must exist before updateProfileViewGroup, which reads
        // answerPanels.length and profileWidth.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quizanswer_activity);
        setup(null, false);
        // Shared by the yes and no listeners created in the panel loop.
        final WeakReference<CQuizAnswerActivity> weakActivity = new WeakReference<>(this);
        // Read data from data center.
        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);
        // Extract input data.
        Intent intent = getIntent();
        String intentParamKey = intent.getStringExtra("intentParamKey");
        IntentObjectParam intentObjectParam = (IntentObjectParam) CUtil.getIntentObjectParam(intentParamKey);
        // Without an input object or user there is nothing to quiz on, so the app-level handler is
        // called and onCreate returns before any view is set up.
        if (intentObjectParam == null || intentObjectParam.dbUser == null) {
            CApp.handleDataInconsistency(this);
            return;
        }
        dbUser = intentObjectParam.dbUser;
        // Show background.
        View rootView = CUtil.getContentView(this);
        Assert.assertNotNull(rootView);
        Bitmap bgrBitmap = intentObjectParam.bgrBitmap;
        if (bgrBitmap != null) {
            // Wraps the incoming bitmap as a Glide resource so BlurTransformation can blur it at
            // its own size; a null result from transform keeps the layout's own background.
            BitmapResource resource = BitmapResource.obtain(
                    intentObjectParam.bgrBitmap,
                    Glide.get(this).getBitmapPool()
            );
            Assert.assertNotNull(resource);
            BlurTransformation transformation = new BlurTransformation(this, BGR_BLUR_RADIUS, BGR_BLUR_SAMPLING);
            Resource<Bitmap> bitmapResource = transformation.transform(resource, bgrBitmap.getWidth(), bgrBitmap.getHeight());
            if (bitmapResource != null) {
                Bitmap blurredBitmap = bitmapResource.get();
                Assert.assertNotNull(blurredBitmap);
                Drawable drawable = new BitmapDrawable(getResources(), blurredBitmap);
                rootView.setBackground(drawable);
            }
        } else
            rootView.setBackgroundColor(Color.BLACK);
        // Prepare the answers.
        dbQuizs = new Select().
                from(DbQuiz.class).
                where("hostUserId = ?", dbUser.userId).
                orderBy("idx ASC").
                execute();
        // A user with no stored quizzes fails the assertion; the answer and panel arrays are both
        // sized to the quiz count.
        int quizCount = (dbQuizs == null) ? 0 : dbQuizs.size();
        Assert.assertTrue(quizCount > 0);
        answerValues = new Integer[quizCount];
        for (int idx = 0; idx < quizCount; ++idx)
            answerValues[idx] = null;
        answerPanels = new CAnswerPanel[dbQuizs.size()]; // will be filled immediately
        // Retrieve and init UIs.
        start_scrollview = (ScrollView) findViewById(R.id.start_scrollview);
        starttitle_textview = (TextView) findViewById(R.id.starttitle_textview);
        startdesc_textview = (TextView) findViewById(R.id.startdesc_textview);
        startstart_textview = (TextView) findViewById(R.id.startstart_textview);
        startcancel_textview = (TextView) findViewById(R.id.startcancel_textview);
        startnotagain_viewgroup = (ViewGroup) findViewById(R.id.startnotagain_viewgroup);
        startnotagainicon_view = findViewById(R.id.startnotagainicon_view);
        startnotagain_textview = (TextView) findViewById(R.id.startnotagain_textview);
        answer_scrollview = (ScrollView) findViewById(R.id.answer_scrollview);
        answercancel_view = findViewById(R.id.answercancel_view);
        answerpanels_viewgroup = (ViewGroup) findViewById(R.id.answerpanels_viewgroup);
        profile_viewgroup = (ViewGroup) findViewById(R.id.profile_viewgroup);
        profilebgr_view = findViewById(R.id.profilebgr_view);
        profilepic_imageview = (ImageView) findViewById(R.id.profilepic_imageview);
        profilegif_imageview = (ImageView) findViewById(R.id.profilegif_imageview);
        result_scrollview = (ScrollView) findViewById(R.id.result_scrollview);
        resulttitle_textview = (TextView) findViewById(R.id.resulttitle_textview);
        resultpercent_progressbar = (CircularProgressBar) findViewById(R.id.resultpercent_progressbar);
        resultpercent_textview = (TextView) findViewById(R.id.resultpercent_textview);
        resultperfect_textview = (TextView) findViewById(R.id.resultperfect_textview);
        resultdesc_textview = (TextView) findViewById(R.id.resultdesc_textview);
        resultdismiss_textview = (TextView) findViewById(R.id.resultdismiss_textview);
        Typeface tf = CUtil.getHelveticaThinFont(this);
        starttitle_textview.setTypeface(tf);
        startdesc_textview.setTypeface(tf);
        startstart_textview.setTypeface(tf);
        startcancel_textview.setTypeface(tf);
        startnotagain_textview.setTypeface(tf);
        resulttitle_textview.setTypeface(tf);
        resultpercent_textview.setTypeface(tf);
        resultdesc_textview.setTypeface(tf);
        resultdismiss_textview.setTypeface(tf);
        tf = CUtil.getHelveticaBoldFont(this);
        resultperfect_textview.setTypeface(tf);
        start_scrollview.setVisibility(View.INVISIBLE);
        answer_scrollview.setVisibility(View.INVISIBLE);
        result_scrollview.setVisibility(View.INVISIBLE);
        // With the tip on, the start screen explains the quiz first; otherwise the answer screen
        // is shown at once and the start screen stays hidden.
        if (dbSetting.showQuizAnswerTip) {
            start_scrollview.setVisibility(View.VISIBLE);
            // Uses the first name when present, else the last name; a gender of exactly "Male"
            // picks the male wording and any other value the female one.
            String desiredName = (dbUser.firstName != null) ? dbUser.firstName : dbUser.lastName;
            int startStringId = dbUser.gender.equals("Male") ? R.string.start_answering_desc_male : R.string.start_answering_desc_female;
            String startString = getString(startStringId);
            String startAnsweringDescStr = String.format(startString, desiredName);
            startdesc_textview.setText(startAnsweringDescStr);
        } else
            answer_scrollview.setVisibility(View.VISIBLE);
        String fullName = CUtil.getFullName(this, dbUser.firstName, dbUser.lastName);
        String resultAnsweringDescStr = String.format(getString(R.string.result_answering_desc), fullName);
        resultdesc_textview.setText(resultAnsweringDescStr);
        // Init answer panels layout.
        answerPanelParentWidth = CUtil.getDisplayWidth(this);
        answerPanelGapToParentSide = answerPanelParentWidth * ANSWER_PANEL_GAP_TO_PARENT_SIDE / 320;
        answerPanelGapToSiblingSide = answerPanelParentWidth * ANSWER_PANEL_GAP_TO_SIBLING_SIDE / 320;
        answerPanelWidth = answerPanelParentWidth - answerPanelGapToParentSide * 2;
        int gapToSide = answerPanelGapToParentSide;
        profileWidth = CUtil.pxFromDp(this, 75);
        int answerPanelHeight = (int) (answerPanelWidth * 0.88);
        // The panel container's height is fixed to one panel's height, since the panels sit side
        // by side in a single row.
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) answerpanels_viewgroup.getLayoutParams();
        lParams.height = answerPanelHeight;
        answerpanels_viewgroup.setLayoutParams(lParams);
        int idx = 0;
        for (DbQuiz dbQuiz : dbQuizs) {
            // panelIndex is a fresh final for each quiz, so each pair of listeners reports its own
            // panel.
            final int panelIndex = idx++;
            CAnswerPanel answerPanel = CAnswerPanel.newAnswerPanel(this, null, dbQuiz);
            Assert.assertNotNull(answerPanel);
            answerPanels[panelIndex] = answerPanel;
            FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(answerPanelWidth, answerPanelHeight);
            // Starting margins match scrollAnswerPanels at index 0: the first panel at the parent
            // gap and each next one a panel width plus a sibling gap further right.
            flParams.leftMargin = gapToSide;
            answerpanels_viewgroup.addView(answerPanel, flParams);
            // Only the first panel starts animating now; later ones are started as earlier ones
            // are answered.
            if (panelIndex == 0)
                answerPanel.startAnimation();
            answerPanel.yes_textview.setOnClickListener(new CSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // Yes reports 0 and no reports 1 as the stored answer value.
                    weakActivity.get().didAnswer(panelIndex, 0);
                }
            });
            answerPanel.no_textview.setOnClickListener(new CSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    weakActivity.get().didAnswer(panelIndex, 1);
                }
            });
            gapToSide += (answerPanelWidth + answerPanelGapToSiblingSide);
        }
        // Update profile view group.
        updateProfileViewGroup();
        // Set listeners.
        startstart_textview.setOnClickListener(onClickListener);
        startcancel_textview.setOnClickListener(onClickListener);
        startnotagain_viewgroup.setOnClickListener(onClickListener);
        answercancel_view.setOnClickListener(onClickListener);
        resultdismiss_textview.setOnClickListener(onClickListener);
    }

    @Override
    protected void onDestroy() {
        // Looks the input object up again by the same intent key; the bitmap is recycled only
        // after a back navigation, and the field is then nulled so a later lookup of this object
        // finds no bitmap.
        if (needsCleanup) {
            Intent intent = getIntent();
            String intentParamKey = intent.getStringExtra("intentParamKey");
            IntentObjectParam intentObjectParam = (IntentObjectParam) CUtil.getIntentObjectParam(intentParamKey);
            if (intentObjectParam.bgrBitmap != null) {
                intentObjectParam.bgrBitmap.recycle();
                intentObjectParam.bgrBitmap = null;
            }
        }
        super.onDestroy();
    }

}
