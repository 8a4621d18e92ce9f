/*
 * Runs the profile tab: it shows the user's own picture or GIF, intro text and mark views, opens
 * the profile, quiz and settings screens, and replaces the profile media. A photo goes from camera
 * or picker to a square crop, one S3 upload and a user/set call. A video goes from camera or
 * picker through three FFmpeg runs (a still, a trimmed re-encode and a GIF), then three parallel
 * S3 uploads and one user/set call. Each step starts the next from its own async callback and
 * passes data only through the fragment's fields, which cleanupUploading clears. The isUploading
 * flag locks the video tile from uploadStarted until uploadFinished, which on success runs from a
 * Glide listener once the new image has loaded.
 */
package com.belmerel.meet.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.baoyz.actionsheet.ActionSheet;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CFFMpegMgr;
import com.belmerel.meet.CMiscTypes;
import com.belmerel.meet.CPrefs;
import com.belmerel.meet.CS3Mgr;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.activity.CBaseActivity;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CProfileActivity;
import com.belmerel.meet.activity.CQuizsActivity;
import com.belmerel.meet.activity.CSettingActivity;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlUserGetOk;
import com.belmerel.meet.xml.XmlUserGetParam;
import com.belmerel.meet.xml.XmlUserSetOk;
import com.belmerel.meet.xml.XmlUserSetParam;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

/**
 * A fragment representing me.
 */
public class CMeFrag extends CBaseFrag {

	/**
	 * Public base for the permission request codes below, which come back through
	 * onRequestPermissionsResult; 11001 to 11003 stay apart from the activity request codes used
	 * with startActivityForResult.
	 */
	public final static int REQUEST_CODE_BASE = 11000;
	/**
	 * onActivityResult handles the result of the crop screen, started with
	 * CropImage.start(activity, this), under this code, so it must match the code that screen
	 * returns with.
	 */
	private final static int CROP_IMAGE_REQUEST_CODE = 203;
	/**
	 * Activity request codes; onActivityResult reroutes the two camera codes to the matching pick
	 * codes, so camera and picker share one path.
	 */
	private final static int TAKE_PHOTO_REQUEST_CODE = 20;
	private final static int PICK_PHOTO_REQUEST_CODE = 21;
	private final static int TAKE_VIDEO_REQUEST_CODE = 22;
	private final static int PICK_VIDEO_REQUEST_CODE = 23;
	/**
	 * Each permission code tells onRequestPermissionsResult which click to replay once the dialog
	 * closes.
	 */
	public final static int REQUEST_CODE_CLICK_VIDEO_VIEWGROUP = REQUEST_CODE_BASE + 1;
	public final static int REQUEST_CODE_CLICK_TAKE_VIDEO_BUTTON = REQUEST_CODE_BASE + 2;
	public final static int REQUEST_CODE_CLICK_TAKE_PHOTO_BUTTON = REQUEST_CODE_BASE + 3;

	/**
	 * onResume compares this with the current setting, so a toggled setting forces
	 * updateProfilePic even when the user row is unchanged.
	 */
	private boolean gifAnimation;//cache gif animation from DbSetting
	private ViewGroup profile_viewgroup;
	private ImageView profilepic_imageview;
	/**
	 * Glide targets of the running loads, kept so resetProfilePic can cancel them with
	 * Glide.clear; null when nothing is loading into that view.
	 */
	private Target target_profilepic_imageview;
	private ImageView profilegif_imageview;
	private Target target_profilegif_imageview;
	private ViewGroup profileintrotext_viewgroup;
	private TextView profileintrotext_textview;
	private TextView viewprofile_textview;

	private ViewGroup video_viewgroup;
	private TextView videotitle_textview;
	private TextView videodesc_textview;
	private ViewGroup videovital_viewgroup;
	private ViewGroup videouploading_viewgroup;
	private AVLoadingIndicatorView videouploading_indicatorview;
	private ViewGroup quiz_viewgroup;
	private TextView quiztitle_textview;
	private TextView quizdesc_textview;
	private ViewGroup quizvital_viewgroup;
	private ViewGroup setting_viewgroup;
	private TextView settingtitle_textview;
	private TextView settingdesc_textview;

	/**
	 * localModTime of the user row last rendered by onResume; null forces the first refresh, and a
	 * different value means the row changed and the title is rebuilt.
	 */
	private Double userLocalModTime;
	/**
	 * Set just before the camera opens; cleanupUploading passes it to CUtil to remove media store
	 * images and videos from that time on, then nulls it.
	 */
	private Date cameraBeginTime;
	/**
	 * Tells which flow the current result belongs to; the crop result only starts an upload while
	 * isPickingPhoto is true.
	 */
	private boolean isPickingPhoto;
	private boolean isPickingVideo;
	/**
	 * Temporary files and URIs of one run; cleanupUploading deletes the file behind each non-null
	 * URI and nulls all of them.
	 */
	private Uri takenPhotoUri;
	private Uri croppedPhotoUri;
	private Uri takenVideoUri;
	private Uri selectedVideoUri;
	private String selectedVideoFilePath;
	private Uri generatedPicUri;
	private String generatedPicFilePath;
	private Uri generatedGifUri;
	private String generatedGifFilePath;
	private Uri generatedVidUri;
	private String generatedVidFilePath;
	/**
	 * Chosen once per run and reused for every upload and for the S3 paths sent to user/set, so
	 * the uploaded files and the stored paths agree.
	 */
	private String uploadRegionName;
	private String uploadProfileColor;
	/**
	 * Upload file names are also matched with endsWith against the stored S3 paths in
	 * updateProfilePic to tell when the new media has loaded.
	 */
	private String uploadProfilePicFileName;
	private String uploadProfileGifFileName;
	private String uploadProfileVidFileName;
	/**
	 * True from uploadStarted to uploadFinished; it blocks the upload sheet and the onResume
	 * redraw while a run is in progress.
	 */
	private boolean isUploading;
	// Step1
	private String srcVideoMime;
	/**
	 * uploadVideoStep1 sets it from milliseconds by integer division; 0 means the length was
	 * absent or under one second, and step 3 then trims.
	 */
	private Long srcVideoDuration;//seconds
	/**
	 * Display size, already swapped for 90 or 270 degree rotation; steps 2 to 4 pick their scale
	 * filters from it.
	 */
	private Long srcVideoWidth, srcVideoHeight;
	/**
	 * Set in uploadVideoStep3 to the length of the re-encoded clip; step 4 trims the GIF only when
	 * this exceeds the GIF length.
	 */
	private Long generatedVideoDuration;//seconds

	//Step5
	private boolean profilePicUploaded, profileGifUploaded, profileVidUploaded;

	/**
	 * Both hold null turned into an empty string, so onResume treats a null and an empty stored
	 * field as equal; null here means nothing has been drawn yet.
	 */
	private String lastProfilePicS3;//caching DbUser field values of last version
	private String lastIntroText;//caching DbUser field values of last version

	// *********************************************************************************************
	// CSingleClickListener
	// *********************************************************************************************

