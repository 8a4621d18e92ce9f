/*
 * Runs the chat screen for one match: it loads that match's messages, shows them in a
 * bottom-stacked RecyclerView through ListAdapter and CChatItem, and sends text or cropped photos.
 * Loads go through the chat/get API, are stored with ActiveAndroid and become CChatItem objects in
 * the items list; a repeating timer and local broadcasts trigger incremental loads after the
 * newest shown message. A send first adds a temporary local chat tagged with an increasing number,
 * and that chat is swapped for the server's chat when chat/new succeeds; photos are uploaded to S3
 * before that call. Loads and sends only run while the client's chatting match id is set, as
 * onCreate does and endChat clears, and after an unmatch clears dbMatch most actions only show the
 * unmatched alert.
 */
package com.belmerel.meet.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.android.volley.Request;
import com.baoyz.actionsheet.ActionSheet;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CPrefs;
import com.belmerel.meet.CS3Mgr;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.control.CChatCell;
import com.belmerel.meet.db.DbChat;
import com.belmerel.meet.db.DbMatch;
import com.belmerel.meet.db.DbMatchReq;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlChatEndOk;
import com.belmerel.meet.xml.XmlChatEndParam;
import com.belmerel.meet.xml.XmlChatGetOk;
import com.belmerel.meet.xml.XmlChatGetParam;
import com.belmerel.meet.xml.XmlChatNewOk;
import com.belmerel.meet.xml.XmlChatNewParam;
import com.belmerel.meet.xml.XmlListOption;
import com.belmerel.meet.xml.XmlMatchDelOk;
import com.belmerel.meet.xml.XmlMatchDelParam;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

//
//	CChatActivity
//
public class CChatActivity extends CBaseActivity {
	//	static methods
	//
	private static class CChatItemComparator implements Comparator<CChatItem> {
		//	construction
		//
		public CChatItemComparator() {
		}
		
		//	Comparator override
		//
		@Override
		public int compare(CChatItem lhs, CChatItem rhs) {
			int result = 0;
			
			DbChat dbLhs = lhs.getDbChat();
			DbChat dbRhs = rhs.getDbChat();
			
			// Orders by creation timestamp and falls back to chatId when two timestamps are equal,
			// so ties still sort the same way each time; e.g. two chats at the same time with ids
			// 7 and 9 put 7 first.
			result = dbLhs.creationTime.compareTo(dbRhs.creationTime);
			if (result == 0)
				result = dbLhs.chatId.compareTo(dbRhs.chatId);
			
			return result;
		}
	}
	
	/**
	 * Uses the slide-in animation when the chat screen is being shown and the slide-out one when
	 * it is leaving; the instance override further down passes false.
	 */
	public static void overridePendingTransition(Activity activity, boolean show) {
		Assert.assertNotNull(activity);
		
		if (show)
			CUtil.slideInOverridePendingTransition(activity);
		else
			CUtil.slideOutOverridePendingTransition(activity);
	}
	
	/**
	 * Sorts the list in place with CChatItemComparator, oldest first.
	 */
	private static void sortItems(List<CChatItem> items) {
		Assert.assertNotNull(items);
		
		Collections.sort(items, new CChatItemComparator());
	}
	
	//	constants
	//
	private static final int MIN_BALLOON_WIDTH = 138;
	/**
	 * Balloon widths are given for a 320-unit-wide display and scaled to the real display width in
	 * onCreate.
	 */
	private static final int MAX_BALLOON_WIDTH = 205;
	
	/**
	 * Request codes for the permission requests made from the attach and take-photo buttons;
	 * onRequestPermissionsResult uses them to resume the matching action.
	 */
	public static final int REQUEST_CODE_BASE = 20000;
	public static final int REQUEST_CODE_CLICK_ATTACH_BUTTON = REQUEST_CODE_BASE + 1;
	public static final int REQUEST_CODE_CLICK_TAKE_PHOTO_BUTTON = REQUEST_CODE_BASE + 2;
	
	/**
	 * Milliseconds to wait after hiding the soft keyboard before an action sheet is opened.
	 */
	private static final int MIN_KEYBOARD_ANIMATION_DURATION = 500;
	
	//	member variables
	//
	private Handler handler = new Handler();
	/**
	 * Non-null while a chat/get call is in flight; getItems and getOlderItems refuse to start
	 * another call until a callback clears it.
	 */
	private Request request;
	/**
	 * Single timer for the chat-read polling task; onDestroy cancels it for good.
	 */
	private Timer timer = new Timer();
	
	private ViewGroup more_viewgroup;
	private RecyclerView list_recyclerview;
	private ViewGroup attach_viewgroup;
	private EditText msg_edittext;
	private TextView send_viewgroup;
	private ViewGroup empty_viewgroup;
	private ViewGroup emptyprofile_viewgroup;
	private ImageView emptyprofilepic_imageview;
	private ImageView emptyprofilegif_imageview;
	private TextView emptytext_textview;
	
	/**
	 * Current match; didUnmatch sets it to null, after which most actions only show the unmatched
	 * alert.
	 */
	private DbMatch dbMatch;
	/**
	 * Set the first time the empty-state views are filled in, so that setup runs once per
	 * activity.
	 */
	private boolean didSetupEmptyViewGroup;
	/**
	 * Derived from list height changes in the layout listener: true while the list is shorter than
	 * its tallest height seen so far.
	 */
	private boolean isKeyboardShown;
	/**
	 * Tallest list height seen so far, taken as the height when no keyboard is shown.
	 */
	private int maxListHeight;
	/**
	 * Set by a touch-down outside every cell, so that a touch-up there can hide the keyboard.
	 */
	private boolean didTouchDownEmptyAreaInListView;
	private int minBalloonWidth;
	private int maxBalloonWidth;
	/**
	 * Guards didUnmatch so its cleanup and alert happen only once.
	 */
	private boolean unmatched;
	/**
	 * Shown chats, oldest first, backing ListAdapter; getOlderItems prepends to it, while
	 * incremental loads and sends append to it.
	 */
	private List<CChatItem> items;
	/**
	 * Newest item received from the server; its creation time is the lower bound for incremental
	 * loads. Sends never set it, so temporary items do not move that bound.
	 */
	private CChatItem lastChatMsg;
	/**
	 * True when the last load left items empty; cleared as soon as something is sent.
	 */
	private boolean noItems;
	/**
	 * Set when a page of older items came back short, which stops further getOlderItems calls.
	 */
	private boolean noMoreOlderItems;
	/**
	 * Counter behind the tags of sent chats; each send pre-increments it, so the first tag is 1.
	 */
	private int lastChatTag;
	/**
	 * Start times of camera sessions, used as a stack: sendChatPicFinished pops one per finished
	 * flow and clears camera media only when it pops the last entry.
	 */
	private List<Date> cameraBeginTimes;
	/**
	 * Camera output of the current photo flow; moved into takenPhotoUriDic under its chat tag once
	 * sending starts.
	 */
	private Uri takenPhotoUri;
	/**
	 * Camera files keyed by chat tag, each deleted when the send for that tag finishes.
	 */
	private Map<Integer, Uri> takenPhotoUriDic;
	/**
	 * Crop output of the current photo flow, read by sendChatPic.
	 */
	private Uri croppedPhotoUri;
	/**
	 * Crop outputs keyed by chat tag; the sending item shows that file, and the files are deleted
	 * only in onDestroy.
	 */
	private Map<Integer, Uri> croppedPhotoUriDic = new HashMap<Integer, Uri>(10);
	/**
	 * Tags of chats still being sent; loads skip any of my server chats carrying one of these
	 * tags, so the temporary item is not shown twice.
	 */
	private List<Integer> sendingChatTags;
	/**
	 * Current polling task, or null while polling is stopped; onChatReadTimerTick ignores ticks
	 * posted after it was cleared.
	 */
	private TimerTask chatReadTimerTask;
	
	//	receivers
	//
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		//	fields
		//
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(CChatActivity.this);

