/*
 * Shows the user's matches in a pull-to-refresh list that loads more pages as the user scrolls. It
 * keeps the in-memory list `items` of DbMatch rows in step with the local ActiveAndroid database
 * and the server's "match/get" call. getItems drives list fetches: a full reload restarts at
 * offset 0, while a load-more asks for rows after the current count. Each reply is saved in a
 * transaction, merged into items, filtered by the rows' reference flags, sorted newest first and
 * pushed to the adapter. Local broadcasts for a new match, a deleted match or a new chat patch the
 * list in place, and onResume refreshes chat previews from stored chats. The field `request` lets
 * only one getItems fetch run at a time, and ListAdapter reads items, noItems and isItemsReady to
 * choose its rows.
 */
package com.belmerel.meet.fragment;

import android.app.Activity;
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
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CMiscTypes;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.activity.CChatActivity;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CProfileActivity;
import com.belmerel.meet.control.CEmptyCell;
import com.belmerel.meet.control.CMatchCell;
import com.belmerel.meet.db.DbChat;
import com.belmerel.meet.db.DbMatch;
import com.belmerel.meet.db.DbMatchReq;
import com.belmerel.meet.db.DbMedia;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlListOption;
import com.belmerel.meet.xml.XmlMatchGetOk;
import com.belmerel.meet.xml.XmlMatchGetParam;
import com.belmerel.meet.xml.XmlMatchSetOk;
import com.belmerel.meet.xml.XmlMatchSetParam;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import junit.framework.Assert;

/**
 * Overrides the broadcast hooks of CBaseFrag and calls its setup(null) once the view exists.
 */
public class CMatchsFrag extends CBaseFrag{

	private SwipeRefreshLayout refresh_viewgroup;
	private RecyclerView list_recyclerview;
	private ViewGroup loadingmore_viewgroup;
	private AVLoadingIndicatorView loadingmore_indicatorview;

	/**
	 * Jumps to the first row without animation; list_recyclerview is assigned only in
	 * onViewCreated, so this needs the view to exist.
	 */
	public void scrollToTop(){
		list_recyclerview.getLayoutManager().scrollToPosition(0);
	}

	/**
	 * Rows shown, in display order. removeUnusedItems replaces this with a new list, so no other
	 * code should keep the old reference.
	 */
	private List<DbMatch> items;
	/**
	 * True when a loaded list is empty; the adapter then shows a single empty cell, and setNoItems
	 * also changes the background color.
	 */
	private boolean noItems;
	/**
	 * Stays false until the first successful getItems reply; until then the adapter reports zero
	 * rows and the new-match and new-chat broadcasts are ignored.
	 */
	private boolean isItemsReady;
	/**
	 * Set when a page comes back shorter than CConfig.MATCHS_ITEM_COUNT_PER_LOAD; it blocks
	 * load-more until a full reload computes it again.
	 */
	private boolean noMoreItems;
	/**
	 * Item count at which the last load-more started. A second load-more at the same count is
	 * skipped, so repeated scroll events at the bottom don't fetch the same page twice. It is
	 * reset to 0 on a full reload and on error.
	 */
	private int loadingAfterN;
	/**
	 * Non-null while a getItems fetch is pending; getItems and the scroll listener do nothing
	 * until getItemsFinished clears it.
	 */
	private Request request;
	private boolean isAppeared;
	private boolean gifAnimation;

