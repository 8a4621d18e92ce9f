/*
 * Shows a pull-to-refresh, paged list of received promotions that is kept in the local
 * ActiveAndroid database and loaded from the "promotion/get" API. getItems builds each request,
 * and its listener saves the response in one transaction. On a refresh it then replaces the list;
 * on a load-more it appends only entries whose promotionRxId is not already listed.
 * getItemsFinished clears the in-flight request so the next load can start. The request,
 * loadingAfterN, noItems and noMoreItems fields are shared by the scroll listener, the refresh
 * listener, onResume and the adapter. Tapping a highlighted promotion clears the highlight locally
 * and on the server, then opens the sender's profile.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.Context;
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
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CEmptyCell;
import com.belmerel.meet.control.CRcvdPromotionCell;
import com.belmerel.meet.db.DbBrief;
import com.belmerel.meet.db.DbPromotion;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlListOption;
import com.belmerel.meet.xml.XmlPromotionGetOk;
import com.belmerel.meet.xml.XmlPromotionGetParam;
import com.belmerel.meet.xml.XmlPromotionSetOk;
import com.belmerel.meet.xml.XmlPromotionSetParam;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class CPromotionsActivity extends CBaseActivity {
    private RecyclerView list_recyclerview;
    private ViewGroup loadingmore_viewgroup;
    private AVLoadingIndicatorView loadingmore_indicatorview;
    private SwipeRefreshLayout refresh_viewgroup;
    /**
     * Holds the in-flight list call. While it is non-null, getItems returns at once and the scroll
     * listener does not ask for more, until getItemsFinished sets it back to null.
     */
    private Request request;

    /**
     * Stays false until the first successful load, so before any data arrives the adapter reports
     * zero rows rather than the empty cell.
     */
    private boolean isItemsReady;
    private List<DbPromotion> items;
    /**
     * True when the list is empty after a load or a removal; the adapter then shows a single
     * empty-cell row and no load-more is started.
     */
    private boolean noItems;
    /**
     * Set after a load whose page came back shorter than PROMOTIONS_ITEM_COUNT_PER_LOAD; while it
     * is true, getItems ignores load-more calls.
     */
    private boolean noMoreItems;
    /**
     * List size at which the last load-more began. A second load-more at the same size is skipped;
     * refresh, API error and failure reset it to 0 so the same offset can be tried again.
     */
    private int loadingAfterN;

    /*
     * Override The Animation
     */
    public static void overridePendingTransition(Activity activity, boolean isGoing) {
        // isGoing picks the slide-in transition for opening this screen and the slide-out one for
        // leaving it.
        Assert.assertNotNull(activity);
        if(isGoing) {
            CUtil.slideInOverridePendingTransition(activity);
        }
        else {
            CUtil.slideOutOverridePendingTransition(activity);
        }
    }

    /*
     * Show Loading More ViewGroup
     */
    private void showLoadingMoreViewGroup() {
        if(loadingmore_viewgroup.getVisibility() != View.VISIBLE) {
            loadingmore_viewgroup.setVisibility(View.VISIBLE);
            loadingmore_indicatorview.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Hide Loading More ViewGroup
     */
    private void hideLoadingMoreViewGroup(boolean didAddItems) {
        if(loadingmore_viewgroup.getVisibility() == View.VISIBLE) {
            loadingmore_viewgroup.setVisibility(View.GONE);
            loadingmore_indicatorview.setVisibility(View.INVISIBLE);

            // Only after a load-more that grew the list does this scroll to the last row; for
            // example, with 27 rows it moves to position 26.
            if(didAddItems) {
                int itemCount = list_recyclerview.getAdapter().getItemCount();
                if(itemCount > 0) {
                    list_recyclerview.scrollToPosition(itemCount - 1);
                }
            }
        }
    }

    /*
     * Get Items
     */
    private void getItems(final boolean forMore, final boolean byUser) {
        // Only one list request runs at a time, so calls made while one is in flight do nothing.
        if(request == null) {
            final WeakReference<CPromotionsActivity> weakActivity = new WeakReference<>(this);

            if(!forMore) {
                if(!refresh_viewgroup.isRefreshing()) {
                    // The spinner is switched on through post so that it runs on a later UI pass;
                    // this is skipped when the swipe gesture already shows it.
                    refresh_viewgroup.post(new Runnable() { @Override public void run() {
                        if(weakActivity.get() != null) {
                            weakActivity.get().refresh_viewgroup.setRefreshing(true);
                        }
                    }});
                }
                loadingAfterN = 0;
                hideLoadingMoreViewGroup(false);

                CClient.getInstance().setBrief(false, null, null, false);
            }
            else {
                if(noItems || noMoreItems) {
                    return;
                }
                // Blocks a repeat load-more at an unchanged size. With 20 items, the first call
                // sets loadingAfterN to 20, and a later scroll event that still sees 20 items
                // returns here.
                if(loadingAfterN == items.size()) {
                    return;
                }
                loadingAfterN = items.size();
                showLoadingMoreViewGroup();
            }
            // Disables the swipe gesture while any load is running; getItemsFinished enables it
            // again.
            refresh_viewgroup.setEnabled(false);

            XmlPromotionGetParam xmlPromotionGetParam = new XmlPromotionGetParam();

            XmlListOption xmlListOption = new XmlListOption();
            xmlListOption.maxItems = CConfig.PROMOTIONS_ITEM_COUNT_PER_LOAD;
            // Only a load-more on a non-empty list sends an offset, so a refresh always asks from
            // the start. With 20 items loaded, the request asks for up to one page starting at
            // offset 20.
            if(forMore) {
                if(items.size() > 0) {
                    if(!noMoreItems) {
                        xmlListOption.itemsOffset = items.size();
                    }
                }
            }
            xmlPromotionGetParam.listOption = xmlListOption;

            CClient.CallApiListener callApiListener = new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);
                    CPromotionsActivity activity = weakActivity.get();
                    if(activity == null) {
                        // If the activity is gone, the response is dropped without saving
                        // anything.
                        return;
                    }

                    if(!forMore) {
                        if(byUser) {
                            CUtil.playAudio(R.raw.meet_done);
                        }
                        // A full refresh deletes every stored DbPromotion row before the new page
                        // is saved, so the table then holds only that page.
                        new Delete().from(DbPromotion.class).execute();
                    }

                    XmlPromotionGetOk xmlPromotionGetOk = (XmlPromotionGetOk) xmlApiOk;

                    int oldItemsCount = activity.items.size();
                    List<DbPromotion> savedItems;

                    // The page is saved inside one transaction; if savePromotionGetOk throws,
                    // endTransaction runs without the success mark and the save is rolled back.
                    ActiveAndroid.beginTransaction();
                    try {
                        savedItems = CData.getInstance().savePromotionGetOk(activity, xmlPromotionGetOk);
                        ActiveAndroid.setTransactionSuccessful();
                    }
                    finally {
                        ActiveAndroid.endTransaction();
                    }

                    if(!forMore) {
                        activity.items.clear();
                        if(savedItems != null) {
                            activity.items.addAll(savedItems);
                        }
                    }
                    else {
                        // Duplicate check by promotionRxId is a linear scan over the current list
                        // for each saved item, so entries that are already shown are not added
                        // twice.
                        for(DbPromotion savedItem : savedItems) {
                            boolean isNew = true;

                            for(DbPromotion item : activity.items) {
                                if(item.promotionRxId.equals(savedItem.promotionRxId)) {
                                    isNew = false;
                                    break;
                                }
                            }

                            if(isNew) {
                                activity.items.add(savedItem);
                            }
                        }
                    }

                    activity.isItemsReady = true;
                    // A full page means more may exist. With 20 per load, a page of 20 leaves
                    // noMoreItems false, while a page of 7 sets it true.
                    activity.noMoreItems = !(savedItems.size() >= CConfig.PROMOTIONS_ITEM_COUNT_PER_LOAD);
                    activity.noItems = activity.items.size() == 0;

                    // Compares the sizes before and after the merge: going from 20 to 27 rows
                    // scrolls to the new end, while a page made only of duplicates does not.
                    boolean didAddItems = activity.items.size() > oldItemsCount;
                    activity.hideLoadingMoreViewGroup(didAddItems);
                    activity.list_recyclerview.getAdapter().notifyDataSetChanged();
                    activity.getItemsFinished();

                    if(!forMore) {
                        // After a refresh the list goes back to its first row.
                        activity.list_recyclerview.scrollToPosition(0);
                    }
                }

                @Override
                public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                    if(weakActivity.get() == null) {
                        return false;
                    }
                    // On an API error the same cleanup as on failure runs: reset the load-more
                    // marker, release the request and hide the footer.
                    weakActivity.get().loadingAfterN = 0;
                    weakActivity.get().getItemsFinished();
                    weakActivity.get().hideLoadingMoreViewGroup(false);

                    return true;
                }

                @Override
                public boolean onFailure() {
                    if(weakActivity.get() == null) {
                        return false;
                    }
                    weakActivity.get().loadingAfterN = 0;
                    weakActivity.get().getItemsFinished();
                    weakActivity.get().hideLoadingMoreViewGroup(false);

                    return true;
                }
            };
            request = CClient.getInstance().callAPI("promotion/get", xmlPromotionGetParam, XmlPromotionGetOk.class, callApiListener, false, false);
        }
    }

    /*
     * GetItemsFinished
     */
    private void getItemsFinished() {
        refresh_viewgroup.setRefreshing(false);
        refresh_viewgroup.setEnabled(true);
        // Clearing the request lets the next getItems call, or the next scroll, start a new load.
        request = null;
    }

    /*
     * Cell Clicked
     */
    private void onClickRcvdPromotionCell(CRcvdPromotionCell rcvdPromotionCell) {
        Assert.assertNotNull(rcvdPromotionCell);

        final DbPromotion dbPromotion = rcvdPromotionCell.getDbPromotion();
        if(dbPromotion == null) {
            return;
        }

        // Re-reads the row by promotionRxId. If it is no longer in the database, the cell is
        // removed from the list and no profile opens.
        DbPromotion tempDbPromotion = new Select()
                .from(DbPromotion.class)
                .where("promotionRxId = ?", dbPromotion.promotionRxId)
                .executeSingle();
        if(tempDbPromotion == null) {
            items.remove(dbPromotion);
            noItems = items.size() == 0;
            list_recyclerview.getAdapter().notifyDataSetChanged();

            return;
        }

        // The highlight is cleared and saved locally, and the list is redrawn, before the server
        // answers. The "promotion/set" reply is saved through savePromotionSetOk in its own
        // transaction.
        if(dbPromotion.highlight) {
            dbPromotion.highlight = false;
            dbPromotion.save();
            list_recyclerview.getAdapter().notifyDataSetChanged();

            XmlPromotionSetParam xmlPromotionSetParam = new XmlPromotionSetParam();
            xmlPromotionSetParam.promotionRxId = dbPromotion.promotionRxId;
            xmlPromotionSetParam.highlight = false;

            CClient.CallApiListener callApiListener = new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);
                    XmlPromotionSetOk xmlPromotionSetOk = (XmlPromotionSetOk) xmlApiOk;

                    ActiveAndroid.beginTransaction();
                    try {
                        CData.getInstance().savePromotionSetOk(xmlPromotionSetOk, dbPromotion);
                        ActiveAndroid.setTransactionSuccessful();
                    }
                    finally {
                        ActiveAndroid.endTransaction();
                    }
                }

                @Override
                public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                    // Error and failure callbacks of this update do nothing beyond returning true;
                    // the local highlight stays cleared.
                    return true;
                }

                @Override
                public boolean onFailure() {
                    return true;
                }
            };
            CClient.getInstance().callAPI("promotion/set", xmlPromotionSetParam, XmlPromotionSetOk.class, callApiListener, false, false);
        }

        // The profile opens right away, without waiting for the highlight update to finish.
        CProfileActivity.showProfileActivity(this, null, dbPromotion.userId);
    }

    /*
     * Did Back
     */
    @Override
    public void didBack() {
        super.didBack();
        // The back sound plays after the base class has handled the back action.
        CUtil.playAudio(R.raw.meet_back);
    }

    /*
     * Override The Animation
     */
    @Override
    protected void overridePendingTransition() {
        super.overridePendingTransition();
        // Leaving this screen uses the slide-out transition.
        overridePendingTransition(this, false);
    }

    /*
     * onCreate
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WeakReference<CPromotionsActivity> weakActivity = new WeakReference<>(this);
        setContentView(R.layout.promotions_activity);
        setup(new int[] {R.id.navbarback_viewgroup }, false);

        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);

        // Starts with room for one page of promotions.
        items = new ArrayList<>(CConfig.PROMOTIONS_ITEM_COUNT_PER_LOAD);

        refresh_viewgroup = (SwipeRefreshLayout) findViewById(R.id.refresh_viewgroup);
        list_recyclerview = (RecyclerView) findViewById(R.id.list_recyclerview);
        loadingmore_viewgroup = (ViewGroup) findViewById(R.id.loadingmore_viewgroup);
        loadingmore_indicatorview = (AVLoadingIndicatorView) findViewById(R.id.loadingmore_indicatorview);
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        list_recyclerview.setClipToPadding(false);
        list_recyclerview.setHasFixedSize(true);
        list_recyclerview.setLayoutManager(listLayoutManager);
        list_recyclerview.setAdapter(new ListAdapter());
        list_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(weakActivity.get() == null) {
                    return;
                }
                // No load-more is attempted while any list request is still running.
                if(weakActivity.get().request != null) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int listItemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                // Load-more starts when the last visible position reaches the final row; for
                // example, with 20 rows it starts once row 19 is visible. getItems still applies
                // its own offset and end-of-data guards.
                if(lastVisibleItemPosition >= listItemCount - 1) {
                    weakActivity.get().getItems(true, true);
                }
            }
        });

        refresh_viewgroup.setColorSchemeResources(R.color.global_tint_color);
        refresh_viewgroup.setEnabled(true);
        refresh_viewgroup.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(weakActivity.get() != null) {
                    // A swipe refresh passes byUser true, so a successful reload plays the done
                    // sound.
                    weakActivity.get().getItems(false, true);
                }
            }
        });

        navbarback_viewgroup.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                weakActivity.get().onBackPressed();
            }
        });

        // The first load passes byUser false, so it plays no sound.
        getItems(false, false);
    }

    /*
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();

        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);

        // Loops over a copy so that promotions can be removed from items during the loop without a
        // ConcurrentModificationException.
        ArrayList<DbPromotion> itemsCPY = new ArrayList<>(items);
        for(DbPromotion dbPromotion : itemsCPY) {
            DbUser dbUser = new Select()
                .from(DbUser.class)
                .where("userId = ?", dbPromotion.userId)
                .executeSingle();
            if(dbUser != null) {
                // Drops promotions whose sender is stored locally and marked blocked; senders with
                // no local DbUser row are kept.
                if(CUtil.safeBool(dbUser.blocked)) {
                    items.remove(dbPromotion);
                    noItems = items.size() == 0;
                }
            }
        }
        list_recyclerview.getAdapter().notifyDataSetChanged();

        DbBrief dbBrief = CData.getInstance().getBrief();
        if(dbBrief != null) {
            // Reloads from the start only when the stored brief has markPromotions set; if a
            // request is already in flight, getItems does nothing.
            boolean markPromotions = CUtil.safeBool(dbBrief.markPromotions);
            if(markPromotions) {
                getItems(false, false);
            }
        }
    }

    /*
     * ListAdapter
     */
    class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final WeakReference<CPromotionsActivity> weakActivity;
        /**
         * Type 0 is returned only when the activity is gone; onCreateViewHolder then returns null.
         */
        static final int VIEWTYPE_NONE = 0;
        static final int VIEWTYPE_EMPTY_CELL = 1;
        static final int VIEWTYPE_RCVD_PROMOTION_CELL = 2;

        /**
         * A single empty-cell holder, made on first use and handed back for every later empty-cell
         * request.
         */
        CEmptyCell emptyCell;

        public ListAdapter() {
            super();
            weakActivity = new WeakReference<>(CPromotionsActivity.this);
        }

        // ItemCount
        @Override
        public int getItemCount() {
            if(weakActivity.get() == null) {
                return 0;
            }
            // Row count: 0 before the first load, 1 for the empty cell when noItems is true, and
            // otherwise one row per promotion.
            if(!weakActivity.get().isItemsReady) {
                return 0;
            }

            if(weakActivity.get().noItems) {
                return 1;
            }

            return weakActivity.get().items.size();
        }

        // ViewType
        @Override
        public int getItemViewType(int position) {
            if(weakActivity.get() == null) {
                return VIEWTYPE_NONE;
            }

            // When noItems is set, every position uses the empty-cell type; otherwise every
            // position is a promotion cell.
            if(weakActivity.get().noItems) {
                return VIEWTYPE_EMPTY_CELL;
            }

            return VIEWTYPE_RCVD_PROMOTION_CELL;
        }

        // CreateViewHolder
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(weakActivity.get() == null) {
                return null;
            }

            Assert.assertNotNull(parent);
            Context context = parent.getContext();
            Assert.assertNotNull(context);

            if(viewType == VIEWTYPE_EMPTY_CELL) {
                if(emptyCell == null) {
                    // The empty message sits a sixth of the display height down; on a
                    // 1920-pixel-high display that is 320.
                    int contentsTopMargin = CUtil.getDisplayHeight(weakActivity.get()) / 6;
                    emptyCell = CEmptyCell.newEmptyCell(context, parent, contentsTopMargin, R.string.no_self_promotion_msgs, CEmptyCell.BUTTON_TYPE_NONE, 0);
                }
                return emptyCell;
            }

            if(viewType == VIEWTYPE_RCVD_PROMOTION_CELL) {
                return CRcvdPromotionCell.newRcvdPromotionCell(weakActivity.get(), parent);
            }

            // Any other view type gets no holder.
            return null;
        }

        // BindViewHolder
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position_) {
            if(weakActivity.get() == null) {
                return;
            }

            int position = position_;
            int type = getItemViewType(position);

            if(type == VIEWTYPE_RCVD_PROMOTION_CELL) {
                // A position beyond the current list size is bound to the first promotion instead.
                if(position >= weakActivity.get().items.size()) {
                    position = 0;
                }

                final DbPromotion dbPromotion = weakActivity.get().items.get(position);
                final CRcvdPromotionCell rcvdPromotionCell = (CRcvdPromotionCell) viewHolder;
                rcvdPromotionCell.setup(dbPromotion);
                // The click listener is set on every bind, so a reused holder always opens the
                // promotion it now shows.
                rcvdPromotionCell.main_viewgroup.setOnClickListener(new CSingleClickListener() {
                    @Override public void onSingleClick(View v) {
                        weakActivity.get().onClickRcvdPromotionCell(rcvdPromotionCell);
                    }
                });
                return;
            }
        }
    }
}
