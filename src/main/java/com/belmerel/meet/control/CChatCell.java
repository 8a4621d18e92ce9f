/*
 * Holds one chat message row in a RecyclerView, using a sent or received layout chosen when the
 * holder is created. The factory inflates the layout, and the constructor looks up views, fonts,
 * tints and the fixed photo box size once. setup is then called for each message bound to the
 * holder. It resets everything a previous message could have changed before filling in the profile
 * picture, the text or photo, the time stamp and, for sent messages, a delivery status icon. Glide
 * loads are tracked in two Target fields so setup and didEndDisplayingCell can cancel them.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.LanguageSetting;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belmerel.meet.CS3Mgr;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.activity.CChatActivity;
import com.belmerel.meet.db.DbChat;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

public class CChatCell extends RecyclerView.ViewHolder {
    public View itemView;

    public ViewGroup profile_viewgroup;
    public ImageView photo_imageview;

    /**
     * Fixed per holder; it decides link colors, photo box tint and whether the status icon is
     * shown.
     */
    private boolean fromMe;
    /**
     * Last item given to setup, returned by getChatItem; it is null until setup runs.
     */
    private CChatActivity.CChatItem chatItem;

    private ImageView profilepic_imageview;
    private CBoundedRelativeLayout balloon_viewgroup;
    private TextView msg_textview;
    private ViewGroup photo_viewgroup;
    private TextView time_textview;
    private ViewGroup status_viewgroup;
    private View status_view;

    /**
     * Pending or finished Glide loads for the two images. They are kept so they can be cleared
     * when the holder is rebound or leaves the screen; otherwise a slow load for an earlier
     * message could land in this row.
     */
    private Target target_profilepic_imageview;
    private Target target_photo_imageview;

    /**
     * Spinner for the sending state; it is cancelled on every setup so a recycled sent row stops
     * spinning.
     */
    private ObjectAnimator statusViewAnimator;

    /**
     * Callers must use the same fromMe value for holders of one view type, since the layout and
     * tints cannot change after creation. minBalloonWidth also fixes the photo box size, and
     * maxBalloonWidth is passed to the balloon's setup.
     */
    public static CChatCell newChatCell(final Context context, final ViewGroup parent, final boolean fromMe, final int minBalloonWidth, final int maxBalloonWidth) {
        Assert.assertNotNull(context);

        int resId = fromMe ? R.layout.chatsend_cell : R.layout.chatrecv_cell;
        View itemView = LayoutInflater.from(context).inflate(resId, parent, false);
        return new CChatCell(itemView, fromMe, minBalloonWidth, maxBalloonWidth);
    }

    private CChatCell(final View itemView, final boolean fromMe, final int minBalloonWidth, final int maxBalloonWidth) {
        super(itemView);

        Context context = itemView.getContext();
        Assert.assertNotNull(context);

        this.itemView = itemView;
        this.fromMe = fromMe;
        profile_viewgroup = (ViewGroup) itemView.findViewById(R.id.profile_viewgroup);
        profilepic_imageview = (ImageView) itemView.findViewById(R.id.profilepic_imageview);
        balloon_viewgroup = (CBoundedRelativeLayout) itemView.findViewById(R.id.balloon_viewgroup);
        msg_textview = (TextView) itemView.findViewById(R.id.msg_textview);
        photo_viewgroup = (ViewGroup) itemView.findViewById(R.id.photo_viewgroup);
        photo_imageview = (ImageView) itemView.findViewById(R.id.photo_imageview);
        time_textview = (TextView) itemView.findViewById(R.id.time_textview);
        status_viewgroup = (ViewGroup) itemView.findViewById(R.id.status_viewgroup);
        status_view = itemView.findViewById(R.id.status_view);

        msg_textview.setTypeface(CUtil.getHelveticaFont(context));
        time_textview.setTypeface(CUtil.getHelveticaThinFont(context));

        final int[] profileViews = {R.id.profiletopleft_view, R.id.profiletopright_view,
                R.id.profilebottomleft_view, R.id.profilebottomright_view};
        CUtil.setViewBackgroundTint(profile_viewgroup, profileViews, Color.WHITE);

        final int[] photoViews = {R.id.phototopleft_view, R.id.phototopright_view,
                R.id.photobottomleft_view, R.id.photobottomright_view};
        // The photo corners match this side's balloon color: the global tint for sent rows and the
        // received balloon color otherwise.
        int tintColor = fromMe ? ContextCompat.getColor(context, R.color.global_tint_color) : ContextCompat.getColor(context, R.color.chat_balloon_recv_bgr_color);
        CUtil.setViewBackgroundTint(photo_viewgroup, photoViews, tintColor);

        balloon_viewgroup.setMinimumWidth(minBalloonWidth);
        balloon_viewgroup.setup(maxBalloonWidth, 0);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) photo_viewgroup.getLayoutParams();
        // The photo box is square and fills the smallest balloon, less margins and padding. For
        // example, a minBalloonWidth of 200 with margins of 4+4 and padding of 8+8 gives 176.
        // Width subtracts the horizontal margins and height the vertical ones; with equal margins
        // the result is the same.
        layoutParams.width = minBalloonWidth - (layoutParams.leftMargin + layoutParams.rightMargin) - (balloon_viewgroup.getPaddingLeft() + balloon_viewgroup.getPaddingRight());
        layoutParams.height = minBalloonWidth - (layoutParams.topMargin + layoutParams.bottomMargin) - (balloon_viewgroup.getPaddingTop() + balloon_viewgroup.getPaddingBottom());
        photo_viewgroup.setLayoutParams(layoutParams);
    }

    public void setup(final Context context, final CChatActivity.CChatItem item, final boolean isTopCell) {
        Assert.assertNotNull(context);
        Assert.assertNotNull(item);

        chatItem = item;

        DbChat chat = item.getDbChat();
        Assert.assertNotNull(chat);

        // Only the top padding changes, to 10dp above the top cell and 4dp between others; the
        // other paddings keep their current values.
        this.itemView.setPadding(itemView.getPaddingLeft(), CUtil.pxFromDp(context, isTopCell ? 10 : 4), itemView.getPaddingRight(), itemView.getPaddingBottom());

        // Both content views start hidden and at most one is shown below. Text takes priority over
        // a photo, and a message with neither shows only the time.
        msg_textview.setVisibility(View.GONE);
        photo_viewgroup.setVisibility(View.GONE);

        if (target_profilepic_imageview != null) {
            Glide.clear(target_profilepic_imageview);
            target_profilepic_imageview = null;
        }
        // The drawable is dropped too, so the previous message's picture never shows while the new
        // one loads.
        profilepic_imageview.setImageDrawable(null);

        if (target_photo_imageview != null) {
            Glide.clear(target_photo_imageview);
            target_photo_imageview = null;
        }
        photo_imageview.setImageDrawable(null);

        int profileColor;
        if (CUtil.isEmptyString(chat.profileColor)) {
            profileColor = ContextCompat.getColor(context, R.color.default_profile_color);
        } else {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
            // stored color must be in a form it accepts, such as #RRGGBB.
            profileColor = Color.parseColor(chat.profileColor);
        }
        profile_viewgroup.setBackgroundColor(profileColor);

        if (!CUtil.isEmptyString(chat.profilePicS3)) {
            final String url = CS3Mgr.getInstance().getCfUsrUri(chat.profilePicS3);
            // SOURCE caches the downloaded original on disk, so rebinding the same row reads it
            // locally.
            target_profilepic_imageview = Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(profilepic_imageview);
        }

        if (!CUtil.isEmptyString(chat.msg)) {
            int msgLinkColor = fromMe ? ContextCompat.getColor(context, R.color.chat_send_msg_link_color) : ContextCompat.getColor(context, R.color.chat_recv_msg_link_color);
            msg_textview.setLinkTextColor(msgLinkColor);
            msg_textview.setText(chat.msg);
            msg_textview.setVisibility(View.VISIBLE);
        } else if (!CUtil.isEmptyString(chat.picS3)) {
            // The listeners hold the cell only weakly, so a pending request does not keep a
            // discarded holder alive; if the cell is gone, the callback does nothing.
            WeakReference<CChatCell> weakChatCell = new WeakReference<>(this);

            photo_viewgroup.setVisibility(View.VISIBLE);

            // The photo becomes clickable only once it has loaded
            photo_imageview.setClickable(false);

            int photoColor;
            if (CUtil.isEmptyString(chat.picColor)) {
                // Placeholder color shown behind the photo until it loads.
                photoColor = 0xFFD3D3D3;
            } else {
                photoColor = Color.parseColor(chat.picColor);
            }
            photo_viewgroup.setBackgroundColor(photoColor);

            File localFile = null;
            // A non-null sending URI means the photo is still being sent from this device. Its
            // local file is shown if it exists, which avoids waiting for the remote copy.
            Uri sendingPhotoUri = item.getSendingPhotoUri();
            if (sendingPhotoUri != null) {
                String path = CUtil.getFilePathFromUri(context, sendingPhotoUri);
                localFile = new File(path);
                if (!localFile.exists()) {
                    localFile = null;
                }
            }

            if (localFile != null) {
                // Local file loads skip the disk cache and the animation because the image is
                // already on disk.
                target_photo_imageview = Glide.with(context).load(localFile).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().listener(new RequestListener<File, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false in both callbacks leaves Glide to place the image or
                        // error drawable as usual; the listener only adds the clickable switch.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (weakChatCell.get() != null) {
                            weakChatCell.get().photo_imageview.setClickable(true);
                        }
                        return false;
                    }
                }).into(photo_imageview);
            } else {
                final String url = CS3Mgr.getInstance().getCfUsrUri(chat.picS3);
                target_photo_imageview = Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (weakChatCell.get() != null) {
                            weakChatCell.get().photo_imageview.setClickable(true);
                        }
                        return false;
                    }
                }).into(photo_imageview);
            }
        }

        // On the same day the label shows the am/pm marker, the hour from 00 to 11 and the
        // minutes, so 14:05 prints as PM 02:05 under an English locale. For yesterday the
        // localized yesterday string is added in front. Anything older adds month and day in
        // front. The locale comes from LanguageSetting.
        Date now = new Date();
        Date creationDate = CUtil.getDateFromTimestamp(chat.creationTime);
        String timeStr;
        Locale curLocale = LanguageSetting.getLocale(context);
        if (CUtil.isSameDay(now, creationDate)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("a KK:mm", curLocale);
            timeStr = dateFormat.format(creationDate);
        } else if (CUtil.isYesterday(creationDate)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("a KK:mm", curLocale);
            timeStr = context.getString(R.string.yesterday) + " " + dateFormat.format(creationDate);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd a KK:mm", curLocale);
            timeStr = dateFormat.format(creationDate);
        }
        time_textview.setText(timeStr);

        // findViewById returns null when the layout has no status_viewgroup, and then all status
        // handling is skipped.
        if (status_viewgroup != null) {
            status_viewgroup.setVisibility(View.GONE);
            if (statusViewAnimator != null) {
                statusViewAnimator.cancel();
                statusViewAnimator = null;
            }
            // Rotation is reset because a cancelled animator leaves the view at whatever angle it
            // had reached.
            status_view.setRotation(0);

            if (fromMe) {
                status_viewgroup.setVisibility(View.VISIBLE);

                // States are checked in priority order: sending, then failed, then read, then
                // unread.
                if (item.isSending()) {
                    status_view.setBackgroundResource(R.drawable.meet_chat_sending);

                    // Only an end value is given, so the animation runs from the current 0 to 360
                    // degrees. That is one full turn per second at constant speed, repeated
                    // without end until the next setup cancels it.
                    statusViewAnimator = ObjectAnimator.ofFloat(status_view, "rotation", 360);
                    statusViewAnimator.setDuration(1000);
                    statusViewAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    statusViewAnimator.setInterpolator(new LinearInterpolator());
                    statusViewAnimator.start();
                } else if (item.isFailedToSend()) {
                    status_view.setBackgroundResource(R.drawable.meet_chat_failure);
                } else if (chat.hasRead) {
                    status_view.setBackgroundResource(R.drawable.meet_chat_read);
                } else {
                    status_view.setBackgroundResource(R.drawable.meet_chat_unread);
                }
            }
        }
    }

    public CChatActivity.CChatItem getChatItem() {
        return chatItem;
    }

    /**
     * Cancels both image loads and clears the drawables; the next setup starts the loads again.
     */
    public void didEndDisplayingCell() {
        if (target_profilepic_imageview != null) {
            Glide.clear(target_profilepic_imageview);
            target_profilepic_imageview = null;
        }
        profilepic_imageview.setImageDrawable(null);

        if (target_photo_imageview != null) {
            Glide.clear(target_photo_imageview);
            target_photo_imageview = null;
        }
        photo_imageview.setImageDrawable(null);
    }
}
