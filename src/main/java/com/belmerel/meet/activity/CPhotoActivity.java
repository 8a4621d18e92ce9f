/*
 * Displays one image, given as the "imageUrl" intent extra, full screen with pinch zoom, and lets
 * the user save it to the device's image media store. Saving needs the write-external-storage
 * permission, which is requested at most once. The persisted preference
 * "requestedPermissionWriteExternalStorage" records that the request was made. Once it is set and
 * the permission is still missing, the download button is hidden both on open and on tap, so the
 * user is never prompted twice. One shared click listener handles both back and download by
 * comparing the tapped view.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.belmerel.meet.CPrefs;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.tool.CSingleClickListener;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CPhotoActivity extends CBaseActivity {

    public static final int REQUEST_CODE_BASE = 11000;

    /**
     * 11000 + 1 = 11001, the code that onRequestPermissionsResult matches to resume a download.
     */
    public static final int REQUEST_CODE_CLICK_DOWNLOAD_VIEWGROUP = REQUEST_CODE_BASE + 1;

    public static void overridePendingTransition(Activity activity, boolean start) {
        Assert.assertNotNull(activity);

        if (start) {
            activity.overridePendingTransition(R.anim.fade_in_fast, R.anim.nothing);
        }
        else {
            activity.overridePendingTransition(R.anim.nothing, R.anim.fade_out_fast);
        }
    }

    private ViewGroup download_viewgroup;

    private PhotoViewAttacher photoViewAttacher;

    private PhotoView photo_imageview;

    private CSingleClickListener onClickListener = new CSingleClickListener() {

        // The weak reference is null-checked before use, so a click delivered after the activity
        // is gone is ignored.
        final WeakReference<CPhotoActivity> weakActivity = new WeakReference<>(CPhotoActivity.this);

        @Override
        public void onSingleClick(View v) {
            CPhotoActivity photoActivity = this.weakActivity.get();
            if (photoActivity != null) {
                if (v == photoActivity.navbarback_viewgroup) {
                    photoActivity.onBackPressed();
                }
                else if (v == photoActivity.download_viewgroup) {
                    photoActivity.onClickDownloadViewGroup();
                }
            }
        }
    };

    /**
     * Handles three cases. If the permission is missing and was never requested, it records the
     * request and asks, and the answer arrives in onRequestPermissionsResult. If the permission is
     * missing and was already requested, it hides the button. If the permission is granted, it
     * saves the bitmap currently shown.
     */
    private void onClickDownloadViewGroup() {
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (!CUtil.hasPermission(permission)) {
            if (!CPrefs.get("requestedPermissionWriteExternalStorage", false)) {
                // The flag is stored before the dialog appears, so even a dismissed dialog counts
                // as the one allowed request.
                CPrefs.put("requestedPermissionWriteExternalStorage", true);
                ActivityCompat.requestPermissions(this, new String[] {permission}, REQUEST_CODE_CLICK_DOWNLOAD_VIEWGROUP);
            }
            else {
                this.download_viewgroup.setVisibility(View.INVISIBLE);
            }
        }
        else {
            Drawable drawable = this.photo_imageview.getDrawable();
            // The drawable is null until Glide has delivered the image; a tap before then does
            // nothing.
            if (drawable != null) {
                Bitmap bitmap = null;
                // A drawable set directly is a BitmapDrawable; otherwise it is a Glide drawable,
                // possibly wrapped in a cross-fade transition whose top layer is the loaded image.
                if (BitmapDrawable.class.isAssignableFrom(drawable.getClass())) {
                    bitmap = ((BitmapDrawable)drawable).getBitmap();
                }
                else {
                    Drawable current = drawable.getCurrent();
                    if (current instanceof TransitionDrawable) {
                        TransitionDrawable transition = (TransitionDrawable)current;
                        // The last layer has index count minus one, so with two layers (old
                        // content and the new image) it picks index 1.
                        current = transition.getDrawable(transition.getNumberOfLayers() - 1);
                    }
                    if (current instanceof GlideBitmapDrawable) {
                        bitmap = ((GlideBitmapDrawable)current).getBitmap();
                    }
                    else if (current instanceof GifDrawable) {
                        // Only the first frame of an animated GIF is saved.
                        bitmap = ((GifDrawable)current).getFirstFrame();
                    }
                }

                // insertImage returns the new image's URI as a string, or null when the store
                // rejects the write; the title and description are left empty.
                String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
                if (imagePath == null) {
                    CAlertView alertView = new CAlertView(CPhotoActivity.this, CAlertView.STYLE_ERROR);
                    alertView.setShouldDismissOnTapOutside(true);
                    alertView.setTitle(null, getString(R.string.failed_to_save_photo));
                    alertView.addCloseButton(getString(R.string.dismiss));
                    alertView.show();
                }
                else {
                    CAlertView alertView = new CAlertView(CPhotoActivity.this, CAlertView.STYLE_SUCCESS);
                    alertView.setShouldDismissOnTapOutside(true);
                    alertView.setTitle(null, getString(R.string.photo_saved_to_album));
                    alertView.addCloseButton(getString(R.string.dismiss));
                    alertView.show();
                }
            }
        }
    }

    @Override
    protected void overridePendingTransition() {
        super.overridePendingTransition();
        CPhotoActivity.overridePendingTransition(this, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_activity);

        setup(new int[] {R.id.navbarback_viewgroup, R.id.download_viewgroup}, false);

        String imageUrl = getIntent().getStringExtra("imageUrl");
        // The screen cannot work without a URL, so opening it with no "imageUrl" extra fails here.
        Assert.assertNotNull(imageUrl);

        this.photo_imageview = (PhotoView) findViewById(R.id.photo_imageview);
        this.download_viewgroup = (ViewGroup) findViewById(R.id.download_viewgroup);

        this.photoViewAttacher = new PhotoViewAttacher(this.photo_imageview);
        this.photoViewAttacher.setZoomable(true);
        this.photoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // SOURCE caches the original download on disk. crossFade is why the displayed drawable may
        // be a TransitionDrawable, which the save path unwraps.
        Glide.with(this).
                load(imageUrl).
                diskCacheStrategy(DiskCacheStrategy.SOURCE).
                crossFade().
                into(this.photo_imageview);

        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Applies the same rule as a tap: once the single request has been used and the permission
        // is still missing, the button is not offered.
        if (!CUtil.hasPermission(permission) && CPrefs.get("requestedPermissionWriteExternalStorage", false)) {
            this.download_viewgroup.setVisibility(View.INVISIBLE);
        }

        this.navbar_viewgroup.setAlpha(0f);
        // The navigation bar starts fully transparent, then fades in over one second after a
        // one-second delay, so the photo is seen unobstructed first.
        this.navbar_viewgroup.animate().alpha(1f).setStartDelay(1000).setDuration(1000).start();

        this.navbarback_viewgroup.setOnClickListener(this.onClickListener);
        this.download_viewgroup.setOnClickListener(this.onClickListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled or interrupted request can deliver empty arrays; those are ignored. Only one
        // permission is ever requested, so only index 0 is read.
        if (permissions != null && permissions.length != 0 && grantResults != null && grantResults.length != 0) {
            final int grantResult = grantResults[0];

            switch (requestCode) {
                case REQUEST_CODE_CLICK_DOWNLOAD_VIEWGROUP: {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // When the permission is granted, the download the user tapped runs right
                        // away, without a second tap.
                        this.onClickDownloadViewGroup();
                    }
                    else {
                        this.download_viewgroup.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
            }
        }
    }
}
