/*
 * Shows the pending match requests sent to the user in a pull-to-refresh list that loads further
 * pages as it scrolls to the bottom. getItems sends matchreq/get and saves the reply to the
 * ActiveAndroid database inside a transaction. It then merges the saved rows into items, prunes
 * rows no longer referenced, and calls filterItems, which re-reads every row and keeps the Pending
 * ones in filteredItems for ListAdapter to draw. Local broadcasts either add one newly notified
 * request at the top or remove the request of a user who has just become a match. The request
 * field lets only one list load run at a time, and loadingAfterN stops a second page request at
 * the same list size.
 */
package com.belmerel.meet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CMiscTypes;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CProfileActivity;
import com.belmerel.meet.control.CEmptyCell;
import com.belmerel.meet.control.CReqCell;
import com.belmerel.meet.db.DbMatch;
import com.belmerel.meet.db.DbMatchReq;
import com.belmerel.meet.db.DbMedia;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlListOption;
import com.belmerel.meet.xml.XmlMatchReqGetOk;
import com.belmerel.meet.xml.XmlMatchReqGetParam;
import com.belmerel.meet.xml.XmlMatchReqSetOk;
import com.belmerel.meet.xml.XmlMatchReqSetParam;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

// 매칭요구 프레그먼트.
public class CReqsFrag extends CBaseFrag {

    // 진행중인 목록 얻기 요청.
    private Request request;

    // 항목 목록.
    private List<DbMatchReq> items;

    // 필터링 항목 목록.
    private List<DbMatchReq> filteredItems;

    // 처음 목록 얻기가 완료되였는가?
    private boolean isItemsReady;

    // gif 움직임현시를 진행할것인가?
    private boolean gifAnimation;

    // 현시할 항목이 없는가?
    private boolean noItems;

    // 더 많은 항목들이 없는가?
    private boolean noMoreItems;

    // 마지막으로 더 읽기를 시작한 시점의 항목수(같은 위치에서 중복 요청을 막는다).
    private int loadingAfterN;

    /**
     * Set to true at the end of onResume once the request tab has been shown and refreshed.
     */
    private boolean isAppeared;

    // 목록 보기들.
    private SwipeRefreshLayout refresh_viewgroup;
    /**
     * Shows the loading-more row under the list while a later page is being fetched.
     */
    private RecyclerView list_recyclerview;
    private ViewGroup loadingmore_viewgroup;
    private AVLoadingIndicatorView loadingmore_indicatorview;

    // 목록을 맨 우로 스크롤한다.
    public void scrollToTop() {
        // Animated scroll, so the list glides to the first row instead of jumping.
        list_recyclerview.smoothScrollToPosition(0);
    }