	private CSingleClickListener onClickListener = new CSingleClickListener() {
		// Every callback acts only while weakFrag.get() still returns the fragment and reads its
		// views through that reference.
		private final WeakReference<CMeFrag> weakFrag = new WeakReference<>(CMeFrag.this);

		@Override
		public void onSingleClick(View v) {
			if (weakFrag.get() != null) {
				CMeFrag frag = weakFrag.get();
				Activity activity = frag.getActivity();
				// The picture area and the view-profile text both open the user's own profile.
				if (v == frag.profile_viewgroup || v == frag.viewprofile_textview) {
					CProfileActivity.showProfileActivity(activity, frag, CClient.getInstance().getMyUserId());
				} else if (v == frag.video_viewgroup) {
					frag.onClickVideoViewGroup();
				} else if (v == frag.videovital_viewgroup) {
					// A missing own user row goes to CApp.handleDataInconsistency instead of the
					// alert. The subtitle lists each failed check; with faceDetected and isSafe
					// both false it is the face text, a blank line, then the isSafe text.
					DbUser dbUser = CData.getInstance().getMe();
					if (dbUser == null) {
						CApp.handleDataInconsistency(activity);
					} else {
						String subTitle = null;
						if (!CUtil.safeBool(dbUser.faceDetected)) {
							subTitle = activity.getString(R.string.upload_profile_video_vital_face);
						}
						if (!CUtil.safeBool(dbUser.isSafe)) {
							if (subTitle == null) {
								subTitle = activity.getString(R.string.upload_profile_video_vital_safe);
							} else {
								subTitle = String.format("%s\n\n%s",
										subTitle,
										activity.getString(R.string.upload_profile_video_vital_safe)
								);
							}
						}

						Integer iconResId = R.drawable.meet_alert_vital;
						Integer themeColor = ContextCompat.getColor(activity, R.color.alertview_negative_color);
						CAlertView alertView = new CAlertView(activity, iconResId, themeColor, Color.WHITE);
						alertView.setShouldDismissOnTapOutside(true);
						alertView.setTitle(activity.getString(R.string.upload_profile_video_vital), subTitle);
						// The alert's button opens the same upload sheet as tapping the video
						// tile.
						alertView.addButton(activity.getString(R.string.upload_profile_video), new CSingleClickListener() {
							@Override
							public void onSingleClick(View v) {
								if (weakFrag.get() != null) {
									weakFrag.get().onClickVideoViewGroup();
								}
							}
						});
						alertView.show();
					}
				} else if (v == frag.quiz_viewgroup) {
					Intent intent = new Intent(activity, CQuizsActivity.class);
					activity.startActivity(intent);
					CQuizsActivity.overridePendingTransition(activity, true);
				} else if (v == frag.quizvital_viewgroup) {
					// Shown when checkVital found no quiz hosted by this user; its button opens
					// the quiz list with autoAddQuiz set.
					Integer iconResId = R.drawable.meet_alert_vital;
					Integer themeColor = ContextCompat.getColor(activity, R.color.alertview_negative_color);
					CAlertView alertView = new CAlertView(activity, iconResId, themeColor, Color.WHITE);
					alertView.setShouldDismissOnTapOutside(true);
					alertView.setTitle(null, activity.getString(R.string.set_up_quiz_vital));
					alertView.addButton(activity.getString(R.string.add_quiz), new CSingleClickListener() {
						@Override
						public void onSingleClick(View v) {
							if (weakFrag.get() != null) {
								Activity activity = weakFrag.get().getActivity();
								Intent intent = new Intent(activity, CQuizsActivity.class);
								intent.putExtra("autoAddQuiz", true);
								activity.startActivity(intent);
								CQuizsActivity.overridePendingTransition(activity, true);
							}
						}
					});
					alertView.show();
				} else if (v == frag.setting_viewgroup) {
					Intent intent = new Intent(activity, CSettingActivity.class);
					activity.startActivity(intent);
					CSettingActivity.overridePendingTransition(activity, true);
				}
			}
		}
	};

	// *********************************************************************************************
	// Internal
	// *********************************************************************************************

	private void getMyUserInfo() {
		// Fetches the user's own record with user/get. On success the cleared needToGetMyUserInfo
		// flag and the record are saved in one ActiveAndroid transaction, so both writes persist
		// or neither does.
		final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);

