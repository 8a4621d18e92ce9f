/*
 * Receives push messages and either posts a system notification or reacts inside the running app,
 * and it also keeps push payloads in shared preferences for later use. onMessageReceived passes
 * each payload to handlePushNotif, which reposts the work to the main thread. There
 * uiHandlePushNotif plays a sound and then branches on isAppRunning. When no app is visible, it
 * builds a notification whose tap intent carries the payload as string extras. When the app is
 * live and the client info is ready, it dispatches on the "kind" key to update cached rows, show a
 * Crouton banner or open a profile, and send local broadcasts. The pending-notification helpers
 * all work on preference keys with the "notif__" prefix, which is how save, get and remove find
 * the same entries.
 */
package com.belmerel.meet.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.activeandroid.query.Select;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CData;
import com.belmerel.meet.CPrefs;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.activity.CBaseActivity;
import com.belmerel.meet.activity.CGateActivity;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CProfileActivity;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.db.DbBrief;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.tool.CSingleClickListener;
import com.google.android.gms.gcm.GcmListenerService;
import com.igaworks.adbrix.IgawAdbrix;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Map;
import java.util.Set;

/**
 * Holds no instance state: every helper is static, and the only instance method is the GCM
 * callback that forwards to them.
 */
public class CGcmListenerService extends GcmListenerService
{
	/**
	 * Copies each String-valued entry of the push bundle into the intent as a string extra under
	 * the same key, so the activity started from the notification gets the payload. A value that
	 * getString can't return as a String either comes back null or lands in the catch, and the
	 * loop goes on with the next key.
	 */
	public static void setNotificationExtras(Bundle data, Intent intent)
	{
		// With no bundle there is nothing to copy, and with no intent there is nowhere to copy it,
		// so the method just returns.
		if(data == null || intent == null) {return;}
		CUtil.logDebug("CGcmListenerService setNotificationExtras");
		
		Set<String> keys = data.keySet();
		if(keys != null)
		{
			for(String key: keys)
			{
				try
				{
					String value = data.getString(key);
					// Null values are left out, so every extra written here can be read back as a
					// non-null string.
					if(value != null)
					{
						intent.putExtra(key, value);
						CUtil.logDebug("key:" + key + " value:" + value);
					}
				}
				catch(ClassCastException ignored)
				{
				}
			}
		}
    }

