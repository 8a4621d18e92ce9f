/*
 * A playback overlay attached to a caller-supplied view group, showing a progress slider, a volume
 * slider, elapsed and remaining time and play, pause, skip and rotate buttons, while a Listener
 * supplies player state and receives every action. setup must run first: it inflates the layout,
 * moves this view into the anchor and wires the click, touch and slider callbacks, and the public
 * methods assert that it has run. A Handler drives two timed messages: a hide five seconds after
 * the last interaction, and a refresh that calls updateControls and then reposts itself every
 * second. Slider moves are turned back into seek positions and stream volume levels.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belmerel.meet.R;
import com.belmerel.meet.tool.CSingleClickListener;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class CVideoControllerView extends FrameLayout implements RangeSeekBar.OnRangeSeekBarChangeListener<Double> {
    /**
     * Callbacks supplied to setup; the controller reads playback state from them and reports
     * button presses and seeks back through them.
     */
    public interface Listener {
        void onClickBackButton();
        void onClickBackwardButton();
        void onClickPlayButton();
        void onClickForwardButton();
        void onClickRotateButton();
        void onClickPauseButton();

        boolean isFullScreen();
        boolean isPlaying();

        /**
         * Treated as milliseconds: updateControls divides both values by 1000, and the progress
         * slider scales a 0 to 1 fraction by getDuration to get the seekTo argument.
         */
        int getDuration();
        void seekTo(int position);
        int getCurrentPosition();

        boolean isPrepared();

        boolean canPause();
        boolean canSeek();

        int getBufferPercentage();

        String getTopTitle();
    }

    /**
     * Set once setup has run; show, hide, updateControls and both reset methods assert it, and the
     * slider and refresh callbacks ignore work until it is true.
     */
    private boolean hasSetup;
    private Listener listener;
    private TextView done_textview;
    private ViewGroup navbar_viewgroup, bottom_viewgroup, controls_viewgroup;
    private ViewGroup rotate_viewgroup, volumelandscape_viewgroup, backward_viewgroup, pause_viewgroup, play_viewgroup, forward_viewgroup, volumeportrait_viewgroup;
    private TextView elpasedtime_textview, lefttime_textview;
    private AudioManager audioManager;
    private RangeSeekBar<Double> progress_slider, volume_slider;

    private ViewGroup anchorView;
    private View rootView;
    /**
     * Highest STREAM_MUSIC index, used to convert between the volume slider's 0 to 1 fraction and
     * a volume index.
     */
    private int maxVolume;

    /**
     * isSeekingProgressSlider is true between touch-down and release on the progress slider so the
     * periodic refresh does not move the thumb under the finger; wasPlayingBeforeSeeking records
     * that the drag paused playback so release can resume it; isShowing is the logical visibility,
     * separate from the alpha animation.
     */
    private boolean isSeekingProgressSlider, wasPlayingBeforeSeeking, isShowing;

    /**
     * Shared by every button and dispatched by view identity; clicks are ignored while isShowing
     * is false, so taps on the faded-out overlay do nothing.
     */
    private CSingleClickListener onClickListener = new CSingleClickListener() {
        final WeakReference<CVideoControllerView> weakControllerView = new WeakReference<>(CVideoControllerView.this);

        @Override
        public void onSingleClick(View v) {
            if (weakControllerView.get() != null) {
                CVideoControllerView controllerView = weakControllerView.get();
                if (controllerView.isShowing) {
                    if (v == done_textview) {
                        controllerView.listener.onClickBackButton();
                    } else if (v == rotate_viewgroup) {
                        controllerView.listener.onClickRotateButton();
                        controllerView.resetAutoHide();
                        controllerView.resetAutoUpdate();
                    } else if (v == backward_viewgroup) {
                        controllerView.listener.onClickBackwardButton();
                        controllerView.resetAutoHide();
                        controllerView.resetAutoUpdate();
                    } else if (v == pause_viewgroup) {
                        controllerView.listener.onClickPauseButton();
                        controllerView.resetAutoHide();
                        controllerView.resetAutoUpdate();
                    } else if (v == play_viewgroup) {
                        controllerView.listener.onClickPlayButton();
                        controllerView.resetAutoHide();
                        controllerView.resetAutoUpdate();
                    } else if (v == forward_viewgroup) {
                        controllerView.listener.onClickForwardButton();
                        controllerView.resetAutoHide();
                        controllerView.resetAutoUpdate();
                    }
                }
            }
        }
    };

    public CVideoControllerView(Context context) {
        super(context);
        init(context);
    }

    public CVideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CVideoControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Only the AudioManager is fetched here; the views are created later by setup.
     */
    private void init(Context context) {
        Assert.assertNotNull(context);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    }

    /**
     * Can be called again: removeAllViews drops any earlier layout, and the view is detached from
     * its current parent before being added to the anchor.
     */
    public void setup(ViewGroup anchorView, Listener listener) {
        Assert.assertNotNull(anchorView);
        Assert.assertNotNull(listener);

        final WeakReference<CVideoControllerView> weakControllerView = new WeakReference<>(this);

        removeAllViews();

        hasSetup = true;
        this.anchorView = anchorView;
        this.listener = listener;

        // Full width, wrapped height; the same params object is also used when adding the inflated
        // layout below.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        this.anchorView.addView(this, frameParams);
        // The refresh is posted to the handler's queue rather than run inline, so on the handler's
        // thread the view lookups below finish before updateControls runs.
        if (isShowing) {
            resetAutoHide();
            resetAutoUpdate();
        }

        // Inflated without a parent; the layout params come from the addView call instead.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.video_controller_view, null, false);
        addView(rootView, frameParams);

        navbar_viewgroup = rootView.findViewById(R.id.navbar_viewgroup);
        done_textview = rootView.findViewById(R.id.done_textview);
        elpasedtime_textview = rootView.findViewById(R.id.elpasedtime_textview);
        progress_slider = rootView.findViewById(R.id.progress_slider);

        lefttime_textview = rootView.findViewById(R.id.lefttime_textview);
        rotate_viewgroup = rootView.findViewById(R.id.rotate_viewgroup);

        bottom_viewgroup = rootView.findViewById(R.id.bottom_viewgroup);
        volumelandscape_viewgroup = rootView.findViewById(R.id.volumelandscape_viewgroup);
        controls_viewgroup = rootView.findViewById(R.id.controls_viewgroup);

        backward_viewgroup = rootView.findViewById(R.id.backward_viewgroup);
        pause_viewgroup = rootView.findViewById(R.id.pause_viewgroup);
        play_viewgroup = rootView.findViewById(R.id.play_viewgroup);
        forward_viewgroup = rootView.findViewById(R.id.forward_viewgroup);

        volumeportrait_viewgroup = rootView.findViewById(R.id.volumeportrait_viewgroup);

        volume_slider = rootView.findViewById(R.id.volume_slider);


        // Only the upper thumb carries the playback fraction; the lower one stays at 0, and
        // notifying while dragging makes the seek follow the finger.
        progress_slider.setRangeValues(0.0, 1.0);
        progress_slider.setSelectedMinValue(0.0);
        progress_slider.setSelectedMaxValue(0.0);
        progress_slider.setNotifyWhileDragging(true);
        // Pauses playback for the length of a drag and resumes it afterwards; down and move return
        // false so the slider still gets them for dragging.
        progress_slider.setOnTouchListener(new CVideoControllerView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;

                CVideoControllerView controllerView = weakControllerView.get();
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // The hide timer is cancelled so the overlay stays up while the finger is
                        // down.
                        controllerView.isSeekingProgressSlider = true;

                        if (controllerView.listener.isPlaying()) {
                            controllerView.wasPlayingBeforeSeeking = true;
                            controllerView.listener.onClickPauseButton();
                        }

                        controllerView.handler.removeMessages(MSG_AUTO_HIDE);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_HOVER_EXIT:
                    {
                        // Resumes only if this drag did the pausing, then restarts both timers
                        // before clearing the seeking flag.
                        if (controllerView.wasPlayingBeforeSeeking) {
                            controllerView.wasPlayingBeforeSeeking = false;
                            controllerView.listener.onClickPlayButton();
                        }
                        controllerView.resetAutoHide();
                        controllerView.resetAutoUpdate();
                        controllerView.isSeekingProgressSlider = false;
                        handled = true;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return handled;
            }
        });

        // Without an AudioManager the volume slider is hidden and its range left unset.
        if (audioManager == null) {
            volume_slider.setVisibility(View.GONE);
        } else {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume_slider.setRangeValues(0.0, 1.0);
            volume_slider.setSelectedMinValue(0.0);
            // For example, volume 7 of a maximum of 15 places the thumb at about 0.467.
            volume_slider.setSelectedMaxValue((double)(currentVolume) / maxVolume);
            volume_slider.setNotifyWhileDragging(true);
        }

        done_textview.setOnClickListener(onClickListener);
        rotate_viewgroup.setOnClickListener(onClickListener);
        backward_viewgroup.setOnClickListener(onClickListener);
        pause_viewgroup.setOnClickListener(onClickListener);
        play_viewgroup.setOnClickListener(onClickListener);
        forward_viewgroup.setOnClickListener(onClickListener);


        // Both sliders report to one callback, which tells them apart by reference.
        progress_slider.setOnRangeSeekBarChangeListener(this);
        volume_slider.setOnRangeSeekBarChangeListener(this);
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Fades in over 300 ms only if not already opaque, then starts both timers.
     */
    public void show() {
        Assert.assertTrue(hasSetup);
        if (!isShowing) {
            isShowing = true;
            if (getAlpha() != 1.0f) {
                animate().alpha(1.0f).setDuration(SHOW_HIDE_DURATION);
            }
            resetAutoHide();
            resetAutoUpdate();
        }
    }

    /**
     * Cancelling both messages stops the refresh loop while hidden; the view stays in the layout
     * and only fades to transparent.
     */
    public void hide() {
        Assert.assertTrue(hasSetup);
        if (isShowing) {
            isShowing = false;
            handler.removeMessages(MSG_AUTO_HIDE);
            handler.removeMessages(MSG_AUTO_UPDATE);
            if (getAlpha() != 0.0f) {
                animate().alpha(0.0f).setDuration(SHOW_HIDE_DURATION);
            }
        }
    }

    /**
     * For example, duration 125000 and position 61500 give fraction 0.492, elapsed 61 s shown as
     * "01:01" and remaining 125 - 61 = 64 s shown as "-01:04"; seconds are truncated, not rounded.
     */
    public void updateControls() {
        Assert.assertTrue(hasSetup);

        if (listener.isPlaying()) {
            pause_viewgroup.setVisibility(View.VISIBLE);
            play_viewgroup.setVisibility(View.GONE);
        } else {
            pause_viewgroup.setVisibility(View.GONE);
            play_viewgroup.setVisibility(View.VISIBLE);
        }
        if (listener.isPrepared()) {
            int duration = listener.getDuration();
            int elapsedTimeInMilliSec = listener.getCurrentPosition();
            // A zero duration would make the fraction non-finite, so the thumb is parked at 0
            // instead.
            if (duration == 0) {
                progress_slider.setSelectedMaxValue(0.0);
            } else {
                progress_slider.setSelectedMaxValue((double)elapsedTimeInMilliSec / duration);
            }

            int elapsedTime = elapsedTimeInMilliSec / 1000;
            int minutes = elapsedTime / 60;
            int seconds = elapsedTime - minutes * 60;
            elpasedtime_textview.setText(String.format("%02d:%02d", minutes, seconds));

            int lefttime = duration / 1000 - elapsedTime;
            minutes = lefttime / 60;
            seconds = lefttime - minutes * 60;
            lefttime_textview.setText(String.format("-%02d:%02d", minutes, seconds));

            // Re-reading the stream volume each refresh keeps the slider in step with volume
            // changes made outside this view.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume_slider.setSelectedMaxValue((double)(currentVolume) / maxVolume);
        }
    }

    /**
     * Delays and the fade duration are in milliseconds.
     */
    private final static int MSG_AUTO_HIDE = 1;
    private final static int AUTO_HIDE_DELAY = 5000;
    private final static int MSG_AUTO_UPDATE = 2;
    private final static int AUTO_UPDATE_DELAY = 1000;
    private final static int SHOW_HIDE_DURATION = 300;

    /**
     * The update message reposts itself after each run, so one refresh loop continues until hide,
     * resetAutoUpdate or detaching removes the pending message; during a drag it keeps looping but
     * skips updateControls.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        final WeakReference<CVideoControllerView> weakControllerView = new WeakReference<>(CVideoControllerView.this);

        public boolean handleMessage(Message msg) {
            CVideoControllerView controllerView = weakControllerView.get();
            if (controllerView != null) {
                if (msg.what == MSG_AUTO_HIDE) {
                    controllerView.hide();
                } else if (msg.what == MSG_AUTO_UPDATE) {
                    if (controllerView.hasSetup) {
                        if (!isSeekingProgressSlider) {
                            controllerView.updateControls();
                        }
                    }
                    controllerView.handler.sendEmptyMessageDelayed(MSG_AUTO_UPDATE, AUTO_UPDATE_DELAY);
                }

            }
            return false;
        }
    });

    /**
     * Each interaction pushes the hide deadline five seconds past itself; nothing is scheduled
     * while hidden.
     */
    public void resetAutoHide() {
        Assert.assertTrue(hasSetup);
        handler.removeMessages(MSG_AUTO_HIDE);
        if (isShowing) {
            handler.sendEmptyMessageDelayed(MSG_AUTO_HIDE, AUTO_HIDE_DELAY);
        }
    }

    /**
     * Removing first keeps a single pending update, since every handled update posts the next one.
     */
    public void resetAutoUpdate() {
        Assert.assertTrue(hasSetup);
        handler.removeMessages(MSG_AUTO_UPDATE);
        handler.sendEmptyMessage(MSG_AUTO_UPDATE);
    }

    /**
     * Stops both loops once the view leaves the window; isShowing is left as it was.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeMessages(MSG_AUTO_HIDE);
        handler.removeMessages(MSG_AUTO_UPDATE);
    }

    /**
     * Ignored before setup and while the player is not prepared. For example, a thumb at 0.25 with
     * duration 200000 seeks to 50000; a volume fraction of 0.5 with maximum 15 truncates to index
     * 7, and flag 0 sets it without showing system volume UI.
     */
    public void onRangeSeekBarValuesChanged(RangeSeekBar<Double> bar, Double minValue, Double maxValue) {
        if (hasSetup) {
            if (listener.isPrepared()) {
                if (bar == progress_slider) {
                    int progress = (int) (maxValue * listener.getDuration());
                    listener.seekTo(progress);

                } else if (bar == volume_slider) {
                    int volume = (int) (maxValue * maxVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                }
            }
        }
    }
}