		XmlUserGetParam xmlUserGetParam = new XmlUserGetParam();
		xmlUserGetParam.userId = CClient.getInstance().getMyUserId();
		CClient.getInstance().callAPI("user/get", xmlUserGetParam, XmlUserGetOk.class,
				new CClient.CallApiListener() {
					@Override
					public void onApiOk(Object xmlApiOk) {
						Assert.assertNotNull(xmlApiOk);

						if (weakFrag.get() != null) {
							DbSetting dbSetting = CData.getInstance().getSetting();
							Assert.assertNotNull(dbSetting);
							XmlUserGetOk xmlUserGetOk = (XmlUserGetOk)xmlApiOk;
							ActiveAndroid.beginTransaction();
							try {
								dbSetting.needToGetMyUserInfo = false;
								dbSetting.save();
								CData.getInstance().saveUserGetOk(xmlUserGetOk);
								ActiveAndroid.setTransactionSuccessful();
							} finally {
								ActiveAndroid.endTransaction();
							}
							// Running onResume directly redraws the tab from the saved row;
							// needToGetMyUserInfo is now false, so it does not fetch again.
							weakFrag.get().onResume();
						}
					}
				},
				false, false);
	}

	/**
	 * Shows the video mark when the profile lacks a picture path, a detected face or the isSafe
	 * flag. Shows the quiz mark when no DbQuiz row has this user as host. It then broadcasts
	 * updateMarks locally so other receivers refresh their marks.
	 */
	private void checkVital() {
		DbUser dbUser = CData.getInstance().getMe();
		if (dbUser == null) {
			CApp.handleDataInconsistency(getActivity());
		} else {
			if (CUtil.isEmptyString(dbUser.profilePicS3) ||
					CUtil.safeBool(dbUser.faceDetected) == false ||
					CUtil.safeBool(dbUser.isSafe) == false) {
				this.videovital_viewgroup.setVisibility(View.VISIBLE);
			} else {
				this.videovital_viewgroup.setVisibility(View.GONE);
			}
			// executeSingle returns null when no row matches, which is the case the quiz mark
			// flags.
			DbQuiz dbQuiz = new Select().from(DbQuiz.class).where("hostUserId = ?", dbUser.userId).executeSingle();
			this.quizvital_viewgroup.setVisibility(dbQuiz != null ? View.GONE : View.VISIBLE);
			// let listeners refresh their vital marks
			Intent intent = new Intent("updateMarks");
			LocalBroadcastManager.getInstance(CApp.getInstance()).sendBroadcast(intent);
		}
	}

	/**
	 * Empties both image views and paints the background before a new load or while an upload is
	 * pending; the old targets are cleared first so a late load cannot draw over the reset.
	 */
	private void resetProfilePic(String profileColor) {
		CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
		if (this.target_profilepic_imageview != null) {
			Glide.clear(this.target_profilepic_imageview);
			this.target_profilepic_imageview = null;
		}
		this.profilepic_imageview.setImageDrawable(null);
		if (this.target_profilegif_imageview != null) {
			Glide.clear(this.target_profilegif_imageview);
			this.target_profilegif_imageview = null;
		}
		this.profilegif_imageview.setImageDrawable(null);
		// A null or empty color falls back to the default resource; any other string must be in a
		// form Color.parseColor accepts, or it throws IllegalArgumentException.
		int bgColor = CUtil.isEmptyString(profileColor) ?
			ContextCompat.getColor(getActivity(), R.color.default_profile_color) : Color.parseColor(profileColor);
		this.profile_viewgroup.setBackgroundColor(bgColor);
	}

	/**
	 * Rebuilds the profile area from the stored user row: it resets to the profile color, loads
	 * the GIF when one exists and the GIF setting is on, loads the still picture when one exists,
	 * and sets the intro text. The load listeners also end an upload: when the image whose stored
	 * path ends with the uploaded file name loads or fails, uploadFinished runs. The GIF listener
	 * does this when a GIF is shown, otherwise the picture listener does, so only one load ends
	 * the run.
	 */
	private void updateProfilePic() {
		CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
		final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);

		DbSetting dbSetting = CData.getInstance().getSetting();
		Assert.assertNotNull(dbSetting);
		DbUser dbUser = CData.getInstance().getMe();
		if (dbUser == null) {
			CApp.handleDataInconsistency(getActivity());
		} else {
			resetProfilePic(dbUser.profileColor);
			// A GIF needs both a stored path and the setting; for example, a video profile with
			// the setting off shows only its still picture.
			boolean gifEnabled = !CUtil.isEmptyString(dbUser.profileGifS3) && CUtil.safeBool(dbSetting.gifAnimation);
			if (gifEnabled) {
				String url = CS3Mgr.getInstance().getCfUsrUri(dbUser.profileGifS3);
				DrawableRequestBuilder builder = Glide.with(getActivity())
						.load(url)
						.diskCacheStrategy(DiskCacheStrategy.SOURCE);
				builder.listener(new RequestListener() {
					@Override
					public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
						// Both outcomes count: once the stored path is the freshly uploaded GIF, a
						// failed load ends the uploading state just as a good one does, and the
						// tile is unlocked.
						if (weakFrag.get() != null &&
								weakFrag.get().uploadProfileGifFileName != null &&
								dbUser.profileGifS3 != null &&
								dbUser.profileGifS3.endsWith(weakFrag.get().uploadProfileGifFileName) == true
						) {
							weakFrag.get().uploadFinished();
						}
						// Returning false leaves the error or the resource to Glide's default
						// handling; the listener only observes.
						return false;
					}

					@Override
					public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
						if (weakFrag.get() != null &&
								weakFrag.get().uploadProfileGifFileName != null &&
								dbUser.profileGifS3 != null &&
								dbUser.profileGifS3.endsWith(weakFrag.get().uploadProfileGifFileName) == true
						) {
							weakFrag.get().uploadFinished();
						}
						return false;
					}
				});
				this.target_profilegif_imageview = builder.into(this.profilegif_imageview);
			}

			if (!CUtil.isEmptyString(dbUser.profilePicS3)) {
				String url = CS3Mgr.getInstance().getCfUsrUri(dbUser.profilePicS3);
				DrawableRequestBuilder builder = Glide.with(getActivity())
						.load(url)
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.crossFade();
				// Copied into a final local for the listener; while a GIF is loading, the GIF
				// listener ends the upload instead.
				final boolean isGifEnabled = gifEnabled;
				builder.listener(new RequestListener() {
					@Override
					public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
						if (weakFrag.get() != null &&
								isGifEnabled == false &&
								weakFrag.get().uploadProfilePicFileName != null &&
								dbUser.profilePicS3 != null &&
								dbUser.profilePicS3.endsWith(weakFrag.get().uploadProfilePicFileName) == true
						) {
							weakFrag.get().uploadFinished();
						}
						return false;
					}

					@Override
					public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
						if (weakFrag.get() != null &&
								isGifEnabled == false &&
								weakFrag.get().uploadProfilePicFileName != null &&
								dbUser.profilePicS3 != null &&
								dbUser.profilePicS3.endsWith(weakFrag.get().uploadProfilePicFileName) == true
						) {
							weakFrag.get().uploadFinished();
						}
						return false;
					}
				});
				// into returns the target kept for the next Glide.clear in resetProfilePic.
				this.target_profilepic_imageview = builder.into(this.profilepic_imageview);
			}

			// An empty intro hides the strip with INVISIBLE, which keeps its space in the layout.
			if (CUtil.isEmptyString(dbUser.introText)) {
				this.profileintrotext_textview.setText(null);
				this.profileintrotext_viewgroup.setVisibility(View.INVISIBLE);
			} else {
				this.profileintrotext_textview.setText(dbUser.introText);
				this.profileintrotext_viewgroup.setVisibility(View.VISIBLE);
			}

			// These remembered values let onResume skip a redraw when neither field changed.
			this.lastProfilePicS3 = dbUser.profilePicS3 != null ? dbUser.profilePicS3 : "";
			this.lastIntroText = dbUser.introText != null ? dbUser.introText : "";
		}
	}

	/**
	 * Deletes the temporary files this run made and nulls all per-run state, including the three
	 * upload flags, so the next run starts fresh. Each deletion checks for null first, so a second
	 * call deletes nothing more. It leaves isUploading, the picking flags and uploadRegionName as
	 * they are.
	 */
	private void cleanupUploading() {
		if (this.cameraBeginTime != null) {
			CUtil.deleteImagesFromMediaStore(getActivity(), this.cameraBeginTime);
			CUtil.deleteVideosFromMediaStore(getActivity(), this.cameraBeginTime);
			this.cameraBeginTime = null;
		}
		if (this.takenPhotoUri != null) {
			CUtil.deleteFile(getActivity(), this.takenPhotoUri);
			this.takenPhotoUri = null;
		}
		if (this.croppedPhotoUri != null) {
			CUtil.deleteFile(getActivity(), this.croppedPhotoUri);
			this.croppedPhotoUri = null;
		}
		if (this.takenVideoUri != null) {
			CUtil.deleteFile(getActivity(), this.takenVideoUri);
			this.takenVideoUri = null;
		}
		if (this.generatedVidUri != null) {
			CUtil.deleteFile(getActivity(), this.generatedVidUri);
			this.generatedVidUri = null;
		}
		if (this.generatedPicUri != null) {
			CUtil.deleteFile(getActivity(), this.generatedPicUri);
			this.generatedPicUri = null;
		}
		if (this.generatedGifUri != null) {
			CUtil.deleteFile(getActivity(), this.generatedGifUri);
			this.generatedGifUri = null;
		}
		// selectedVideoUri is only forgotten, not deleted: from the picker it points at the user's
		// own video, and a camera video is removed through takenVideoUri.
		this.selectedVideoUri = null;
		this.selectedVideoFilePath = null;
		this.generatedVidFilePath = null;
		this.generatedPicFilePath = null;
		this.generatedGifFilePath = null;
		this.uploadProfileColor = null;
		this.uploadProfilePicFileName = null;
		this.uploadProfileVidFileName = null;
		this.uploadProfileGifFileName = null;
		this.srcVideoMime = null;
		this.srcVideoDuration = null;
		this.srcVideoWidth = null;
		this.srcVideoHeight = null;
		this.generatedVideoDuration = null;
		this.profilePicUploaded = this.profileGifUploaded = this.profileVidUploaded = false;
	}

	/**
	 * A second call while uploading changes nothing. Otherwise it locks the video tile, swaps its
	 * texts to the uploading strings, hides the video mark and shows the spinner.
	 */
	private void uploadStarted() {
		if (this.isUploading == false) {
			this.isUploading = true;
			this.video_viewgroup.setClickable(false);
			this.videotitle_textview.setTextColor(Color.parseColor("#9C9C9C"));
			this.videotitle_textview.setText(R.string.uploading_profile_video);
			this.videodesc_textview.setText(R.string.uploading_profile_video_desc);
			this.videovital_viewgroup.setVisibility(View.GONE);
			this.videouploading_viewgroup.setVisibility(View.VISIBLE);
			this.videouploading_indicatorview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only while uploading, so every path that ends a run (Glide listeners, failure
	 * callbacks, cancelled transfers) can call it and only the first one restores the tile. It
	 * then clears the run's files and state and refreshes the marks.
	 */
	private void uploadFinished() {
		if (this.isUploading == true) {
			this.isUploading = false;
			this.video_viewgroup.setClickable(true);
			this.videotitle_textview.setTextColor(ContextCompat.getColor(getActivity(), R.color.global_tint_color));
			this.videotitle_textview.setText(R.string.upload_profile_video);
			// The literal 10 fills the placeholder in upload_profile_video_desc, the same text
			// onViewCreated sets.
			this.videodesc_textview.setText(String.format(getActivity().getString(R.string.upload_profile_video_desc), String.valueOf(10)));
			this.videouploading_viewgroup.setVisibility(View.GONE);
			this.videouploading_indicatorview.setVisibility(View.INVISIBLE);
			this.cleanupUploading();
			this.checkVital();
		}
	}

	/**
	 * Photo path after cropping: if no file exists behind photoUri, nothing happens and no upload
	 * state is set. Otherwise it picks a region, the average color and a fresh jpg name, shows the
	 * color at once and uploads; a completed transfer continues in uploadPicStep2.
	 */
	private void uploadPicStep1(Uri photoUri) {
		final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);

		if (photoUri != null) {
			String photoFilePath = CUtil.getFilePathFromUri(getActivity(), photoUri);
			File photoFile = new File(photoFilePath);
			if (photoFile.exists() == true) {
				uploadStarted();
				this.uploadRegionName = CS3Mgr.getInstance().getBestRegionName();
				// The average color is both the background shown now and the profileColor later
				// sent to user/set.
				this.uploadProfileColor = CUtil.getAverageColor(getActivity(), photoUri);
				this.uploadProfilePicFileName = CUtil.getFileName(CClient.getInstance().getMyUserId(), "jpg");
				resetProfilePic(this.uploadProfileColor);
				TransferObserver observer = CS3Mgr.getInstance().upload(this.uploadRegionName, this.uploadProfilePicFileName, photoUri);
				observer.setTransferListener(new TransferListener() {
					@Override
					public void onStateChanged(int id, TransferState state) {
						if (weakFrag.get() != null) {
							// Only terminal states are handled: COMPLETED continues, while
							// CANCELED and FAILED end the run and redraw the stored profile;
							// FAILED also shows a network alert.
							if (state == TransferState.COMPLETED) {
								weakFrag.get().uploadPicStep2();
							} else if (state == TransferState.CANCELED) {
								weakFrag.get().uploadFinished();
								weakFrag.get().updateProfilePic();
							} else if (state == TransferState.FAILED) {
								weakFrag.get().uploadFinished();
								weakFrag.get().updateProfilePic();
								Activity activity = weakFrag.get().getActivity();
								String alertTitle = activity.getString(R.string.network_error);
								String alertMessage = activity.getString(R.string.no_response_from_server);
								CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_ERROR);
								alertView.setShouldDismissOnTapOutside(true);
								alertView.setTitle(alertTitle, alertMessage);
								alertView.addCloseButton(activity.getString(R.string.dismiss));
								alertView.show();
							}
						}

					}

					@Override
					public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
					}

					@Override
					public void onError(int id, Exception ex) {
						// This callback only logs; it does not end the run.
						CUtil.logException(ex);
					}
				});
			}
		}
	}

	/**
	 * Registers the uploaded picture by sending its S3 path and color with empty video and GIF
	 * paths. On success the response is saved in one transaction and the profile redrawn. The
	 * uploading state then ends from the picture's Glide listener when no GIF is enabled.
	 */
	private void uploadPicStep2() {
		final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);

		XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
		xmlUserSetParam.profileColor = this.uploadProfileColor;
		xmlUserSetParam.profilePicS3 = CS3Mgr.getInstance().getS3Path(this.uploadRegionName, this.uploadProfilePicFileName);
		xmlUserSetParam.profileVidS3 = "";
		xmlUserSetParam.profileGifS3 = "";
		CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class,
				new CClient.CallApiListener() {
					@Override
					public void onApiOk(Object xmlApiOk) {
						Assert.assertNotNull(xmlApiOk);

						if (weakFrag.get() != null) {
							XmlUserSetOk xmlUserSetOk = (XmlUserSetOk)xmlApiOk;
							ActiveAndroid.beginTransaction();
							try {
								CData.getInstance().saveUserSetOk(xmlUserSetOk);
								ActiveAndroid.setTransactionSuccessful();
							} finally {
								ActiveAndroid.endTransaction();
							}
							weakFrag.get().updateProfilePic();
							weakFrag.get().checkVital();
						}
					}

					@Override
					public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
						if (weakFrag.get() != null) {
							// API errors and transport failures both end the run and fall back to
							// the stored profile.
							weakFrag.get().uploadFinished();
							weakFrag.get().updateProfilePic();
						}
						return false;
					}

					@Override
					public boolean onFailure() {
						if (weakFrag.get() != null) {
							weakFrag.get().uploadFinished();
							weakFrag.get().updateProfilePic();
						}
						return false;
					}
				},
				false, false);
	}

	/**
	 * Common exit for video errors: it ends the run, restores the stored profile and shows an
	 * error alert. Before uploadStarted, uploadFinished does nothing, so only the redraw and the
	 * alert take effect.
	 */
	private void uploadVideoFailed() {
		this.uploadFinished();
		this.updateProfilePic();
		String title = getActivity().getString(R.string.operation_failed);
		String subTitle = getActivity().getString(R.string.video_processing_error);
		CAlertView alertView = new CAlertView(getActivity(), CAlertView.STYLE_ERROR);
		alertView.setShouldDismissOnTapOutside(true);
		alertView.setTitle(title, subTitle);
		alertView.addCloseButton(getActivity().getString(R.string.dismiss));
		alertView.show();
	}

	/**
	 * Prepares a video run: fresh names for the three uploads, three temp files for FFmpeg output
	 * with their paths, and the source's MIME type, length and display size. Any part that cannot
	 * be created ends in uploadVideoFailed before FFmpeg runs.
	 */
	private void uploadVideoStep1() {
		final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);

		FFmpeg ffmpeg = CFFMpegMgr.getInstance().getFFmpeg();
		if (ffmpeg == null) {
			uploadVideoFailed();
		} else {
			Long userId = CClient.getInstance().getMyUserId();
			if (userId == null) {
				CApp.handleDataInconsistency(getActivity());
			} else {
				this.uploadRegionName = CS3Mgr.getInstance().getBestRegionName();
				// All three names are built from the same user id; their endings are later matched
				// against the stored S3 paths.
				this.uploadProfilePicFileName = CUtil.getFileName(userId, "jpg");
				this.uploadProfileVidFileName = CUtil.getFileName(userId, "mp4");
				this.uploadProfileGifFileName = CUtil.getFileName(userId, "gif");
				this.generatedVidUri = CUtil.getTempFileUri(getActivity(), "mp4");
				this.generatedPicUri = CUtil.getTempFileUri(getActivity(), "jpg");
				this.generatedGifUri = CUtil.getTempFileUri(getActivity(), "gif");
				if (this.generatedVidUri == null || this.generatedPicUri == null || this.generatedGifUri == null) {
					uploadVideoFailed();
				} else {
					this.generatedVidFilePath = CUtil.getFilePathFromUri(getActivity(), this.generatedVidUri);
					this.generatedPicFilePath = CUtil.getFilePathFromUri(getActivity(), this.generatedPicUri);
					this.generatedGifFilePath = CUtil.getFilePathFromUri(getActivity(), this.generatedGifUri);
					if (this.generatedVidFilePath == null || this.generatedPicFilePath == null || this.generatedGifFilePath == null) {
						uploadVideoFailed();
					} else {
						// Uploading is shown only once all output paths are in place.
						uploadStarted();
						MediaMetadataRetriever mediaInfoGetter = CUtil.getMediaInfoGetter(getActivity(), this.selectedVideoUri);
						String mime = CUtil.getMediaInfoString(mediaInfoGetter, MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
						Long duration = CUtil.getMediaInfoLong(mediaInfoGetter, MediaMetadataRetriever.METADATA_KEY_DURATION);
						Long videoWidth = CUtil.getMediaInfoLong(mediaInfoGetter, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
						Long videoHeight = CUtil.getMediaInfoLong(mediaInfoGetter, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
						Long rotation = CUtil.getMediaInfoLong(mediaInfoGetter, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
						// The retriever is released right after the reads; each value may be null
						// when its key is absent, and gets a default below.
						if (mediaInfoGetter != null) {
							try {
								mediaInfoGetter.release();
							} catch (IOException e) {
								CUtil.logException(e);
							}
						}
						mime = mime != null ? mime : "";
						// Absent values become 0 or empty, so the comparisons in later steps never
						// meet null; a 0 length later forces a trim in step 3.
						duration = duration != null ? duration : 0;
						videoWidth = videoWidth != null ? videoWidth : 0;
						videoHeight = videoHeight != null ? videoHeight : 0;
						CUtil.logDebug("uploadVideoStep1 videoWidth:" + videoWidth + " videoHeight:" + videoHeight);
						// Rotation metadata of 90 or 270 means the frames are stored sideways, so
						// width and height are swapped to the displayed size; a 1920x1080
						// recording with rotation 90 becomes 1080x1920 and is treated as portrait.
						if (rotation != null && (rotation == 90 || rotation == 270)) {
							Long temp = videoWidth;
							videoWidth = videoHeight;
							videoHeight = temp;
						}
						this.srcVideoMime = mime;
						// METADATA_KEY_DURATION is in milliseconds; integer division keeps whole
						// seconds, so 12999 ms becomes 12.
						this.srcVideoDuration = duration / 1000;
						this.srcVideoWidth = videoWidth;
						this.srcVideoHeight = videoHeight;
						CUtil.logDebug("uploadVideoStep1 rotation:" + (rotation == null ? "null" : rotation) + " srcVideoWidth:" + this.srcVideoWidth + " srcVideoHeight:" + this.srcVideoHeight);
						// From a video to generate a pic
						uploadVideoStep2();
					}
				}
			}
		}
	}

	/**
	 * First FFmpeg run: writes one frame of the source to generatedPicFilePath as a square image.
	 * The shorter side is scaled to max, -2 keeps the other side in ratio at an even size, and
	 * crop keeps a centred max by max square. For example, with max 540 a 1920x1080 source becomes
	 * 960x540 and the crop keeps the middle 540x540.
	 */
	private void uploadVideoStep2() {
		final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);

		FFmpeg ffmpeg = CFFMpegMgr.getInstance().getFFmpeg();
		if (ffmpeg == null) {
			CApp.handleDataInconsistency(getActivity());
		} else {
			// grab the first frame as a square picture
			int max = Math.max(CConfig.UPLOAD_PROFILE_PIC_WIDTH, CConfig.UPLOAD_PROFILE_PIC_HEIGHT);
			String scale;
			if (srcVideoWidth > srcVideoHeight) {
				scale = String.format("scale=-2:%d", max);
			} else if (srcVideoWidth < srcVideoHeight) {
				scale = String.format("scale=%d:-2", max);
			} else {
				scale = String.format("scale=%d:%d", max, max);
			}

			ArrayList<String> cmdList = new ArrayList<>();
			cmdList.add("-i");
			cmdList.add(this.selectedVideoFilePath);

			// -vframes 1 together with -f image2 writes a single still image.
			cmdList.add("-vframes");
			cmdList.add("1");
			cmdList.add("-f");
			cmdList.add("image2");

			cmdList.add("-vf");
			cmdList.add(String.format("%s:flags=lanczos,crop=%d:%d", scale, max, max));

			// -y lets FFmpeg overwrite the output path without asking.
			cmdList.add("-y");
			cmdList.add(this.generatedPicFilePath);

			CUtil.logDebug("uploadVideoStep2 ffmpeg cmdList " + cmdList.toString());
			try {
				// execute runs in the background: onSuccess chains to the next step and onFailure
				// ends the run. An exception thrown while starting it also ends the run.
				ffmpeg.execute(cmdList.toArray(new String[0]), new ExecuteBinaryResponseHandler() {

					@Override
					public void onStart() {
						CUtil.logDebug("uploadVideoStep2 ffmpeg onStart");
					}

					@Override
					public void onProgress(String progress) {
						CUtil.logDebug("uploadVideoStep2 ffmpeg onProgress " + (progress != null ? progress : ""));
					}

					@Override
					public void onFailure(String message) {
						CUtil.logDebug("uploadVideoStep2 ffmpeg onFailure " + (message != null ? message : ""));
						if (weakFrag.get() != null) {
							weakFrag.get().uploadVideoFailed();
						}
					}

					@Override
					public void onSuccess(String message) {
						CUtil.logDebug("uploadVideoStep2 ffmpeg onSuccess " + (message != null ? message : ""));
						if (weakFrag.get() != null) {
							// The average color of the extracted frame becomes the run's profile
							// color and is shown at once, as in the photo path.
							weakFrag.get().uploadProfileColor = CUtil.getAverageColor(weakFrag.get().getActivity(), weakFrag.get().generatedPicUri);
							weakFrag.get().resetProfilePic(weakFrag.get().uploadProfileColor);
							weakFrag.get().uploadVideoStep3();
						}
					}

					@Override
					public void onFinish() {
						CUtil.logDebug("uploadVideoStep2 ffmpeg onFinish");
					}
				});
			} catch (Exception e) {
				CUtil.logException(e);
				uploadVideoFailed();
			}
		}
	}

	/**
	 * Second FFmpeg run: re-encodes the source into generatedVidUri with the baseline profile at
	 * level 3.1, +faststart to put the header at the front for playback while downloading, and the
	 * fastest preset.
	 */
	private void uploadVideoStep3() {
		final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);

		FFmpeg ffmpeg = CFFMpegMgr.getInstance().getFFmpeg();
		if (ffmpeg == null) {
			CApp.handleDataInconsistency(getActivity());
		} else {
			// re-encode the video, cut to the maximum length
			ArrayList<String> cmdList = new ArrayList<>();

			cmdList.add("-i");
			cmdList.add(this.selectedVideoFilePath);// selectedVideoFilePath is confirmed not null

			// A known length within MAX_VIDEO_LENGTH keeps the whole clip. A length of 0 or a
			// longer one is cut from the start; with a limit of 15, a 25 second source gets -ss
			// 00:00:00 -t 00:00:15 and generatedVideoDuration 15.
			if (this.srcVideoDuration != 0 && this.srcVideoDuration <= CConfig.MAX_VIDEO_LENGTH) {
				this.generatedVideoDuration = this.srcVideoDuration;
			} else {
				cmdList.add("-ss");
				cmdList.add("00:00:00");
				cmdList.add("-t");
				cmdList.add(String.format("00:00:%02d", CConfig.MAX_VIDEO_LENGTH));
				this.generatedVideoDuration = new Long(CConfig.MAX_VIDEO_LENGTH);
			}

			cmdList.add("-profile:v");
			cmdList.add("baseline");

			cmdList.add("-level");
			cmdList.add("3.1");

			// Landscape is scaled to a height of 480, portrait to a width of 480. Sources that are
			// already 640x480 or 480x640 skip the filter. Square sources are always scaled to a
			// height of 480.
			if (srcVideoWidth > srcVideoHeight) {
				// The -2 keeps the aspect ratio at an even size, so a 1280x960 source becomes
				// 640x480.
				if (this.srcVideoWidth != 640 || this.srcVideoHeight != 480) {
					cmdList.add("-vf");
					cmdList.add("scale=-2:480");
				}
			} else if (srcVideoWidth < srcVideoHeight) {
				if (this.srcVideoWidth != 480 || this.srcVideoHeight != 640) {
					cmdList.add("-vf");
					cmdList.add("scale=480:-2");
				}
			} else {
				cmdList.add("-vf");
				cmdList.add("scale=-2:480");
			}

			cmdList.add("-movflags");
			cmdList.add("+faststart");

			cmdList.add("-preset");
			cmdList.add("ultrafast");

			cmdList.add("-y");
			// The output path is resolved again from the URI; step 1 resolved generatedVidFilePath
			// from the same URI.
			cmdList.add(CUtil.getFilePathFromUri(getActivity(), this.generatedVidUri));// generatedVidUri is confirmed not null

			CUtil.logDebug("uploadVideoStep3 ffmpeg cmdList " + cmdList.toString());

			try {
				ffmpeg.execute(cmdList.toArray(new String[0]), new ExecuteBinaryResponseHandler() {

					@Override
					public void onStart() {
						CUtil.logDebug("uploadVideoStep3 ffmpeg onStart");
					}

					@Override
					public void onProgress(String progress) {
						CUtil.logDebug("uploadVideoStep3 ffmpeg onProgress " + (progress != null ? progress : ""));
					}

					@Override
					public void onFailure(String message) {
						CUtil.logDebug("uploadVideoStep3 ffmpeg onFailure " + (message != null ? message : ""));
						if (weakFrag.get() != null) {
							weakFrag.get().uploadVideoFailed();
						}
					}

					@Override
					public void onSuccess(String message) {
						CUtil.logDebug("uploadVideoStep3 ffmpeg onSuccess " + (message != null ? message : ""));
						if (weakFrag.get() != null) {
							weakFrag.get().uploadVideoStep4();
						}
					}

					@Override
					public void onFinish() {
						CUtil.logDebug("uploadVideoStep3 ffmpeg onFinish");
					}
				});
			} catch (Exception e) {
				CUtil.logException(e);
				uploadVideoFailed();
			}
		}
	}

	/**
	 * Third FFmpeg run: builds the GIF from the re-encoded video rather than the source, at
	 * UPLOAD_PROFILE_GIF_FPS, scaled and centre-cropped to a square as in step 2.
	 */
	private void uploadVideoStep4() {
		final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);

		FFmpeg ffmpeg = CFFMpegMgr.getInstance().getFFmpeg();
		if (ffmpeg == null) {
			CApp.handleDataInconsistency(getActivity());
		} else {
			// turn the start of the generated video into a square gif
			int max = Math.max(CConfig.UPLOAD_PROFILE_GIF_WIDTH, CConfig.UPLOAD_PROFILE_GIF_HEIGHT);
			String scale;
			if (srcVideoWidth > srcVideoHeight) {
				scale = String.format("scale=-2:%d", max);
			} else if (srcVideoWidth < srcVideoHeight) {
				scale = String.format("scale=%d:-2", max);
			} else {
				scale = String.format("scale=%d:%d", max, max);
			}

			ArrayList<String> cmdList = new ArrayList<>();
			cmdList.add("-i");
			cmdList.add(this.generatedVidFilePath);// generatedVidFilePath is confirmed not null

			// Only a clip longer than UPLOAD_PROFILE_GIF_LENGTH is cut; generatedVideoDuration is
			// the value step 3 set, so step 3 must have run first.
			if (this.generatedVideoDuration > CConfig.UPLOAD_PROFILE_GIF_LENGTH) {
				cmdList.add("-ss");
				cmdList.add("00:00:00");
				cmdList.add("-t");
				cmdList.add(String.format("00:00:%02d", CConfig.UPLOAD_PROFILE_GIF_LENGTH));
			}

			cmdList.add("-vf");
			// fps drops frames to the target rate before scale, so fewer frames are scaled; -r
			// then sets the output rate to the same value.
			cmdList.add(String.format("fps=%d,%s:flags=lanczos,crop=%d:%d", CConfig.UPLOAD_PROFILE_GIF_FPS, scale, max, max));

			cmdList.add("-r");
			cmdList.add(String.valueOf(CConfig.UPLOAD_PROFILE_GIF_FPS));

			cmdList.add("-y");
			cmdList.add(this.generatedGifFilePath);// generatedGifFilePath is confirmed not null

			CUtil.logDebug("uploadVideoStep4 ffmpeg cmdList " + cmdList.toString());

			try {
				ffmpeg.execute(cmdList.toArray(new String[0]), new ExecuteBinaryResponseHandler() {

					@Override
					public void onStart() {
						CUtil.logDebug("uploadVideoStep4 ffmpeg onStart");
					}

					@Override
					public void onProgress(String progress) {
						CUtil.logDebug("uploadVideoStep4 ffmpeg onProgress " + (progress != null ? progress : ""));
					}

					@Override
					public void onFailure(String message) {
						CUtil.logDebug("uploadVideoStep4 ffmpeg onFailure " + (message != null ? message : ""));
						if (weakFrag.get() != null) {
							weakFrag.get().uploadVideoFailed();
						}
					}

					@Override
					public void onSuccess(String message) {
						CUtil.logDebug("uploadVideoStep4 ffmpeg onSuccess " + (message != null ? message : ""));
						if (weakFrag.get() != null) {
							weakFrag.get().uploadVideoStep5();
						}
					}

					@Override
					public void onFinish() {
						CUtil.logDebug("uploadVideoStep4 ffmpeg onFinish");
					}
				});
			} catch (Exception e) {
				CUtil.logException(e);
				uploadVideoFailed();
			}
		}
	}

	/**
	 * Uploads the picture, GIF and video at once. Each transfer has its own listener that sets its
	 * flag on completion and then hands the state to baseListener.
	 */
	private void uploadVideoStep5() {
		CUtil.logDebug("uploadVideoStep5");
		final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);

		CS3Mgr s3Mgr = CS3Mgr.getInstance();

		// Shared handling: a CANCELED or FAILED transfer ends the run, FAILED also with a network
		// alert, and COMPLETED calls uploadVideoStep6.
		final TransferListener baseListener = new TransferListener() {
			@Override
			public void onStateChanged(int id, TransferState state) {
				if (weakFrag.get() != null) {
					// uploadVideoStep6 goes on only once profilePicUploaded, profileGifUploaded, profileVidUploaded are all true,
					// so every completed transfer calls it and the last one gets through
					if (state == TransferState.COMPLETED) {
						weakFrag.get().uploadVideoStep6();
					} else if (state == TransferState.CANCELED) {
						weakFrag.get().uploadFinished();
						weakFrag.get().updateProfilePic();
					} else if (state == TransferState.FAILED) {
						weakFrag.get().uploadFinished();
						weakFrag.get().updateProfilePic();
						Activity activity = weakFrag.get().getActivity();
						String alertTitle = activity.getString(R.string.network_error);
						String alertMessage = activity.getString(R.string.no_response_from_server);
						CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_ERROR);
						alertView.setShouldDismissOnTapOutside(true);
						alertView.setTitle(alertTitle, alertMessage);
						alertView.addCloseButton(activity.getString(R.string.dismiss));
						alertView.show();
					}
				}
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
			}

			@Override
			public void onError(int id, Exception ex) {
				CUtil.logException(ex);
			}
		};

		TransferObserver observer = s3Mgr.upload(this.uploadRegionName, this.uploadProfilePicFileName, this.generatedPicUri);// generatedPicUri is confirmed not null
		observer.setTransferListener(new TransferListener() {
			@Override
			public void onStateChanged(int id, TransferState state) {
				if (weakFrag.get() != null) {
					if (state == TransferState.COMPLETED) {
						// The flag is set before baseListener runs, so the check in step 6 already
						// counts this transfer as done.
						weakFrag.get().profilePicUploaded = true;
					}
					baseListener.onStateChanged(id, state);
				}
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
			}

			@Override
			public void onError(int id, Exception ex) {
				baseListener.onError(id, ex);
			}
		});

		observer = s3Mgr.upload(this.uploadRegionName, this.uploadProfileGifFileName, this.generatedGifUri);// generatedGifUri is confirmed not null
		observer.setTransferListener(new TransferListener() {
			@Override
			public void onStateChanged(int id, TransferState state) {
				if (weakFrag.get() != null) {
					if (state == TransferState.COMPLETED) {
						weakFrag.get().profileGifUploaded = true;
					}
					baseListener.onStateChanged(id, state);
				}
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
			}

			@Override
			public void onError(int id, Exception ex) {
				baseListener.onError(id, ex);
			}
		});

		observer = s3Mgr.upload(this.uploadRegionName, this.uploadProfileVidFileName, this.generatedVidUri);// generatedVidUri is confirmed not null
		observer.setTransferListener(new TransferListener() {
			@Override
			public void onStateChanged(int id, TransferState state) {
				if (weakFrag.get() != null) {
					if (state == TransferState.COMPLETED) {
						weakFrag.get().profileVidUploaded = true;
					}
					baseListener.onStateChanged(id, state);
				}
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
			}

			@Override
			public void onError(int id, Exception ex) {
				baseListener.onError(id, ex);
			}
		});
	}

	/**
	 * Goes on only when all three flags are true; after the picture and GIF complete it returns at
	 * once, and the video's completion gets through. It sends the three S3 paths and the color
	 * with user/set. On success the row is saved and redrawn, and the GIF listener in
	 * updateProfilePic ends the run when the new GIF loads with the setting on, otherwise the
	 * picture listener does.
	 */
	private void uploadVideoStep6() {
		if (this.profilePicUploaded && this.profileGifUploaded && this.profileVidUploaded) {
			CUtil.logDebug("uploadVideoStep6");
			final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);

			CS3Mgr s3Mgr = CS3Mgr.getInstance();
			XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
			xmlUserSetParam.profileColor = this.uploadProfileColor;
			xmlUserSetParam.profilePicS3 = s3Mgr.getS3Path(this.uploadRegionName, this.uploadProfilePicFileName);
			xmlUserSetParam.profileVidS3 = s3Mgr.getS3Path(this.uploadRegionName, this.uploadProfileVidFileName);
			xmlUserSetParam.profileGifS3 = s3Mgr.getS3Path(this.uploadRegionName, this.uploadProfileGifFileName);
			CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class,
					new CClient.CallApiListener() {
						@Override
						public void onApiOk(Object xmlApiOk) {
							Assert.assertNotNull(xmlApiOk);

							if (weakFrag.get() != null) {
								XmlUserSetOk xmlUserSetOk = (XmlUserSetOk)xmlApiOk;
								ActiveAndroid.beginTransaction();
								try {
									CData.getInstance().saveUserSetOk(xmlUserSetOk);
									ActiveAndroid.setTransactionSuccessful();
								} finally {
									ActiveAndroid.endTransaction();
								}
								weakFrag.get().updateProfilePic();
								weakFrag.get().checkVital();
							}
						}

						@Override
						public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
							if (weakFrag.get() != null) {
								weakFrag.get().uploadFinished();
								weakFrag.get().updateProfilePic();
							}
							return false;
						}

						@Override
						public boolean onFailure() {
							if (weakFrag.get() != null) {
								weakFrag.get().uploadFinished();
								weakFrag.get().updateProfilePic();
							}
							return false;
						}
					},
					false, false);
		}
	}

	// *********************************************************************************************
	// Click events
	// *********************************************************************************************

	private void onClickVideoViewGroup() {
		// Ignored while uploading. Otherwise it clears what is left of an earlier run, asks once
		// for storage write permission, and then shows the sheet of upload choices.
		if (!this.isUploading) {
			this.cleanupUploading();

			final WeakReference<CMeFrag> weakFrag = new WeakReference<>(this);
			CBaseActivity activity = (CBaseActivity)getActivity();
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			// The permission is requested only when it is not held and has never been asked for.
			// The answer re-enters this method through onRequestPermissionsResult, and since the
			// pref is now set, the sheet appears whether or not it was granted.
			if (!CUtil.hasPermission(permission) && !CPrefs.get("requestedPermissionWriteExternalStorage", false)) {
				CPrefs.put("requestedPermissionWriteExternalStorage", true);
				ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, REQUEST_CODE_CLICK_VIDEO_VIEWGROUP);
			} else {
				boolean canTakePhoto = true, canChoosePhoto = true;
				permission = Manifest.permission.CAMERA;
				// Camera choices stay while the permission is held or has never been requested,
				// because tapping one can still ask for it; after one refusal they are hidden.
				if (CUtil.hasPermission(permission) || !CPrefs.get("requestedPermissionCamera", false)) {
					canTakePhoto = true;//allow the camera to be opened
				} else {
					canTakePhoto = false;
				}
				// Video choices need an FFmpeg instance that reports support, since every video
				// run goes through FFmpeg.
				boolean isFFmpegSupported = CFFMpegMgr.getInstance().getFFmpeg() != null && CFFMpegMgr.getInstance().getFFmpeg().isSupported();

				// Indices follow the order buttons are added, and unused ones stay -1, which no
				// sheet index matches; with FFmpeg but no camera the sheet is choose video 0 and
				// choose photo 1.
				int takeVideoButtonIndex = -1, chooseVideoButtonIndex = -1, takePhotoButtonIndex = -1, choosePhotoButtonIndex = -1, buttonIndex = 0;
				List<String> otherButtonTitles = new ArrayList<>();
				if (canTakePhoto && isFFmpegSupported) {
					otherButtonTitles.add(activity.getString(R.string.take_video));
					takeVideoButtonIndex = buttonIndex ++;
				}
				if (canChoosePhoto && isFFmpegSupported) {
					otherButtonTitles.add(activity.getString(R.string.choose_video));
					chooseVideoButtonIndex = buttonIndex ++;
				}
				if (canTakePhoto) {
					otherButtonTitles.add(activity.getString(R.string.take_photo));
					takePhotoButtonIndex = buttonIndex ++;
				}
				if (canChoosePhoto) {
					otherButtonTitles.add(activity.getString(R.string.choose_photo));
					choosePhotoButtonIndex = buttonIndex ++;
				}
				final int finalTakeVideoButtonIndex = takeVideoButtonIndex;
				final int finalChooseVideoButtonIndex = chooseVideoButtonIndex;
				final int finalTakePhotoButtonIndex = takePhotoButtonIndex;
				final int finalChoosePhotoButtonIndex = choosePhotoButtonIndex;

				// The literal 10 fills the placeholder of upload_profile_video_limit.
				String title = String.format(activity.getString(R.string.upload_profile_video_limit), String.valueOf(10));
				ActionSheet.createBuilder(activity, activity.getSupportFragmentManager())
						.setFont(CUtil.getHelveticaLightFont(activity))
						.setTitle(title)
						.setCancelButtonTitle(getString(R.string.cancel))
						.setOtherButtonTitles(otherButtonTitles.toArray(new String[otherButtonTitles.size()]))
						.setCancelableOnTouchOutside(true)
						.setListener(new ActionSheet.ActionSheetListener() {
							@Override
							public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
							}

							@Override
							public void onOtherButtonClick(ActionSheet actionSheet, int index) {
								if (weakFrag.get() != null) {
									if (index == finalTakeVideoButtonIndex) {
										weakFrag.get().onClickTakeVideoButton();
									} else if (index == finalChooseVideoButtonIndex) {
										weakFrag.get().onClickChooseVideoButton();
									} else if (index == finalTakePhotoButtonIndex) {
										weakFrag.get().onClickTakePhotoButton();
									} else if (index == finalChoosePhotoButtonIndex) {
										weakFrag.get().onClickChoosePhotoButton();
									}
								}
							}
						}).show();

			}
		}
	}

	/**
	 * Without camera permission it asks once and the result replays this click; if it was asked
	 * for before, the tap does nothing. With permission it records the start time for cleanup,
	 * makes a temp output URI through a FileProvider and opens the video camera.
	 */
	private void onClickTakeVideoButton() {
		String permission = Manifest.permission.CAMERA;
		if (!CUtil.hasPermission(permission)) {
			if (!CPrefs.get("requestedPermissionCamera", false)) {
				CPrefs.put("requestedPermissionCamera", true);
				ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, REQUEST_CODE_CLICK_TAKE_VIDEO_BUTTON);
			}
		} else {
			this.cameraBeginTime = new Date();
			this.takenVideoUri = CUtil.getTempFileUriWithFileProvider(getActivity(), "mp4");
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, this.takenVideoUri);
			// Quality 1 asks for high quality, and the duration limit is in seconds; it is the
			// same limit step 3 trims to.
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, CConfig.MAX_VIDEO_LENGTH);
			intent.putExtra("return-data", false);
			intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
			intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, TAKE_VIDEO_REQUEST_CODE);
		}
	}

	/**
	 * Picker for MP4 files; the result comes back as PICK_VIDEO_REQUEST_CODE, where its path must
	 * resolve for FFmpeg.
	 */
	private void onClickChooseVideoButton() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/mp4");
		intent.putExtra("return-data", false);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, PICK_VIDEO_REQUEST_CODE);
	}

	/**
	 * Same flow as onClickTakeVideoButton, with the image camera and a jpg temp file.
	 */
	private void onClickTakePhotoButton() {
		String permission = Manifest.permission.CAMERA;
		if (!CUtil.hasPermission(permission)) {
			if (!CPrefs.get("requestedPermissionCamera", false)) {
				CPrefs.put("requestedPermissionCamera", true);
				ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, REQUEST_CODE_CLICK_TAKE_PHOTO_BUTTON);
			}
		} else {
			this.cameraBeginTime = new Date();
			this.takenPhotoUri = CUtil.getTempFileUriWithFileProvider(getActivity(), "jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, this.takenPhotoUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
			intent.putExtra("return-data", false);
			intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
			intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
		}
	}

	/**
	 * Accepts any image type; the picked image is cropped before upload.
	 */
	private void onClickChoosePhotoButton() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("return-data", false);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
	}

	// *********************************************************************************************
	// Override
	// *********************************************************************************************

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.me_frag, null);
	}

	/**
	 * Binds the views, sets fonts and texts, and seeds gifAnimation from the setting so the first
	 * onResume flags a change only if the setting differs. Every tappable area is routed to the
	 * single onClickListener.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.setup(null);

		DbSetting dbSetting = CData.getInstance().getSetting();
		Assert.assertNotNull(dbSetting);
		this.gifAnimation = CUtil.safeBool(dbSetting.gifAnimation);

		this.profile_viewgroup = (ViewGroup)view.findViewById(R.id.profile_viewgroup);
		this.profilepic_imageview = (ImageView)view.findViewById(R.id.profilepic_imageview);
		this.profilegif_imageview = (ImageView)view.findViewById(R.id.profilegif_imageview);
		this.profileintrotext_viewgroup = (ViewGroup)view.findViewById(R.id.profileintrotext_viewgroup);
		this.profileintrotext_textview = (TextView)view.findViewById(R.id.profileintrotext_textview);
		this.viewprofile_textview = (TextView)view.findViewById(R.id.viewprofile_textview);
		this.video_viewgroup = (ViewGroup)view.findViewById(R.id.video_viewgroup);
		this.videotitle_textview = (TextView)view.findViewById(R.id.videotitle_textview);
		this.videodesc_textview = (TextView)view.findViewById(R.id.videodesc_textview);
		this.videovital_viewgroup = (ViewGroup)view.findViewById(R.id.videovital_viewgroup);
		this.videouploading_viewgroup = (ViewGroup)view.findViewById(R.id.videouploading_viewgroup);
		this.videouploading_indicatorview = (AVLoadingIndicatorView)view.findViewById(R.id.videouploading_indicatorview);
		this.quiz_viewgroup = (ViewGroup)view.findViewById(R.id.quiz_viewgroup);
		this.quiztitle_textview = (TextView)view.findViewById(R.id.quiztitle_textview);
		this.quizdesc_textview = (TextView)view.findViewById(R.id.quizdesc_textview);
		this.quizvital_viewgroup = (ViewGroup)view.findViewById(R.id.quizvital_viewgroup);
		this.setting_viewgroup = (ViewGroup)view.findViewById(R.id.setting_viewgroup);
		this.settingtitle_textview = (TextView)view.findViewById(R.id.settingtitle_textview);
		this.settingdesc_textview = (TextView)view.findViewById(R.id.settingdesc_textview);

		int[] viewIds = new int[]{
				R.id.profiletopleft_view,
				R.id.profiletopright_view,
				R.id.profilebottomleft_view,
				R.id.profilebottomright_view
		};
		CUtil.setViewBackgroundTint(this.profile_viewgroup, viewIds, Color.WHITE);

		Typeface typeface = CUtil.getHelveticaLightFont(getActivity());
		this.viewprofile_textview.setTypeface(typeface);
		this.videotitle_textview.setTypeface(typeface);
		this.videodesc_textview.setTypeface(typeface);
		this.quiztitle_textview.setTypeface(typeface);
		this.quizdesc_textview.setTypeface(typeface);
		this.settingtitle_textview.setTypeface(typeface);
		this.settingdesc_textview.setTypeface(typeface);
		typeface = CUtil.getHelveticaMediumFont(getActivity());
		this.profileintrotext_textview.setTypeface(typeface);
		this.profileintrotext_textview.setSelected(true);

		this.videodesc_textview.setText(String.format(getActivity().getString(R.string.upload_profile_video_desc), String.valueOf(10)));

		this.profile_viewgroup.setOnClickListener(this.onClickListener);
		this.viewprofile_textview.setOnClickListener(this.onClickListener);
		this.video_viewgroup.setOnClickListener(this.onClickListener);
		this.videovital_viewgroup.setOnClickListener(this.onClickListener);
		this.quiz_viewgroup.setOnClickListener(this.onClickListener);
		this.quizvital_viewgroup.setOnClickListener(this.onClickListener);
		this.setting_viewgroup.setOnClickListener(this.onClickListener);
	}

	/**
	 * Refreshes only while the me tab is selected, which is also when the getMyUserInfo callback's
	 * direct call has an effect. It fetches the user when the setting asks for it. While no upload
	 * runs, it resets the title when localModTime changed or the GIF setting flipped, and marks
	 * the picture for redraw when the stored picture path also changed or the setting flipped.
	 */
	@Override
	public void onResume() {
		super.onResume();

		CMainActivity activity = (CMainActivity)this.getActivity();
		if (activity.getSelectedTabIndex() == CMiscTypes.TabIndex.ME) {//it will be done only when me tab is selected

			CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " Step2");

			DbSetting dbSetting = CData.getInstance().getSetting();
			Assert.assertNotNull(dbSetting);
			if (dbSetting.needToGetMyUserInfo == true) {
				getMyUserInfo();
			}
			boolean gifAnimation = CUtil.safeBool(dbSetting.gifAnimation);
			boolean gifAnmChanged = this.gifAnimation != gifAnimation;
			this.gifAnimation = gifAnimation;
			boolean updateProfilePic = false;
			DbUser dbUser = CData.getInstance().getMe();
			if (dbUser != null) {
				if (this.isUploading == false) {
					// A row changed only in its name updates the title but keeps the picture,
					// since lastProfilePicS3 still equals the stored path.
					if (this.userLocalModTime == null || this.userLocalModTime.equals(dbUser.localModTime) == false || gifAnmChanged) {
						this.userLocalModTime = dbUser.localModTime;
						String fullName = CUtil.getFullName(getActivity(), dbUser.firstName, dbUser.lastName);
						this.navbartitle_textview.setText(fullName);
						if (this.lastProfilePicS3 == null ||
								this.lastProfilePicS3.equals(dbUser.profilePicS3 != null ? dbUser.profilePicS3 : "") == false || gifAnmChanged) {
							updateProfilePic = true;
						}
					}
					checkVital();
				}
				// This check sits outside the upload check: a null lastIntroText, or one that
				// differs from the stored text (null read as empty), forces a redraw even during
				// an upload.
				if (this.lastIntroText == null || this.lastIntroText.equals(dbUser.introText != null ? dbUser.introText : "") == false) {
					updateProfilePic = true;
				}
				if (updateProfilePic) {
					this.updateProfilePic();
				}
			}
		}
	}

	/**
	 * Removes the temporary files of an unfinished run before the fragment goes away.
	 */
	@Override
	public void onDestroy() {
		this.cleanupUploading();
		super.onDestroy();
	}

	/**
	 * Any result other than RESULT_OK, including a cancelled crop, drops the run and redraws the
	 * stored profile. Camera results are fed back in as picker results carrying the camera's file
	 * URI, so every photo passes through the crop and every video through the path check.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_OK) {
			this.cleanupUploading();
			this.updateProfilePic();
		} else if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
			Assert.assertNotNull(this.takenPhotoUri);
			this.isPickingPhoto = true;
			this.isPickingVideo = false;
			Intent newData = new Intent();
			newData.setData(takenPhotoUri);
			onActivityResult(PICK_PHOTO_REQUEST_CODE, Activity.RESULT_OK, newData);
		} else if (requestCode == PICK_PHOTO_REQUEST_CODE) {
			Assert.assertNotNull(data);
			this.isPickingPhoto = true;
			this.isPickingVideo = false;
			Uri fromUri = data.getData();
			if (fromUri == null) {
				this.cleanupUploading();
				updateProfilePic();
			} else {
				Activity activity = getActivity();
				try {
					// The crop writes a square JPEG into a fresh temp jpg at a requested
					// 1024x1024, and CropImage returns to this fragment under
					// CROP_IMAGE_REQUEST_CODE.
					this.croppedPhotoUri = CUtil.getTempFileUri(activity, "jpg");
					CropImage.activity(fromUri)
							.setActivityTitle(getString(R.string.crop_image))
							.setActivityMenuIconColor(ContextCompat.getColor(activity, R.color.global_tint_color))
							.setStrings(
									getString(R.string.rotate_counterclockwise),
									getString(R.string.rotate_clockwise),
									getString(R.string.done)
							)
							.setAllowRotation(true)
							.setAllowCounterRotation(false)
							.setGuidelines(CropImageView.Guidelines.OFF)
							.setRequestedSize(1024, 1024)
							.setAspectRatio(1, 1)
							.setFixAspectRatio(true)
							.setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
							.setOutputUri(this.croppedPhotoUri)
							.start(activity, this);
				} catch (Exception e) {
					// Any failure to start the crop ends the run and restores the stored profile.
					CUtil.logException(e);
					this.cleanupUploading();
					updateProfilePic();
				}
			}
		} else if (requestCode == CROP_IMAGE_REQUEST_CODE) {
			// The crop result is only logged; the upload reads croppedPhotoUri, the output set
			// when the crop started. A crop result that arrives while isPickingPhoto is false
			// starts nothing.
			CropImage.ActivityResult activityResult = CropImage.getActivityResult(data);
			Assert.assertNotNull(activityResult);
			CUtil.logDebug("CropImage.ActivityResult " + activityResult.toString());
			if (isPickingPhoto) {
				uploadPicStep1(this.croppedPhotoUri);
			}
		} else if (requestCode == TAKE_VIDEO_REQUEST_CODE) {
			Assert.assertNotNull(this.takenVideoUri);
			this.isPickingPhoto = false;
			this.isPickingVideo = true;
			Intent newData = new Intent();
			newData.setData(takenVideoUri);
			onActivityResult(PICK_VIDEO_REQUEST_CODE, Activity.RESULT_OK, newData);
		} else if (requestCode == PICK_VIDEO_REQUEST_CODE) {
			Assert.assertNotNull(data);
			this.isPickingPhoto = false;
			this.isPickingVideo = true;
			// The URI must resolve to a file path because FFmpeg reads the source from a path; if
			// it does not, the run is dropped.
			this.selectedVideoUri = data.getData();
			if (this.selectedVideoUri == null) {
				this.cleanupUploading();
				updateProfilePic();
			} else {
				this.selectedVideoFilePath = CUtil.getFilePathFromUri(getActivity(), this.selectedVideoUri);
				if (this.selectedVideoFilePath == null) {
					this.cleanupUploading();
					updateProfilePic();
				} else {
					uploadVideoStep1();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read, since each request asks for one permission. The storage
		// request replays the tile click whatever the answer, while the camera requests replay
		// their button only when it was granted.
		if (permissions != null && permissions.length != 0 && grantResults != null && grantResults.length != 0) {
			int grantResult = grantResults[0];
			if (requestCode == REQUEST_CODE_CLICK_VIDEO_VIEWGROUP) {
				onClickVideoViewGroup();
			} else if (requestCode == REQUEST_CODE_CLICK_TAKE_VIDEO_BUTTON) {
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					onClickTakeVideoButton();
				}
			} else if (requestCode == REQUEST_CODE_CLICK_TAKE_PHOTO_BUTTON) {
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					onClickTakePhotoButton();
				}
			}
		}
	}
}
