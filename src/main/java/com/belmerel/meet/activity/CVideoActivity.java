/*
 * Plays one video named by the launching intent ("videoUri", with optional "title" and
 * "profileColor") on a resizable surface, with an overlay controller that asks this activity for
 * state and sends its button actions back here. onCreate builds the MediaPlayer and sets its data
 * source. Preparation starts only once the surface exists, in surfaceCreated. onPrepared then
 * hides the loading indicator, starts playback and marks the player prepared. Video size reports
 * and configuration changes both refit the surface to the display, minus the status bar on
 * Lollipop and later. The player is released when the surface is destroyed and on the back and
 * forward buttons; after that the button and seek handlers return early through their null checks.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.belmerel.meet.CApp;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CResizeSurfaceView;
import com.belmerel.meet.control.CVideoControllerView;
import com.belmerel.meet.tool.CSingleClickListener;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

/**
 * Acts as its own surface callback, player listener and controller listener. The controller reads
 * isPrepared, getDuration and getCurrentPosition here, and its buttons map to the onClick* methods
 * below.
 */
public class CVideoActivity extends CBaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, CVideoControllerView.Listener {
    private ViewGroup videocontainer_viewgroup;
    private ViewGroup video_viewgroup;
    private CResizeSurfaceView video_surfaceview;
    private CVideoControllerView controllerView;
    private AVLoadingIndicatorView loading_indicatorview;
    /**
     * Null once resetMediaPlayer has run or the data source failed; the button handlers test for
     * null before using it.
     */
    private MediaPlayer mediaPlayer;
    private String title;
    /**
     * Zero until onVideoSizeChanged reports a size. While zero, refitting is skipped and
     * isFullScreen and rotation use the landscape rule.
     */
    private int videoWidth, videoHeight;
    /**
     * Set only in onPrepared. It keeps the state getters and the seek and completion callbacks
     * from touching the player before preparation.
     */
    private boolean isMediaPlayerPrepared;