		//	BroadcastReceiver override
		//
		@Override
		public void onReceive(Context context, Intent intent) {
			CUtil.logDebug("CChatActivity BroadcastReceiver onReceive: " + intent);
			
			// The receiver holds the activity weakly and ignores broadcasts once the activity has
			// been collected.
			if (weakActivity.get() == null)
				return;
			
			String action = intent.getAction();
			// Only the two actions registered in registerLocalBroadcastReceiver are acted on; any
			// other action is ignored.
			if (action.equals("notifNewChat"))
				weakActivity.get().notifNewChat(intent);
			else if (action.equals("notifReadChat"))
				weakActivity.get().notifReadChat(intent);
		}
	};
	
	//	events
	//
	private CSingleClickListener onClickListener = new CSingleClickListener() {
		//	fields
		//
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(CChatActivity.this);

		//	CSingleClickListener
		//
		@Override
		public void onSingleClick(View v) {
			// Sends clicks from the nav bar, more, attach, send and empty-profile views to their
			// handlers; it does nothing once the activity has been collected.
			CChatActivity activity = weakActivity.get();
			if (activity == null)
				return;
			
			if (v == activity.navbarback_viewgroup)
				activity.onBackPressed();
			else if (v == activity.more_viewgroup) {
				// With the keyboard up, it is hidden first and the action sheet opens 500 ms
				// later; the delayed runnable checks the weak reference again because the activity
				// may be gone by then.
				if (!activity.isKeyboardShown)
					activity.onClickMoreButton();
				else {
					CUtil.hideSoftKeyboard(activity, activity.msg_edittext);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (weakActivity.get() != null)
								weakActivity.get().onClickMoreButton();
						}
					}, MIN_KEYBOARD_ANIMATION_DURATION);
				}
			} else if (v == activity.attach_viewgroup) {
				// Same keyboard-first delay as the more button, here before the photo sheet.
				if (!activity.isKeyboardShown)
					activity.onClickAttachButton();
				else {
					CUtil.hideSoftKeyboard(activity, activity.msg_edittext);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (weakActivity.get() != null)
								weakActivity.get().onClickAttachButton();
						}
					}, MIN_KEYBOARD_ANIMATION_DURATION);
				};
			} else if (v == activity.send_viewgroup)
				activity.onClickSendButton();
			else if (v == activity.emptyprofile_viewgroup) {
				// The empty-state profile opens the matched user's profile; after an unmatch the
				// tap does nothing.
				if (activity.dbMatch != null)
					CProfileActivity.showProfileActivity(activity, null, activity.dbMatch.userId);
			}
		}
	};
	
	//	root notif methods
	//
	private void notifNewChat(Intent intent) {
		// Reacts to a pushed chat: if it belongs to this match and its chatId has no stored row
		// yet, it runs an incremental load. With dbMatch cleared it only shows the unmatched
		// alert.
		Assert.assertNotNull(intent);
		
		if (dbMatch == null)
			alertUnmatched();
		else {
			Long matchId;
			Long chatId;
			
			// A missing extra reads as 0, so the match comparison fails unless a match id really
			// is 0.
			matchId = new Long(intent.getLongExtra("matchId", 0));
			chatId = new Long(intent.getLongExtra("chatId", 0));
			
			if (matchId.equals(dbMatch.matchId)) {
				// A chat that already has a stored row triggers no load.
				DbChat dbChat = new Select().from(DbChat.class).where("chatId = ?", chatId).executeSingle();
				if (dbChat == null)
					getItems(true);
			}
		}
	}
	
	/**
	 * Marks my own chats as read when the other side reports reading them. The flag is saved per
	 * row, and the list is redrawn only if some row changed.
	 */
	private void notifReadChat(Intent intent) {
		Assert.assertNotNull(intent);
		
		if (dbMatch == null)
			alertUnmatched();
		else {
			Long matchId;
			String lastChatTime;
			
			matchId = new Long(intent.getLongExtra("matchId", 0));
			lastChatTime = intent.getStringExtra("lastChatTime");
			
			if (matchId.equals(dbMatch.matchId)) {
				// The reported XML time is converted to the same timestamp scale as
				// DbChat.creationTime before the comparison.
				Date lastChatDate = CUtil.getDateFromXmlDateTime(lastChatTime);
				double lastChatTimestamp = CUtil.getTimestampFromDate(lastChatDate);
				boolean modified = false;
				
				// All saves run in one transaction, which is committed only if the loop finishes
				// without throwing.
				ActiveAndroid.beginTransaction();
				
				try {
					for (CChatItem chatItem : items) {
						if (chatItem.fromMe) {
							DbChat dbChat = chatItem.getDbChat();
							// Only my unread chats created at or after the reported time are
							// marked; e.g. with a reported timestamp of 100, chats at 100 and 110
							// become read and a chat at 90 keeps its flag.
							if (!dbChat.hasRead && !(dbChat.creationTime < lastChatTimestamp)) {
								dbChat.hasRead = true;
								dbChat.save();
								modified = true;
							}
						}
					}
					
					ActiveAndroid.setTransactionSuccessful();
				} finally {
					ActiveAndroid.endTransaction();
				}
				
				// Redraws only when at least one chat changed to read.
				if (modified)
					list_recyclerview.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	//	timer methods
	//
	private void startChatReadTimer() {
		// Restarts polling; any earlier task is cancelled first so that only one task is
		// scheduled.
		stopChatReadTimer();
		
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		// The task fires on the Timer thread and posts the tick to the handler created with the
		// activity, so the tick's UI and database work run on that handler's thread.
		chatReadTimerTask = new TimerTask() {
			public void run() {
				if (weakActivity.get() != null) {
					weakActivity.get().handler.post(new Runnable() {
						public void run() {
							if (weakActivity.get() != null)
								weakActivity.get().onChatReadTimerTick();
						}
					});
				} //	if (weakActivity.get() != null) {
			}
		};
		try {
			// The first tick comes after one interval and then one comes every
			// CHAT_READ_TIMER_INTERVAL. Scheduling throws IllegalStateException once the timer has
			// been cancelled, as onDestroy does, and the task is then dropped.
			timer.scheduleAtFixedRate(chatReadTimerTask, CConfig.CHAT_READ_TIMER_INTERVAL, CConfig.CHAT_READ_TIMER_INTERVAL);
		} catch (IllegalStateException e) {
			chatReadTimerTask = null;
		}
	}
	
	/**
	 * Cancels only the task; the Timer itself can still take a later task.
	 */
	private void stopChatReadTimer() {
		if (chatReadTimerTask != null) {
			chatReadTimerTask.cancel();
			chatReadTimerTask = null;
		}
	}
	
	private void onChatReadTimerTick() {
		// A tick already posted when the task was stopped finds chatReadTimerTask null and is
		// dropped; polling also skips ticks while an alert view is shown.
		if (chatReadTimerTask == null)
			return;
		else if (CUtil.getCurrentAlertView() != null)
			return;
		
		// getItems stops the timer and getItemsFinished restarts it, so polls never overlap.
		getItems(true);
	}
	
	//	property methods
	//
	private boolean isLastCellVisible() {
		// True when the newest item is at least partly on screen; getItems uses it to keep the
		// list at the bottom after an incremental load. An empty list gives false.
		boolean result = false;
		
		if (items.size() >= 1) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) list_recyclerview.getLayoutManager();
			ListAdapter listAdapter = (ListAdapter) list_recyclerview.getAdapter();
			// e.g. with 30 items, a last visible position of 29 gives true and 27 gives false.
			result = (layoutManager.findLastVisibleItemPosition() == (listAdapter.getItemCount() - 1));
		}
		
		return result;
	}
	
	//	private methods
	//
	private boolean shallShowEmptyViewGroup() {
		// The empty state is only for a match that has no chat id yet and whose last load was
		// empty.
		return (dbMatch != null && dbMatch.chatId == null && noItems);
	}
	
	private void showEmptyViewGroup(boolean animated) {
		if (dbMatch == null)
			alertUnmatched();
		else {
			// When the view is already visible there is nothing to redo and no second fade.
			if (empty_viewgroup.getVisibility() == View.VISIBLE)
				return;
			
			// The views are filled once per activity; later calls only change visibility and
			// alpha.
			if (!didSetupEmptyViewGroup) {
				didSetupEmptyViewGroup = true;
				
				int[] viewIds = {R.id.emptyprofiletopleft_view, R.id.emptyprofiletopright_view, R.id.emptyprofilebottomleft_view, R.id.emptyprofilebottomright_view};
				// Tints the four corner views white.
				CUtil.setViewBackgroundTint(empty_viewgroup, viewIds, 0xFFFFFFFF);

				emptyprofile_viewgroup.setOnClickListener(onClickListener);
				
				DbSetting dbSetting = CData.getInstance().getSetting();
				Assert.assertNotNull(dbSetting);
				
				// The GIF is loaded only when the match has one and the user's gifAnimation
				// setting is on; the still picture below loads regardless of this setting.
				boolean shouldUseGif = (!CUtil.isEmptyString(dbMatch.profileGifS3) && CUtil.safeBool(dbSetting.gifAnimation));

				int color;
				// An empty profileColor falls back to the app's default colour; otherwise
				// Color.parseColor reads the stored string and throws on a string it cannot parse.
				if (CUtil.isEmptyString(dbMatch.profileColor))
					color = ContextCompat.getColor(this, R.color.default_profile_color);
				else
					color = Color.parseColor(dbMatch.profileColor);
				emptyprofile_viewgroup.setBackgroundColor(color);

				//	profileGifS3
				//
				if (shouldUseGif) {
					// CS3Mgr turns the stored S3 key into a download URL; Glide caches the source
					// data on disk.
					String profileGifUrl = CS3Mgr.getInstance().getCfUsrUri(dbMatch.profileGifS3);
					Glide
						.with(this)
						.load(profileGifUrl)
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.into(emptyprofilegif_imageview);
				} //	if (shouldUseGif) {

				//	profilePicS3
				//
				if (!CUtil.isEmptyString(dbMatch.profilePicS3)) {
					String url = CS3Mgr.getInstance().getCfUsrUri(dbMatch.profilePicS3);
					DrawableRequestBuilder<String> dbr = Glide
						.with(this)
						.load(url)
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.crossFade();
					
					dbr.into(emptyprofilepic_imageview);
				} //	if (!CUtil.isEmptyString(dbMatch.profilePicS3)) {
				
				// The waiting text is formatted with the match's full name.
				String fullName = CUtil.getFullName(this, dbMatch.firstName, dbMatch.lastName);
				emptytext_textview.setTypeface(CUtil.getHelveticaThinFont(this));
				emptytext_textview.setText(String.format(getString(R.string.waiting_for_your_msg), fullName));
			} //	if (!didSetupEmptyViewGroup) {
			
			empty_viewgroup.setVisibility(View.VISIBLE);
			
			// Without animation the view is fully opaque at once; with it, alpha runs from 0 to 1
			// over 100 ms through applyTransformation, e.g. 0.5 halfway.
			if (!animated)
				empty_viewgroup.setAlpha(1.0f);
			else {
				final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
				
				empty_viewgroup.setAlpha(0.0f);
				
				Animation a = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						if (weakActivity.get() != null)
							weakActivity.get().empty_viewgroup.setAlpha(interpolatedTime);
					}
				};
				
				a.setDuration(100);
				empty_viewgroup.startAnimation(a);
			}
		}
	}
	
	/**
	 * Returns early when the views were never set up or are already hidden, so callers can call it
	 * after any load or send.
	 */
	private void hideEmptyViewGroup(boolean animated) {
		if (!didSetupEmptyViewGroup)
			return;
		else if (empty_viewgroup.getVisibility() != View.VISIBLE)
			return;
		
		// An immediate hide resets padding and alpha, so a later show starts from the same state.
		if (!animated) {
			empty_viewgroup.setPadding(0, 0, 0, 0);
			empty_viewgroup.setAlpha(0.0f);
			empty_viewgroup.setVisibility(View.INVISIBLE);
		} else {
			final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
			// An animated hide slides the content down by the tab bar height while it fades; e.g.
			// at interpolatedTime 0.5 with a 100 px bar, the padding is 50 px and alpha is 0.5,
			// and the view turns invisible at 1.0.
			final int paddingTop = getResources().getDimensionPixelSize(R.dimen.tabbar_height);
			
			empty_viewgroup.setPadding(0, 0, 0, 0);
			empty_viewgroup.setAlpha(1.0f);
			
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					CChatActivity activity = weakActivity.get();
					if (activity == null)
						return;
					
					activity.empty_viewgroup.setPadding(0, (int)(paddingTop * interpolatedTime), 0, 0);
					activity.empty_viewgroup.setAlpha(1.0f - interpolatedTime);
					
					if (interpolatedTime == 1.0f)
						activity.empty_viewgroup.setVisibility(View.INVISIBLE);
				}
			};
			
			a.setDuration(100);
			empty_viewgroup.startAnimation(a);
		} //	if (!animated) {
	}
	
	/**
	 * Tells the server the chat has ended, at most once. Clearing the client's chattingMatchId
	 * first makes a second call return early, and it also stops later loads and sends here, since
	 * those all need a chatting match id.
	 */
	private void endChat() {
		CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
		
		if (dbMatch == null)
			return;
		
		CClient client = CClient.getInstance();
		// No chatting match id means the chat was already ended or never started.
		Long chattingMatchId = client.getChattingMatchId();
		if (chattingMatchId == null)
			return;
		
		client.setChattingMatchId(null);
		
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		XmlChatEndParam param = new XmlChatEndParam();
		// Errors and failures are only acknowledged; nothing in the activity changes.
		client.callAPI(
			"chat/end",
			param, XmlChatEndOk.class,
			new CClient.CallApiListener() {
				@Override
				public boolean onApiError(String errorReason, String errorExtra, String dialogTitle, String dialogText) {
					return true;
				}

				@Override
				public boolean onFailure() {
					return true;
				}
			},
			false, false
		);
	}
	
	/**
	 * Loads one page of chats older than the first shown item and puts them in front of the list.
	 */
	private void getOlderItems() {
		CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " busy:" + (request != null) + " noMoreOlderItems:" + noMoreOlderItems);
		
		// Skips when a request is running, when the list is empty and so has no first item to
		// anchor on, or when the previous older page was short.
		if (dbMatch == null) {
			alertUnmatched();
			return;
		} else if (request != null)
			return;
		else if (items.size() == 0)
			return;
		else if (noMoreOlderItems)
			return;
		
		CClient client = CClient.getInstance();
		Long chattingMatchId = client.getChattingMatchId();
		if (chattingMatchId == null)
			return;

		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		CChatItem firstChatMsg = items.get(0);
		
		XmlChatGetParam param = new XmlChatGetParam();
		param.matchId = dbMatch.matchId;
		
		XmlListOption listOption = new XmlListOption();
		listOption.maxItems = CConfig.CHAT_ITEM_COUNT_PER_LOAD;
		// The first item's creation time bounds the page, so only chats before it are requested.
		listOption.itemsBefore = CUtil.getXmlDateTimeFromTimestamp(firstChatMsg.getDbChat().creationTime);
		param.listOption = listOption;
		
		request = client.callAPI(
			"chat/get",
			param, XmlChatGetOk.class,
			new CClient.CallApiListener() {
				@Override
				public void onApiOk(Object xmlApiOk) {
					Assert.assertNotNull(xmlApiOk);
					
					CChatActivity activity = weakActivity.get();
					if (activity == null)
						return;
					
					XmlChatGetOk xmlChatGetOk = (XmlChatGetOk)xmlApiOk;
					List<CChatItem> newItems = new ArrayList<CChatItem>(CConfig.CHAT_ITEM_COUNT_PER_LOAD);
					List<DbChat> dbChats;
					boolean add;
					Long myUserId = CClient.getInstance().getMyUserId();
					
					ActiveAndroid.beginTransaction();
					
					try {
						dbChats = CData.getInstance().saveChatGetOk(xmlChatGetOk);
						
						ActiveAndroid.setTransactionSuccessful();
					} finally {
						ActiveAndroid.endTransaction();
					}
					
					// A short page marks the end of history; e.g. with a page size of 20,
					// receiving 7 stops further older loads, while exactly 20 leaves them allowed.
					activity.noMoreOlderItems = (dbChats.size() < CConfig.CHAT_ITEM_COUNT_PER_LOAD);
					
					// Walks the saved chats from last to first, so the new items are in the
					// reverse of the returned order.
					for (int i = dbChats.size() - 1; i > -1; i--) {
						DbChat dbChat = dbChats.get(i);
						add = true;
						
						//	skip chats already listed
						for (CChatItem chatItem : activity.items) {
							// Chats already in items, matched by chatId, are skipped.
							if (dbChat.chatId.equals(chatItem.getDbChat().chatId)) {
								add = false;
								break;
							}
						}
						
						//	skip my chats that are still being sent
						if (add && dbChat.userId.equals(myUserId) && dbChat.tag != null) {
							for (Integer tag : activity.sendingChatTags) {
								if (tag.equals(dbChat.tag)) {
									add = false;
									break;
								} 
							}
						}
						
						if (add) {
							// Chats with neither text nor picture yield null and are dropped.
							CChatItem chatItem = CChatItem.newChatItem(dbChat);
							if (chatItem != null)
								newItems.add(chatItem);
						}
					}

					// The count is taken before merging so the adapter is told exactly which
					// positions were inserted; e.g. 5 new items become positions 0 to 4 and the
					// old item 0 moves to position 5.
					int numItemsNewlyAdded = newItems.size();
					newItems.addAll(activity.items);
					
					activity.items = newItems;
					//	don't modify lastChatMsg here.
					
					activity.list_recyclerview.getAdapter().notifyItemRangeInserted(0, numItemsNewlyAdded);
					
					activity.request = null;
				}

				@Override
				public boolean onApiError(String errorReason, String errorExtra, String dialogTitle, String dialogText) {
					CChatActivity activity = weakActivity.get();
					if (activity == null)
						return false;
					
					// Any error clears request so loading can resume; an Incorrect Argument reason
					// is treated as the match being gone.
					boolean result = true;
					activity.request = null;
					
					if (errorReason != null && errorReason.equals("Incorrect Argument")) {
						result = true;
						activity.didUnmatch(true);
					}
					
					return result;
				}

				@Override
				public boolean onFailure() {
					CChatActivity activity = weakActivity.get();
					if (activity == null)
						return false;
					
					// A failure also clears request so later scrolls can retry.
					activity.request = null;
					return true;
				}
			},
			false, false
		);
	}
	
	/**
	 * With moreItems false it reloads the newest page from scratch; with true it asks only for
	 * chats after lastChatMsg and appends them. Both paths save the server rows, clear the match
	 * highlight, update the empty state and end in getItemsFinished.
	 */
	private void getItems(boolean moreItems) {
		CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
		
		if (dbMatch == null) {
			alertUnmatched();
			return;
		} else if (request != null)
			return;
		
		CClient client = CClient.getInstance();
		Long chattingMatchId = client.getChattingMatchId();
		if (chattingMatchId == null)
			return;
		
		// Polling is paused for the request and resumed in getItemsFinished on every outcome.
		stopChatReadTimer();
		
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);

		XmlChatGetParam param = new XmlChatGetParam();
		param.matchId = dbMatch.matchId;
		
		XmlListOption listOption = new XmlListOption();
		listOption.maxItems = CConfig.CHAT_ITEM_COUNT_PER_LOAD;
		// With moreItems but no lastChatMsg, no lower bound is set; the newest page is requested
		// and still merged by the append path.
		if (moreItems && lastChatMsg != null)
			listOption.itemsAfter = CUtil.getXmlDateTimeFromTimestamp(lastChatMsg.getDbChat().creationTime);
		param.listOption = listOption;
		
		CClient.CallApiListener listener = new CClient.CallApiListener() {
			@Override
			public void onApiOk(Object xmlApiOk) {
				Assert.assertNotNull(xmlApiOk);
				
				CChatActivity activity = weakActivity.get();
				if (activity == null)
					return;
				
				XmlChatGetOk xmlChatGetOk = (XmlChatGetOk) xmlApiOk;
				List<DbChat> dbChats;
				boolean wasLastCellVisible;
				
				// Read before the adapter changes, to decide afterwards whether to follow new
				// messages to the bottom.
				wasLastCellVisible = activity.isLastCellVisible();
				
				ActiveAndroid.beginTransaction();
				
				try {
					dbChats = CData.getInstance().saveChatGetOk(xmlChatGetOk);
					
					if (!moreItems) {
						//	load
						List<Long> dbChatIds = new ArrayList<Long>(CConfig.CHAT_ITEM_COUNT_PER_LOAD);
						
						// A full load replaces items entirely.
						activity.items.clear();
						// The same reversed walk as in getOlderItems, also collecting the received
						// chat ids.
						for (int i = dbChats.size() - 1; i > -1; i--) {
							DbChat dbChat = dbChats.get(i);
							dbChatIds.add(dbChat.chatId);
							CChatItem chatItem = CChatItem.newChatItem(dbChat);
							if (chatItem != null)
								activity.items.add(chatItem);
						}
						// lastChatMsg becomes the newest item, or null for an empty result.
						activity.lastChatMsg = (activity.items.size() == 0 ? null : activity.items.get(activity.items.size() - 1));
						
						// Builds one placeholder per id, e.g. three ids give ?,?,?; with no ids
						// the list is written as NULL and no arguments are bound.
						String s = (dbChatIds.size() == 0 ? "NULL" : TextUtils.join(",", Collections.nCopies(dbChatIds.size(), "?")));
						// Narrows the delete to this match's stored chats that have a server
						// chatId but were not in this page; temporary chats, which have no chatId,
						// are not matched.
						new Delete()
							.from(DbChat.class)
							.where("matchId = ? AND chatId IS NOT NULL", activity.dbMatch.matchId)
							.where("NOT (chatId IN (" + s + "))", dbChatIds.toArray())
							.execute();
					} else {
						//	load_more
						boolean add;
						boolean didAddNewItem = false;
						Long myUserId = CClient.getInstance().getMyUserId();
						
						for (int i = dbChats.size() - 1; i > -1; i--) {
							DbChat dbChat = dbChats.get(i);
							add = true;
							
							//	skip chats already listed
							for (CChatItem chatItem : activity.items) {
								if (dbChat.chatId.equals(chatItem.getDbChat().chatId)) {
									add = false;
									break;
								}
							}
							
							//	skip my chats that are still being sent
							if (add && dbChat.userId.equals(myUserId) && dbChat.tag != null) {
								for (Integer tag : activity.sendingChatTags) {
									if (tag.equals(dbChat.tag)) {
										add = false;
										break;
									} 
								}
							}
							
							if (add) {
								CChatItem chatItem = CChatItem.newChatItem(dbChat);
								if (chatItem != null) {
									activity.items.add(chatItem);
									// Each appended chat moves lastChatMsg forward, so the next
									// poll starts after the newest one.
									activity.lastChatMsg = chatItem;
									didAddNewItem = true;
								}
							}
						}

						// The received sound plays once per load that appended anything.
						if (didAddNewItem)
							CUtil.playAudio(R.raw.meet_msg_received);
					}
					
					// Loading the chat clears the match's highlight flag inside the same
					// transaction.
					if (activity.dbMatch != null) {
						activity.dbMatch.highlight = false;
						activity.dbMatch.save();
					}
					
					ActiveAndroid.setTransactionSuccessful();
				} finally {
					ActiveAndroid.endTransaction();
				}
				
				// noItems reflects items after the merge, which may also hold sent items.
				activity.noItems = (activity.items.size() == 0);
				if (activity.shallShowEmptyViewGroup())
					activity.showEmptyViewGroup(false);
				else
					activity.hideEmptyViewGroup(false);
				
				activity.list_recyclerview.getAdapter().notifyDataSetChanged();
				// A full load always scrolls to the newest item; an incremental one does so only
				// if the user was already at the bottom.
				if (!moreItems || wasLastCellVisible) {
					int itemCount = activity.list_recyclerview.getAdapter().getItemCount();
					if (itemCount > 0)
						activity.list_recyclerview.scrollToPosition(itemCount - 1);
				}
				
				// Clears request and restarts polling.
				activity.getItemsFinished();
			}

			@Override
			public boolean onApiError(String errorReason, String errorExtra, String dialogTitle, String dialogText) {
				CChatActivity activity = weakActivity.get();
				if (activity == null)
					return false;
				
				// Finished first, so polling restarts on errors too.
				activity.getItemsFinished();
				
				// Incorrect Argument marks the match as gone; only this case returns true.
				if (errorReason != null && errorReason.equals("Incorrect Argument")) {
					activity.didUnmatch(true);
					return true;
				}
				
				return false;
			}

			@Override
			public boolean onFailure() {
				CChatActivity activity = weakActivity.get();
				if (activity == null)
					return false;
				
				// A failure also clears request and restarts polling.
				activity.getItemsFinished();
				return false;
			}
		};
		
		// The two trailing flags are true only for a full load.
		request = client.callAPI(
			"chat/get",
			param, XmlChatGetOk.class,
			listener,
			!moreItems, !moreItems
		);
	}
	
	/**
	 * Common end of every getItems outcome: the request slot is freed and polling restarts.
	 */
	private void getItemsFinished() {
		request = null;
		startChatReadTimer();
	}
	
	/**
	 * Sends a text chat: a temporary item appears at once and is replaced by the server's chat
	 * when chat/new succeeds, or marked failed otherwise.
	 */
	private void sendChatMsg(String chatMsg) {
		if (dbMatch == null) {
			alertUnmatched();
			return;
		} else if (chatMsg == null)
			return;
		
		chatMsg = chatMsg.trim();
		if (CUtil.isEmptyString(chatMsg))
			return;
		
		// Over-long text is cut to MAX_CHAT_MSG_LEN characters plus an ellipsis; e.g. with a limit
		// of 10, a 13-character message becomes its first 10 characters followed by three dots.
		if (chatMsg.length() > CConfig.MAX_CHAT_MSG_LEN)
			chatMsg = chatMsg.substring(0, CConfig.MAX_CHAT_MSG_LEN) + "...";// 시작 위치에서 최대 길이 내에 있는 문자열을 반환
		
		CClient client = CClient.getInstance();
		Long chattingMatchId = client.getChattingMatchId();
		if (chattingMatchId == null)
			return;
		
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		DbUser dbUser = CData.getInstance().getMe();
		// The tag links the temporary item to the server's reply; it is pre-incremented, so tags
		// start at 1 and do not repeat within this activity.
		Integer chatTag = ++lastChatTag;
		Long myUserId = client.getMyUserId();
		
		// Registered before any load can see the server copy of this chat.
		sendingChatTags.add(chatTag);
		
		//	temp dbChat
		//
		DbChat tempDbChat = new DbChat();
		// The temporary chat has no chatId, only a local creation time and the tag; it is saved so
		// the row exists until the reply replaces it.
		tempDbChat.creationTime = CUtil.getTimestampFromDate(new Date());
		tempDbChat.matchId = dbMatch.matchId;
		tempDbChat.userId = myUserId;
		tempDbChat.firstName = dbUser.firstName;
		tempDbChat.lastName = dbUser.lastName;
		tempDbChat.profileColor = dbUser.profileColor;
		tempDbChat.profilePicS3 = dbUser.profilePicS3;
		tempDbChat.profileVidS3 = dbUser.profileVidS3;
		tempDbChat.profileGifS3 = dbUser.profileGifS3;
		tempDbChat.msg = chatMsg;
		tempDbChat.tag = chatTag;
		tempDbChat.save();
		
		//	temp chatItem
		//
		CChatItem tempChatItem = CChatItem.newChatItem(tempDbChat);
		if (tempChatItem == null)
			return;
		final WeakReference<CChatItem> weakTempChatItem = new WeakReference<CChatActivity.CChatItem>(tempChatItem);

		//	add temp chatItem
		//
		tempChatItem.setSending(true);
		// Appended at the end with the sending flag set, as the newest item.
		items.add(tempChatItem);
		
		noItems = false;
		hideEmptyViewGroup(false);

		// The list scrolls smoothly to the new last position.
		list_recyclerview.getAdapter().notifyDataSetChanged();
		final int itemCount = list_recyclerview.getAdapter().getItemCount();

		list_recyclerview.smoothScrollToPosition(itemCount - 1);

		//	param
		//
		XmlChatNewParam param = new XmlChatNewParam();
		param.matchId = dbMatch.matchId;
		param.msg = chatMsg;
		param.tag = chatTag;
		
		//	callAPI(chat/new)
		//
		client.callAPI(
				"chat/new",							//String apiPath,		API 경로
				param,								//Object xmlInput,		mData로 보낼 xml 객체
				XmlChatNewOk.class,					//Class outputClass,	mData로 받을 xml 결과 객체
				new CClient.CallApiListener() {
					@Override
					public void onApiOk(Object xmlApiOk) {
						Assert.assertNotNull(xmlApiOk);
						
						CChatActivity activity = weakActivity.get();
						if (activity == null)
							return;
						
						//	new (real) dbChat
						//
						XmlChatNewOk xmlChatNewOk = (XmlChatNewOk)xmlApiOk;
						DbChat dbChat;
						
						ActiveAndroid.beginTransaction();
						
						try {
							// saveChatNewOk stores the server's chat; without a row or tag no
							// temporary item can be matched, so nothing changes.
							dbChat = CData.getInstance().saveChatNewOk(xmlChatNewOk);
							
							ActiveAndroid.setTransactionSuccessful();
						} finally {
							ActiveAndroid.endTransaction();
						}
						
						if (dbChat == null || dbChat.tag == null)
							return;

						// dbChat.tag is an Integer, so remove takes it as a value, not as an
						// index.
						activity.sendingChatTags.remove(dbChat.tag);
						
						//	temp chatItem 삭제하고, finished chatItem 대체
						//
						CChatItem tempChatItem = weakTempChatItem.get();
						if (tempChatItem != null) {
							// The temporary item is found by identity; if a reload already dropped
							// it from items, the index is -1 and no swap happens.
							int chatItemIndex = activity.items.indexOf(tempChatItem);
							if (chatItemIndex != -1) {
								// The temporary row is deleted and the server chat takes the same
								// list position.
								tempChatItem.dbChat.delete();
								activity.items.remove(chatItemIndex);
								
								CChatItem chatItem = CChatItem.newChatItem(dbChat);
								if (chatItem != null) {
									activity.items.add(chatItemIndex, chatItem);
									
									activity.list_recyclerview.getAdapter().notifyDataSetChanged();
									CUtil.playAudio(R.raw.meet_msg_sent);
								}
							}
						} //	if (tempChatItem != null) {
					}

					@Override
					public boolean onApiError(String errorReason, String errorExtra, String dialogTitle, String dialogText) {
						CChatActivity activity = weakActivity.get();
						if (activity == null)
							return false;
						
						// The temporary item is marked failed, which also clears its sending flag.
						if (weakTempChatItem.get() != null) {
							weakTempChatItem.get().setFailedToSend(true);
							
							activity.list_recyclerview.getAdapter().notifyDataSetChanged();
						}
						
						// Only an Incorrect Argument on matchId ends the chat; other errors leave
						// the failed item shown.
						if (errorReason != null && errorReason.equals("Incorrect Argument") && errorExtra != null && errorExtra.equals("matchId")) {
							activity.didUnmatch(true);
							return true;
						}
						
						return false;
					}
					
					@Override
					public boolean onFailure() {
						CChatActivity activity = weakActivity.get();
						
						// On a failure the item is marked failed only while both the activity and
						// the item still exist.
						if (activity != null && weakTempChatItem.get() != null) {
							weakTempChatItem.get().setFailedToSend(true);
							
							activity.list_recyclerview.getAdapter().notifyDataSetChanged();
						}
						
						return false;
					}
				}, //final CallApiListener listener,	콜백
				false, false
			);
	}
	
	/**
	 * Sends the cropped photo: it uploads the file to S3, then posts chat/new with the S3 path and
	 * average colour. Each early exit still calls sendChatPicFinished so temporary files and
	 * camera bookkeeping are cleared.
	 */
	private void sendChatPic() {
		if (dbMatch == null) {
			sendChatPicFinished(null);
			alertUnmatched();
			return;
		} else if (croppedPhotoUri == null) {
			sendChatPicFinished(null);
			return;
		}

		final Uri uploadPhotoUri = croppedPhotoUri;
		// If no file exists at the crop output path, the flow ends without sending.
		final File uploadPhotoFile = new File(CUtil.getFilePathFromUri(this, croppedPhotoUri));
		
		if (!uploadPhotoFile.exists()) {
			sendChatPicFinished(null);
			return;
		}
		
		CClient client = CClient.getInstance();
		Long chattingMatchId = client.getChattingMatchId();
		if (chattingMatchId == null) {
			sendChatPicFinished(null);
			return;
		}

		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		DbUser dbUser = CData.getInstance().getMe();
		Integer chatTag = ++lastChatTag;
		Long myUserId = client.getMyUserId();
		
		sendingChatTags.add(chatTag);
		
		// The current photo URIs move into per-tag maps and the fields are cleared, so another
		// photo flow can start while this one uploads.
		takenPhotoUriDic.put(chatTag, takenPhotoUri);
		takenPhotoUri = null;
		croppedPhotoUriDic.put(chatTag, croppedPhotoUri);
		croppedPhotoUri = null;
		
		//	s3
		//
		final String s3Region = CS3Mgr.getInstance().getBestRegionName();
		final String s3FileName = CUtil.getFileName(myUserId, "jpg");
		final String s3Path = CS3Mgr.getInstance().getS3Path(s3Region, s3FileName);
		
		//	color
		//
		final String averageColor = CUtil.getAverageColor(this, uploadPhotoUri);
		
		//	temp dbChat
		//
		final DbChat tempDbChat = new DbChat();
		tempDbChat.creationTime = CUtil.getTimestampFromDate(new Date());
		tempDbChat.matchId = dbMatch.matchId;
		tempDbChat.userId = myUserId;
		tempDbChat.firstName = dbUser.firstName;
		tempDbChat.lastName = dbUser.lastName;
		tempDbChat.profileColor = dbUser.profileColor;
		tempDbChat.profilePicS3 = dbUser.profilePicS3;
		tempDbChat.profileVidS3 = dbUser.profileVidS3;
		tempDbChat.profileGifS3 = dbUser.profileGifS3;
		tempDbChat.picColor = averageColor;
		tempDbChat.picS3 = s3Path;
		tempDbChat.tag = chatTag;
		tempDbChat.save();
		
		//	temp chatItem
		//
		CChatItem tempChatItem = CChatItem.newChatItem(tempDbChat);
		// picS3 is set here, so newChatItem gives a photo item; a null still ends the flow.
		if (tempChatItem == null) {
			sendChatPicFinished(chatTag);
			return;
		}
		final WeakReference<CChatItem> weakTempChatItem = new WeakReference<CChatActivity.CChatItem>(tempChatItem);
		final Uri newSendingPhotoUri = uploadPhotoUri;
		
		//	add temp chatItem
		//
		tempChatItem.setSending(true);
		// The item shows the local file while the upload runs.
		tempChatItem.setSendingPhotoUri(newSendingPhotoUri);
		items.add(tempChatItem);
		
		noItems = false;
		hideEmptyViewGroup(false);
		
		list_recyclerview.getAdapter().notifyDataSetChanged();
		final int itemCount = list_recyclerview.getAdapter().getItemCount();
		
		list_recyclerview.smoothScrollToPosition(itemCount - 1);
		
		//	s3 upload
		//
		TransferObserver observer = CS3Mgr.getInstance().upload(s3Region, s3FileName, newSendingPhotoUri);
		observer.setTransferListener(
			new TransferListener() {
				//	TransferListener override
				//
				@Override
				public void onStateChanged(int id, TransferState state) {
					CChatActivity activity = weakActivity.get();
					if (activity == null)
						return;
					
					// Each state change first checks the match; after an unmatch only the alert is
					// shown.
					if (activity.dbMatch == null)
						activity.alertUnmatched();
					else if (state == TransferState.COMPLETED) {
						//	s3 upload 성공 후 chat/new API 호출
						//
						final XmlChatNewParam param = new XmlChatNewParam();
						param.matchId = activity.dbMatch.matchId;
						param.picColor = averageColor;
						param.picS3 = s3Path;
						param.tag = chatTag;
						
						CClient client = CClient.getInstance();

						client.callAPI(
							"chat/new",							//String apiPath,		API 경로
							param,								//Object xmlInput,		mData로 보낼 xml 객체
							XmlChatNewOk.class,					//Class outputClass,	mData로 받을 xml 결과 객체
							new CClient.CallApiListener() {
								@Override
								public void onApiOk(Object xmlApiOk) {
									Assert.assertNotNull(xmlApiOk);
									
									CChatActivity activity = weakActivity.get();
									if (activity == null)
										return;
									
									// Camera-file cleanup for this tag runs as soon as the server
									// accepts the chat.
									activity.sendChatPicFinished(chatTag);
									
									//	new (real) dbChat
									//
									XmlChatNewOk xmlChatNewOk = (XmlChatNewOk)xmlApiOk;
									DbChat dbChat;
									
									ActiveAndroid.beginTransaction();
									
									try {
										dbChat = CData.getInstance().saveChatNewOk(xmlChatNewOk);
										
										ActiveAndroid.setTransactionSuccessful();
									} finally {
										ActiveAndroid.endTransaction();
									}
									
									if (dbChat == null || dbChat.tag == null)
										return;
									
									//	temp chatItem 삭제하고, finished chatItem 대체
									//
									CChatItem tempChatItem = weakTempChatItem.get();
									if (tempChatItem != null) {
										int chatItemIndex = activity.items.indexOf(tempChatItem);
										if (chatItemIndex != -1) {
											tempChatItem.dbChat.delete();
											activity.items.remove(chatItemIndex);
											
											// The replacement keeps showing the local photo
											// through sendingPhotoUri.
											CChatItem chatItem = CChatItem.newChatItem(dbChat);
											chatItem.setSendingPhotoUri(newSendingPhotoUri);
											if (chatItem != null) {
												activity.items.add(chatItemIndex, chatItem);
												
												activity.list_recyclerview.getAdapter().notifyDataSetChanged();
												CUtil.playAudio(R.raw.meet_msg_sent);
											}
										}
									} //	if (tempChatItem != null) {
								}
								
								@Override
								public boolean onApiError(String errorReason, String errorExtra, String dialogTitle, String dialogText) {
									CChatActivity activity = weakActivity.get();
									if (activity == null)
										return false;
									
									if (weakTempChatItem.get() != null) {
										weakTempChatItem.get().setFailedToSend(true);
										
										activity.list_recyclerview.getAdapter().notifyDataSetChanged();
									}
									
									if (errorReason != null && errorReason.equals("Incorrect Argument") && errorExtra != null && errorExtra.equals("matchId")) {
										activity.didUnmatch(true);
										return true;
									}
									
									return false;
								}
								
								@Override
								public boolean onFailure() {
									CChatActivity activity = weakActivity.get();
									
									if (activity != null && weakTempChatItem.get() != null) {
										weakTempChatItem.get().setFailedToSend(true);
										
										activity.list_recyclerview.getAdapter().notifyDataSetChanged();
									}
									
									return false;
								}
							}, //final CallApiListener listener,	콜백
							false, false
						);
					} else if (state == TransferState.CANCELED) {
						// A cancelled upload ends the flow and marks the item failed without any
						// alert.
						activity.sendChatPicFinished(chatTag);
						
						if (weakTempChatItem.get() != null) {
							weakTempChatItem.get().setFailedToSend(true);
							
							activity.list_recyclerview.getAdapter().notifyDataSetChanged();
						}
					} else if (state == TransferState.FAILED) {
						// A failed upload ends the flow the same way and also shows a network
						// error alert.
						activity.sendChatPicFinished(chatTag);
						
						if (weakTempChatItem.get() != null) {
							weakTempChatItem.get().setFailedToSend(true);
							
							activity.list_recyclerview.getAdapter().notifyDataSetChanged();
						}
						
						String title = activity.getString(R.string.network_error);
						String message = activity.getString(R.string.no_response_from_server);
						
						CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_ERROR);
						alertView.setShouldDismissOnTapOutside(true);
						alertView.setTitle(title, message);
						alertView.addCloseButton(activity.getString(R.string.dismiss));
						alertView.show();
					}
				}

				@Override
				public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
				}

				@Override
				public void onError(int id, Exception ex) {
					// Transfer errors are logged and handled like a failed upload, without the
					// alert.
					CUtil.logException(ex);
					
					CChatActivity activity = weakActivity.get();
					if (activity == null)
						return;
					
					activity.sendChatPicFinished(chatTag);
					
					if (weakTempChatItem.get() != null) {
						weakTempChatItem.get().setFailedToSend(true);
						
						activity.list_recyclerview.getAdapter().notifyDataSetChanged();
					}
				}
			}
		);
	}
	
	/**
	 * Ends one photo flow: forgets its tag, deletes the current camera and crop files if they are
	 * still held, and deletes the tag's stored camera file if there is one.
	 */
	private void sendChatPicFinished(Integer chatTag) {
		// Boxed, so remove works by value; a null tag removes nothing, as no null is ever added.
		sendingChatTags.remove(chatTag);
		
		if (takenPhotoUri != null) {
			CUtil.deleteFile(this, takenPhotoUri);
			takenPhotoUri = null;
		}
		if (croppedPhotoUri != null) {
			CUtil.deleteFile(this, croppedPhotoUri);
			croppedPhotoUri = null;
		}
		if (chatTag != null) {
			Uri uri = takenPhotoUriDic.get(chatTag);
			if (uri != null) {
				CUtil.deleteFile(this, uri);
				takenPhotoUriDic.remove(chatTag);
			}
		}
		
		// Entries are popped from the end, and only popping the last one deletes MediaStore images
		// and videos since that camera start; e.g. with two pending flows, the first finish only
		// pops, and the second deletes media taken since the first start.
		int count = cameraBeginTimes.size();
		if (count > 0) {
			if (count == 1) {
				Date cameraBeginTime = cameraBeginTimes.get(0);
				CUtil.deleteImagesFromMediaStore(this, cameraBeginTime);
				CUtil.deleteVideosFromMediaStore(this, cameraBeginTime);
			}
			
			cameraBeginTimes.remove(count - 1);
		}
	}
	
	/**
	 * Asks the server to delete the match after the user confirms; on success the deletion is
	 * saved locally and didUnmatch runs with the non-error alert.
	 */
	private void unmatch() {
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		if (dbMatch == null) {
			alertUnmatched();
			return;
		}
		
		XmlMatchDelParam param = new XmlMatchDelParam();
		param.matchId = dbMatch.matchId;
		
		CClient.getInstance().callAPI(
			"match/del",							//String apiPath,		API 경로
			param,								//Object xmlInput,		mData로 보낼 xml 객체
			XmlMatchDelOk.class,					//Class outputClass,	mData로 받을 xml 결과 객체
			new CClient.CallApiListener() {
				@Override
				public void onApiOk(Object xmlApiOk) {
					Assert.assertNotNull(xmlApiOk);
					
					if (weakActivity.get() == null)
						return;
					else if (weakActivity.get().dbMatch == null) {
						weakActivity.get().alertUnmatched();
						return;
					}
					
					XmlMatchDelOk xmlMatchDelOk = (XmlMatchDelOk)xmlApiOk;
					ActiveAndroid.beginTransaction();
					try {
						// saveMatchDelOk receives the current dbMatch, read before didUnmatch
						// clears it.
						CData.getInstance().saveMatchDelOk(xmlMatchDelOk, weakActivity.get().dbMatch);
						
						ActiveAndroid.setTransactionSuccessful();
					} finally {
						ActiveAndroid.endTransaction();
					}

					weakActivity.get().didUnmatch(false);
				}

				@Override
				public boolean onApiError(String errorReason, String errorExtra, String dialogTitle, String dialogText) {
					boolean result = false;
					if (weakActivity.get() == null)
						return result;
					
					// Incorrect Argument is taken to mean the match is already gone.
					if (errorReason != null && errorReason.equals("Incorrect Argument")) {
						result = true;
						weakActivity.get().didUnmatch(true);
					}
					
					return result;
				}
			}, //final CallApiListener listener,	콜백
			true, true
		);
	}
	
	/**
	 * Shown whenever an action needs dbMatch after it was cleared; the alert cannot be dismissed
	 * by tapping outside, and dismissing it finishes the activity.
	 */
	private void alertUnmatched() {
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		// Uses the nav bar title, which still holds the match's name after dbMatch is cleared.
		String text = String.format(getString(R.string.unmatched_with), this.navbartitle_textview.getText().toString());
		
		CAlertView alertView = new CAlertView(this, CAlertView.STYLE_ERROR);
		alertView.setShouldDismissOnTapOutside(false);
		alertView.setTitle(null, text);
		alertView.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (weakActivity.get() != null)
					weakActivity.get().finish();
			}
		});
		alertView.addCloseButton(getString(R.string.dismiss));
		alertView.show();
	}
	
	private void didUnmatch(boolean showAlertViewOnError) {
		// Several error callbacks can arrive for the same match, and only the first runs the
		// cleanup and shows the alert.
		if (unmatched)
			return;
		unmatched = true;
		
		if (dbMatch != null && dbMatch.userId != null) {
			// The matched user's request status is reset.
			DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", dbMatch.userId).executeSingle();
			if (dbUser != null) {
				dbUser.matchReqStatus = null;
				dbUser.save();
			}
			
			// Both reference flags of the stored match request are cleared.
			DbMatchReq dbMatchReq = new Select().from(DbMatchReq.class).where("userId = ?", dbMatch.userId).executeSingle();
			if (dbMatchReq != null) {
				dbMatchReq.referencedByProfileActivity = false;
				dbMatchReq.referencedByReqsFrag = false;
				dbMatchReq.save();
			}
			
			Long matchId = dbMatch.matchId;
			// The match is marked as no longer used by this activity and dropped from the field
			// before deleteUnreferencedMatchs runs.
			dbMatch.referencedByChatActivity = false;
			dbMatch.save();
			dbMatch = null;
			
			CData.getInstance().deleteUnreferencedMatchs();
			
			// Sets the flags that ask for request and match info to be fetched again.
			DbSetting dbSetting = CData.getInstance().getSetting();
			dbSetting.needToGetMyReqInfo = true;
			dbSetting.needToGetMyMatchInfo = true;
			dbSetting.save();
			
			// A local notifDelMatch broadcast carrying the match id tells other listeners of the
			// removal.
			Intent intent = new Intent("notifDelMatch");
			intent.putExtra("matchId", matchId);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		String text = String.format(getString(R.string.unmatched_with), this.navbartitle_textview.getText().toString());
		
		// The style argument is 1 when called from an error path and 0 otherwise; either way,
		// dismissing the alert finishes the activity.
		CAlertView alertView = new CAlertView(this, showAlertViewOnError ? 1 : 0);
		alertView.setShouldDismissOnTapOutside(false);
		alertView.setTitle(null, text);
		alertView.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (weakActivity.get() != null)
					weakActivity.get().finish();
			}
		});
		alertView.addCloseButton(getString(R.string.dismiss));
		alertView.show();
	}
	
	private void onClickMoreButton() {
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		
		if (dbMatch == null) {
			alertUnmatched();
			return;
		}
		
		List<String> otherTitles = new ArrayList<String>();
		int index = 0;
		int unmatchButtonIndex;
		int rateButtonIndex;
		
		// Menu labels use the first name, or the last name when there is no first name.
		String s = (dbMatch.firstName != null ? dbMatch.firstName : dbMatch.lastName);
		otherTitles.add(String.format(getString(R.string.unmatch_with), s));
		// Button indexes follow insertion order: unmatch is 0 and rate is 1.
		unmatchButtonIndex = index++;
		otherTitles.add(String.format(getString(R.string.rate_member), s));
		rateButtonIndex = index++;
		
		ActionSheet.createBuilder(this, getSupportFragmentManager())
			.setFont(CUtil.getHelveticaLightFont(this))
			.setCancelButtonTitle(getString(R.string.cancel))
			.setOtherButtonTitles(otherTitles.toArray(new String[] {}))
			.setCancelableOnTouchOutside(true)
			.setListener(new ActionSheet.ActionSheetListener() {
				@Override
				public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
				}

				@Override
				public void onOtherButtonClick(ActionSheet actionSheet, int index) {
					CChatActivity activity = weakActivity.get();
					if (activity == null)
						return;
					
					// dbMatch is checked again because the sheet may still be open after an
					// unmatch.
					if (activity.dbMatch == null)
						activity.alertUnmatched();
					else if (index == rateButtonIndex)
						activity.rate();
					else if (index == unmatchButtonIndex) {
						String fullName = CUtil.getFullName(activity, activity.dbMatch.firstName, activity.dbMatch.lastName);
						
						// Unmatch asks for confirmation first; only the alert's unmatch button
						// calls unmatch.
						CAlertView alertView = new CAlertView(
								activity,
								R.drawable.meet_alert_vital,
								ContextCompat.getColor(activity, R.color.alertview_negative_color),
								0xFFFFFFFF
						);
						alertView.setShouldDismissOnTapOutside(true);
						
						String m = String.format(activity.getString(R.string.confirm_unmatch), fullName);
						alertView.setTitle(null, m);
						
						alertView.addButton(
								activity.getString(R.string.unmatch),
								new CSingleClickListener() {
									@Override
									public void onSingleClick(View v) {
										if (weakActivity.get() != null)
											weakActivity.get().unmatch();
									}
								}
						);
						
						alertView.addCloseButton(activity.getString(R.string.cancel));
						
						alertView.show();
					} //	if (index == unmatchButtonIndex) {
				}
			})
			.show();
	}
	
	/**
	 * Opens the rating screen for the matched user; it is only called while dbMatch is set.
	 */
	private void rate() {
		CRatingActivity.IntentObjectParam intentObjectParam = new CRatingActivity.IntentObjectParam();
		intentObjectParam.userId = dbMatch.userId;
		intentObjectParam.fullName = CUtil.getFullName(this, dbMatch.firstName, dbMatch.lastName);
		// A snapshot of the chat screen is passed to the rating screen as its background.
		intentObjectParam.bgrBitmap = CUtil.getBitmapFromView(CUtil.getContentView(this));
		
		Intent intent = new Intent(this, CRatingActivity.class);
		intent.putExtra("intentParamKey", CUtil.putIntentObjectParam(intentObjectParam));
		startActivity(intent);
		CRatingActivity.overridePendingTransition(this, true);
	}
	
	/**
	 * Offers taking or choosing a photo. Storage permission is requested only the first time,
	 * tracked in CPrefs; onRequestPermissionsResult calls back here, and because the flag is then
	 * set, the sheet is shown whether or not permission was granted.
	 */
	private void onClickAttachButton() {
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (!CUtil.hasPermission(permission)) {
			//	Android 6.0 runtime ui
			//
			if (!CPrefs.get("requestedPermissionWriteExternalStorage", false)) {
				CPrefs.put("requestedPermissionWriteExternalStorage", true);
				ActivityCompat.requestPermissions(this, new String[] {permission}, REQUEST_CODE_CLICK_ATTACH_BUTTON);
				return;
			}
		} //	if (!CUtil.hasPermission(permission)) {
		
		boolean canTakePhoto = false;
		boolean canChoosePhoto = true;
		
		// Taking a photo is offered when the camera permission is held or has never been
		// requested; after a refusal the option is hidden.
		if (CUtil.hasPermission(Manifest.permission.CAMERA) || !CPrefs.get("requestedPermissionCamera", false))
			canTakePhoto = true;
		
		int index = 0;
		int takePhotoButtonIndex = -1;
		int choosePhotoButtonIndex = -1;
		
		List<String> otherButtonTitles = new ArrayList<String>();

		// Indexes follow the buttons shown: with both, take is 0 and choose is 1; without the
		// camera, choose is 0 and take stays -1, which no click matches.
		if (canTakePhoto) {
			otherButtonTitles.add(getString(R.string.take_photo));
			takePhotoButtonIndex = index++;
		}
		if (canChoosePhoto) {
			otherButtonTitles.add(getString(R.string.choose_photo));
			choosePhotoButtonIndex = index++;
		}
		
		final int finalTakePhotoButtonIndex = takePhotoButtonIndex;
		final int finalChoosePhotoButtonIndex = choosePhotoButtonIndex;
		
		ActionSheet.createBuilder(this, this.getSupportFragmentManager())
			.setFont(CUtil.getHelveticaLightFont(this))
			.setTitle(getString(R.string.send_photo))
			.setCancelButtonTitle(getString(R.string.cancel))
			.setOtherButtonTitles(otherButtonTitles.toArray(new String[] {}))
			.setCancelableOnTouchOutside(true)
			.setListener(new ActionSheet.ActionSheetListener() {
				@Override
				public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
				}

				@Override
				public void onOtherButtonClick(ActionSheet actionSheet, int index) {
					if (weakActivity.get() == null)
						return;
					
					if (index == finalTakePhotoButtonIndex)
						weakActivity.get().onClickTakePhotoButton();
					else if (index == finalChoosePhotoButtonIndex)
						weakActivity.get().onClickChoosePhotoButton();
				}
			})
			.show();
	}
	
	/**
	 * Without camera permission it requests it once and returns; onRequestPermissionsResult calls
	 * this again only if permission is granted.
	 */
	private void onClickTakePhotoButton() {
		String permission = Manifest.permission.CAMERA;
		
		if (!CUtil.hasPermission(permission)) {
			//	Android 6.0 runtime ui
			//
			if (!CPrefs.get("requestedPermissionCamera", false)) {
				CPrefs.put("requestedPermissionCamera", true);
				ActivityCompat.requestPermissions(this, new String[] {permission}, REQUEST_CODE_CLICK_TAKE_PHOTO_BUTTON);
			}
			return;
		}

		// The start time is pushed so that media written from now on can later be deleted by
		// sendChatPicFinished.
		Date cameraBeginTime = new Date();
		cameraBeginTimes.add(cameraBeginTime);
		
		// The camera writes straight to a FileProvider temp file, and the intent grants read
		// access to it.
		takenPhotoUri = CUtil.getTempFileUriWithFileProvider(this, "jpg");
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, takenPhotoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
		intent.putExtra("return-data", false);
		intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);			//Front
		intent.putExtra("android.intent.extras.CAMERA_FACING", 1);					//Front
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
	}
	
	/**
	 * Lets the user pick any image; its URI comes back in onActivityResult for cropping.
	 */
	private void onClickChoosePhotoButton() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("return-data", false);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_CODE_CHOOSE_PHOTO);
	}
	
	private void onClickSendButton() {
		// The field is cleared before sending; sendChatMsg trims again and ignores an empty
		// message.
		String chatMsg = msg_edittext.getText().toString().trim();
		msg_edittext.setText(null);
		
		sendChatMsg(chatMsg);
	}
	
	/**
	 * Opens the profile of the chat's author, who may be the user.
	 */
	private void onClickChatCellProfileButton(CChatCell chatCell) {
		Assert.assertNotNull(chatCell);
		
		CChatItem chatItem = chatCell.getChatItem();
		if (chatItem == null)
			return;
		
		DbChat dbChat = chatItem.getDbChat();
		if (dbChat == null)
			return;
		
		CProfileActivity.showProfileActivity(this, null, dbChat.userId);
	}
	
	private void onClickChatCellPhotoButton(CChatCell chatCell) {
		Assert.assertNotNull(chatCell);
		
		CChatItem chatItem = chatCell.getChatItem();
		if (chatItem == null)
			return;
		
		DbChat dbChat = chatItem.getDbChat();
		if (dbChat == null)
			return;
		
		// Shows the chat's picture full screen, using the URL built from its S3 key.
		Intent intent = new Intent(this, CPhotoActivity.class);
		String photoUrl = CS3Mgr.getInstance().getCfUsrUri(dbChat.picS3);
		intent.putExtra("imageUrl", photoUrl);
		startActivity(intent);
		CPhotoActivity.overridePendingTransition(this, true);
	}
	
	//	CBaseActivity override
	//
	@Override
	protected void overridePendingTransition() {
		// Adds the slide-out animation when leaving.
		super.overridePendingTransition();
		
		overridePendingTransition(this, false);
	}
	
	@Override
	protected void registerLocalBroadcastReceiver() {
		super.registerLocalBroadcastReceiver();
		
		// Listens for new-chat and read-chat notices while registered.
		IntentFilter intentFilter = new IntentFilter("notifNewChat");
		intentFilter.addAction("notifReadChat");
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
	}
	
	@Override
	protected void unregisterLocalBroadcastReceiver() {
		super.unregisterLocalBroadcastReceiver();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void didBack() {
		// Leaving plays the back sound and ends the chat on the server.
		super.didBack();
		
		CUtil.playAudio(R.raw.meet_back);
		
		endChat();
	}
	
	@Override
	protected void onEnterForeground() {
		super.onEnterForeground();
		
		// On returning to the foreground the keyboard is hidden and the list is fully reloaded.
		CUtil.hideSoftKeyboard(this, msg_edittext);
		
		getItems(false);
	}
	
	//	AppCompatActivity override
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chat_activity);
		setup(new int[] {R.id.navbarback_viewgroup, R.id.more_viewgroup}, false);
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(this);
		
		//	intent extra
		//
		Intent intent = getIntent();
		// A missing intent or an unknown match id is handled as a data inconsistency, and creation
		// stops there.
		if (intent == null) {
			CApp.handleDataInconsistency(this);
			return;
		}
		
		Assert.assertTrue(intent.hasExtra("matchId"));
		
		//	match
		//
		Long matchId = intent.getLongExtra("matchId", 0);
		CClient.getInstance().setChattingMatchId(matchId);
		dbMatch = new Select().from(DbMatch.class).where("matchId = ?", matchId).executeSingle();
		
		if (dbMatch == null) {
			CApp.handleDataInconsistency(this);
			return;
		}
		
		// Marked as referenced by this screen; didUnmatch clears the flag before
		// deleteUnreferencedMatchs runs.
		dbMatch.referencedByChatActivity = true;
		dbMatch.save();
		
		int displayWidth = CUtil.getDisplayWidth(this);
		// Integer scaling from the 320-unit design; e.g. a 1080 px display gives 1080*138/320 =
		// 465 and 1080*205/320 = 691, since the fractions are dropped.
		minBalloonWidth = displayWidth * MIN_BALLOON_WIDTH / 320;
		maxBalloonWidth = displayWidth * MAX_BALLOON_WIDTH / 320;
		
		// The lists are created here, after the early returns.
		items = new ArrayList<CChatItem>(CConfig.CHAT_ITEM_COUNT_PER_LOAD);
		cameraBeginTimes = new ArrayList<Date>(10);
		takenPhotoUriDic = new HashMap<Integer, Uri>(10);
		sendingChatTags = new ArrayList<Integer>(10);
		
		more_viewgroup = (ViewGroup) findViewById(R.id.more_viewgroup);
		list_recyclerview = (RecyclerView) findViewById(R.id.list_recyclerview);
		attach_viewgroup = (ViewGroup) findViewById(R.id.attach_viewgroup);
		msg_edittext = (EditText) findViewById(R.id.msg_edittext);
		send_viewgroup = (TextView) findViewById(R.id.send_viewgroup);
		empty_viewgroup = (ViewGroup) findViewById(R.id.empty_viewgroup);
		emptyprofile_viewgroup = (ViewGroup) findViewById(R.id.emptyprofile_viewgroup);
		emptyprofilepic_imageview = (ImageView) findViewById(R.id.emptyprofilepic_imageview);
		emptyprofilegif_imageview = (ImageView) findViewById(R.id.emptyprofilegif_imageview);
		emptytext_textview = (TextView) findViewById(R.id.emptytext_textview);
		
		//	ui - navbar
		//
		navbartitle_textview.setText(CUtil.getFullName(this, dbMatch.firstName, dbMatch.lastName));
		
		//	ui - list
		//
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		// Stacks items from the bottom, so a short chat sits next to the input row.
		linearLayoutManager.setStackFromEnd(true);
		
		list_recyclerview.setClipToPadding(false);
		list_recyclerview.setHasFixedSize(false);
		list_recyclerview.setLayoutManager(linearLayoutManager);
		list_recyclerview.setAdapter(new ListAdapter());
		
		//	internal
		//
		list_recyclerview.addOnScrollListener(
			new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					// Loads older chats when an upward scroll fully shows the first item while the
					// last item is not fully shown; e.g. scrolling up through 30 items until
					// position 0 is fully shown calls getOlderItems.
					super.onScrolled(recyclerView, dx, dy);
					
					LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
					ListAdapter listAdapter = (ListAdapter) recyclerView.getAdapter();
					int itemCount = listAdapter.getItemCount();
					
					if (!(lastCompletelyVisibleItemPosition == itemCount - 1)) {
						if (dy < 0) {
							int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
							if (firstCompletelyVisibleItemPosition == 0)
								weakActivity.get().getOlderItems();
						} //	if (dy < 0) {
					} //	if (!(lastCompletelyVisibleItemPosition == itemCount - 1)) {
				} //	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			} //	new RecyclerView.OnScrollListener() {
		);
		
		list_recyclerview.addOnLayoutChangeListener(
			new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					CChatActivity activity = weakActivity.get();
					if (activity == null)
						return;
					
					// Infers the keyboard from the list height: a new maximum is recorded, a
					// height equal to it means the keyboard closed, and anything lower means it is
					// open. E.g. with a maximum of 1600, a new height of 900 marks it shown and
					// hides the empty state; back at 1600 it is marked hidden and the empty state
					// may fade in.
					int height = bottom - top;
					int oldHeight = oldBottom - oldTop;
					if (height > activity.maxListHeight)
						activity.maxListHeight = height;
					else if (height == activity.maxListHeight) {
						if (activity.isKeyboardShown) {
							activity.isKeyboardShown = false;
							if (activity.shallShowEmptyViewGroup())
								activity.showEmptyViewGroup(true);
						}
					} else {
						if (!activity.isKeyboardShown) {
							activity.isKeyboardShown = true;
							activity.hideEmptyViewGroup(false);
						}
					}
				} //	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			} //	new View.OnLayoutChangeListener() {
		);
		
		list_recyclerview.addOnItemTouchListener(
			new RecyclerView.OnItemTouchListener() {
				@Override
				public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
					// Hides the keyboard on a tap that both starts and ends outside every cell;
					// touching a cell or any other action clears the flag. Returning false leaves
					// every event to the list.
					int action = motionEvent.getAction();
					CChatActivity activity = weakActivity.get();
					if (activity == null)
						return false;
					
				//	Find the topmost view under the given point.
					View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
					
					if (child != null)
						activity.didTouchDownEmptyAreaInListView = false;
					else if (action == MotionEvent.ACTION_DOWN)
						activity.didTouchDownEmptyAreaInListView = true;
					else if (action == MotionEvent.ACTION_UP && activity.didTouchDownEmptyAreaInListView) {
						activity.didTouchDownEmptyAreaInListView = false;
						if (activity.isKeyboardShown)
							CUtil.hideSoftKeyboard(activity, activity.msg_edittext);
					} else
						activity.didTouchDownEmptyAreaInListView = false;
					
					return false;
				}

				@Override
				public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
				}
				
				@Override
				public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
				}
			}
		);
		
		//	event
		//
		navbarback_viewgroup.setOnClickListener(onClickListener);
		more_viewgroup.setOnClickListener(onClickListener);
		list_recyclerview.setOnClickListener(onClickListener);
		attach_viewgroup.setOnClickListener(onClickListener);
		send_viewgroup.setOnClickListener(onClickListener);
		
		// showRateDialogIfNeeded is set and saved each time the chat opens.
		DbSetting dbSetting = CData.getInstance().getSetting();
		dbSetting.showRateDialogIfNeeded = true;
		dbSetting.save();
		
		// First full load; the read timer starts once it completes.
		getItems(false);
	}
	
	@Override
	protected void onDestroy() {
		// Polling stops and the timer is cancelled for good; the crop files kept for display are
		// deleted now.
		stopChatReadTimer();
		timer.cancel();
		
		for (Map.Entry<Integer, Uri> entry : croppedPhotoUriDic.entrySet())
			CUtil.deleteFile(this, entry.getValue());
		croppedPhotoUriDic.clear();
		
		super.onDestroy();
	}
	
	//	AppCompatActivity override
	//
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Uri photoUri;
		
		// Any result other than OK, including a cancelled crop, ends the photo flow and deletes
		// its temp files.
		if (resultCode != RESULT_OK) {
			sendChatPicFinished(null);
			return;
		}
		
		if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
			// A camera result re-enters this method under request code 21, with the taken file's
			// URI as its data.
			Assert.assertNotNull(takenPhotoUri);
			
			Intent intent = new Intent();
			intent.setData(takenPhotoUri);
			
			onActivityResult(21, RESULT_OK, intent);
		} else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO) {
			Assert.assertNotNull(data);
			
			// A chosen image is cropped to a 1024 by 1024 square JPEG, written to a new temp file
			// held in croppedPhotoUri.
			photoUri = data.getData();
			if (photoUri == null) {
				sendChatPicFinished(null);
				return;
			}
			
			try {
				croppedPhotoUri = CUtil.getTempFileUri(this, "jpg");
				CropImage
					.activity(photoUri)
					.setActivityTitle(getString(R.string.crop_image))
					.setActivityMenuIconColor(ContextCompat.getColor(this, R.color.global_tint_color))
					.setStrings(getString(R.string.rotate_counterclockwise), getString(R.string.rotate_clockwise), getString(R.string.done))
					.setAllowRotation(true)
					.setAllowCounterRotation(false)
					.setGuidelines(CropImageView.Guidelines.OFF)
					.setRequestedSize(1024, 1024)
					.setAspectRatio(1, 1)
					.setFixAspectRatio(true)
					.setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
					.setOutputUri(croppedPhotoUri)
					.start(this);
			} catch (Exception e) {
				// If the cropper cannot be started, the flow ends.
				CUtil.logException(e);
				sendChatPicFinished(null);
			}
		} else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			// A finished crop has written croppedPhotoUri, which sendChatPic then uploads.
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			Assert.assertNotNull(result);
			CUtil.logDebug("CropImage.ActivityResult " + result.toString());
			
			sendChatPic();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // An empty result ends here.
	    if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0)
	    	return;
	    
	    int result = grantResults[0];

	    // The attach flow resumes whatever the result; the camera flow resumes only on a grant.
	    if (requestCode == REQUEST_CODE_CLICK_ATTACH_BUTTON) {
	        onClickAttachButton();
	    } else if (requestCode == REQUEST_CODE_CLICK_TAKE_PHOTO_BUTTON) {
			if (result == PackageManager.PERMISSION_GRANTED)
				onClickTakePhotoButton();
	    }
	}
	
	//
	//	CChatItem
	//
	public static class CChatItem {
		//	constants
		//
		public static final int KIND_NONE = -1;
		/**
		 * Kinds are set by newChatItem from whichever field of the chat is present.
		 */
		public static final int KIND_TEXT = 0;
		public static final int KIND_PHOTO = 1;
		
		//	fields
		//
		private DbChat dbChat;
		private int kind;
		private boolean fromMe;
		private boolean isSending;
		private boolean failedToSend;
		private Uri sendingPhotoUri;
		
		//	construction
		//
		public static CChatItem newChatItem(DbChat dbChat) {
			Assert.assertNotNull(dbChat);
			
			int kind;
			// Text wins when both msg and picS3 are set; a chat with neither gives null, and every
			// caller skips a null.
			if (dbChat.msg != null)
				kind = KIND_TEXT;
			else if (dbChat.picS3 != null)
				kind = KIND_PHOTO;
			else
				return null;
			
			CChatItem item = new CChatItem();
			item.dbChat = dbChat;
			item.kind = kind;
			// fromMe compares the author with the signed-in user id and decides between the send
			// and receive cells.
			item.fromMe = dbChat.userId.equals(CClient.getInstance().getMyUserId());
			
			return item;
		}
		
		//	property methods
		//
		public DbChat getDbChat() {
			return dbChat;
		}
		
		public int getKind() {
			return kind;
		}
		
		public boolean isFromMe() {
			return fromMe;
		}
		
		public boolean isSending() {
			return isSending;
		}
		
		public boolean isFailedToSend() {
			return failedToSend;
		}
		
		public Uri getSendingPhotoUri() {
			return sendingPhotoUri;
		}
		
		public void setSending(boolean sending) {
			// Sending and failed are kept exclusive: starting to send clears a failure.
			isSending = sending;
			if (sending)
				failedToSend = false;
		}
		
		public void setFailedToSend(boolean failedToSend) {
			this.failedToSend = failedToSend;
			// Marking a failure ends the sending state.
			if (failedToSend)
				isSending = false;
		}
		
		public void setSendingPhotoUri(Uri sendingPhotoUri) {
			this.sendingPhotoUri = sendingPhotoUri;
		}
	}
	
	//
	//	ListAdapter
	//
	class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		//	constants
		//
		static final int VIEWTYPE_NONE = 0;
		/**
		 * View types come from CChatItem.fromMe; VIEWTYPE_NONE is only returned once the activity
		 * has been collected.
		 */
		static final int VIEWTYPE_CHATRECV_CELL = 1;
		static final int VIEWTYPE_CHATSEND_CELL = 2;
		
		//	fields
		//
		final WeakReference<CChatActivity> weakActivity = new WeakReference<CChatActivity>(CChatActivity.this);
		
		//	construction
		//
		public ListAdapter() {
		}
		
		//	RecyclerView.Adapter override
		//
		@Override
		public int getItemCount() {
			if (weakActivity.get() == null)
				return 0;
			
			// Counts the items list live, so the adapter sees its changes once notified.
			return weakActivity.get().items.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			if (weakActivity.get() == null)
				return VIEWTYPE_NONE;
			
			CChatItem chatItem = weakActivity.get().items.get(position);
			// My chats use the send cell and other chats use the receive cell.
			return (chatItem.fromMe ? VIEWTYPE_CHATSEND_CELL : VIEWTYPE_CHATRECV_CELL);
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			CChatActivity activity = weakActivity.get();
			if (activity == null)
				return null;
			
			Assert.assertNotNull(parent);
			
			// Any other view type leaves chatCell null.
			CChatCell chatCell = null;
			if (viewType == VIEWTYPE_CHATRECV_CELL)
				chatCell = CChatCell.newChatCell(activity, parent, false, activity.minBalloonWidth, activity.maxBalloonWidth);
			else if (viewType == VIEWTYPE_CHATSEND_CELL)
				chatCell = CChatCell.newChatCell(activity, parent, true, activity.minBalloonWidth, activity.maxBalloonWidth);
			
			if (chatCell != null) {
				chatCell.itemView.setClickable(true);
				// Tapping a cell hides the keyboard when it is shown.
				chatCell.itemView.setOnClickListener(new CSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						if (ListAdapter.this.weakActivity.get().isKeyboardShown)
							CUtil.hideSoftKeyboard(ListAdapter.this.weakActivity.get(), ListAdapter.this.weakActivity.get().msg_edittext);
					}
				});
			}
			
			return chatCell;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (weakActivity.get() == null)
				return;
			
			int index = position;
			int viewType = getItemViewType(index);
			if (viewType != VIEWTYPE_CHATRECV_CELL && viewType != VIEWTYPE_CHATSEND_CELL)
				return;
			
			// An out-of-range position falls back to item 0.
			if (index >= weakActivity.get().items.size())
				index = 0;
			
			CChatItem chatItem = weakActivity.get().items.get(index);
			final CChatCell chatCell = (CChatCell) holder;
			// The last argument tells the cell whether it is the first item.
			chatCell.setup(weakActivity.get(), chatItem, index == 0);
			
			// The listeners are set again on each bind, so they act on the cell's current item.
			chatCell.profile_viewgroup.setOnClickListener(new CSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					ListAdapter.this.weakActivity.get().onClickChatCellProfileButton(chatCell);
				}
			});
			chatCell.photo_imageview.setOnClickListener(new CSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					ListAdapter.this.weakActivity.get().onClickChatCellPhotoButton(chatCell);
				}
			});
		}
	}
}