	/**
	 * Routes the three actions registered in registerLocalBroadcastReceiver. It holds the fragment
	 * weakly, so a broadcast arriving after the fragment is gone is dropped.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		final WeakReference<CMatchsFrag> weakFrag = new WeakReference<CMatchsFrag>(CMatchsFrag.this);
		@Override
		public void onReceive(Context context, Intent intent){
			CUtil.logDebug("CMatchsFrag BroadcastReceiver onReceive: " + intent);
			if (weakFrag.get() != null){
				String action = intent.getAction();
				if (action.equals("notifNewMatch")){
					weakFrag.get().notifNewMatch(intent);
				}else if (action.equals("notifDelMatch")){
					weakFrag.get().notifDelMatch(intent);
				}else if (action.equals("notifNewChat")){
					weakFrag.get().notifNewChat(intent);
				}
			}
		}
	};

	/**
	 * Fetches the broadcast's match and puts it at the top of the list if it is not already shown.
	 * Does nothing while isItemsReady is false.
	 */
	private void notifNewMatch(Intent intent){
		Assert.assertNotNull(intent);
		if (isItemsReady){
			final WeakReference<CMatchsFrag> weakFrag = new WeakReference<CMatchsFrag>(this);
			// A missing extra yields 0, and that id is still sent to the server.
			Long matchId = new Long(intent.getLongExtra("matchId", 0));
			XmlMatchGetParam xmlApiParam = new XmlMatchGetParam();
			xmlApiParam.matchId = matchId;
			CClient.CallApiListener callApiListener = new CClient.CallApiListener(){
				@Override
				public void onApiOk(Object xmlApiOk){
					Assert.assertNotNull(xmlApiOk);
					CMatchsFrag matchsFrag = weakFrag.get();
					if (matchsFrag != null){
						XmlMatchGetOk xmlMatchGetOk = (XmlMatchGetOk) xmlApiOk;
						List<DbMatch> savedDbMatchs = null;
						// The save runs in a transaction; if saveMatchGetOk throws, endTransaction
						// in finally runs without the success mark, so the writes are rolled back.
						ActiveAndroid.beginTransaction();
						try{
							savedDbMatchs = CData.getInstance().saveMatchGetOk(xmlMatchGetOk, true, null);
							ActiveAndroid.setTransactionSuccessful();
						}finally{
							ActiveAndroid.endTransaction();
						}
						if ((savedDbMatchs != null) && (savedDbMatchs.size() != 0)){
							matchsFrag.checkSavedMatchs(savedDbMatchs);
							DbMatch savedDbMatch = savedDbMatchs.get(0);
							boolean needToAdd = true;
							// Only the first saved row is considered; if its matchId is already
							// listed, nothing is added.
							for (DbMatch dbMatch : matchsFrag.items){
								if (dbMatch.matchId.equals(savedDbMatch.matchId)){
									needToAdd = false;
									break;
								}
							}
							if (needToAdd){
								// Inserted at index 0 without sorting, so it stays first until the
								// next sortItems call.
								matchsFrag.items.add(0, savedDbMatch);
								matchsFrag.noItems = false;
								matchsFrag.list_recyclerview.getAdapter().notifyDataSetChanged();
							}
						}
					}
				}
			};
			// Both flags false, so the fetch runs with no progress overlay.
			final boolean autoShowHUD = false;
			final boolean autoHideHUD = false;
			CClient.getInstance().callAPI("match/get", xmlApiParam, XmlMatchGetOk.class, callApiListener, autoShowHUD, autoHideHUD);
		}
	}