    // 새로운 매칭요구가 통보되였을때.
    private void notifNewMatchReq(Intent intent) {
        Assert.assertNotNull(intent);
        // Before the first load finishes the list is empty and the full load will bring this
        // request anyway, so the notification is only applied once isItemsReady is true.
        if (isItemsReady) {
            // 통보에 들어있는 매칭요구 ID를 읽는다.
            final WeakReference<CReqsFrag> weakFrag = new WeakReference<CReqsFrag>(this);
            // A missing extra yields id 0, which is still sent to the server as is.
            final Long matchReqId = new Long(intent.getLongExtra("matchReqId", 0));

            // matchreq/get__ 패킷을 창조하고 전송한다.
            XmlMatchReqGetParam xmlMatchReqGetParam = new XmlMatchReqGetParam();
            xmlMatchReqGetParam.matchReqId = matchReqId;

            CClient.CallApiListener listener = new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);
                    // The callback can arrive after the fragment is gone, so the weak reference is
                    // checked before any field is touched.
                    if (weakFrag.get() == null) return;

                    DbSetting dbSetting = CData.getInstance().getSetting();
                    Assert.assertNotNull(dbSetting);

                    XmlMatchReqGetOk xmlMatchReqGetOk = (XmlMatchReqGetOk) xmlApiOk;

                    List<DbMatchReq> savedDbMatchReqs;

                    // The saved rows are written in one transaction, so a failure inside
                    // saveMatchReqGetOk commits none of them.
                    ActiveAndroid.beginTransaction();
                    try {
                        savedDbMatchReqs = CData.getInstance().saveMatchReqGetOk(xmlMatchReqGetOk, true, null);

                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    // Nothing was saved, so there is nothing to add or check.
                    if (savedDbMatchReqs == null || savedDbMatchReqs.size() == 0) return;

                    // 내 매칭요구 또는 매칭정보가 갱신되였는가 고찰한다...
                    weakFrag.get().checkSavedMatchReqs(savedDbMatchReqs);

                    // Only the first saved row is taken, since the request asked for a single
                    // matchReqId.
                    DbMatchReq savedDbMatchReq = savedDbMatchReqs.get(0);
                    // A linear scan by matchReqId keeps the same request from appearing twice if
                    // the notification repeats or the request is already on a loaded page.
                    boolean addDbMatchReq = true;
                    for (DbMatchReq tempDbMatchReq : weakFrag.get().items) {
                        if (tempDbMatchReq.matchReqId.equals(savedDbMatchReq.matchReqId)) {
                            addDbMatchReq = false;
                            break;
                        }
                    }
                    if (addDbMatchReq) {
                        // New requests go to the front, so the newest one is shown first;
                        // filterItems then decides from the database whether it is Pending and
                        // visible.
                        weakFrag.get().items.add(0, savedDbMatchReq);
                        weakFrag.get().filterItems();
                        weakFrag.get().list_recyclerview.getAdapter().notifyDataSetChanged();
                    }
                }
            };
            // The returned request is not stored in the request field, so this call does not block
            // or get blocked by a list load.
            CClient.getInstance().callAPI("matchreq/get", xmlMatchReqGetParam, XmlMatchReqGetOk.class, listener, false, false);
        }
    }

    // 매칭이 결속되였을때.
    private void notifNewMatch(Intent intent) {
        Assert.assertNotNull(intent);
        // The id of the user who became a match; 0 if the extra is absent.
        Long opponentUserId = new Long(intent.getLongExtra("opponentUserId", 0));

        // Only the first request from that user is removed. Returning or breaking right after each
        // remove ends the for-each loops before they iterate a changed list.
        for (DbMatchReq dbMatchReq : items) {
            if (dbMatchReq.userId.equals(opponentUserId)) {
                items.remove(dbMatchReq);

                for (DbMatchReq filteredDbMatchReq : filteredItems) {
                    if (filteredDbMatchReq.userId.equals(opponentUserId)) {
                        filteredItems.remove(filteredDbMatchReq);

                        // Recomputed because removing the last visible row must switch the adapter
                        // to the empty cell.
                        noItems = (filteredItems.size() == 0);

                        list_recyclerview.getAdapter().notifyDataSetChanged();
                        return;
                    }
                }
                // The user was in items but not in filteredItems, for example a request that was
                // not Pending, so nothing visible changed.
                break;
            }
        }
    }

    // 더 읽기 보기를 현시한다.
    private void showLoadingMoreViewGroup() {
        // The visibility check makes repeated calls during one load harmless.
        if (loadingmore_viewgroup.getVisibility() != View.VISIBLE) {

            loadingmore_viewgroup.setVisibility(View.VISIBLE);
            loadingmore_indicatorview.setVisibility(View.VISIBLE);
        }
    }

    // 더 읽기 보기를 감춘다.
    private void hideLoadingMoreViewGroup(boolean addItemsWhenLoadingMore) {
        // Nothing is done unless the row is shown, so calls after a full refresh or an error do
        // nothing when no page load was running.
        if (loadingmore_viewgroup.getVisibility() == View.VISIBLE) {
            loadingmore_viewgroup.setVisibility(View.GONE);
            loadingmore_indicatorview.setVisibility(View.INVISIBLE);

            // When a page added rows, the list jumps to its last item so the new rows are reached
            // right away.
            if (addItemsWhenLoadingMore) {
                // 맨 하단으로 이동시킨다.
                int itemCount = list_recyclerview.getAdapter().getItemCount();
                if (itemCount > 0) list_recyclerview.scrollToPosition(itemCount - 1);
            }
        }
    }

    // API/matchreq/get 패킷을 보내여 목록항목들을 읽어들여온다.
    private void getItems(final boolean loadingMore, final boolean forceRefresh) {
        // Single-flight guard: a swipe, scroll or resume while a load is running is ignored until
        // getItemsFinished clears request.
        if (request != null) return;

        final WeakReference<CReqsFrag> weakFrag = new WeakReference<CReqsFrag>(this);

        if (!loadingMore) {
            // The spinner is started through post so it runs on the view's queue after the current
            // pass. The weak reference is checked again there because the fragment may be gone by
            // then.
            if (!refresh_viewgroup.isRefreshing()) {
                refresh_viewgroup.post(new Runnable() {
                    @Override
                    public void run() {
                        if (weakFrag.get() == null) return;

                        weakFrag.get().refresh_viewgroup.setRefreshing(true);
                    }
                });
            }

            // A full reload starts paging over, so the duplicate-page guard is reset and any
            // loading-more row is hidden.
            loadingAfterN = 0;
            hideLoadingMoreViewGroup(false);
            CClient.getInstance().setBrief(null, false, null, null);

        } else {
            // No page is fetched when the list is empty or the last reply was already short.
            if (noItems || noMoreItems) return;
            // Example: with 20 items the first bottom scroll sets loadingAfterN to 20 and asks for
            // offset 20. If that page adds nothing, items stays 20 and later scrolls stop here
            // instead of asking again.
            if (loadingAfterN == items.size()) return;

            loadingAfterN = items.size();
            showLoadingMoreViewGroup();
        }

        // Pull-to-refresh is switched off while loading so a swipe cannot start a second load;
        // getItemsFinished switches it back on.
        refresh_viewgroup.setEnabled(false);

        XmlMatchReqGetParam xmlMatchReqGetParam = new XmlMatchReqGetParam();
        XmlListOption listOption = new XmlListOption();
        listOption.maxItems = CConfig.REQUESTS_ITEM_COUNT_PER_LOAD;

        // Only a page load sends an offset, equal to the rows already held; a full reload leaves
        // the offset at the default of XmlListOption.
        if (loadingMore && items.size() > 0 && !noMoreItems)
            listOption.itemsOffset = items.size();
        xmlMatchReqGetParam.listOption = listOption;

        CClient.CallApiListener listener = new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);
                if (weakFrag.get() == null) return;

                DbSetting dbSetting = CData.getInstance().getSetting();
                Assert.assertNotNull(dbSetting);

                XmlMatchReqGetOk xmlMatchReqGetOk = (XmlMatchReqGetOk) xmlApiOk;

                // Kept to tell afterwards whether this reply added any rows to the list.
                int oldItemsCount = weakFrag.get().items.size();

                List<DbMatchReq> savedDbMatchReqs;

                ActiveAndroid.beginTransaction();
                try {
                    // On a full reload the old rows are marked as no longer used by this fragment
                    // and saved before the new reply is stored. Rows the reply brings back are
                    // stored again by saveMatchReqGetOk, and the rest are pruned later unless the
                    // profile activity still marks them.
                    if (!loadingMore) {
                        if (forceRefresh) {
                            // The sound plays only on a forced full reload such as a swipe; the
                            // first load and page loads are silent.
                            CUtil.playAudio(R.raw.meet_done);
                        }

                        for (DbMatchReq dbMatchReq : weakFrag.get().items) {
                            dbMatchReq.referencedByReqsFrag = false;
                            dbMatchReq.save();
                        }
                    }

                    // Runs on both paths inside the same transaction, before the reply rows are
                    // saved.
                    CData.getInstance().deleteUnreferencedMatchReqs();

                    savedDbMatchReqs = CData.getInstance().saveMatchReqGetOk(xmlMatchReqGetOk, true, null);

                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }

                // 내 매칭요구 또는 매칭정보가 갱신되였는가 고찰한다...
                weakFrag.get().checkSavedMatchReqs(savedDbMatchReqs);

                // A full reload replaces the list with exactly the saved rows and clears
                // needToGetMyReqInfo, the flag onResume checks to decide on reloading.
                if (!loadingMore) {
                    dbSetting.needToGetMyReqInfo = false;
                    weakFrag.get().items.clear();
                    if (savedDbMatchReqs != null) weakFrag.get().items.addAll(savedDbMatchReqs);

                } else {
                    // A page load appends only rows whose matchReqId is not yet in the list, so
                    // overlapping pages do not add duplicates.
                    for (DbMatchReq savedDbMatchReq : savedDbMatchReqs) {
                        boolean addDbMatchReq = true;
                        for (DbMatchReq tempDbMatchReq : weakFrag.get().items) {
                            if (tempDbMatchReq.matchReqId.equals(savedDbMatchReq.matchReqId)) {
                                addDbMatchReq = false;
                                break;
                            }
                        }

                        if (addDbMatchReq)
                            weakFrag.get().items.add(savedDbMatchReq);
                    }
                }
                // Persists needToGetMyReqInfo after a full reload; on a page load it saves the
                // setting unchanged.
                dbSetting.save();

                weakFrag.get().isItemsReady = true;

                // A reply shorter than CConfig.REQUESTS_ITEM_COUNT_PER_LOAD means the server has
                // no more rows, which blocks further page loads until the next full reload resets
                // noMoreItems.
                boolean isEndReached = (savedDbMatchReqs.size() < CConfig.REQUESTS_ITEM_COUNT_PER_LOAD);
                // Decides whether hideLoadingMoreViewGroup scrolls to the newly added bottom rows.
                boolean newItemsReady = (weakFrag.get().items.size() > oldItemsCount);

                weakFrag.get().noMoreItems = isEndReached;
                weakFrag.get().hideLoadingMoreViewGroup(newItemsReady);
                // Order matters: pruning drops unreferenced rows from items and the database
                // first, then filterItems reads the remaining rows back to build the visible list.
                weakFrag.get().removeUnusedItems();
                weakFrag.get().filterItems();

                weakFrag.get().list_recyclerview.getAdapter().notifyDataSetChanged();

                // Clears request and re-enables refresh so the next load can start.
                weakFrag.get().getItemsFinished();

                // A full reload shows the list from the top.
                if (!loadingMore)
                    weakFrag.get().list_recyclerview.scrollToPosition(0);
            }

            @Override
            public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                if (weakFrag.get() == null) return false;
                // Resetting loadingAfterN lets the same page be requested again on the next bottom
                // scroll after a failed load.
                weakFrag.get().loadingAfterN = 0;
                weakFrag.get().getItemsFinished();
                weakFrag.get().hideLoadingMoreViewGroup(false);

                return true;
            }

            @Override
            public boolean onFailure() {
                if (weakFrag.get() == null) return false;
                // Same clean-up as the error case, so a network failure does not leave the spinner
                // running or the request guard set.
                weakFrag.get().loadingAfterN = 0;
                weakFrag.get().getItemsFinished();
                weakFrag.get().hideLoadingMoreViewGroup(false);

                return true;
            }
        };

        // Storing the returned request arms the single-flight guard checked at the top of this
        // method and in the scroll listener.
        request = CClient.getInstance().callAPI("matchreq/get", xmlMatchReqGetParam, XmlMatchReqGetOk.class, listener, false, false);
    }

    /**
     * Ends every load path: spinner off, swipe allowed again, and the guard cleared so getItems
     * can run.
     */
    private void getItemsFinished() {
        refresh_viewgroup.setRefreshing(false);
        refresh_viewgroup.setEnabled(true);
        request = null;
    }

    // 저장된 매칭요구의 사용자와 이미 매칭이 있으면 내 매칭정보를 다시 얻도록 표시한다.
    private void checkSavedMatchReqs(List<DbMatchReq> savedDbMatchReqs) {
        if (savedDbMatchReqs == null || savedDbMatchReqs.size() == 0) return;

        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);

        // Once the flag is already set there is no need to query again.
        if (!dbSetting.needToGetMyMatchInfo) {
            // Builds an IN clause from the saved user ids; for users 5 and 9 it becomes "userId IN
            // (5, 9)".
            String where = "userId IN (";
            for (int i = 0; i < savedDbMatchReqs.size(); i++) {
                if (i == 0)
                    where += savedDbMatchReqs.get(i).userId;
                else
                    where += ", " + savedDbMatchReqs.get(i).userId;
            }
            where += ")";

            // One match row for any of those users is enough to set the flag, so only a single row
            // is fetched.
            DbMatch tempDbMatch = new Select()
                    .from(DbMatch.class)
                    .where(where)
                    .executeSingle();

            if (tempDbMatch != null) {
                dbSetting.needToGetMyMatchInfo = true;
                dbSetting.save();
            }
        }
    }

    // 더 이상 참조되지 않는 항목들을 목록과 DB에서 삭제한다.
    private void removeUnusedItems() {
        // Keeps rows still marked by this fragment or by the profile activity; on a full reload
        // every row in items came from the new reply.
        List<DbMatchReq> usedDbMatchReqs = new ArrayList<DbMatchReq>(items.size());

        for (DbMatchReq dbMatchReq : items) {
            if (dbMatchReq.referencedByReqsFrag ||
                    dbMatchReq.referencedByProfileActivity) {
                usedDbMatchReqs.add(dbMatchReq);
            }
        }
        items = usedDbMatchReqs;

        // The database is pruned with the same rule, deleting every match request row that neither
        // flag marks.
        new Delete()
                .from(DbMatchReq.class)
                .where(
                        "NOT (referencedByReqsFrag = 1 OR " +
                                "referencedByProfileActivity = 1)"
                )
                .execute();
    }

    // 현시항목을 결정한다(Pending 상태).
    private void filterItems() {
        // Rebuilt from scratch on every call, so filteredItems always follows items in order.
        filteredItems.clear();

        for (DbMatchReq dbMatchReq : items) {
            // Each row is read back from the database instead of using the in-memory object, so
            // the status and fields saved elsewhere decide what is shown. Rows deleted from the
            // database are dropped here.
            DbMatchReq tempDbMatchReq = new Select()
                    .from(DbMatchReq.class)
                    .where("matchReqId = ?", dbMatchReq.matchReqId)
                    .executeSingle();

            if (tempDbMatchReq != null && tempDbMatchReq.status.equals("Pending"))
                filteredItems.add(tempDbMatchReq);
        }
        // An empty visible list switches the adapter to the single empty cell.
        noItems = (filteredItems.size() == 0);
    }

    // 요구를 보낸 사용자를 포함한 항목을 선택하였을때 호출된다.
    private void onClickReqCell(final CReqCell reqCell) {
        Assert.assertNotNull(reqCell);

        final DbMatchReq dbMatchReq = reqCell.getDbMatchReq();
        // A cell with no bound request ignores the tap.
        if (dbMatchReq == null) return;

        // Checks the database first, because the row may have been pruned while the list was still
        // showing it.
        DbMatchReq tempDbMatchReq = new Select()
                .from(DbMatchReq.class)
                .where("matchReqId = ?", dbMatchReq.matchReqId)
                .executeSingle();

        // DB에 해당 항목이 더이상 없으면 해당 항목을 목록에서 삭제한다.
        if (tempDbMatchReq == null) {
            // The cell's object is removed from both lists, then the empty state is recomputed so
            // a last removed row shows the empty cell.
            items.remove(dbMatchReq);
            filteredItems.remove(dbMatchReq);
            noItems = (filteredItems.size() == 0);
            list_recyclerview.getAdapter().notifyDataSetChanged();
            return;
        }

        // 항목에 대응한 프로필페지 현시를 진행한다.
        CProfileActivity.showProfileActivity(getActivity(), this, dbMatchReq.userId);

        // highlight 속성이 true 인 경우 이를 false 로 재설정하기 위한 matchreq/set__ 패킷을 창조하고 전송한다.
        if (dbMatchReq.highlight) {
            // The highlight is cleared and saved locally before the server call, so the cell
            // redraws at once without the highlight whatever the server replies.
            dbMatchReq.highlight = false;
            dbMatchReq.save();

            list_recyclerview.getAdapter().notifyDataSetChanged();

            XmlMatchReqSetParam xmlMatchReqSetParam = new XmlMatchReqSetParam();
            xmlMatchReqSetParam.matchReqId = dbMatchReq.matchReqId;
            xmlMatchReqSetParam.highlight = false;

            CClient.CallApiListener listener = new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    XmlMatchReqSetOk xmlPromotionSetOk = (XmlMatchReqSetOk) xmlApiOk;

                    ActiveAndroid.beginTransaction();
                    try {
                        // The reply is saved against the same row object the tap came from, inside
                        // its own transaction.
                        CData.getInstance().saveMatchReqSetOk(xmlPromotionSetOk, dbMatchReq);
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }

                @Override
                public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                    // Errors and failures are ignored here; the local highlight stays cleared.
                    return true;
                }

                @Override
                public boolean onFailure() {
                    return true;
                }
            };

            CClient.getInstance().callAPI("matchreq/set", xmlMatchReqSetParam, XmlMatchReqSetOk.class, listener, false, false);
        }
    }

    // 브로드카스트수신기를 창조한다.
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        // Held weakly so a late broadcast does not keep a destroyed fragment alive or act on it.
        final WeakReference<CReqsFrag> weakFrag = new WeakReference<CReqsFrag>(CReqsFrag.this);

        @Override
        public void onReceive(Context context, Intent intent) {
            CUtil.logDebug("CReqsFrag BroadcastReceiver onReceive: " + intent);
            if (weakFrag.get() == null) return;

            String action = intent.getAction();
            // Dispatches by action string; these are the two actions registered in
            // registerLocalBroadcastReceiver, and any other is ignored.
            if (action.equals("notifNewMatchReq"))
                weakFrag.get().notifNewMatchReq(intent);

            else if (action.equals("notifNewMatch"))
                weakFrag.get().notifNewMatch(intent);
        }
    };

    // 브로드카스트수신기를 등록한다.
    @Override
    protected void registerLocalBroadcastReceiver() {
        // The parent registration runs first, then this fragment's receiver is added for both
        // notification actions.
        super.registerLocalBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter("notifNewMatchReq");
        intentFilter.addAction("notifNewMatch");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    // 브로드카스트수신기를 등록취소한다.
    @Override
    protected void unregisterLocalBroadcastReceiver() {
        super.unregisterLocalBroadcastReceiver();

        // Must pair with the registration above, using the same receiver object.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    // 프레그먼트의 용기보기를 창조한다.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reqs_frag, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        final WeakReference<CReqsFrag> weakFrag = new WeakReference<CReqsFrag>(this);

        super.onViewCreated(rootView, savedInstanceState);

        // Called before the lists are created, so setup must not depend on items or filteredItems.
        setup(null);

        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);

        // Both lists must exist before the adapter is attached, because getItemCount and
        // filterItems read them.
        items = new ArrayList<DbMatchReq>(CConfig.REQUESTS_ITEM_COUNT_PER_LOAD);
        filteredItems = new ArrayList<DbMatchReq>(CConfig.REQUESTS_ITEM_COUNT_PER_LOAD);

        // Cached from settings here and refreshed in onResume.
        gifAnimation = CUtil.safeBool(dbSetting.gifAnimation);

        // 보기들을 얻는다.
        refresh_viewgroup = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_viewgroup);
        list_recyclerview = (RecyclerView) rootView.findViewById(R.id.list_recyclerview);
        loadingmore_viewgroup = (ViewGroup) rootView.findViewById(R.id.loadingmore_viewgroup);
        loadingmore_indicatorview = (AVLoadingIndicatorView) rootView.findViewById(R.id.loadingmore_indicatorview);

        // 목록보기를 설정한다. 맨 아래에 이르면 더 읽기를 진행한다.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        list_recyclerview.setClipToPadding(false);
        // The RecyclerView's own size is treated as fixed, so content changes do not re-measure
        // it.
        list_recyclerview.setHasFixedSize(true);
        list_recyclerview.setLayoutManager(layoutManager);
        list_recyclerview.setAdapter(new ListAdapter());
        // Loads the next page once the last visible position reaches the last adapter row. With
        // the empty cell shown the count is 1, and getItems returns at once because noItems is
        // set.
        list_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (weakFrag.get() == null) return;

                // Skips the position check while any load is running.
                if (weakFrag.get().request != null) return;

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                int totalItemCount = layoutManager.getItemCount();

                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                if (lastVisibleItemPosition >= totalItemCount - 1)
                    weakFrag.get().getItems(true, true);
            }
        });

        // 새로고침마당의 OnRefreshListener 를 설정한다.
        refresh_viewgroup.setColorSchemeResources(R.color.global_tint_color);
        refresh_viewgroup.setEnabled(true);
        // A swipe forces a full reload, which also plays the done sound when it succeeds.
        refresh_viewgroup.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (weakFrag.get() == null) return;
                weakFrag.get().getItems(false, true);
            }
        });

        // The first load starts at once without the sound; the adapter shows nothing until
        // isItemsReady turns true.
        getItems(false, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        CMainActivity mainActivity = (CMainActivity) getActivity();
        // Work is skipped unless the request tab is selected, so resuming the main activity on
        // another tab leaves this list alone.
        if (mainActivity.getSelectedTabIndex() != CMiscTypes.TabIndex.REQ) return;

        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " Step2");
        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);

        // Re-prunes and re-filters from the database, so changes saved while the fragment was
        // hidden, such as by the profile activity, show without a network call.
        removeUnusedItems();
        filterItems();

        gifAnimation = CUtil.safeBool(dbSetting.gifAnimation);

        list_recyclerview.getAdapter().notifyDataSetChanged();

        // A full reload happens only when needToGetMyReqInfo is set; getItems clears it after a
        // successful load.
        if (dbSetting.needToGetMyReqInfo)
            getItems(false, false);
        else
            CClient.getInstance().setBrief(null, false, null, null);

        isAppeared = true;
    }

    // 목록 어댑터.
    class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // 항목의 보기형을 선택하기 위하여 사용된다.
        static final int VIEWTYPE_NONE = 0;
        /**
         * Shown as the only row when there are no visible requests.
         */
        static final int VIEWTYPE_EMPTY_CELL = 1;
        static final int VIEWTYPE_REQ_CELL = 2;

        // 항목이 없는 경우 사용되는 보기이다.
        CEmptyCell emptyCell;

        /**
         * Held weakly so the adapter does not keep the fragment alive.
         */
        final WeakReference<CReqsFrag> weakFrag = new WeakReference<CReqsFrag>(CReqsFrag.this);

        public ListAdapter() {
        }

        @Override
        public int getItemCount() {
            if (weakFrag.get() == null) return 0;
            if (!weakFrag.get().isItemsReady) return 0;
            // Returns 0 before the first load, 1 for the empty cell, otherwise the number of
            // visible requests.
            return (weakFrag.get().noItems ? 1 : weakFrag.get().filteredItems.size());
        }

        @Override
        public int getItemViewType(int position) {
            if (weakFrag.get() == null) return 0;
            // Every row has the same type, chosen by noItems, since the empty cell never appears
            // next to request rows.
            return (weakFrag.get().noItems ? VIEWTYPE_EMPTY_CELL : VIEWTYPE_REQ_CELL);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (weakFrag.get() == null) return null;

            Assert.assertNotNull(parent);
            Context context = parent.getContext();
            Assert.assertNotNull(context);

            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == VIEWTYPE_EMPTY_CELL) {
                // The empty cell is built once and reused as the holder each time the empty type
                // is requested.
                if (emptyCell == null) {
                    // The top padding is a sixth of the display height; on a 1920-pixel display
                    // that is 320.
                    int paddingTop = CUtil.getDisplayHeight(weakFrag.get().getActivity()) / 6;

                    emptyCell = CEmptyCell.newEmptyCell(
                            context, parent,
                            paddingTop,
                            R.string.no_requests,
                            CEmptyCell.BUTTON_TYPE_WRAP,
                            R.string.explainer_video);

                    emptyCell.wrapbutton_textview.setOnClickListener(new CSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {

                            // 해설동영상을 얻어들이고 내부 웹열람기에서 현시한다.
                            DbMedia dbMedia = CData.getInstance().getMedia("explainer_video");
                            // Nothing opens when no explainer_video media is stored.
                            if (dbMedia != null) {
                                CUtil.showInternalWebBrowser(
                                        weakFrag.get().getActivity(),
                                        R.string.explainer_video, dbMedia.url, dbMedia.landscape);
                            }
                        }
                    });
                }
                viewHolder = emptyCell;

            } else if (viewType == VIEWTYPE_REQ_CELL) {
                viewHolder = CReqCell.newReqCell(weakFrag.get().getActivity(), parent);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (weakFrag.get() == null) return;

            if (getItemViewType(position) == VIEWTYPE_REQ_CELL) {
                // A position past the end of filteredItems falls back to row 0, so a bind can
                // never index past the list.
                DbMatchReq dbMatchReq = weakFrag.get().filteredItems.get(position >= weakFrag.get().filteredItems.size() ? 0 : position);
                final CReqCell reqCell = (CReqCell) holder;

                reqCell.setup(dbMatchReq);
                // The click listener is set again on each bind, so a recycled cell opens the
                // request it now shows.
                reqCell.main_viewgroup.setOnClickListener(new CSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        weakFrag.get().onClickReqCell(reqCell);
                    }
                });
            }
        }
    }
}
