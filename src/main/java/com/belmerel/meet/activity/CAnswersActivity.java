/*
 * Shows the answers to one quiz in a paged RecyclerView, loading pages from the "quiz/answer" API
 * and storing them with ActiveAndroid before display. onCreate reads the quiz id from the intent,
 * loads the DbQuiz row, wires pull-to-refresh and an end-of-list scroll listener, then asks for
 * the first page through getItems. Each reply is saved, merged into items and reflected in the
 * isItemsReady, noItems and noMoreItems flags, after which getItemsFinished clears request so
 * another load may start. The inner adapter reads those flags and items to show either a single
 * empty cell or one answer cell per stored answer. Every callback reaches the activity through a
 * weak reference and does nothing once it is gone.
 */
package com.belmerel.meet.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAnswerCell;
import com.belmerel.meet.control.CEmptyCell;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.db.DbQuizAnswer;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlListOption;
import com.belmerel.meet.xml.XmlQuizAnswerOk;
import com.belmerel.meet.xml.XmlQuizAnswerParam;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class CAnswersActivity extends CBaseActivity {

    /**
     * Static helper for the screen transition: true slides in, false slides out; the instance
     * override below always passes false when leaving.
     */
    public static void overridePendingTransition(Activity activity, boolean isRightToLeft) {
        Assert.assertNotNull(activity);

        if (isRightToLeft) {
            CUtil.slideInOverridePendingTransition(activity);
        } else {
            CUtil.slideOutOverridePendingTransition(activity);
        }
    }

    private RecyclerView list_recyclerview;
    private ViewGroup loadingmore_viewgroup;
    private SwipeRefreshLayout refresh_viewgroup;
    private AVLoadingIndicatorView loadingmore_indicatorview, loading_indicatorview;
    private ViewGroup loading_viewgroup;

    /**
     * Non-null while an API call is in flight; getItems does nothing while it is set, and every
     * reply path clears it through getItemsFinished, so only one load runs at a time.
     */
    private Request request;

    private DbQuiz dbQuiz;

    /**
     * Answers in display order. A refresh replaces the whole list, while a load-more appends only
     * answers whose userId is not already present.
     */
    private List<DbQuizAnswer> items;
    /**
     * isItemsReady stays false until the first successful reply, so the adapter shows no rows
     * before then. noItems means the list is empty after a load. noMoreItems means the last reply
     * held fewer rows than a full page.
     */
    private boolean isItemsReady, noItems, noMoreItems;
    /**
     * items.size() at the moment the current load-more started. It is reset to 0 by a refresh or
     * an error, so a failed page can be retried.
     */
    private int loadingAfterN;

    private void showLoadingMoreViewGroup() {
        if (loadingmore_viewgroup.getVisibility() != View.VISIBLE) {
            loadingmore_viewgroup.setVisibility(View.VISIBLE);
            loadingmore_indicatorview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only if the footer is showing. When rows were appended it scrolls to the last adapter
     * position so the new rows come into view.
     */
    private void hideLoadingMoreViewGroup(boolean didAddItems) {
        if (loadingmore_viewgroup.getVisibility() == View.VISIBLE) {
            loadingmore_viewgroup.setVisibility(View.GONE);
            loadingmore_indicatorview.setVisibility(View.INVISIBLE);

            if (didAddItems) {
                int itemCount = list_recyclerview.getAdapter().getItemCount();
                if (itemCount > 0) {
                    list_recyclerview.scrollToPosition(itemCount - 1);
                }
            }
        }
    }

    /**
     * forMore true fetches the next page starting at offset items.size(); false reloads from the
     * first page. byUser only controls the completion sound on a refresh.
     */
    private void getItems(boolean forMore, final boolean byUser) {
        if (request == null) {
            final WeakReference<CAnswersActivity> weakActivity =
                    new WeakReference<>(this);

            if (!forMore) {
                if (!refresh_viewgroup.isRefreshing()) {
                    // Set through post so the spinner change runs on a later UI pass; the runnable
                    // rechecks the weak reference because the activity may be destroyed by then.
                    refresh_viewgroup.post(new Runnable() {
                        @Override
                        public void run() {
                            if (weakActivity.get() != null) {
                                weakActivity.get().refresh_viewgroup.setRefreshing(true);
                            }
                        }
                    });
                }
                loadingAfterN = 0;
                hideLoadingMoreViewGroup(false);
            } else {
                // Example: with 20 items a load-more records loadingAfterN = 20. If that reply
                // only brought answers already in the list, the size stays 20 and later scrolls
                // return here instead of asking for the same page again.
                if (noItems || noMoreItems ||
                        loadingAfterN == items.size()) {
                    return;
                }

                loadingAfterN = items.size();
                showLoadingMoreViewGroup();
            }
            // Pull-to-refresh is disabled for the duration of any load and re-enabled in
            // getItemsFinished.
            refresh_viewgroup.setEnabled(false);

            XmlQuizAnswerParam xmlParam = new XmlQuizAnswerParam();
            xmlParam.quizId = dbQuiz.quizId;

            XmlListOption xmlListOption = new XmlListOption();
            xmlListOption.maxItems = CConfig.ANSWERS_ITEM_COUNT_PER_LOAD;
            // Only a load-more sets an offset; a refresh leaves itemsOffset at its default so the
            // server starts from the first answer.
            if (forMore && items.size() > 0 && !noMoreItems) {
                xmlListOption.itemsOffset = items.size();
            }
            xmlParam.listOption = xmlListOption;

            CClient.CallApiListener listener = new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    CAnswersActivity activity = weakActivity.get();
                    if (weakActivity.get() != null) {
                        if (!forMore) {
                            if (byUser) {
                                CUtil.playAudio(R.raw.meet_done);
                            }

                            // Delete all saved answers, so new ones can be added later
                            new Delete().from(DbQuizAnswer.class)
                                    .where("quizId = ?", activity.dbQuiz.quizId)
                                    .execute();
                        }

                        // oldItemsCount is taken before merging so the footer can tell whether
                        // this reply added any rows.
                        XmlQuizAnswerOk xmlQuizAnswerOk = (XmlQuizAnswerOk) xmlApiOk;
                        int oldItemsCount = activity.items.size();
                        List<DbQuizAnswer> savedDbQuizAnswers;

                        // The saves run in one transaction so the rows are written together;
                        // endTransaction sits in finally so the transaction is closed even when
                        // saving throws.
                        ActiveAndroid.beginTransaction();
                        try {
                            savedDbQuizAnswers =
                                    CData.getInstance().saveQuizAnswerOk(xmlQuizAnswerOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }

                        if (!forMore) {
                            activity.items.clear();
                            if (savedDbQuizAnswers != null) {
                                activity.items.addAll(savedDbQuizAnswers);
                            }
                        } else {
                            // Duplicate check by userId against every current item; it keeps an
                            // answer from appearing twice when pages shift between requests.
                            boolean shouldAdd;
                            for (DbQuizAnswer quizAnswer : savedDbQuizAnswers) {
                                shouldAdd = true;

                                for (DbQuizAnswer quizAnswerCheck : activity.items) {
                                    if (quizAnswerCheck.userId.equals(quizAnswer.userId)) {
                                        shouldAdd = false;
                                        break;
                                    }
                                }
                                if (shouldAdd) {
                                    activity.items.add(quizAnswer);
                                }
                            }
                        }

                        activity.isItemsReady = true;

                        // Based on the number of rows in the reply rather than the number added. A
                        // reply one row short of ANSWERS_ITEM_COUNT_PER_LOAD marks the end, and
                        // getItems stops paging.
                        activity.noMoreItems = savedDbQuizAnswers.size() <
                                CConfig.ANSWERS_ITEM_COUNT_PER_LOAD;
                        activity.noItems = activity.items.size() == 0;

                        // The footer scrolls to the end only when the list actually grew.
                        activity.hideLoadingMoreViewGroup(activity.items.size() > oldItemsCount);

                        activity.list_recyclerview.getAdapter().notifyDataSetChanged();

                        // Must run on every path because it clears request. Without it, getItems
                        // would ignore all later calls.
                        activity.getItemsFinished();

                        if (!forMore) {
                            // Scroll to top
                            activity.list_recyclerview.scrollToPosition(0);
                        }
                    }
                }

                @Override
                public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                    // When the activity is gone nothing is touched and false is returned.
                    // Otherwise loadingAfterN is reset so the same offset can be requested again
                    // on the next scroll.
                    if (weakActivity.get() == null) {
                        return false;
                    }

                    weakActivity.get().loadingAfterN = 0;
                    weakActivity.get().getItemsFinished();
                    weakActivity.get().hideLoadingMoreViewGroup(false);

                    return true;
                }

                @Override
                public boolean onFailure() {
                    // Network failure is handled exactly like an API error: reset, finish and hide
                    // the footer.
                    if (weakActivity.get() == null) {
                        return false;
                    }

                    weakActivity.get().loadingAfterN = 0;
                    weakActivity.get().getItemsFinished();
                    weakActivity.get().hideLoadingMoreViewGroup(false);

                    return true;
                }
            };

            request = CClient.getInstance().callAPI(
                    "quiz/answer",
                    xmlParam,
                    XmlQuizAnswerOk.class,
                    listener,
                    false,
                    false
            );
        }
    }

    /**
     * Stops the refresh spinner, re-enables pull-to-refresh and, on the first completion only,
     * fades the full-screen loading overlay over 300 ms before hiding it. Later calls find the
     * overlay already GONE and skip the animation.
     */
    private void getItemsFinished() {
        refresh_viewgroup.setRefreshing(false);
        refresh_viewgroup.setEnabled(true);

        if (loading_viewgroup.getVisibility() == View.VISIBLE) {
            final WeakReference<CAnswersActivity> weakActivity =
                    new WeakReference<>(this);
            loading_viewgroup.animate().alpha(0).
                    setDuration(300L).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (weakActivity.get() != null) {
                        weakActivity.get().loading_indicatorview.setVisibility(View.INVISIBLE);
                        weakActivity.get().loading_viewgroup.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled fade is treated as finished so the overlay still ends up hidden.
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
        // Cleared last so a new getItems can start only after the views are reset.
        request = null;
    }

    /**
     * Opens the profile of the user who gave the tapped answer; a cell without an answer is
     * ignored.
     */
    private void onClickAnswerCell(CAnswerCell answerCell) {
        Assert.assertNotNull(answerCell);

        DbQuizAnswer dbQuizAnswer = answerCell.getDbQuizAnswer();
        if (dbQuizAnswer != null) {
            CProfileActivity.showProfileActivity(this, null, dbQuizAnswer.userId);
        }
    }

    @Override
    public void didBack() {
        super.didBack();
        CUtil.playAudio(R.raw.meet_back);
    }

    @Override
    protected void overridePendingTransition() {
        super.overridePendingTransition();

        overridePendingTransition(this, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.answers_activity);
        setup(new int[] {
                R.id.navbarback_viewgroup
        }, false);

        final WeakReference<CAnswersActivity> weakActivity =
                new WeakReference<>(this);

        // A missing intent or an unknown quiz id is handed to CApp.handleDataInconsistency.
        // onCreate then returns before any view or listener is set up.
        Intent intent = getIntent();
        if (intent == null) {
            CApp.handleDataInconsistency(this);
            return;
        }

        Assert.assertTrue(intent.hasExtra("quizId"));

        Long quizId = intent.getLongExtra("quizId", 0);
        dbQuiz = new Select().from(DbQuiz.class).
                where("quizId = ?", quizId).executeSingle();

        if (dbQuiz == null) {
            CApp.handleDataInconsistency(this);
            return;
        }

        CData.getInstance().getSetting();

        // Sized for one page, which is also what a refresh brings back.
        items = new ArrayList<>(CConfig.ANSWERS_ITEM_COUNT_PER_LOAD);

        // Views
        refresh_viewgroup = (SwipeRefreshLayout) findViewById(R.id.refresh_viewgroup);
        list_recyclerview = (RecyclerView) findViewById(R.id.list_recyclerview);
        loadingmore_viewgroup = (ViewGroup) findViewById(R.id.loadingmore_viewgroup);
        loadingmore_indicatorview = (AVLoadingIndicatorView) findViewById(R.id.loadingmore_indicatorview);
        loading_viewgroup = (ViewGroup) findViewById(R.id.loading_viewgroup);
        loading_indicatorview = (AVLoadingIndicatorView) findViewById(R.id.loading_indicatorview);

        navbartitle_textview.setText(dbQuiz.body);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);

        list_recyclerview.setClipToPadding(false);
        list_recyclerview.setHasFixedSize(true);
        list_recyclerview.setLayoutManager(layoutManager);
        list_recyclerview.setAdapter(new ListAdapter());
        // Fires a load-more once the last item is visible and no request is running. Example: with
        // 20 rows, last visible position 19 >= 19 triggers it. getItems itself drops the call when
        // noItems, noMoreItems or loadingAfterN say there is nothing new.
        list_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (weakActivity.get() == null ||
                        weakActivity.get().request != null) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                if (lastVisibleItemPosition >= totalItemCount - 1) {
                    weakActivity.get().getItems(true, true);
                }
            }
        });

        refresh_viewgroup.setColorSchemeResources(R.color.global_tint_color);
        refresh_viewgroup.setEnabled(true);
        refresh_viewgroup.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (weakActivity.get() == null) {
                    return;
                }

                weakActivity.get().getItems(false, true);
            }
        });

        // The overlay spinner stays visible until the first reply reaches getItemsFinished.
        loading_indicatorview.setVisibility(View.VISIBLE);

        // Bind actions
        navbarback_viewgroup.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                weakActivity.get().onBackPressed();
            }
        });

        // The first load is not user-initiated, so no sound plays when it completes.
        getItems(false, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the visible cells each time the screen returns to the foreground.
        list_recyclerview.getAdapter().notifyDataSetChanged();
    }

    class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        static final int VIEWTYPE_NONE = 0;
        static final int VIEWTYPE_EMPTY_CELL = 1;
        static final int VIEWTYPE_QUIZ_ANSWER_CELL = 2;

        final WeakReference<CAnswersActivity> weakActivity =
                new WeakReference<>(CAnswersActivity.this);

        CEmptyCell emptyCell;

        public ListAdapter() {
        }

        @Override
        public int getItemCount() {
            if (weakActivity.get() == null) {
                return 0;
            }

            // Example: 0 rows before the first successful reply, 1 row (the empty cell) when
            // noItems is set, otherwise items.size().
            return (!weakActivity.get().isItemsReady) ? 0 :
                    (weakActivity.get().noItems ? 1 :
                            weakActivity.get().items.size()
            );
        }

        @Override
        public int getItemViewType(int position) {
            if (weakActivity.get() == null) {
                return VIEWTYPE_NONE;
            }

            // The view type depends only on noItems, never on position, because an empty list
            // shows exactly one row.
            return weakActivity.get().noItems ? VIEWTYPE_EMPTY_CELL : VIEWTYPE_QUIZ_ANSWER_CELL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (weakActivity.get() == null) {
                return null;
            }

            Assert.assertNotNull(parent);
            Context context = parent.getContext();
            Assert.assertNotNull(context);

            RecyclerView.ViewHolder cell = null;

            if (viewType == VIEWTYPE_EMPTY_CELL) {
                // The empty cell is built once and reused, with a top margin of one sixth of the
                // display height.
                if (this.emptyCell == null) {
                    int topMargin = CUtil.getDisplayHeight(weakActivity.get()) / 6;
                    this.emptyCell = CEmptyCell.newEmptyCell(
                            context, parent, topMargin, R.string.no_one_answered,
                            CEmptyCell.BUTTON_TYPE_NONE, 0
                    );
                }
                cell = this.emptyCell;

            } else if (viewType == VIEWTYPE_QUIZ_ANSWER_CELL) {
                cell = CAnswerCell.newAnswerCell(weakActivity.get(), parent);
            }

            return cell;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder cell, int position) {
            CAnswersActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }

            int viewType = getItemViewType(position);

            if (viewType == VIEWTYPE_QUIZ_ANSWER_CELL) {
                // A position beyond the list is bound to the first answer instead of indexing past
                // the end.
                if (position >= activity.items.size())  {
                    position = 0;
                }
                final DbQuizAnswer dbQuizAnswer = activity.items.get(position);
                final CAnswerCell answerCell = (CAnswerCell) cell;

                answerCell.setup(activity, dbQuizAnswer, activity.dbQuiz, position);
                // The listener is replaced on every bind, so a recycled cell always opens the
                // profile for the answer it currently shows.
                answerCell.main_viewgroup.setOnClickListener(new CSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        weakActivity.get().onClickAnswerCell(answerCell);
                    }
                });
            }
        }

    }
}