	/**
	 * Stores the intent's string extras in preferences, each under its key with "notif__"
	 * prepended; for example, the extra "kind"="like" becomes "notif__kind"="like".
	 * getPendingNotifData strips the prefix again, so the saved set reads back with the push's own
	 * keys. "notif__" entries from an earlier save are not cleared first, so keys this intent
	 * lacks stay until removePendingNotifData runs.
	 */
	public static void savePendingNotifData(Intent intent)
	{
		if(intent == null) {return;}
		CUtil.logDebug("CGcmListenerService savePendingNotifData");
		
		SharedPreferences preferences = CPrefs.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		Bundle data = intent.getExtras();
		if(data != null)
		{
			Set<String> keys = data.keySet();
			if(keys != null)
			{
				for(String key: keys)
				{
					try
					{
						// Non-string extras are skipped, through either a null result or the
						// ClassCastException catch.
						String value = intent.getStringExtra(key);
						if(value != null)
						{
							editor.putString("notif__" + key, value);
							CUtil.logDebug("key:" + key + " value:" + value);
						}
					}
					catch(ClassCastException ignored)
					{
					}
				}
				// commit writes synchronously before returning, so a read made straight after this
				// call sees the new entries. It is reached only when the extras produced a key
				// set.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null when no "notif__kind" preference exists. Otherwise it returns a bundle of the stored
	 * "notif__" entries with the prefix stripped, which can be empty.
	 */
	@Nullable
	public static Bundle getPendingNotifData()
	{
		CUtil.logDebug("CGcmListenerService getPendingNotifData");

		SharedPreferences preferences = CPrefs.getPreferences();
		Bundle data = new Bundle();
		// "notif__kind" marks that a pending notification exists. Without it, any other "notif__"
		// entries are ignored and null is returned.
		String kind = preferences.getString("notif__kind", null);
		if(kind == null)
		{
			data = null;
		}
		else
		{
			// getAll lists every preference in the file, so the prefix test below picks out only
			// the entries that savePendingNotifData wrote.
			Map<String, ?> keysValues = preferences.getAll();
			if(keysValues != null)
			{
				Set<String> keys = keysValues.keySet();
				if(keys != null)
				{
					for(String key: keys)
					{
						if(key.startsWith("notif__"))
						{
							try
							{
								// A non-String value stored under a "notif__" key throws
								// ClassCastException here, and that entry is skipped.
								String value = preferences.getString(key, null);
								if(value != null)
								{
									// The anchored pattern removes the prefix only at the start of
									// the key, so "notif__match_id" becomes "match_id". The
									// startsWith check above guarantees the prefix is there.
									key = key.replaceFirst("^notif__", "");
									data.putString(key, value);
									CUtil.logDebug("key:" + key + " value:" + value);
								}
							}
							catch(ClassCastException ignored)
							{
							}
						}
					}
				}
			}
		}
		return data;
	}
	
	/**
	 * Deletes every preference whose key starts with "notif__", including the "notif__kind"
	 * marker, so getPendingNotifData returns null afterwards. Keys without the prefix are left
	 * alone.
	 */
	public static void removePendingNotifData()
	{
		CUtil.logDebug("CGcmListenerService removePendingNotifData");

		SharedPreferences preferences = CPrefs.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		Map<String, ?> keysValues = preferences.getAll();
		if(keysValues != null)
		{
			Set<String> keys = keysValues.keySet();
			if(keys != null)
			{
				for(String key: keys)
				{
					if(key.startsWith("notif__"))
					{
						editor.remove(key);
						CUtil.logDebug("key:" + key);
					}
				}
				// Runs whenever getAll produced a key set, even if none matched the prefix, in
				// which case it commits an empty edit.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns at once and does the work later on the main thread, because banners, dialogs and
	 * activity starts need that thread while the GCM callback runs on a background one.
	 * isPendingNotif true means the payload was stored earlier, not just received. In that case no
	 * sound plays, and the banner kinds open the target profile directly. A bundle from
	 * getPendingNotifData fits here, since it carries the same keys the push had.
	 */
	public static void handlePushNotif(final Context context, final Bundle data, final boolean isPendingNotif)
	{
		if(context == null || data == null) {return;}
        // Even with zero delay, the runnable runs only when the main looper reaches it, so a
        // caller already on the main thread finishes its current work first.
        final Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
		        uiHandlePushNotif(context, data, isPendingNotif);
			}
		}, 0);
	}

	/**
	 * Handles one payload in two stages: an optional sound first, then either a system
	 * notification when isAppRunning is false, or in-app handling keyed on "kind" when the client
	 * reports allInfoReady. If the app is running but allInfoReady is false, only the sound stage
	 * has an effect.
	 */
	private static void uiHandlePushNotif(final Context context, final Bundle data, final boolean isPendingNotif)
	{
		if(context == null || data == null)
		{
			return;
		}
		final String sound = data.getString("sound");
		final String alert = data.getString("alert");
		final String kind = data.getString("kind");
		
		// Sound plays only for a freshly received push with a non-empty "sound" value; a stored
		// payload replayed later stays silent.
		if(!CUtil.isEmptyString(sound) && !isPendingNotif)
		{
			if("chat".equals(kind))
			{
				// For chat, the received-message clip is skipped only while the app is visible and
				// some chat match id is set; which match it is isn't compared here.
				if(!isAppRunning(context) || CClient.getInstance().getChattingMatchId() == null)
				{
					CUtil.playAudio(R.raw.meet_msg_received);
				}
			}
			else
			{
				// Other kinds choose the clip by the prefix of the sound value, tested in this
				// order. For example, "meet_like_x" plays meet_like, and a value matching no
				// prefix plays nothing.
				if(sound.startsWith("meet_chat"))
				{
					CUtil.playAudio(R.raw.meet_chat);
				}
				else if(sound.startsWith("meet_match"))
				{
					CUtil.playAudio(R.raw.meet_match);
				}
				else if(sound.startsWith("meet_request"))
				{
					CUtil.playAudio(R.raw.meet_request);
				}
				else if(sound.startsWith("meet_answer"))
				{
					CUtil.playAudio(R.raw.meet_answer);
				}
				else if(sound.startsWith("meet_like"))
				{
					CUtil.playAudio(R.raw.meet_like);
				}
			}
		}
		
		if(!isAppRunning(context))
		{
			final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
			// Vibration and lights are added only when the push asked for a sound, and the
			// vibration pattern only while the ringer is in vibrate mode.
			if(!CUtil.isEmptyString(sound))
			{
				AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if(audio != null)
				{
					if(audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
					{
						notifBuilder.setVibrate(new long[] {500, 200, 300, 200, 100, 100, 100, 100});
					}
				}
				// The light blinks red, 3000 ms on and 3000 ms off.
				notifBuilder.setLights(Color.RED, 3000, 3000);
			}
			// With an empty or missing "alert", no notification is posted at all, although the
			// sound above may already have played.
			if(!CUtil.isEmptyString(alert))
			{
				Intent intent = new Intent();
				intent.setClass(context, CGateActivity.class);
				// If CGateActivity is already in the task, the activities above it are closed and
				// it receives the intent instead of a second copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Tapping the notification delivers the payload keys, such as "kind" and
				// "host_user_id", as string extras to CGateActivity.
				setNotificationExtras(data, intent);

				// Using the current time in milliseconds, cast to int, as the notification id
				// makes each push a separate notification instead of replacing the last one.
				// The cast keeps only the low 32 bits, so the id can be negative. The id is also
				// the PendingIntent's request code, so each notification keeps its own extras.
				int notifId = (int) System.currentTimeMillis();
				// FLAG_UPDATE_CURRENT puts this intent's extras into any matching PendingIntent,
				// so the tap always carries this push's payload.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				Resources resources = context.getResources();
				int height = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
				int width = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
				// The launcher icon is decoded and scaled to the system's large-icon size; false
				// turns off filtering during the scale.
				Bitmap largeIconBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.mipmap.meet_app_icon), width, height, false);

				notifBuilder.setContentIntent(pendingIntent);
				notifBuilder.setSmallIcon(R.drawable.meet_toast_heart);
				notifBuilder.setLargeIcon(largeIconBitmap);
				notifBuilder.setContentTitle(context.getString(R.string.coovilmeet));
				notifBuilder.setContentText(alert);
				notifBuilder.setAutoCancel(true);
				// setDefaults(0) turns off the platform's default sound, vibration and lights, so
				// only the settings above apply, and any audio comes from the playAudio calls
				// earlier.
				notifBuilder.setDefaults(0);
				notifBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

				NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				if(notifManager != null)
				{
					// The same id serves as notification id and request code, which ties each
					// shown notification to its own tap intent.
					notifManager.notify(notifId, notifBuilder.build());
				}
			}
		}
		else if (CClient.getInstance().allInfoReady)
		{
			// The foreground activity hosts the banner and serves as context for the broadcasts
			// and profile starts. With none, the payload is dropped.
			final Activity activity = CUtil.getCurrentActivity();
			if(activity != null)
			{
				// These flags collect results from the kind branches, so the marks broadcast and
				// the pending-data cleanup each run once, after the chain.
				boolean needToUpdateMarks = false;
				boolean needToSetGetInfoTokens = false;
				
				DbSetting dbSetting = CData.getInstance().getSetting();
				// The branches write flags into dbSetting, so all in-app handling is skipped while
				// no setting row is loaded. dbBrief may be null and is checked wherever it is
				// used.
				if(dbSetting != null)
				{
					DbBrief dbBrief = CData.getInstance().getBrief();
					// Kind handling needs a non-empty kind and a live CMainActivity instance;
					// otherwise nothing below runs.
					if(!CUtil.isEmptyString(kind) && CMainActivity.getWeakSharedInstance() != null)
					{
						// host_user_id is read once for every kind. Branches that use it check it
						// for null and parse it with Long.valueOf, which throws
						// NumberFormatException on non-numeric text.
						final String hostUserId = data.getString("host_user_id", null);
						// Both promotion kinds need alert text and a host id. Only plain
						// "promotion" sets the promotions and meets marks; the preview just shows
						// its message.
						if((kind.equals("promotion") || kind.equals("promotion_preview")) &&
								!CUtil.isEmptyString(alert) && hostUserId != null)
						{
							needToSetGetInfoTokens = true;
							if(kind.equals("promotion") && dbBrief != null)
							{
								dbBrief.markPromotions = true;
								dbBrief.markMeets = true;
								dbBrief.save();
								needToUpdateMarks = true;
							}
							// A replayed stored payload opens the host's profile straight away. A
							// current CProfileActivity is finished first, so the new profile
							// replaces it instead of piling on top.
							if(isPendingNotif)
							{
								if(activity instanceof CProfileActivity)
								{
									activity.finish();
								}
								CProfileActivity.showProfileActivity(activity, null, Long.valueOf(hostUserId));
							}
							else
							{
								// The banner icon is 20 dp square with 16 dp of padding, both
								// converted to pixels for this activity's density.
								int toastIconSize = CUtil.pxFromDp(activity, 20f);
								final Style toastStyle = new Style.Builder()
										.setFontName("HelveticaNeue.ttf")
										.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT)
										.setTextSize(14)
										.setTextColor(android.R.color.white)
										.setBackgroundColor(R.color.global_tint_color)
										.setImageResource(R.drawable.meet_btn_loudspeaker)
										.setImageSize(toastIconSize, toastIconSize)
										.setImageScaleType(ImageView.ScaleType.FIT_XY)
										.setPaddingInPixels(CUtil.pxFromDp(activity, 16f)).build();
								// Banners stay up for 6000 ms. From API 21, the top margin moves
								// them down by the status bar height.
								final Configuration.Builder crtBuilder = new Configuration.Builder().setDuration(6000);
								if (Build.VERSION.SDK_INT >= 21)
								{
									crtBuilder.setTopMargin(CUtil.getStatusBarHeight(activity));
								}
								final Crouton crouton = Crouton.makeText(activity, alert, toastStyle);
								crouton.setConfiguration(crtBuilder.build());
								// Tapping the banner hides it and opens a dialog with the alert
								// text and a button to the host profile. The current activity is
								// fetched again at tap time, because the one captured earlier may
								// no longer be in front.
								crouton.setOnClickListener(new CSingleClickListener()
								{
									@Override
									public void onSingleClick(View view)
									{
										crouton.hide();
										final Activity activity = CUtil.getCurrentActivity();
										if (activity != null)
										{
											CAlertView alertView = new CAlertView(activity, R.drawable.meet_btn_loudspeaker,
													ContextCompat.getColor(activity, R.color.global_tint_color),
													Color.WHITE);
											// A tap outside the dialog dismisses it, without
											// opening the profile.
											alertView.setShouldDismissOnTapOutside(true);
											alertView.setTitle(null, alert);
											String userInformation = activity.getString(R.string.view_profile);
											alertView.addButton(userInformation, new CSingleClickListener()
											{
												@Override
												public void onSingleClick(View view)
												{
													Activity activity = CUtil.getCurrentActivity();
													if (activity != null)
													{
														if (activity instanceof CProfileActivity)
														{
															activity.finish();
														}
														// The host id is parsed only when the button is
														// tapped, using the value captured when the push
														// arrived.
														CProfileActivity.showProfileActivity(activity, null, Long.valueOf(hostUserId));
													}
												}
											});
											alertView.addCloseButton(activity.getString(R.string.dismiss));
											alertView.show();
										}
									}
								});
								crouton.show();
							}
						}
						else if(kind.equals("like"))
						{
							// A like needs the host id, the guest id and at least one part of the
							// guest's name; otherwise nothing is shown or broadcast.
							final String guestUserId = data.getString("guest_user_id", null);
							String guestUserFirstName = data.getString("guest_user_first_name", null);
							String guestUserLastName = data.getString("guest_user_last_name", null);
							if(hostUserId != null && guestUserId != null && (guestUserFirstName != null || guestUserLastName != null))
							{
								needToSetGetInfoTokens = true;
								if(isPendingNotif)
								{
									if(activity instanceof CProfileActivity)
									{
										activity.finish();
									}
									// Stored like payloads open the guest's profile, the same user
									// the banner below names and links to.
									CProfileActivity.showProfileActivity(activity, null, Long.valueOf(guestUserId));
								}
								else
								{
									String hostUserProfileVidS3 = data.getString("host_user_profile_vid_s3", null);
									// The photo or video wording depends only on whether
									// host_user_profile_vid_s3 is empty; the guest's full name
									// fills the format string.
									final String alertMsg = String.format(activity.getString(
											CUtil.isEmptyString(hostUserProfileVidS3) ?
											R.string.n_likes_your_photo : R.string.n_likes_your_video),
											CUtil.getFullName(activity, guestUserFirstName, guestUserLastName));
	
									int toastIconSize = CUtil.pxFromDp(activity, 20f);
									final Style toastStyle = new Style.Builder()
											.setFontName("HelveticaNeue.ttf")
											.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT)
											.setTextSize(14)
											.setTextColor(android.R.color.white)
											.setBackgroundColor(R.color.global_tint_color)
											.setImageResource(R.drawable.meet_toast_heart)
											.setImageSize(toastIconSize, toastIconSize)
											.setImageScaleType(ImageView.ScaleType.FIT_XY)
											.setPaddingInPixels(CUtil.pxFromDp(activity, 16f)).build();
									final Configuration.Builder crtBuilder = new Configuration.Builder().setDuration(6000);
									if (Build.VERSION.SDK_INT >= 21)
									{
										crtBuilder.setTopMargin(CUtil.getStatusBarHeight(activity));
									}
									final Crouton crouton = Crouton.makeText(activity, alertMsg, toastStyle);
									crouton.setConfiguration(crtBuilder.build());
									crouton.setOnClickListener(new CSingleClickListener()
									{
										@Override
										public void onSingleClick(View view)
										{
											crouton.hide();
											Activity activity = CUtil.getCurrentActivity();
											if (activity != null)
											{
												if (activity instanceof CProfileActivity)
												{
													activity.finish();
												}
	                                            CProfileActivity.showProfileActivity(activity, null, Long.valueOf(guestUserId));
											}
										}
									});
									crouton.show();
								}
								// The broadcast goes out for both fresh and stored likes and
								// carries both ids as longs.
								Intent intent = new Intent("notifNewLike");
								intent.putExtra("hostUserId", Long.valueOf(hostUserId));
								intent.putExtra("guestUserId", Long.valueOf(guestUserId));
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
							}
						}
						else if(kind.equals("answer"))
						{
							// Answers use the same checks and the same target as likes, the
							// guest's profile and name, but with a smile icon.
							final String guestUserId = data.getString("guest_user_id", null);
							final String guestUserFirstName = data.getString("guest_user_first_name", null);
							String guestUserLastName = data.getString("guest_user_last_name", null);
							if(hostUserId != null && guestUserId != null && (guestUserFirstName != null || guestUserLastName != null))
							{
								needToSetGetInfoTokens = true;
								if(isPendingNotif)
								{
									if(activity instanceof CProfileActivity)
									{
										activity.finish();
									}
	                                CProfileActivity.showProfileActivity(activity, null, Long.valueOf(guestUserId));
								}
								else
								{
									final String alertMsg = String.format(activity.getString(R.string.n_answerd_your_questions),
											CUtil.getFullName(activity, guestUserFirstName, guestUserLastName));

									int toastIconSize = CUtil.pxFromDp(activity, 20f);
									final Style toastStyle = new Style.Builder()
											.setFontName("HelveticaNeue.ttf")
											.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT)
											.setTextSize(14)
											.setTextColor(android.R.color.white)
											.setBackgroundColor(R.color.global_tint_color)
											.setImageResource(R.drawable.meet_toast_smile)
											.setImageSize(toastIconSize, toastIconSize)
											.setImageScaleType(ImageView.ScaleType.FIT_XY)
											.setPaddingInPixels(CUtil.pxFromDp(activity, 16f)).build();
									final Configuration.Builder crtBuilder = new Configuration.Builder().setDuration(6000);
									if (Build.VERSION.SDK_INT >= 21)
									{
										crtBuilder.setTopMargin(CUtil.getStatusBarHeight(activity));
									}
									final Crouton crouton = Crouton.makeText(activity, alertMsg, toastStyle);
									crouton.setConfiguration(crtBuilder.build());
									crouton.setOnClickListener(new CSingleClickListener()
									{
										@Override
										public void onSingleClick(View view)
										{
											crouton.hide();
											Activity activity = CUtil.getCurrentActivity();
											if (activity != null)
											{
												if (activity instanceof CProfileActivity)
												{
													activity.finish();
												}
	                                            CProfileActivity.showProfileActivity(activity, null, Long.valueOf(guestUserId));
											}
										}
									});
									crouton.show();
								}
								// Sent for both fresh and stored answers once the id and name
								// checks pass.
								Intent intent = new Intent("notifNewAnswer");
								intent.putExtra("hostUserId", Long.valueOf(hostUserId));
								intent.putExtra("guestUserId", Long.valueOf(guestUserId));
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
							}
						}
						else if(kind.equals("match_req"))
						{
							// A match request always sets the requests mark and
							// needToGetMyReqInfo. The broadcast and the retention event also need
							// match_req_id.
							String matchReqId = data.getString("match_req_id", null);
							if(dbBrief != null)
							{
								dbBrief.markRequests = true;
								dbBrief.save();
								needToUpdateMarks = true;
							}
							dbSetting.needToGetMyReqInfo = true;
							dbSetting.save();
							if(matchReqId != null)
							{
								needToSetGetInfoTokens = true;
								Intent intent = new Intent("notifNewMatchReq");
								intent.putExtra("matchReqId", Long.valueOf(matchReqId));
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
								// The bundle's text form is passed as the retention event's
								// parameter.
								IgawAdbrix.retention("new_match_req", data.toString());
							}
						}
						else if(kind.equals("match"))
						{
							// A match always sets the matches mark and requests a refetch of both
							// request and match info, even when ids are missing.
							String matchReqId = data.getString("match_req_id", null);
							String matchId = data.getString("match_id", null);
							String guestUserId = data.getString("guest_user_id", null);
							Long myUserId = CClient.getInstance().getMyUserId();
							if(dbBrief != null)
							{
								dbBrief.markMatchs = true;
								dbBrief.save();
								needToUpdateMarks = true;
							}
							dbSetting.needToGetMyReqInfo = true;
							dbSetting.needToGetMyMatchInfo = true;
							dbSetting.save();
							if(matchReqId != null && matchId != null && hostUserId != null && guestUserId != null && myUserId != null)
							{
								needToSetGetInfoTokens = true;
								// The opponent is whichever of host and guest is not this user.
								// For example, with my id 7, host "7" and guest "9" give 9, while
								// host "3" gives 3.
								Long opponentUserId = myUserId.equals(Long.valueOf(hostUserId)) ? Long.valueOf(guestUserId) : Long.valueOf(hostUserId);
								// Only an already cached user row is updated; no row is created
								// when none exists.
								DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", opponentUserId).executeSingle();
								if(dbUser != null)
								{
									dbUser.matchReqStatus = "Accepted";
									dbUser.save();
								}
								Intent intent = new Intent("notifNewMatch");
								intent.putExtra("matchReqId", Long.valueOf(matchReqId));
								intent.putExtra("matchId", Long.valueOf(matchId));
								intent.putExtra("opponentUserId", opponentUserId);
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
								IgawAdbrix.retention("new_match", data.toString());
							}
						}
						else if(kind.equals("match_del"))
						{
							String matchId = data.getString("match_id", null);
							// A deleted match always sets needToGetMyMatchInfo; the broadcast
							// needs match_id.
							dbSetting.needToGetMyMatchInfo = true;
							dbSetting.save();
							if(matchId != null)
							{
								needToSetGetInfoTokens = true;
								Intent intent = new Intent("notifDelMatch");
								intent.putExtra("matchId", Long.valueOf(matchId));
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
							}
						}
						else if(kind.equals("chat"))
						{
							String matchId = data.getString("match_id", null);
							String chatId = data.getString("chat_id", null);
							Long chattingMatchId = CClient.getInstance().getChattingMatchId();
							dbSetting.needToGetMyMatchInfo = true;
							dbSetting.save();
							if(matchId != null && chatId != null)
							{
								needToSetGetInfoTokens = true;
								// The matches mark is raised unless the open chat is this match.
								// For example, while chatting in match 12, a push for "12" sets no
								// mark, but one for "15" does.
								if(dbBrief != null && (chattingMatchId == null || !chattingMatchId.equals(Long.valueOf(matchId))))
								{
									dbBrief.markMatchs = true;
									dbBrief.save();
									needToUpdateMarks = true;
								}
								Intent intent = new Intent("notifNewChat");
								intent.putExtra("matchId", Long.valueOf(matchId));
								intent.putExtra("chatId", Long.valueOf(chatId));
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
							}
						}
						else if(kind.equals("chat_read"))
						{
							// Unlike the other kinds, a read receipt counts as handled even when
							// its ids are missing, so stored data is cleared either way.
							needToSetGetInfoTokens = true;
							String matchId = data.getString("match_id", null);
							String lastChatTime = data.getString("last_chat_time", null);
							if(matchId != null && lastChatTime != null)
							{
								Intent intent = new Intent("notifReadChat");
								intent.putExtra("matchId", Long.valueOf(matchId));
								// lastChatTime is forwarded as the raw string, not parsed.
								intent.putExtra("lastChatTime", lastChatTime);
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
							}
						}
						else if(kind.equals("new_user"))
						{
							final String guestUserId = data.getString("guest_user_id", null);
							String hostUserFirstName = data.getString("host_user_first_name", null);
							String hostUserLastName = data.getString("host_user_last_name", null);
							String hostUserCityName = data.getString("host_user_city_name", null);
							String hostUserSubCityName = data.getString("host_user_sub_city_name", null);
							// new_user needs a non-null city name and at least one name part, in
							// addition to both ids.
							if(hostUserId != null && (hostUserFirstName != null || hostUserLastName != null) && hostUserCityName != null && guestUserId != null)
							{
								needToSetGetInfoTokens = true;
								// The cached host row, if any, gets forceUpate set and is saved;
								// no row is created when none is cached.
								DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", Long.valueOf(hostUserId)).executeSingle();
								if(dbUser != null)
								{
									dbUser.forceUpate = true;
									dbUser.save();
								}
								if(isPendingNotif)
								{
									if(activity instanceof CProfileActivity)
									{
										activity.finish();
									}
	                                CProfileActivity.showProfileActivity(activity, null, Long.valueOf(hostUserId));
								}
								else
								{
									final String alertMsg;
			
									final String fullName = CUtil.getFullName(activity, hostUserFirstName, hostUserLastName);
									// The city is non-null here but may be empty. An empty city
									// gives the name-only text, a city with an empty sub-city
									// gives the two-value text, and both present give the
									// three-value text.
									if(!CUtil.isEmptyString(hostUserCityName))
									{
										if(!CUtil.isEmptyString(hostUserSubCityName))
										{
											alertMsg = String.format(activity.getString(R.string.n_has_joined_service3),
													fullName, hostUserCityName, hostUserSubCityName);
										}
										else
										{
											alertMsg = String.format(activity.getString(R.string.n_has_joined_service2),
													fullName, hostUserCityName);
										}
									}
									else
									{
										alertMsg = String.format(activity.getString(R.string.n_has_joined_service1),
												fullName);
									}
			
									int toastIconSize = CUtil.pxFromDp(activity, 20f);
									final Style toastStyle = new Style.Builder()
											.setFontName("HelveticaNeue.ttf")
											.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT)
											.setTextSize(14)
											.setTextColor(android.R.color.white)
											.setBackgroundColor(R.color.global_tint_color)
											.setImageResource(R.drawable.meet_toast_smile)
											.setImageSize(toastIconSize, toastIconSize)
											.setImageScaleType(ImageView.ScaleType.FIT_XY)
											.setPaddingInPixels(CUtil.pxFromDp(activity, 16f)).build();
									final Configuration.Builder crtBuilder = new Configuration.Builder().setDuration(6000);
									if (Build.VERSION.SDK_INT >= 21)
									{
										crtBuilder.setTopMargin(CUtil.getStatusBarHeight(activity));
									}
									final Crouton crouton = Crouton.makeText(activity, alertMsg, toastStyle);
									crouton.setConfiguration(crtBuilder.build());
									crouton.setOnClickListener(new CSingleClickListener()
									{
										@Override
										public void onSingleClick(View view)
										{
											crouton.hide();
											Activity activity = CUtil.getCurrentActivity();
											if (activity != null)
											{
												if (activity instanceof CProfileActivity)
												{
													activity.finish();
												}
	                                            CProfileActivity.showProfileActivity(activity, null, Long.valueOf(hostUserId));
											}
										}
									});
									crouton.show();
								}
								Intent intent = new Intent("notifNewUser");
								intent.putExtra("hostUserId", Long.valueOf(hostUserId));
								intent.putExtra("guestUserId", Long.valueOf(guestUserId));
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
							}
						}
						else if(kind.equals("featured_user"))
						{
							final String guestUserId = data.getString("guest_user_id", null);
							String hostUserFirstName = data.getString("host_user_first_name", null);
							String hostUserLastName = data.getString("host_user_last_name", null);
							Long myUserId = CClient.getInstance().getMyUserId();
							// featured_user needs host, guest and this user's own id; the names
							// are optional.
							if(hostUserId != null && guestUserId != null && myUserId != null)
							{
								needToSetGetInfoTokens = true;
								DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", Long.valueOf(hostUserId)).executeSingle();
								if(dbUser != null)
								{
									dbUser.forceUpate = true;
									dbUser.save();
								}
								if(isPendingNotif)
								{
									if(activity instanceof CProfileActivity)
									{
										activity.finish();
									}
	                                CProfileActivity.showProfileActivity(activity, null, Long.valueOf(hostUserId));
								}
								else
								{
									final String alertMsg;
									// When this user is the featured host, or no name was sent,
									// the generic text without a name is used; otherwise the
									// message names the host.
									if(myUserId.equals(Long.valueOf(hostUserId)) || (hostUserFirstName == null && hostUserLastName == null))
									{
										alertMsg = activity.getString(R.string.has_featured);
									}
									else
									{
										alertMsg = String.format(activity.getString(R.string.has_featured_other),
												CUtil.getFullName(activity, hostUserFirstName, hostUserLastName));
									}
			
									int toastIconSize = CUtil.pxFromDp(activity, 20f);
									final Style toastStyle = new Style.Builder()
											.setFontName("HelveticaNeue.ttf")
											.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT)
											.setTextSize(14)
											.setTextColor(android.R.color.white)
											.setBackgroundColor(R.color.global_tint_color)
											.setImageResource(R.drawable.meet_toast_smile)
											.setImageSize(toastIconSize, toastIconSize)
											.setImageScaleType(ImageView.ScaleType.FIT_XY)
											.setPaddingInPixels(CUtil.pxFromDp(activity, 16f)).build();
									final Configuration.Builder crtBuilder = new Configuration.Builder().setDuration(6000);
									if (Build.VERSION.SDK_INT >= 21)
									{
										crtBuilder.setTopMargin(CUtil.getStatusBarHeight(activity));
									}
									final Crouton crouton = Crouton.makeText(activity, alertMsg, toastStyle);
									crouton.setConfiguration(crtBuilder.build());
									crouton.setOnClickListener(new CSingleClickListener()
									{
										@Override
										public void onSingleClick(View view)
										{
											crouton.hide();
											Activity activity = CUtil.getCurrentActivity();
											if (activity != null)
											{
												if (activity instanceof CProfileActivity)
												{
													activity.finish();
												}
	                                            CProfileActivity.showProfileActivity(activity, null, Long.valueOf(hostUserId));
											}
										}
									});
									crouton.show();
								}
								Intent intent = new Intent("notifFeaturedUser");
								intent.putExtra("hostUserId", Long.valueOf(hostUserId));
								intent.putExtra("guestUserId", Long.valueOf(guestUserId));
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
							}
						}
						else if(kind.equals("profile_pic"))
						{
							final String guestUserId = data.getString("guest_user_id", null);
							String hostUserFirstName = data.getString("host_user_first_name", null);
							String hostUserLastName = data.getString("host_user_last_name", null);
							String hostUserHasVideo = data.getString("host_user_has_video", null);
							// host_user_has_video must be present. Only the exact string "true"
							// picks the video wording; any other value, such as "True", picks the
							// picture wording.
							if(hostUserId != null && (hostUserFirstName != null || hostUserLastName != null) &&
									hostUserHasVideo != null && guestUserId != null)
							{
								needToSetGetInfoTokens = true;
								DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", Long.valueOf(hostUserId)).executeSingle();
								if(dbUser != null)
								{
									dbUser.forceUpate = true;
									dbUser.save();
								}
								if(isPendingNotif)
								{
									if(activity instanceof CProfileActivity)
									{
										activity.finish();
									}
	                                CProfileActivity.showProfileActivity(activity, null, Long.valueOf(hostUserId));
								}
								else
								{
									final String alertMsg;
			
									final String fullName = CUtil.getFullName(activity, hostUserFirstName, hostUserLastName);
									if (hostUserHasVideo.equals("true"))
									{
										alertMsg = String.format(activity.getString(R.string.n_changed_profile_vid), fullName);
									}
									else
									{
										alertMsg = String.format(activity.getString(R.string.n_changed_profile_pic), fullName);
									}
			
									int toastIconSize = CUtil.pxFromDp(activity, 20f);
									final Style toastStyle = new Style.Builder()
											.setFontName("HelveticaNeue.ttf")
											.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT)
											.setTextSize(14)
											.setTextColor(android.R.color.white)
											.setBackgroundColor(R.color.global_tint_color)
											.setImageResource(R.drawable.meet_toast_smile)
											.setImageSize(toastIconSize, toastIconSize)
											.setImageScaleType(ImageView.ScaleType.FIT_XY)
											.setPaddingInPixels(CUtil.pxFromDp(activity, 16f)).build();
									final Configuration.Builder crtBuilder = new Configuration.Builder().setDuration(6000);
									if (Build.VERSION.SDK_INT >= 21)
									{
										crtBuilder.setTopMargin(CUtil.getStatusBarHeight(activity));
									}
									final Crouton crouton = Crouton.makeText(activity, alertMsg, toastStyle);
									crouton.setConfiguration(crtBuilder.build());
									crouton.setOnClickListener(new CSingleClickListener()
									{
										@Override
										public void onSingleClick(View view)
										{
											crouton.hide();
											Activity activity = CUtil.getCurrentActivity();
											if (activity != null)
											{
												if (activity instanceof CProfileActivity)
												{
													activity.finish();
												}
	                                            CProfileActivity.showProfileActivity(activity, null, Long.valueOf(hostUserId));
											}
										}
									});
									crouton.show();
								}
								Intent intent = new Intent("notifProfilePic");
								intent.putExtra("hostUserId", Long.valueOf(hostUserId));
								intent.putExtra("guestUserId", Long.valueOf(guestUserId));
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
							}
						}
					}
				}
				// One updateMarks broadcast covers every mark set in the branches above.
				if(needToUpdateMarks)
				{
					Intent intent = new Intent("updateMarks");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}
				// A handled notification no longer needs to be kept for later
				if(needToSetGetInfoTokens)
				{
					removePendingNotifData();
				}
			}
		}
	}
	
	/**
	 * Counts the app as running when its current activity can show things. No current activity
	 * means not running, a CBaseActivity counts only when it is both alive and visible, and any
	 * other activity type counts as running.
	 */
	private static boolean isAppRunning(Context context)
	{
		boolean isAppRunning;
		if (CUtil.getCurrentActivity() == null)
		{
			isAppRunning = false;
		}
		else if (CUtil.getCurrentActivity() instanceof CBaseActivity)
		{
			CBaseActivity baseActivity = (CBaseActivity) CUtil.getCurrentActivity();
			isAppRunning = baseActivity.isAlive() && baseActivity.isVisible();
		}
		else
		{
			isAppRunning = true;
		}
		return isAppRunning;
	}
	
	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
		CUtil.logDebug("data: " + data);
		// With isPendingNotif false, a fresh push may play its sound and shows banners instead of
		// opening profiles.
		handlePushNotif(getApplicationContext(), data, false);
	}
}