    /**
     * Static so other screens can share the same transition. Opening fades in over a still exit;
     * closing keeps the entry still and fades out.
     */
    public static void overridePendingTransition(Activity activity, boolean is_open) {
        Assert.assertNotNull(activity);

        if(is_open == true)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.nothing);
        else
            activity.overridePendingTransition(R.anim.nothing, R.anim.fade_out);
    }

    /**
     * Reset and then release frees the native player. Nulling the field is what the null checks
     * elsewhere rely on, so a second call does nothing.
     */
    private void resetMediaPlayer() {
        if(mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void didBack() {
        // [super]
        super.didBack();

        // Plays the back sound after the base back handling has run.
        CUtil.playAudio(R.raw.meet_back);
    }

    @Override
    protected void overridePendingTransition() {
        // [super]
        super.overridePendingTransition();

        // Uses the closing variant (is_open false), which fades this screen out.
        overridePendingTransition(this, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // [super]
        super.onCreate(savedInstanceState);

        // Sensor orientation lets the device rotate freely until onClickRotateButton requests a
        // fixed orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 자동회전

        setContentView(R.layout.video_activity);

        setup(null, false);

        // The listeners below hold only this weak reference, and each one returns early once it
        // has been cleared.
        final WeakReference<CVideoActivity> weakActivity = new WeakReference<>(this);

        Intent fromIntent = getIntent();
        // A missing intent, or a missing "videoUri", counts as inconsistent data; setup stops
        // before any view or player is created.
        if(fromIntent == null) {
            CApp.handleDataInconsistency(this);
            return;
        }

        title = fromIntent.getStringExtra("title");

        String videoUri = fromIntent.getStringExtra("videoUri");
        if(videoUri == null) {
            CApp.handleDataInconsistency(this);
            return;
        }

        videocontainer_viewgroup = (ViewGroup)findViewById(R.id.videocontainer_viewgroup);
        video_viewgroup = (ViewGroup)findViewById(R.id.video_viewgroup);
        video_surfaceview = (CResizeSurfaceView)findViewById(R.id.video_surfaceview);
        loading_indicatorview = (AVLoadingIndicatorView)findViewById(R.id.loading_indicatorview);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

        }

        // 동화상의 배경색을 profileColor색으로 설정한다.
        String profileColor = fromIntent.getStringExtra("profileColor");
        // Color.parseColor takes forms like "#336699". The same color fills the container and the
        // surface until onPrepared clears the surface background.
        if(CUtil.isEmptyString(profileColor) == false) {
            int profileColorInt = Color.parseColor(profileColor);
            videocontainer_viewgroup.setBackgroundColor(profileColorInt);
            video_surfaceview.setBackgroundColor(profileColorInt);
        }

        SurfaceHolder videoHolder = video_surfaceview.getHolder();
        // This callback drives the player's lifetime: surfaceCreated calls prepareAsync and
        // surfaceDestroyed releases the player.
        videoHolder.addCallback(this);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(this);
        // After a seek, refresh the controller's position display, but only once the player is
        // prepared.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if(weakActivity.get() == null) {
                    return;
                }

                if(weakActivity.get().isPrepared() == false) {
                    return;
                }

                weakActivity.get().controllerView.updateControls();
            }
        });
        // Calling start after completion plays again from the beginning, so the video loops while
        // the activity is alive.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(weakActivity.get() == null) {
                    return;
                }

                if(weakActivity.get().isPrepared() == false) {
                    return;
                }

                weakActivity.get().mediaPlayer.start();
            }
        });

        // If the data source fails, the exception is logged and the player is released, so
        // surfaceCreated skips preparation and the loading indicator stays visible.
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, Uri.parse(videoUri));
            // The prepared listener is registered only when the data source was accepted;
            // prepareAsync in surfaceCreated reports back through onPrepared.
            mediaPlayer.setOnPreparedListener(this);

        } catch (Exception exception) {
            CUtil.logException(exception);
            resetMediaPlayer();
        }

        controllerView = new CVideoControllerView(this);
        controllerView.setup(video_viewgroup, this);

        // Tapping the container toggles the controller overlay between shown and hidden.
        videocontainer_viewgroup.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                CVideoActivity cVideoActivity = weakActivity.get();
                if(cVideoActivity == null) {
                    return;
                }

                CVideoControllerView controllerView = cVideoActivity.controllerView;
                if(controllerView == null) {
                    return;
                }

                if(controllerView.isShowing() == true)
                    controllerView.hide();
                else
                    controllerView.show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // [super]
        super.onConfigurationChanged(newConfig);

        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        // Refits only once the video size is known. Example: a 1080x1920 display with a 72 px
        // status bar leaves 1080x1848 to fit the video into.
        if(videoWidth > 0 && videoHeight > 0) {
            int displayWidth = CUtil.getDisplayWidth(this);
            int displayHeight = CUtil.getDisplayHeight(this);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                displayHeight -= CUtil.getStatusBarHeight(this);
            }
            video_surfaceview.adjustSizeToFit(displayWidth, displayHeight, videoWidth, videoHeight);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Also reached when the surface is recreated after surfaceDestroyed released the player;
        // no new player is made, so playback does not resume.
        if(mediaPlayer == null) {
            return;
        }

        // The display is attached before prepareAsync so decoding has a surface. prepareAsync
        // returns at once, and onPrepared follows.
        mediaPlayer.setDisplay(holder);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Ties the player's lifetime to the surface; later button calls then see null and return.
        resetMediaPlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        // 동화상재생을 시작한다.
        loading_indicatorview.setVisibility(View.GONE);
        video_surfaceview.setVisibility(View.VISIBLE);
        mediaPlayer.start();
        // From here on, isPrepared, getDuration and getCurrentPosition report real values instead
        // of false or 0.
        isMediaPlayerPrepared = true;

        controllerView.show();
        // Clearing the background stops the profile color from covering the video frames.
        video_surfaceview.setBackground(null);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = mp.getVideoWidth(); // 자동회전을 허용한 상태에서도 이 값은 변하지 않는다.
        videoHeight = mp.getVideoHeight(); // 자동회전을 허용한 상태에서도 이 값은 변하지 않는다.

        // Same fit as in onConfigurationChanged. A 0x0 size, reported when the size is unknown or
        // there is no video, skips resizing.
        if(videoWidth > 0 && videoHeight > 0) {
            int displayWidth = CUtil.getDisplayWidth(this);
            int displayHeight = CUtil.getDisplayHeight(this);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                displayHeight -= CUtil.getStatusBarHeight(this);
            }

            video_surfaceview.adjustSizeToFit(displayWidth, displayHeight, videoWidth, videoHeight);
        }
    }

    @Override
    public boolean isPrepared() {
        return isMediaPlayerPrepared;
    }

    @Override
    public boolean isPlaying() {
        if(mediaPlayer == null || isMediaPlayerPrepared == false) {
            return false;
        }

        return mediaPlayer.isPlaying();
    }

    @Override
    public boolean isFullScreen() {
        if(mediaPlayer == null) {
            return false;
        }

        // Compares against the requested orientation, not the actual one. Under the initial SENSOR
        // setting the result stays false until the rotate button requests a fixed orientation.
        int deviceOrientation = getRequestedOrientation();

        if(videoWidth > 0 && videoHeight > 0) {
            // Full screen means the orientation matches the video's shape. A 1920x1080 video
            // counts as full screen in landscape, a 720x1280 one in portrait.
            if(videoWidth > videoHeight) { // 가로방향동화상
                return (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            } else if(videoWidth < videoHeight) { // 세로방향동화상
                return (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Square or unknown sizes count as full screen only in landscape.
        return (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean canPause() {
        // Pausing is offered only while the prepared player is actually playing.
        if(mediaPlayer == null || isMediaPlayerPrepared == false) {
            return false;
        }

        return mediaPlayer.isPlaying();
    }

    @Override
    public boolean canSeek() {
        // A duration of 0, or -1 when no duration is available, turns seeking off.
        return (mediaPlayer != null && isMediaPlayerPrepared && mediaPlayer.getDuration() > 0);
    }

    @Override
    public int getBufferPercentage() {
        // Always reports 0; no buffering progress is tracked.
        return 0;
    }

    @Override
    public int getDuration() {
        // 0 before preparation, otherwise the length in milliseconds.
        if(mediaPlayer == null || isMediaPlayerPrepared == false) {
            return 0;
        }

        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        if(mediaPlayer == null || isMediaPlayerPrepared == false) {
            return 0;
        }

        return mediaPlayer.getCurrentPosition();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CVideoControllerView.Listener
    //
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String getTopTitle() {
        // Null when the intent carried no "title" extra.
        return title;
    }

    @Override
    public void onClickBackButton() {
        if(mediaPlayer == null) {
            return;
        }

        // Releases the player before leaving, so playback stops at once.
        resetMediaPlayer();
        onBackPressed();
    }

    @Override
    public void onClickRotateButton() {
        if(mediaPlayer == null) {
            return;
        }

        // Switches between the two fixed orientations depending on whether the current one matches
        // the video's shape. For a landscape video in full screen the next tap requests portrait;
        // otherwise it requests landscape.
        boolean isFullScreen = isFullScreen();

        if(videoWidth > 0 && videoHeight > 0) {
            if(videoWidth > videoHeight) { // 가로방향동화상
                setRequestedOrientation(isFullScreen == true ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;

            } else if(videoWidth < videoHeight) { // 세로방향동화상
                // A portrait video toggles the opposite way: portrait is its full screen, so
                // leaving full screen goes to landscape.
                setRequestedOrientation(isFullScreen == true ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
        }

        // Square or unknown sizes follow the landscape-video rule.
        setRequestedOrientation(isFullScreen == true ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onClickPauseButton() {
        if(mediaPlayer == null) {
            return;
        }

        mediaPlayer.pause();
    }

    @Override
    public void onClickPlayButton() {
        if(mediaPlayer == null) {
            return;
        }

        mediaPlayer.start();
    }

    @Override
    public void onClickBackwardButton() {
        if(mediaPlayer == null) {
            return;
        }

        // Goes back to the start rather than stepping back by an interval; onSeekComplete then
        // refreshes the controller.
        mediaPlayer.seekTo(0);
    }

    @Override
    public void onClickForwardButton() {
        if(mediaPlayer == null) {
            return;
        }

        // Forward acts like back: it releases the player and leaves the screen instead of seeking
        // ahead.
        resetMediaPlayer();
        onBackPressed();
    }

    @Override
    public void seekTo(int position) {
        if(mediaPlayer == null) {
            return;
        }

        // Position in milliseconds, the same unit getCurrentPosition and getDuration report.
        mediaPlayer.seekTo(position);
    }
}