	/**
	 * Removes the row of the broadcast's matchId extra. The database row is
	 * deleted only when the chat screen no longer references it either. The loop stops right after
	 * the removal, so the list is not changed while it is still being iterated.
	 */
	private void notifDelMatch(Intent intent){
		Assert.assertNotNull(intent);
		Long matchId = new Long(intent.getLongExtra("matchId", 0));
		for (DbMatch dbMatch : items){
			if (dbMatch.matchId.equals(matchId)){
				// The cleared flag is saved even when the row survives, so the chat screen's copy
				// no longer counts this list as a holder.
				dbMatch.referencedByMatchsFrag = false;
				dbMatch.save();
				// The first flag was just cleared, so deletion in effect depends on
				// referencedByChatActivity.
				if ((dbMatch.referencedByMatchsFrag == false) && (dbMatch.referencedByChatActivity == false)){
					dbMatch.delete();
				}
				// The list entry is removed even when the database row is kept.
				items.remove(dbMatch);
				setNoItems(items.size() == 0);
				list_recyclerview.getAdapter().notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * When a chat arrives for a locally stored match whose chat row is not yet stored, refetches
	 * the match and moves its list entry to the top. Skipped while the fragment isn't visible or
	 * the list isn't loaded. A matchId that is not stored locally is ignored.
	 */
	private void notifNewChat(Intent intent){
		Assert.assertNotNull(intent);
		if (isVisible()){
			if (isItemsReady){
				final WeakReference<CMatchsFrag> weakFrag = new WeakReference<CMatchsFrag>(this);
				Long matchId = new Long(intent.getLongExtra("matchId", 0));
				Long chatId = new Long(intent.getLongExtra("chatId", 0));
				DbMatch dbMatch = new Select().from(DbMatch.class).where("matchId = ?", matchId).executeSingle();
				if (dbMatch != null){
					DbChat dbChat = new Select().from(DbChat.class).where("chatId = ?", chatId).executeSingle();
					// A chat that is already stored triggers no fetch and no reorder here.
					if (dbChat == null){
						XmlMatchGetParam xmlApiParam = new XmlMatchGetParam();
						xmlApiParam.matchId = matchId;
						CClient.CallApiListener callApiListener = new CClient.CallApiListener(){
							@Override
							public void onApiOk(Object xmlApiOk){
								Assert.assertNotNull(xmlApiOk);
								if (weakFrag.get() != null){
									XmlMatchGetOk xmlMatchGetOk = (XmlMatchGetOk) xmlApiOk;
									List<DbMatch> savedDbMatchs = null;
									ActiveAndroid.beginTransaction();
									try{
										savedDbMatchs = CData.getInstance().saveMatchGetOk(xmlMatchGetOk, true, null);
										ActiveAndroid.setTransactionSuccessful();
									}finally{
										ActiveAndroid.endTransaction();
									}
									if ((savedDbMatchs != null) && (savedDbMatchs.size() != 0)){
										DbMatch savedDbMatch = savedDbMatchs.get(0);
										// Move the match with the new chat to the top of the list
										for (DbMatch dbMatch : weakFrag.get().items){
											if (dbMatch.matchId.equals(savedDbMatch.matchId)){
												// The existing list object is moved, not the newly
												// saved row; the break right after keeps the loop
												// from going on over the changed list.
												weakFrag.get().items.remove(dbMatch);
												weakFrag.get().items.add(0, dbMatch);
												weakFrag.get().list_recyclerview.getAdapter().notifyDataSetChanged();
												break;
											}
										}
									}
								}
							}
						};
						final boolean autoShowHUD = false;
						final boolean autoHideHUD = false;
						CClient.getInstance().callAPI("match/get", xmlApiParam, XmlMatchGetOk.class, callApiListener, autoShowHUD, autoHideHUD);
					}
				}
			}
		}
	}

	/**
	 * The visibility check makes repeated calls do nothing extra.
	 */
	private void showLoadingMoreViewGroup(){
		if (loadingmore_viewgroup.getVisibility() != View.VISIBLE){
			loadingmore_viewgroup.setVisibility(View.VISIBLE);
			loadingmore_indicatorview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With scrollToBottomIfNeeded, jumps to the last row after hiding the footer. For example,
	 * going from 20 to 35 rows scrolls to position 34.
	 */
	private void hideLoadingMoreViewGroup(boolean scrollToBottomIfNeeded){
		if (loadingmore_viewgroup.getVisibility() == View.VISIBLE){
			loadingmore_viewgroup.setVisibility(View.GONE);
			loadingmore_indicatorview.setVisibility(View.INVISIBLE);
			if (scrollToBottomIfNeeded){
				int lastItemIndex = list_recyclerview.getAdapter().getItemCount() - 1;
				if (lastItemIndex >= 0){
					list_recyclerview.scrollToPosition(lastItemIndex);
				}
			}
		}
	}

	/**
	 * loadingMore false means a full reload from offset 0; true means the next page after the
	 * current items. isUserRefreshAction only decides whether a completion sound plays. Nothing
	 * happens while another fetch is pending.
	 */
	private void getItems(boolean loadingMore, final boolean isUserRefreshAction){
		if (request == null){
			final WeakReference<CMatchsFrag> weakFrag = new WeakReference<CMatchsFrag>(this);
			if (loadingMore == false){
				if (refresh_viewgroup.isRefreshing() == false){
					// Posted to the view's message queue, so the spinner is switched on after the
					// current call returns.
					refresh_viewgroup.post(new Runnable(){
						@Override
						public void run(){
							if (weakFrag.get() != null){
								weakFrag.get().refresh_viewgroup.setRefreshing(true);
							}
						}
					});
				}
				loadingAfterN = 0;
				hideLoadingMoreViewGroup(false);
				// Passes markMatchs false to CClient.setBrief, as onResume does when no reload is
				// needed.
				CClient.getInstance().setBrief(null, null, false, null);
			}else{
				// Load-more needs a non-empty list whose last page was full. For example, with 20
				// rows and loadingAfterN already 20, the call returns at once. After a page brings
				// the list to 40 rows, the next bottom scroll sets loadingAfterN to 40 and
				// fetches.
				if ((noItems == false) && (noMoreItems == false)){
					if (loadingAfterN != items.size()){
						loadingAfterN = items.size();
						showLoadingMoreViewGroup();
					}else{
						return;
					}
				}else{
					return;
				}
			}
			// Pull-to-refresh stays disabled until getItemsFinished.
			refresh_viewgroup.setEnabled(false);
			XmlMatchGetParam xmlApiParam = new XmlMatchGetParam();
			XmlListOption listOption = new XmlListOption();
			listOption.maxItems = CConfig.MATCHS_ITEM_COUNT_PER_LOAD;
			// Only load-more sends an offset; with 20 rows loaded it asks for rows from offset 20,
			// while a full reload leaves itemsOffset unset.
			if ((loadingMore == true) && (items.size() > 0) && (noMoreItems == false)){
				listOption.itemsOffset = items.size();
			}
			xmlApiParam.listOption = listOption;
			CClient.CallApiListener callApiListener = new CClient.CallApiListener(){
				@Override
				public void onApiOk(Object xmlApiOk){
					Assert.assertNotNull(xmlApiOk);
					CMatchsFrag matchsFrag = weakFrag.get();
					if (matchsFrag != null){
						DbSetting dbSetting = CData.getInstance().getSetting();
						Assert.assertNotNull(dbSetting);
						XmlMatchGetOk xmlMatchGetOk = (XmlMatchGetOk) xmlApiOk;
						ActiveAndroid.beginTransaction();
						// Count before merging; hideLoadingMoreViewGroup scrolls to the bottom
						// only if rows were added.
						int oldItemsCount = matchsFrag.items.size();
						List<DbMatch> savedDbMatchs = null;
						try{
							// On a full reload, every listed row loses this list's claim before
							// deleteUnreferencedMatchs runs. Rows that only this list held are
							// therefore purged before the new page is saved.
							if (loadingMore == false){
								if (isUserRefreshAction){
									CUtil.playAudio(R.raw.meet_done);
								}
								for (DbMatch dbMatch : matchsFrag.items){
									dbMatch.referencedByMatchsFrag = false;
									dbMatch.save();
								}
							}
							CData.getInstance().deleteUnreferencedMatchs();
							savedDbMatchs = CData.getInstance().saveMatchGetOk(xmlMatchGetOk, true, null);
							ActiveAndroid.setTransactionSuccessful();
						}finally{
							ActiveAndroid.endTransaction();
						}
						matchsFrag.checkSavedMatchs(savedDbMatchs);
						if (loadingMore == false){
							// Persisted by dbSetting.save below; while this flag is set, onResume
							// triggers a full reload.
							dbSetting.needToGetMyMatchInfo = false;
							matchsFrag.items.clear();
							if (savedDbMatchs != null){
								matchsFrag.items.addAll(savedDbMatchs);
							}
						}else{
							// Appends only rows whose matchId is not yet listed; sortItems sets
							// the final order afterwards.
							for (int index = savedDbMatchs.size() - 1; index > -1; index--){
								DbMatch savedDbMatch = savedDbMatchs.get(index);
								boolean needToAdd = true;
								for (DbMatch dbMatch : matchsFrag.items){
									if (dbMatch.matchId.equals(savedDbMatch.matchId)){
										needToAdd = false;
										break;
									}
								}
								if (needToAdd){
									matchsFrag.items.add(savedDbMatch);
								}
							}
						}
						dbSetting.save();
						matchsFrag.isItemsReady = true;
						// A page with as many rows as the limit keeps paging on; any shorter page
						// stops it.
						matchsFrag.noMoreItems = (savedDbMatchs.size() < CConfig.MATCHS_ITEM_COUNT_PER_LOAD);
						matchsFrag.hideLoadingMoreViewGroup(matchsFrag.items.size() > oldItemsCount);
						// Filtering and sorting come before setNoItems and the redraw, so the
						// empty state reflects the pruned list.
						matchsFrag.removeUnusedItems();
						matchsFrag.sortItems();
						matchsFrag.setNoItems(matchsFrag.items.size() == 0);
						matchsFrag.list_recyclerview.getAdapter().notifyDataSetChanged();
						matchsFrag.getItemsFinished();
						if (loadingMore == false){
							matchsFrag.list_recyclerview.scrollToPosition(0);
						}
					}
				}

				@Override
				public boolean onApiError(String errorReason, String errorExtra, String alertCaption, String alertMessage){
					// Resetting loadingAfterN lets the same page be retried on the next bottom
					// scroll; the guard is cleared so a new fetch can start.
					if (weakFrag.get() != null){
						weakFrag.get().loadingAfterN = 0;
						weakFrag.get().getItemsFinished();
						weakFrag.get().hideLoadingMoreViewGroup(false);
					}
					return false;
				}

				@Override
				public boolean onFailure(){
					if (weakFrag.get() != null){
						weakFrag.get().loadingAfterN = 0;
						weakFrag.get().getItemsFinished();
						weakFrag.get().hideLoadingMoreViewGroup(false);
					}
					return false;
				}
			};
			final boolean autoShowHUD = false;
			final boolean autoHideHUD = false;
			// Only this call stores its Request, which makes it the guard for getItems and the
			// scroll listener.
			request = CClient.getInstance().callAPI("match/get", xmlApiParam, XmlMatchGetOk.class, callApiListener, autoShowHUD, autoHideHUD);
		}
	}

	/**
	 * Ends a fetch on success, error or failure alike: it stops the spinner, re-enables the pull
	 * gesture and clears the guard.
	 */
	private void getItemsFinished(){
		refresh_viewgroup.setRefreshing(false);
		refresh_viewgroup.setEnabled(true);
		request = null;
	}

	// Flags that request info must be refetched when any saved match's user still has a stored match request
	private void checkSavedMatchs(List<DbMatch> savedDbMatchs){
		// Builds an IN clause from the saved rows' user ids; for example, ids 5, 9 and 12 give
		// "userId IN (5, 9, 12)". One matching request row is enough to set the flag, and the
		// query is skipped when the flag is already set.
		if ((savedDbMatchs != null) && (savedDbMatchs.size() != 0)){
			DbSetting dbSetting = CData.getInstance().getSetting();
			Assert.assertNotNull(dbSetting);
			if (dbSetting.needToGetMyReqInfo == false){
				String sqlWhere = "userId IN (";
				for (int i=0; i<savedDbMatchs.size(); i++){
					if (i == 0){
						sqlWhere += savedDbMatchs.get(i).userId;
					}else{
						sqlWhere += ", " + savedDbMatchs.get(i).userId;
					}
				}
				sqlWhere += ")";
				DbMatchReq tempDbMatchReq = new Select().from(DbMatchReq.class).where(sqlWhere).executeSingle();
				if (tempDbMatchReq != null){
					dbSetting.needToGetMyReqInfo = true;
					dbSetting.save();
				}
			}
		}
	}

	/**
	 * Keeps rows still held by this list or by the chat screen, building a new list instead of
	 * removing entries while iterating, then purges unreferenced database rows.
	 */
	private void removeUnusedItems(){
		ArrayList<DbMatch> newItems = new ArrayList<DbMatch>(items.size());
		for (DbMatch dbMatch : items){
			if ((dbMatch.referencedByMatchsFrag) || (dbMatch.referencedByChatActivity)){
				newItems.add(dbMatch);
			}
		}
		items = newItems;
		CData.getInstance().deleteUnreferencedMatchs();
	}

	/**
	 * For each listed match, finds the newest stored chat of that match between the current user
	 * and the match's user. It copies the chat's id, time, text and picture onto the match and
	 * sets sortTime to the chat time, so sortItems puts recently chatted matches first. All saves
	 * share one transaction.
	 */
	private void updateItems(){
		Long myUserId = CClient.getInstance().getMyUserId();
		String sqlWhere = "matchId = ? AND (userId = ? OR userId = ?) AND chatId IS NOT NULL";
		String orderBy = "creationTime DESC";
		ActiveAndroid.beginTransaction();
		try{
			for (DbMatch dbMatch : items){
				DbChat dbChat = new Select().from(DbChat.class).where(sqlWhere, dbMatch.matchId, myUserId, dbMatch.userId).orderBy(orderBy).executeSingle();
				if (dbChat != null){
					dbMatch.chatId = dbChat.chatId;
					dbMatch.chatTime = dbChat.creationTime;
					dbMatch.chatMsg = dbChat.msg;
					dbMatch.chatPicS3 = dbChat.picS3;
					dbMatch.sortTime = dbChat.creationTime;
					dbMatch.save();
				}
			}
			ActiveAndroid.setTransactionSuccessful();
		}finally{
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Newest sortTime first; ties go to the larger matchId, so two rows with equal sortTime and
	 * matchIds 7 and 9 are ordered 9, then 7.
	 */
	static class DbMatchComparator implements Comparator<DbMatch>{
		public int compare(DbMatch dbMatch1, DbMatch dbMatch2){
			int retValue = dbMatch2.sortTime.compareTo(dbMatch1.sortTime);
			if (retValue == 0){
				retValue = dbMatch2.matchId.compareTo(dbMatch1.matchId);
			}
			return retValue;
		}
	}

	/**
	 * Also switches the list background, one color for the empty state and white otherwise.
	 */
	private void setNoItems(boolean value){
		noItems = value;
		int colorResId = noItems ? R.color.content_bgr_color : android.R.color.white;
		refresh_viewgroup.setBackgroundResource(colorResId);
	}

	private void sortItems(){
		DbMatchComparator comparator = new DbMatchComparator();
		Collections.sort(items, comparator);
	}

	/**
	 * Ignored while the empty cell is shown. The row is read again from the database; if it is
	 * gone, the stale entry is dropped. Otherwise a highlighted match has its highlight cleared on
	 * the server, and the chat screen opens at once without waiting for that reply.
	 */
	private void onClickMatchCell(CMatchCell cell){
		Assert.assertNotNull(cell);
		if (noItems == false){
			DbMatch dbMatch = cell.getDbMatch();
			if (dbMatch != null){
				DbMatch tempDbMatch = new Select().from(DbMatch.class).where("matchId = ?", dbMatch.matchId).executeSingle();
				if (tempDbMatch == null){
					items.remove(dbMatch);
					setNoItems(items.size() == 0);
					list_recyclerview.getAdapter().notifyDataSetChanged();
				}else{
					if (dbMatch.highlight){
						final WeakReference<CMatchsFrag> weakFrag = new WeakReference<CMatchsFrag>(this);
						XmlMatchSetParam xmlApiParam = new XmlMatchSetParam();
						xmlApiParam.matchId = dbMatch.matchId;
						xmlApiParam.highlight = false;
						CClient.CallApiListener callApiListener = new CClient.CallApiListener(){
							@Override
							public void onApiOk(Object xmlApiOk){
								Assert.assertNotNull(xmlApiOk);
								if (weakFrag.get() != null){
									XmlMatchSetOk xmlMatchSetOk = (XmlMatchSetOk) xmlApiOk;
									ActiveAndroid.beginTransaction();
									try{
										CData.getInstance().saveMatchSetOk(xmlMatchSetOk, dbMatch);
										ActiveAndroid.setTransactionSuccessful();
									}finally{
										ActiveAndroid.endTransaction();
									}
									// after the highlight is cleared locally, or the mark is never cleared
									CClient.getInstance().clearMarkMatchsIfPossible();
									weakFrag.get().list_recyclerview.getAdapter().notifyDataSetChanged();
								}
							}

							@Override
							public boolean onApiError(String errorReason, String errorExtra, String alertCaption, String alertMessage){
								// Error and failure both return true, unlike the listener in
								// getItems, which returns false.
								return true;
							}

							@Override
							public boolean onFailure(){
								return true;
							}
						};
						final boolean autoShowHUD = false;
						final boolean autoHideHUD = false;
						CClient.getInstance().callAPI("match/set", xmlApiParam, XmlMatchSetOk.class, callApiListener, autoShowHUD, autoHideHUD);
					}
					// Opens the chat for this matchId whether or not the highlight call was sent.
					Activity activity = getActivity();
					Intent intent = new Intent(activity, CChatActivity.class);
					intent.putExtra("matchId", dbMatch.matchId);
					activity.startActivity(intent);
					CChatActivity.overridePendingTransition(activity, true);
				}
			}
		}
	}

	/**
	 * Applies the same stale-row check as a row tap before opening the match user's profile.
	 */
	private void onClickMatchCellProfileButton(CMatchCell cell){
		Assert.assertNotNull(cell);
		DbMatch dbMatch = cell.getDbMatch();
		if (dbMatch != null){
			DbMatch tempDbMatch = new Select().from(DbMatch.class).where("matchId = ?", dbMatch.matchId).executeSingle();
			if (tempDbMatch == null){
				items.remove(dbMatch);
				setNoItems(items.size() == 0);
				list_recyclerview.getAdapter().notifyDataSetChanged();
			}else{
				CProfileActivity.showProfileActivity(getActivity(), this, dbMatch.userId);
			}
		}
	}

	/**
	 * Subscribes to the three actions that broadcastReceiver handles.
	 */
	@Override
	protected void registerLocalBroadcastReceiver(){
		super.registerLocalBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("notifNewMatch");
		intentFilter.addAction("notifDelMatch");
		intentFilter.addAction("notifNewChat");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void unregisterLocalBroadcastReceiver(){
		super.unregisterLocalBroadcastReceiver();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.matchs_frag, null);
	}

	/**
	 * Fields and the adapter are set before the first getItems call, which does a silent full
	 * reload with no completion sound.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		final WeakReference<CMatchsFrag> weakFrag = new WeakReference<CMatchsFrag>(this);
		super.onViewCreated(view, savedInstanceState);
		setup(null);
		DbSetting dbSetting = CData.getInstance().getSetting();
		Assert.assertNotNull(dbSetting);
		items = new ArrayList<DbMatch>(CConfig.MATCHS_ITEM_COUNT_PER_LOAD);
		gifAnimation = CUtil.safeBool(dbSetting.gifAnimation);
		refresh_viewgroup = (SwipeRefreshLayout) view.findViewById(R.id.refresh_viewgroup);
		list_recyclerview = (RecyclerView) view.findViewById(R.id.list_recyclerview);
		loadingmore_viewgroup = (ViewGroup) view.findViewById(R.id.loadingmore_viewgroup);
		loadingmore_indicatorview = (AVLoadingIndicatorView) view.findViewById(R.id.loadingmore_indicatorview);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		list_recyclerview.setClipToPadding(false);
		list_recyclerview.setHasFixedSize(true);
		list_recyclerview.setLayoutManager(layoutManager);
		list_recyclerview.setAdapter(new ListAdapter());
		// When the last row is visible and no fetch is pending, asks for the next page; getItems
		// then filters using noItems, noMoreItems and loadingAfterN.
		list_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener(){
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy){
				super.onScrolled(recyclerView, dx, dy);
				if (weakFrag.get() != null){
					if (weakFrag.get().request == null){
						LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
						int itemCount = layoutManager.getItemCount();
						int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
						if (lastVisibleIndex >= itemCount - 1){
							weakFrag.get().getItems(true, true);
						}
					}
				}
			}
		});
		refresh_viewgroup.setColorSchemeResources(R.color.global_tint_color);
		refresh_viewgroup.setEnabled(true);
		// A pull gesture starts a full reload that plays the completion sound.
		refresh_viewgroup.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				if (weakFrag.get() != null){
					weakFrag.get().getItems(false, true);
				}
			}
		});
		getItems(false, false);
	}

	@Override
	public void onResume(){
		super.onResume();
		// The cast throws ClassCastException if the host activity is not a CMainActivity.
		CMainActivity mainActivity = (CMainActivity) getActivity();
		if (mainActivity.getSelectedTabIndex() == CMiscTypes.TabIndex.MATCH){
			CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " Step2");
			DbSetting dbSetting = CData.getInstance().getSetting();
			Assert.assertNotNull(dbSetting);
			boolean needToDoFirst = (isAppeared == false);
			boolean gifAnimation = CUtil.safeBool(dbSetting.gifAnimation);
			if (needToDoFirst || (this.gifAnimation != gifAnimation)){
				this.gifAnimation = gifAnimation;
			}
			removeUnusedItems();
			updateItems();
			sortItems();
			list_recyclerview.getAdapter().notifyDataSetChanged();
			if (dbSetting.needToGetMyMatchInfo){
				final boolean loadingMore = false;
				final boolean isUserRefreshAction = false;
				getItems(loadingMore, isUserRefreshAction);
			}else{
				boolean markMatchs = false;
				CClient.getInstance().setBrief(null, null, markMatchs, null);
			}
			isAppeared = true;
		}
	}

	/**
	 * Reports 0 rows before the first load, 1 empty cell when noItems is set, and otherwise one
	 * row per item.
	 */
	class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

		final WeakReference<CMatchsFrag> weakFrag = new WeakReference<CMatchsFrag>(CMatchsFrag.this);

		static final int VIEWTYPE_NONE = 0;
		static final int VIEWTYPE_EMPTY_CELL = 1;
		static final int VIEWTYPE_MATCH_CELL = 2;

		/**
		 * Created once and returned as the holder each time an empty cell is needed.
		 */
		CEmptyCell emptyCell;

		@Override
		public int getItemCount(){
			int result = 0;
			if (weakFrag.get() != null){
				if (weakFrag.get().isItemsReady == false){
					result = 0;
				}else if (weakFrag.get().noItems){
					result = 1;
				}else{
					result = weakFrag.get().items.size();
				}
			}
			return result;
		}

		@Override
		public int getItemViewType(int position){
			// Every position gets the same view type, chosen only by noItems.
			int result = VIEWTYPE_NONE;
			if (weakFrag.get() != null){
				if (weakFrag.get().noItems){
					result = VIEWTYPE_EMPTY_CELL;
				}else{
					result = VIEWTYPE_MATCH_CELL;
				}
			}
			return result;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			RecyclerView.ViewHolder holder = null;
			if (weakFrag.get() != null){
				Assert.assertNotNull(parent);
				Context context = parent.getContext();
				Assert.assertNotNull(context);
				if (viewType == VIEWTYPE_EMPTY_CELL){
					if (emptyCell == null){
						// One sixth of the display height; for example, a 1920-pixel-tall display
						// gives 320.
						final int topMargin = CUtil.getDisplayHeight(weakFrag.get().getActivity()) / 6;
						emptyCell = CEmptyCell.newEmptyCell(context, parent, topMargin, R.string.no_matchs, CEmptyCell.BUTTON_TYPE_WRAP, R.string.introduction_video);
						emptyCell.wrapbutton_textview.setOnClickListener(new CSingleClickListener(){
							@Override
							public void onSingleClick(View v){
								// Opens the stored "preview_video" media; nothing happens when it
								// is not stored.
								DbMedia dbMedia = CData.getInstance().getMedia("preview_video");
								if (dbMedia != null){
									CUtil.showInternalWebBrowser(weakFrag.get().getActivity(), R.string.introduction_video, dbMedia.url, dbMedia.landscape);
								}
							}
						});
					}
					holder = emptyCell;
				}else if (viewType == VIEWTYPE_MATCH_CELL){
					CMatchCell matchCell = CMatchCell.newMatchCell(weakFrag.get().getActivity(), parent);
					holder = matchCell;
				}
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
			if (weakFrag.get() != null){
				if (getItemViewType(position) == VIEWTYPE_MATCH_CELL){
					int index = position;
					// A position past the end of items binds the first item instead.
					if (index >= weakFrag.get().items.size()){
						index = 0;
					}
					DbMatch dbMatch = weakFrag.get().items.get(index);
					final CMatchCell cell = (CMatchCell) holder;
					cell.setup(dbMatch, position);
					// Listeners are set again on each bind; they capture the cell, whose
					// getDbMatch returns the row bound last.
					cell.main_viewgroup.setOnClickListener(new CSingleClickListener(){
						@Override
						public void onSingleClick(View v){
							weakFrag.get().onClickMatchCell(cell);
						}
					});
					cell.profile_viewgroup.setOnClickListener(new CSingleClickListener(){
						@Override
						public void onSingleClick(View v){
							weakFrag.get().onClickMatchCellProfileButton(cell);
						}
					});
				}
			}
		}
	}
}
