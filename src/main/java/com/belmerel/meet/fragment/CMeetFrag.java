/*
 * Shows a two-column grid of users fetched page by page from the "user/search" API, with a search
 * bar, a promotion cell and an empty-state cell around them. onViewCreated builds the views, the
 * adapter and the listeners, and onResume, when the meet tab is selected, refilters the list and
 * calls didUpdateUserLocation, which starts the first load once the user's location is known.
 * Pull-to-refresh, the search bar and the scroll listener all go through getItems. The API
 * callback saves each page to the database, merges it into items, and rebuilds filteredItems
 * without users who have a pending match request; ListAdapter renders filteredItems. The request
 * field allows one search at a time, noMoreItems and loadingAfterN decide whether another page may
 * be fetched, and the local broadcasts "updateMarks" and "didUpdateUserLocation" drive the
 * promotion badge and the first load.
 */
package com.belmerel.meet.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CMiscTypes;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.activity.CFilterActivity;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CProfileActivity;
import com.belmerel.meet.activity.CPromotionActivity;
import com.belmerel.meet.activity.CPromotionsActivity;
import com.belmerel.meet.control.CEmptyCell;
import com.belmerel.meet.control.CMeetCell;
import com.belmerel.meet.control.CPromotionCell;
import com.belmerel.meet.control.CSearchbarCell;
import com.belmerel.meet.db.DbBrief;
import com.belmerel.meet.db.DbMatchReq;
import com.belmerel.meet.db.DbMedia;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlListOption;
import com.belmerel.meet.xml.XmlUserBlockOk;
import com.belmerel.meet.xml.XmlUserBlockParam;
import com.belmerel.meet.xml.XmlUserSearchOk;
import com.belmerel.meet.xml.XmlUserSearchParam;
import com.belmerel.meet.xml.XmlUserUnblockOk;
import com.belmerel.meet.xml.XmlUserUnblockParam;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

//=============================================================================================================================
public class CMeetFrag extends CBaseFrag
{
	//=========================================================================================================================
	//VARS ====================================================================================================================
	
	private String keyword;
	/**
	 * Set in onApiOk when a page comes back shorter than CConfig.MEET_ITEM_COUNT_PER_LOAD. While
	 * true, load-more returns early and getItemCount shows every filtered user instead of trimming
	 * to full rows.
	 */
	private boolean noMoreItems;					//设置true后 则不再获取其它页
	/**
	 * Holds items.size() from the last load-more attempt. If that load added nothing new, the size
	 * is unchanged and the next scroll to the bottom does not ask again for the same offset.
	 * Refresh, API errors and failures reset it to 0.
	 */
	private int loadingAfterN;						//设置页面全部加载完拉取下一页 如果拉取时发现相同的id 则不会增加items 时间过快之前又拉取就会重复
	
	/**
	 * Read again from DbSetting in onViewCreated and each time onResume runs on the meet tab.
	 */
	private boolean gifAnimation;
	/**
	 * meetCellWidth is passed to every CMeetCell and to the CPromotionCell. meetCellSpacing is
	 * recomputed from that width in onViewCreated.
	 */
	private int meetCellWidth, meetCellSpacing;
	/**
	 * items keeps every user received, in server order, and load-more never adds a duplicate
	 * userId to it. filteredItems is the subset the adapter shows, rebuilt by filterItems.
	 */
	private List<DbUser> items, filteredItems;		//设置不显示已经请求过的用户
	/**
	 * Non-null while a user/search call is in flight. getItems and the scroll listener do nothing
	 * while it is set, and getItemsFinished clears it.
	 */
	private Request request;
	
	private TextView filters_textview;
	
	private RecyclerView list_recyclerview;
	private SwipeRefreshLayout refresh_viewgroup;
	private ViewGroup loadingmore_viewgroup;
	private AVLoadingIndicatorView loadingmore_indicatorview;
	private ViewGroup loading_viewgroup;
	private ShimmerTextView loading_textview;
	private AVLoadingIndicatorView loading_indicatorview;
	/**
	 * updateMarks makes one of these two visible and hides the other; both open the promotions
	 * list.
	 */
	private ViewGroup promotion_viewgroup, promotionmark_viewgroup;
	
	/**
	 * True after the view is created and whenever the settings ask for a refresh.
	 * didUpdateUserLocation clears it just before the first load.
	 */
	private boolean needToGetItems;
	/**
	 * Last badge flag seen in the brief. Null means none has been seen, so the next non-null flag
	 * always updates the views.
	 */
	private Boolean markPromotions;
	/**
	 * False until updateMarks has run once, so the first badge update never plays a sound.
	 */
	private boolean hasUpdatedMarks;
	
	/**
	 * Set true in onApiOk after every successful search.
	 */
	private boolean isItemsReady;					//已经通过网络从服务器拿到第一个用户展示列表的数据
	
	
	//=========================================================================================================================
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		// A weak reference lets the receiver outlive the fragment without keeping it alive;
		// broadcasts that arrive after the fragment is collected are ignored.
		final WeakReference<CMeetFrag> weakFrag = new WeakReference<>(CMeetFrag.this);
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			CUtil.logDebug("CMeetFrag BroadcastReceiver onReceive: " + intent);
			
			if(weakFrag.get() != null)
			{
				String action = intent.getAction();
				// The filter registered in registerLocalBroadcastReceiver delivers only these two
				// actions.
				if(action.equals("updateMarks"))
				{
					weakFrag.get().updateMarks();
				}
				else if(action.equals("didUpdateUserLocation"))
				{
					weakFrag.get().didUpdateUserLocation();
				}
			}
		}
	};
	
	
	//=========================================================================================================================
	private void didUpdateUserLocation()//复杂的状态改变
	{CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
		
		// Runs from the broadcast and from onResume, and does work only while a first load is
		// still owed. Both coordinates must be non-zero; a coordinate of 0 leaves the flag set and
		// waits for a later location update. The flag is cleared before getItems so a repeated
		// broadcast cannot start a second load.
		if(needToGetItems)
		{
			DbUser dbUser = CData.getInstance().getMe();
			if((dbUser != null) && (dbUser.locLat != 0) && (dbUser.locLong != 0))
			{
				needToGetItems = false;
				
				getItems(false, false);
			}
		}
	}
	
	
	//=========================================================================================================================
	private void showLoadingMoreViewGroup()
	{
		// Skipping an already visible footer avoids redundant visibility changes on every
		// load-more.
		if(loadingmore_viewgroup.getVisibility() != View.VISIBLE)
		{
			loadingmore_viewgroup.setVisibility(View.VISIBLE);
			loadingmore_indicatorview.setVisibility(View.VISIBLE);
		}
	}
	
	//=========================================================================================================================
	private void hideLoadingMoreViewGroup(boolean didAddItems)
	{
		// Only acts when the footer is showing, so a refresh or error that never showed it does
		// not scroll.
		if(loadingmore_viewgroup.getVisibility() == View.VISIBLE)
		{
			loadingmore_viewgroup.setVisibility(View.GONE);
			loadingmore_indicatorview.setVisibility(View.INVISIBLE);
			
			//加载完拉取下一页 保持scroll状态 之前到最底了 如果不scroll会不知道再同步加载了
			if(didAddItems)
			{
				// With 21 adapter items this scrolls to position 20, the last cell.
				int n = list_recyclerview.getAdapter().getItemCount();
				if(n > 0)
				{
					list_recyclerview.scrollToPosition(n - 1);
				}
			}
		}
	}
	
	//=========================================================================================================================
	private void updateMarks()
	{
		// With no brief or no flag, the plain promotion view is shown and the stored flag is reset
		// to null.
		DbBrief dbBrief = CData.getInstance().getBrief();
		if((dbBrief == null) || (dbBrief.markPromotions == null))
		{
			promotion_viewgroup.setVisibility(View.VISIBLE);
			promotionmark_viewgroup.setVisibility(View.GONE);
			markPromotions = null;
		}
		else//有ldBrief mark而且有promotions
		{
			// Views change only when the flag differs from the last one seen. For example, false
			// to true shows the marked view, and true to true does nothing.
			if((markPromotions == null) || (markPromotions.equals(dbBrief.markPromotions) == false))
			{
				if(dbBrief.markPromotions)
				{
					promotion_viewgroup.setVisibility(View.GONE);
					promotionmark_viewgroup.setVisibility(View.VISIBLE);
				}
				else
				{
					promotion_viewgroup.setVisibility(View.VISIBLE);
					promotionmark_viewgroup.setVisibility(View.GONE);
				}
				
				// The sound needs three things: the flag has turned on, push notifications are
				// disabled, and this is not the first update.
				if((dbBrief.markPromotions) && (CUtil.isPushNotifEnabled() == false) && hasUpdatedMarks)
				{
					//当promotionCell和meetCell在显示只有从无到有才播音
					CUtil.playAudio(R.raw.meet_request);
				}
			}
			
			// Stored even when unchanged, so the next comparison uses the latest value.
			markPromotions = dbBrief.markPromotions;
		}
		
		hasUpdatedMarks = true;
	}
	
	//=========================================================================================================================
	//forMore代表拉取下一页
	private void getItems(boolean forMore, boolean byUser)//接口回调 方法跳转非线性
	{
		// A call made while another search is in flight is dropped, not queued.
		if(request == null)
		{
			final WeakReference<CMeetFrag> weakFrag = new WeakReference<>(CMeetFrag.this);
			
			if(forMore == false)//第一次获取列表
			{
				// The spinner is only turned on if it is not already refreshing, for example from
				// the user's own pull.
				if(refresh_viewgroup.isRefreshing() == false)
				{
					//Set refreshing in the next frame.
					refresh_viewgroup.post(new Runnable()
					{
						@Override
						public void run()
						{
							if(weakFrag.get() != null)
							{
								weakFrag.get().refresh_viewgroup.setRefreshing(true);
							}
						}
					});
				}
				
				// A fresh load forgets the last load-more size and hides the footer. It also
				// clears needsRefreshMeetFrag in the settings, so onResume does not start another
				// refresh.
				loadingAfterN = 0;
				hideLoadingMoreViewGroup(false);
				
				DbSetting dbSetting = CData.getInstance().getSetting();
				Assert.assertNotNull(dbSetting);
				dbSetting.needsRefreshMeetFrag = false;
				dbSetting.save();
			}
			else//加载更多
			{
				// Example: items has 20 users and a load-more returned only duplicates.
				// loadingAfterN stays 20, equal to items.size(), so the next bottom scroll returns
				// here without a request.
				if((noMoreItems) || (loadingAfterN == items.size()))
				{
					return;
				}
				
				loadingAfterN = items.size();
				showLoadingMoreViewGroup();
			}
			
			// Re-enabled in getItemsFinished on success, error and failure alike.
			refresh_viewgroup.setEnabled(false);	//按了拉取下一页后 就不能再拉取刷新 防止多个请求内容混乱
			
			XmlUserSearchParam xmlUserSearchParam = new XmlUserSearchParam();
			
			//关键字存在就传递关键字 不存在就不传递哦
			if(CUtil.isEmptyString(this.keyword) == false)
			{
				xmlUserSearchParam.keyword = keyword;
			}

			XmlListOption xmlListOption = new XmlListOption();
			xmlListOption.maxItems = CConfig.MEET_ITEM_COUNT_PER_LOAD;

			//如果是second以上页 就传递偏移给服务器
			if((forMore) && (items.size() > 0) && (noMoreItems == false))
			{
				xmlListOption.itemsOffset = items.size();
			}
			xmlUserSearchParam.listOption = xmlListOption;
			
			//匿名接口实现类onapiok确定状态 然后更新ui
			CClient.CallApiListener callApiListener = new CClient.CallApiListener()
			{
				@Override
				public void onApiOk(Object xmlApiOk)
				{
					Assert.assertNotNull(xmlApiOk);
					
					if(weakFrag.get() != null)
					{
						XmlUserSearchOk xmlUserSearchOk = (XmlUserSearchOk)xmlApiOk;
						// The size before merging, compared with the new size to decide whether
						// rows were added.
						int n = weakFrag.get().items.size();
						
						//存储xml到db 返回db对象
						List<DbUser> savedDbUsers = null;
						
						// Saving the whole page in one transaction stores either all users or
						// none. saveUserSearchOk returns the stored DbUser objects used below.
						ActiveAndroid.beginTransaction();
						try
						{
							savedDbUsers = CData.getInstance().saveUserSearchOk(xmlUserSearchOk);
							ActiveAndroid.setTransactionSuccessful();
						}
						finally
						{
							ActiveAndroid.endTransaction();
						}

						// A refresh replaces the list. Only a user-started refresh plays the
						// completion sound.
						if(forMore == false)
						{
							if(byUser)
							{
								CUtil.playAudio(R.raw.meet_done);
							}
							
							weakFrag.get().items.clear();
							
							if(savedDbUsers != null)
							{
								weakFrag.get().items.addAll(savedDbUsers);
							}
						}
						else
						{
							// Load-more appends only users whose userId is not already in items.
							// This checks each new user against the whole list, so pages that
							// overlap after server-side changes add no duplicates.
							for(DbUser savedDbUser : savedDbUsers)
							{
								boolean isValid = true;
								
								for(DbUser dbUser : weakFrag.get().items)
								{
									if(dbUser.userId.equals(savedDbUser.userId))
									{
										isValid = false;
										break;
									}
								}
								
								if(isValid)//为true 这个savedDbUser这个加进去
								{
									weakFrag.get().items.add(savedDbUser);
								}
							}
						}
						
						weakFrag.get().isItemsReady = true;
						// A page one user short of MEET_ITEM_COUNT_PER_LOAD ends paging. A full
						// page keeps paging open, even if it was the last, and the next empty page
						// then ends it.
						if(savedDbUsers.size() < CConfig.MEET_ITEM_COUNT_PER_LOAD)//保证每次数量恒定 否则就不是最后一页 可能扔下一页还有结果
						{
							weakFrag.get().noMoreItems = true;//全部拉取完了 不能再拉取下一页了
						}
						else
						{
							weakFrag.get().noMoreItems = false;//false即便拉取到底了也会再重新拉一次数据 然后update nomoreitems
						}
						
						// Two users fill a row, so rows are compared by integer halving. From 20
						// users to 23 gives 11 rows against 10, so the list scrolls to the new
						// end. From 20 to 21 gives 10 against 10, so it does not scroll.
						weakFrag.get().hideLoadingMoreViewGroup(weakFrag.get().items.size() / 2 > n / 2);//每行展示两列
						
						// Filtering must come before notify so the adapter counts the new
						// filteredItems. getItemsFinished then clears request, which lets the
						// scroll listener fetch again.
						weakFrag.get().filterItems();						//刷新列表
						weakFrag.get().list_recyclerview.getAdapter().notifyDataSetChanged();
						weakFrag.get().getItemsFinished();
						
						//第一次拉列表 重置recyclerview从头再迭代既加载最新列表内容
						if(forMore == false)
						{
							// A fresh list starts at the top, whatever the previous scroll
							// position was.
							weakFrag.get().list_recyclerview.scrollToPosition(0);
						}
					}
				}
				
				@Override
				public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage)
				{
					if(weakFrag.get() == null)
					{
						return false;
					}
					
					// Resetting loadingAfterN lets the same offset be retried on the next bottom
					// scroll. Returns false once the fragment is gone.
					weakFrag.get().loadingAfterN = 0;
					weakFrag.get().getItemsFinished();
					weakFrag.get().hideLoadingMoreViewGroup(false);
					return true;
				}
				
				@Override
				public boolean onFailure()
				{
					if(weakFrag.get() == null)
					{
						return false;
					}
					
					// Handled the same way as an API error: state is reset so the user can retry
					// by scrolling or pulling.
					weakFrag.get().loadingAfterN = 0;
					weakFrag.get().getItemsFinished();
					weakFrag.get().hideLoadingMoreViewGroup(false);
					return true;
				}
			};
			
			//为了通过接口回掉为xmlapiok了 转用适配器更新视图
			request = CClient.getInstance().callAPI("user/search", xmlUserSearchParam, XmlUserSearchOk.class, callApiListener, false, false);
		}
	}
	
	//=========================================================================================================================
	private void getItemsFinished()
	{
		// Runs on success, error and failure. It stops the spinner and allows pull-to-refresh
		// again.
		refresh_viewgroup.setRefreshing(false);
		refresh_viewgroup.setEnabled(true);//恢复刷新
		
		// The full-screen loading overlay fades out over 300 ms. After the fade it is GONE, so
		// later loads skip the fade.
		if(loading_viewgroup.getVisibility() == View.VISIBLE)
		{
			final WeakReference<CMeetFrag> weakFrag = new WeakReference<>(CMeetFrag.this);
			
			loading_viewgroup.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					if(weakFrag.get() != null)
					{
						weakFrag.get().loading_indicatorview.setVisibility(View.INVISIBLE);
						weakFrag.get().loading_viewgroup.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation)
				{
					// A cancelled fade still hides the overlay, so it cannot stay half-transparent
					// over the list.
					onAnimationEnd(animation);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
			}).start();
		}
		
		// Cleared last, after the views are updated, so a new search can start only once this one
		// is fully wound up.
		request = null;
	}
	
	//=========================================================================================================================
	private void filterItems()
	{
		// Rebuilds filteredItems from scratch with one database query per user. Users with no
		// match request, or with a status other than "Pending", are kept. It runs after each
		// search and on every onResume, so requests made on other screens take effect on return.
		filteredItems.clear();
		
		for(DbUser dbUser : items)
		{
			DbMatchReq dbMatchReq = new Select().from(DbMatchReq.class).where("userId = ?", dbUser.userId).executeSingle();
			if((dbMatchReq == null) || ((dbMatchReq.status.equals("Pending") == false)))
			{
				filteredItems.add(dbUser);
			}
		}
	}
	
	//=========================================================================================================================
	//mainviewgroup是内容部分 显示用户的头像呀等等
	private void onClickMeetCellMainViewGroup(CMeetCell meetCell)
	{
		// Opens the profile of the user bound to the cell. A cell with no user is ignored.
		Assert.assertNotNull(meetCell);

		DbUser dbUser = meetCell.getDbUser();
		if(dbUser != null)
		{
			CProfileActivity.showProfileActivity(getActivity(), this, dbUser.userId);
		}
	}
	
	//=========================================================================================================================
	//blockViewGroup是block按钮 点击后屏蔽或取消屏蔽
	private void onClickMeetCellBlockViewGroup(CMeetCell meetCell)
	{
		// Calls block or unblock depending on the user's current blocked flag.
		Assert.assertNotNull(meetCell);
		
		DbUser dbUser = meetCell.getDbUser();
		if(dbUser != null)
		{
			// Weak references to the fragment, cell and user keep the pending call from holding
			// them. The callback gives up if any of them has been collected.
			final WeakReference<CMeetFrag> weakFrag = new WeakReference<>(CMeetFrag.this);
			final WeakReference<CMeetCell> weakCell = new WeakReference<>(meetCell);
			final WeakReference<DbUser> weakUser = new WeakReference<>(dbUser);
			
			final boolean shallBlock = (dbUser.blocked == false);
			
			//屏蔽api
			if(shallBlock)
			{
				XmlUserBlockParam xmlUserBlockParam = new XmlUserBlockParam();
				xmlUserBlockParam.targetUserId = dbUser.userId;
				
				CClient.CallApiListener callApiListener = new CClient.CallApiListener()
				{
					@Override
					public void onApiOk(Object xmlApiOk)
					{
						Assert.assertNotNull(xmlApiOk);
						
						if((weakFrag.get() == null) || (weakCell.get() == null) || (weakUser.get() == null))
						{
							return;
						}
						
						XmlUserBlockOk xmlUserBlockOk = (XmlUserBlockOk)xmlApiOk;
						
						// The new blocked state is saved in a transaction through CData, and the
						// cell is then redrawn from the same DbUser.
						ActiveAndroid.beginTransaction();
						try
						{
							CData.getInstance().saveUserBlockOk(weakUser.get());
							ActiveAndroid.setTransactionSuccessful();
						}
						finally
						{
							ActiveAndroid.endTransaction();
						}
						
						// A recycled cell may already show another user by the time the reply
						// arrives; only the cell still bound to this user is redrawn.
						if(weakCell.get().getDbUser().userId.equals(weakUser.get().userId))//改变的确实就是weakcell 保险写法
						{
							weakCell.get().setup(weakUser.get());
						}
					}
				};
				
				CClient.getInstance().callAPI("user/block", xmlUserBlockParam, XmlUserBlockOk.class, callApiListener, true, true);
			}
			else//取消屏蔽api
			{
				XmlUserUnblockParam xmlUserUnblockParam = new XmlUserUnblockParam();
				xmlUserUnblockParam.targetUserId = dbUser.userId;
				
				CClient.CallApiListener callApiListener = new CClient.CallApiListener()
				{
					@Override
					public void onApiOk(Object xmlApiOk)
					{
						Assert.assertNotNull(xmlApiOk);
						
						if((weakFrag.get() == null) || (weakCell.get() == null) || (weakUser.get() == null))
						{
							return;
						}
						
						XmlUserUnblockOk xmlUserUnblockOk = (XmlUserUnblockOk)xmlApiOk;
						
						ActiveAndroid.beginTransaction();
						try
						{
							CData.getInstance().saveUserUnblockOk(weakUser.get());
							ActiveAndroid.setTransactionSuccessful();
						}
						finally
						{
							ActiveAndroid.endTransaction();
						}
						
						// Same recycling check as for blocking.
						if(weakCell.get().getDbUser().userId.equals(weakUser.get().userId))
						{
							weakCell.get().setup(weakUser.get());
						}
					}
				};
				
				CClient.getInstance().callAPI("user/unblock", xmlUserUnblockParam, XmlUserUnblockOk.class, callApiListener, true, true);
			}
		}
	}
	
	
	//=========================================================================================================================
	//ACTIVITY SUPER ==========================================================================================================
	
	@Override
	protected void registerLocalBroadcastReceiver()
	{
		// Paired with unregisterLocalBroadcastReceiver, which removes the same receiver instance.
		super.registerLocalBroadcastReceiver();
		
		IntentFilter intentFilter = new IntentFilter("updateMarks");
		intentFilter.addAction("didUpdateUserLocation");
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
	}
	
	//=========================================================================================================================
	@Override
	protected void unregisterLocalBroadcastReceiver()
	{
		super.unregisterLocalBroadcastReceiver();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	
	//=========================================================================================================================
	//FRAGMENT SUPER ==========================================================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent; the fragment manager attaches the returned view.
		return inflater.inflate(R.layout.meet_frag, null);
	}
	
	//=========================================================================================================================
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)		//赋值控件
	{
		final WeakReference<CMeetFrag> weakFrag = new WeakReference<>(CMeetFrag.this);
		
		super.onViewCreated(view, savedInstanceState);
		setup(new int[]{R.id.filters_textview});
		
		DbSetting dbSetting = CData.getInstance().getSetting();
		Assert.assertNotNull(dbSetting);
		
		//赋值成员变量
		items = new ArrayList<>(CConfig.MEET_ITEM_COUNT_PER_LOAD);
		filteredItems = new ArrayList<>(CConfig.MEET_ITEM_COUNT_PER_LOAD);
		// Missing setting values are passed through CUtil.safeBool before use.
		gifAnimation = CUtil.safeBool(dbSetting.gifAnimation);
		needToGetItems = true;
		
		//赋值控件
		filters_textview = (TextView)view.findViewById(R.id.filters_textview);
		promotion_viewgroup = (ViewGroup)view.findViewById(R.id.promotion_viewgroup);
		promotionmark_viewgroup = (ViewGroup)view.findViewById(R.id.promotionmark_viewgroup);
		refresh_viewgroup = (SwipeRefreshLayout)view.findViewById(R.id.refresh_viewgroup);
		list_recyclerview = (RecyclerView)view.findViewById(R.id.list_recyclerview);
		loadingmore_viewgroup = (ViewGroup)view.findViewById(R.id.loadingmore_viewgroup);
		loadingmore_indicatorview = (AVLoadingIndicatorView)view.findViewById(R.id.loadingmore_indicatorview);
		loading_viewgroup = (ViewGroup)view.findViewById(R.id.loading_viewgroup);
		loading_textview = (ShimmerTextView)view.findViewById(R.id.loading_textview);
		loading_indicatorview = (AVLoadingIndicatorView)view.findViewById(R.id.loading_indicatorview);
		
		//width和spacing
		int rvWidth = CUtil.getDisplayWidth(getActivity());
		meetCellSpacing = 5;
		// Two cells share the screen width with three gaps. With a width of 1080: (1080 - 15) / 2
		// = 532 per cell, then (1080 - 1064) / 3 = 5 per gap. With 1081: 533 per cell, and (1081 -
		// 1066) / 3 = 5.
		meetCellWidth = (int)Math.floor((rvWidth - (meetCellSpacing * 3)) / 2);
		meetCellSpacing = (int)Math.floor((rvWidth - (meetCellWidth * 2)) / 3);
		
		CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " meetCellWidth: " + meetCellWidth + " meetCellSpacing: " + meetCellSpacing);
		
		//recyclerview
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
		
		// The search bar and the empty cell span both columns; the promotion cell and each user
		// cell take one.
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int position)
			{
				if(weakFrag.get() == null)
				{
					return 1;
				}
				
				ListAdapter adapter = (ListAdapter)weakFrag.get().list_recyclerview.getAdapter();
				int viewType = adapter.getItemViewType(position);
				
				if((viewType == ListAdapter.VIEWTYPE_SEARCHBAR_CELL) || (viewType == ListAdapter.VIEWTYPE_EMPTY_CELL))
				{
					return 2;
				}
				else
				{
					return 1;
				}
			}
		});
		
		list_recyclerview.setClipToPadding(false);
		
		list_recyclerview.addItemDecoration(new ItemDecoration(getActivity()));
		// Declares that adapter changes do not resize the RecyclerView itself, so layout can skip
		// measuring the parent.
		list_recyclerview.setHasFixedSize(true);									//控制大小不变
		list_recyclerview.setLayoutManager(gridLayoutManager);

		list_recyclerview.setAdapter(new ListAdapter());
		// Asks for the next page when the last adapter position is visible. With 23 items p is 22,
		// and q reaching 22 triggers getItems(true, true). Nothing happens while a request is in
		// flight.
		list_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener()	//拉取下一页核心 
		{
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				
				if(weakFrag.get() == null)
				{
					return;
				}
				
				if(weakFrag.get().request != null)	//请求进行中 不再拉取
				{
					return;
				}
				
				GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
				
				int n = gridLayoutManager.getItemCount();
				int p = n - 1;
				int q = gridLayoutManager.findLastVisibleItemPosition();
				if(q >= p)
				{
					weakFrag.get().getItems(true, true);
				}
			}
		});

		refresh_viewgroup.setColorSchemeResources(R.color.global_tint_color);
		refresh_viewgroup.setEnabled(true);
		// A pull calls getItems with byUser true, which plays the completion sound on success.
		refresh_viewgroup.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				if(weakFrag.get() != null)
				{
					weakFrag.get().getItems(false, true);
				}
			}
		});
		
		loading_textview.setTypeface(CUtil.getHelveticaThinFont(getActivity()));
		// A reflection colour of 0 is fully transparent in Android's ARGB format.
		loading_textview.setReflectionColor(0);
		
		Shimmer shimmer = new Shimmer();
		// The shimmer sweeps over the loading text for 4000 ms after a 1000 ms delay.
		shimmer.setDuration(4000);
		shimmer.setStartDelay(1000);
		shimmer.start(loading_textview);
		
		loading_indicatorview.setVisibility(View.VISIBLE);
		loading_textview.setVisibility(View.VISIBLE);
		
		//设置点击监听
		CSingleClickListener singleClickListener = new CSingleClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				if(weakFrag.get() != null)
				{
					Activity activity = weakFrag.get().getActivity();		//主界面
					Intent intent = new Intent(activity, CPromotionsActivity.class);
					activity.startActivity(intent);
					CPromotionsActivity.overridePendingTransition(activity, true);
				}
			}
		};
		
		promotion_viewgroup.setOnClickListener(singleClickListener);
		promotionmark_viewgroup.setOnClickListener(singleClickListener);

		// Opens the filter screen. The changed filters are picked up through needsRefreshMeetFrag
		// in onResume.
		filters_textview.setOnClickListener(new CSingleClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				if(weakFrag.get() != null)
				{
					Activity activity = weakFrag.get().getActivity();
					Intent intent = new Intent(activity, CFilterActivity.class);
					activity.startActivity(intent);
					CFilterActivity.overridePendingTransition(activity, true);
				}
			}
		});
	}
	
	
	//=========================================================================================================================
	@Override
	public void onResume()
	{
		super.onResume();

		// The host must be a CMainActivity. Nothing else here runs unless the meet tab is
		// selected.
		CMainActivity mainActivity = (CMainActivity)getActivity();
		if(mainActivity.getSelectedTabIndex() ==CMiscTypes.TabIndex.MEET )
		{
			CUtil.logDebug(CUtil.getClassName(this)+" " + CUtil.getMethodName()+" Step2"  );
			DbSetting dbSetting = CData.getInstance().getSetting();
			Assert.assertNotNull(dbSetting);
			
			// Refiltering before notify picks up match requests made while the fragment was
			// hidden.
			filterItems();
			
			gifAnimation = CUtil.safeBool(dbSetting.gifAnimation);
			
			// A refresh request in the settings is turned into needToGetItems and cleared, so it
			// is handled once.
			if(CUtil.safeBool(dbSetting.needsRefreshMeetFrag))
			{
				dbSetting.needsRefreshMeetFrag = false;
				dbSetting.save();
				
				needToGetItems = true;//标志位控制第一次getItems
			}
			
			list_recyclerview.getAdapter().notifyDataSetChanged();
			
			if(needToGetItems)
			{
				DbUser dbUser = CData.getInstance().getMe();
				// Null coordinates skip the call; didUpdateUserLocation then also requires both to
				// be non-zero.
				if((dbUser != null) && ((dbUser.locLat != null) && (dbUser.locLong != null)))
				{
					didUpdateUserLocation();
				}
			}
			
			updateMarks();
			
			// The explainer video plays once for a new user. The flag is saved before the media
			// lookup, so missing media does not cause repeated attempts. "auto_explainer_video"
			// falls back to "explainer_video", and with neither the method ends here.
			if((CClient.getInstance().getIsNewUser()) &&  ((dbSetting.didShowAutoExplainerVideo==null) || (dbSetting.didShowAutoExplainerVideo == false)) )
			{
				dbSetting.didShowAutoExplainerVideo = true;
				dbSetting.save();
				
				DbMedia dbMedia = CData.getInstance().getMedia("auto_explainer_video");
				if(dbMedia == null)
				{
					dbMedia = CData.getInstance().getMedia("explainer_video");
					if(dbMedia == null)
					{
						return;
					}
				}
				
				CUtil.showInternalWebBrowser(getActivity(), R.string.explainer_video, dbMedia.url, dbMedia.landscape);
			}
		}
	}
	
		
	//=========================================================================================================================
	//LISTADAPTER =============================================================================================================
	class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		/**
		 * getItemViewType returns these values, and the span lookup and onCreateViewHolder switch
		 * on them.
		 */
		static final int VIEWTYPE_NONE = 0;
		static final int VIEWTYPE_SEARCHBAR_CELL = 1;
		static final int VIEWTYPE_EMPTY_CELL = 2;
		static final int VIEWTYPE_MEET_CELL = 3;
		static final int VIEWTYPE_PROMOTION_CELL = 4;
		
		/**
		 * Only one search bar, empty cell and promotion cell is ever built. onCreateViewHolder
		 * returns the cached instance for those types, so the search text and listeners survive
		 * rebinding.
		 */
		CSearchbarCell searchbarCell;
		CEmptyCell emptyCell;
		CPromotionCell promotionCell;
		
		final WeakReference<CMeetFrag> weakFrag = new WeakReference<>(CMeetFrag.this);
		
		//=====================================================================================================================
		@Override
		public int getItemCount()
		{
			if(weakFrag.get() == null)
			{
				return 0;
			}
			else
			{
				//添加searchbar到头部 再加一个cell
				//没有nomoreitems且总数为偶数时 去掉一个 保持基数
				int n = 0;
				// Adds two cells to the filtered users: the search bar, plus the empty cell or the
				// promotion cell. While more pages may come, an even total drops one so the grid
				// ends on a full row. Size 20 gives 22, trimmed to 21: search bar, promotion cell
				// and 19 users in 10 full rows. Size 0 with more pending gives 1, the search bar
				// alone. Once noMoreItems is set, everything is shown.
				n += weakFrag.get().filteredItems.size();
				n += 1;
				if(n == 0)
				{
					n += 1;
				}
				else
				{
					n += 1;
					if(weakFrag.get().noMoreItems == false)
					{
						if((n & 1) == 0)
						{
							n -= 1;
						}
					}
				}
				
				return n;
			}
		}
		
		//=====================================================================================================================
		@Override
		public int getItemViewType(int position)
		{
			if(weakFrag.get() == null)
			{
				return VIEWTYPE_NONE;
			}
			
			// With no users: search bar at 0, empty cell at 1. Otherwise: search bar at 0,
			// promotion cell at 1, and users from 2 onward.
			int n = weakFrag.get().filteredItems.size();
			if(n == 0)
			{
				if(position == 0)
				{
					return VIEWTYPE_SEARCHBAR_CELL;
				}
				else if(position == 1)
				{
					return VIEWTYPE_EMPTY_CELL;
				}
				else
				{
					return VIEWTYPE_NONE;
				}
			}
			else
			{
				if(position == 0)
				{
					return VIEWTYPE_SEARCHBAR_CELL;
				}
				else if(position == 1)
				{
					return VIEWTYPE_PROMOTION_CELL;
				}
				else
				{
					return VIEWTYPE_MEET_CELL;
				}
			}
		}
		
		//=====================================================================================================================
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Returns null for VIEWTYPE_NONE and for a collected fragment.
			if(weakFrag.get() == null)
			{
				return null;
			}
			
			Assert.assertNotNull(parent);
			
			Context context = parent.getContext();
			Assert.assertNotNull(context);
			
			if(viewType == VIEWTYPE_SEARCHBAR_CELL)
			{
				if(searchbarCell == null)
				{
					searchbarCell = CSearchbarCell.newSearchbarCell(context, parent);
					
					final WeakReference<EditText> weakEditText = new WeakReference<>(searchbarCell.edit_edittext);//保存弱引用
					searchbarCell.edit_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{CUtil.logDebug("CMeetFrag searchBar onEditorAction actionId:" + actionId + " event:" + event);
							// Only the Go action starts a search. The trimmed text becomes the
							// keyword and a fresh first page is fetched.
							if(actionId == EditorInfo.IME_ACTION_GO)
							{
								//改变对应MeetFrag中的keyword
								weakFrag.get().keyword = v.getText().toString().trim();
								weakFrag.get().getItems(false, false);
								// The keyboard is hidden from the cached search field so the
								// results are visible.
								CUtil.hideSoftKeyboard(weakFrag.get().getActivity(), weakEditText.get());	//弱引用当前浏览界面
								return true;
							}
							
							return false;
						}
					});
				}
				return searchbarCell;
			}
			else if(viewType == VIEWTYPE_EMPTY_CELL)
			{
				if(emptyCell == null)
				{
					//把搜索栏的高度分割掉 剩下的平均显示title->blt->button
					int n = CUtil.getDisplayHeight(weakFrag.get().getActivity());
					n = n / 6;
					
					// The message depends on whether a keyword is set. It is chosen once, when the
					// cached cell is built.
					emptyCell = CEmptyCell.newEmptyCell(context, parent,
														n,
														CUtil.isEmptyString(weakFrag.get().keyword) ? R.string.no_people_found : R.string.no_people_found_by_keyword,
														CEmptyCell.BUTTON_TYPE_FILL,
														R.string.set_up_filters);
					
					emptyCell.fillbutton_textview.setOnClickListener(new CSingleClickListener()
					{
						@Override
						public void onSingleClick(View v)
						{
							Activity activity = weakFrag.get().getActivity();
							Intent intent = new Intent(activity, CFilterActivity.class);
							activity.startActivity(intent);
							CFilterActivity.overridePendingTransition(activity, true);
						}
					});
				}
				return emptyCell;
			}
			else if(viewType == VIEWTYPE_PROMOTION_CELL)
			{
				if(promotionCell == null)
				{
					// Built with the same width as a user cell, so it fits one grid column.
					promotionCell = CPromotionCell.newPromotionCell(context, parent, weakFrag.get().meetCellWidth);
					
					promotionCell.main_viewgroup.setOnClickListener(new CSingleClickListener()
					{
						@Override
						public void onSingleClick(View v)
						{
							Activity activity = weakFrag.get().getActivity();
							Intent intent = new Intent(activity, CPromotionActivity.class);
							activity.startActivity(intent);
							CPromotionActivity.overridePendingTransition(activity, true);
						}
					});
				}
				return promotionCell;
			}
			else if(viewType == VIEWTYPE_MEET_CELL)
			{
				// User cells are not cached; the RecyclerView recycles them like normal holders.
				final CMeetCell meetCell = CMeetCell.newMeetCell(context, parent, weakFrag.get().meetCellWidth);
				return meetCell;
			}
			return null;
		}
		
		//=====================================================================================================================
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			//向服务器拉滚动列表异步，很可能到这已经销毁了 所以回开头要判非空
			if(weakFrag.get() == null)
			{
				return;
			}

			// User cells start after the search bar and the promotion cell, so position 2 maps to
			// index 0. An index past the end falls back to 0.
			int p = position;
			int viewType = getItemViewType(p);
			int n = weakFrag.get().filteredItems.size();
			
			if(viewType == VIEWTYPE_MEET_CELL)
			{
				p -= 1;
				p -= 1;
				if(p >= weakFrag.get().filteredItems.size())
				{
					p = 0;
				}
				
				DbUser dbUser = weakFrag.get().filteredItems.get(p);
				
				final CMeetCell meetCell = (CMeetCell)holder;
				meetCell.setup(dbUser);
				
				// Listeners are reattached on every bind. The click handlers read the user from
				// the cell when clicked, so a recycled cell acts on the user it currently shows.
				meetCell.main_viewgroup.setOnClickListener(new CSingleClickListener()
				{
					@Override
					public void onSingleClick(View v)
					{
						weakFrag.get().onClickMeetCellMainViewGroup(meetCell);
					}
				});
				
				meetCell.blockbutton_viewgroup.setOnClickListener(new CSingleClickListener()
				{
					@Override
					public void onSingleClick(View v)
					{
						weakFrag.get().onClickMeetCellBlockViewGroup(meetCell);
					}
				});
			}
			else if(viewType == VIEWTYPE_PROMOTION_CELL)
			{
				CPromotionCell promotionCell = (CPromotionCell)holder;
				// The promotion cell is refreshed on every bind with its own data.
				promotionCell.setup();
			}
		}
	}

	//=========================================================================================================================
	//ITEMDECORATION ==========================================================================================================
	
	static class ItemDecoration extends RecyclerView.ItemDecoration
	{
		/**
		 * The same pixel margin on every side of every cell, converted from 5 dp for the screen
		 * density.
		 */
		private int margin;
		
		//=====================================================================================================================
		public ItemDecoration(Context context)
		{
			margin = CUtil.pxFromDp(context, 5);
		}

		@Override
		public  void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			outRect.set(margin, margin, margin, margin);
		}
		
	}

	
	//=========================================================================================================================
	//CONTROLLER ==========================================================================================================
	public void scrollToTop()
	{
		// Public so the host can jump the list back to the search bar.
		list_recyclerview.scrollToPosition(0);
	}
}
//=============================================================================================================================
