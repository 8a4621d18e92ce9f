/*
 * Binds one match request to a RecyclerView row. newReqCell inflates the row and the constructor
 * finds its views and sets their typefaces once. setup runs on each bind: it first swaps the
 * passed request for the stored row with the same matchReqId, if there is one, then fills in
 * colour, images, name, summary line, badges, percentage, highlight animation and intro message.
 * The Glide targets are kept in fields so that both setup and didEndDisplayingCell can cancel
 * pending loads before the view shows another request.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.belmerel.meet.CData;
import com.belmerel.meet.CS3Mgr;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.animation.CHorzFlipAnm;
import com.belmerel.meet.db.DbMatchReq;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.tool.TTTTimeIntervalFormatter;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

/**
 * Holder for one request row; main_viewgroup is public so the code that owns the row can reach the
 * row's root group.
 */
public class CReqCell extends RecyclerView.ViewHolder {
    public CButtonRelativeLayout main_viewgroup;
    private ImageView profilepic_imageview;
    private ImageView profilegif_imageview;
    private TextView msg_textview;
    private CircularProgressBar percent_progressbar;
    private CAutoResizeTextView percent_textview;
    private CAutoResizeTextView suitable_textview;
    private TextView name_textview;
    private ViewGroup numlikes_viewgroup;
    private TextView numlikes_textview;
    private View online_view;
    private TextView text_textview;
    private TextView isnew_textview;
    private TextView featured_textview;
    private ViewGroup highlight_viewgroup;
    private View highlight1_view;
    private View highlight2_view;

    /**
     * Request bound by the last setup; it may be a different object from the one passed in, when a
     * stored copy was found.
     */
    private DbMatchReq dbMatchReq;
    /**
     * Targets returned by Glide's into(); a field is non-null only between starting a load and
     * clearing it.
     */
    private Target target_profilepic_imageview;
    private Target target_profilegif_imageview;

    /**
     * Private, so rows are built only through newReqCell.
     */
    private CReqCell(View itemView) {
        super(itemView);
        Context context = itemView.getContext();
        Assert.assertNotNull(context);

        main_viewgroup = itemView.findViewById(R.id.main_viewgroup);

        profilepic_imageview = itemView.findViewById(R.id.profilepic_imageview);
        profilegif_imageview = itemView.findViewById(R.id.profilegif_imageview);
        msg_textview = itemView.findViewById(R.id.msg_textview);
        percent_progressbar = itemView.findViewById(R.id.percent_progressbar);
        percent_textview = itemView.findViewById(R.id.percent_textview);
        suitable_textview = itemView.findViewById(R.id.suitable_textview);
        name_textview = itemView.findViewById(R.id.name_textview);
        numlikes_viewgroup = itemView.findViewById(R.id.numlikes_viewgroup);
        numlikes_textview = itemView.findViewById(R.id.numlikes_textview);
        online_view = itemView.findViewById(R.id.online_view);
        text_textview = itemView.findViewById(R.id.text_textview);
        isnew_textview = itemView.findViewById(R.id.isnew_textview);
        featured_textview = itemView.findViewById(R.id.featured_textview);
        highlight_viewgroup = itemView.findViewById(R.id.highlight_viewgroup);
        highlight1_view = itemView.findViewById(R.id.highlight1_view);
        highlight2_view = itemView.findViewById(R.id.highlight2_view);

        // The same local holds the thin face for the name, then the light face for
        // suitable_textview, then the regular face for the four text views that follow.
        Typeface helveticaThinFont = CUtil.getHelveticaThinFont(context);
        name_textview.setTypeface(helveticaThinFont);
        helveticaThinFont = CUtil.getHelveticaLightFont(context);
        suitable_textview.setTypeface(helveticaThinFont);
        helveticaThinFont = CUtil.getHelveticaFont(context);
        percent_textview.setTypeface(helveticaThinFont);
        text_textview.setTypeface(helveticaThinFont);
        isnew_textview.setTypeface(helveticaThinFont);
        featured_textview.setTypeface(helveticaThinFont);
        Typeface helveticaMediumFont = CUtil.getHelveticaMediumFont(context);
        msg_textview.setTypeface(helveticaMediumFont);
        Typeface helveticaBoldFont = CUtil.getHelveticaBoldFont(context);
        numlikes_textview.setTypeface(helveticaBoldFont);
    }

    public static CReqCell newReqCell(Context context, ViewGroup parent) {
        Assert.assertNotNull(context);

        // attachToRoot is false because the RecyclerView adds the row itself; passing parent still
        // lets the layout's params be resolved.
        View itemView = LayoutInflater.from(context).inflate(R.layout.req_cell, parent, false);
        CReqCell thiz = new CReqCell(itemView);
        return thiz;
    }

    public void setup(final DbMatchReq dbMatchReq) {
        Assert.assertNotNull(dbMatchReq);
        // prefer the stored copy of the request when one exists
        this.dbMatchReq = new Select()
                .from(DbMatchReq.class)
                .where("matchReqId = ?", dbMatchReq.matchReqId)
                .executeSingle();
        // With no stored row for this matchReqId the passed object is used as is; otherwise the
        // stored values win over the passed ones.
        if (this.dbMatchReq == null) {
            this.dbMatchReq = dbMatchReq;
        } else {
            DbMatchReq existingReq = this.dbMatchReq;
        }

        Context context = main_viewgroup.getContext();
        Assert.assertNotNull(context);
        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);

        int backColor;
        // Color.parseColor throws IllegalArgumentException for text it cannot parse; only an empty
        // value falls back to the default colour.
        if (CUtil.isEmptyString(this.dbMatchReq.profileColor)) {
            backColor = ContextCompat.getColor(context, R.color.default_profile_color);
        } else {
            backColor = Color.parseColor(this.dbMatchReq.profileColor);
        }
        main_viewgroup.setBackgroundColor(backColor);

        // Cancelling the previous bind's loads first stops an old image from arriving in this
        // reused view after a new request is shown.
        if (target_profilepic_imageview != null) {
            Glide.clear(target_profilepic_imageview);
            target_profilepic_imageview = null;
        }
        profilepic_imageview.setImageDrawable(null);
        if (target_profilegif_imageview != null) {
            Glide.clear(target_profilegif_imageview);
            target_profilegif_imageview = null;
        }
        profilegif_imageview.setImageDrawable(null);

        boolean isGif;
        // The GIF loads only when the request has a GIF key and the gifAnimation setting is on;
        // the still picture below is loaded whatever this choice is.
        if ((! CUtil.isEmptyString(this.dbMatchReq.profileGifS3)) && CUtil.safeBool(dbSetting.gifAnimation)) {
            isGif = true;
        } else {
            isGif = false;
        }
        if (isGif) {
            String path = CS3Mgr.getInstance().getCfUsrUri(this.dbMatchReq.profileGifS3);
            target_profilegif_imageview = Glide.with(context)
                    .load(path)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(profilegif_imageview);
        }

        if (! CUtil.isEmptyString(this.dbMatchReq.profilePicS3)) {
            String path = CS3Mgr.getInstance().getCfUsrUri(this.dbMatchReq.profilePicS3);
            // crossFade makes the picture fade in when it arrives, not appear at once.
            DrawableRequestBuilder<String> requestBuilder = Glide.with(context)
                    .load(path)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .crossFade();
            target_profilepic_imageview = requestBuilder.into(profilepic_imageview);
        }

        name_textview.setText(CUtil.getFullName(context, this.dbMatchReq.firstName, this.dbMatchReq.lastName));

        // INVISIBLE, unlike GONE, keeps the dot's space in the layout.
        online_view.setVisibility(this.dbMatchReq.isOnline ? View.VISIBLE : View.INVISIBLE);

        // Both null and zero hide the whole group with GONE; for example, 12 likes shows "12".
        if (this.dbMatchReq.numLikes == null || this.dbMatchReq.numLikes == 0) {
            numlikes_textview.setText(null);
            numlikes_viewgroup.setVisibility(View.GONE);
        } else {
            numlikes_textview.setText(this.dbMatchReq.numLikes.toString());
            numlikes_viewgroup.setVisibility(View.VISIBLE);
        }

        String age = CUtil.getAbsoluteAge(context, this.dbMatchReq.birthYear, true);

        String distance = null;
        // Distance is computed only when both coordinates are present; otherwise it stays null and
        // is left out of the text.
        if (this.dbMatchReq.locLat != null && this.dbMatchReq.locLong != null) {
            distance = CUtil.getDistanceFromMe(context, this.dbMatchReq.locLat, this.dbMatchReq.locLong);
        }

        // The interval runs from now back to the request's creationTime.
        TTTTimeIntervalFormatter intervalFormatter = new TTTTimeIntervalFormatter(context);
        Calendar startDate = CUtil.getCalendarFromDate(new Date());
        Calendar endDate = CUtil.getCalendarFromDate(CUtil.getDateFromTimestamp(this.dbMatchReq.creationTime));
        String interval = intervalFormatter.stringForTimeInterval(startDate, endDate);

        String text = age;
        if (! CUtil.isEmptyString(distance)) {
            text = String.format("%s, %s", text, distance);
        }
        text = String.format("%s, %s", text, interval);
        text_textview.setText(text);

        isnew_textview.setVisibility(CUtil.safeBool(this.dbMatchReq.isNew) ? View.VISIBLE : View.GONE);

        featured_textview.setVisibility(CUtil.safeBool(this.dbMatchReq.featured) ? View.VISIBLE : View.GONE);

        // correctRate drives both the bar and the label; intValue truncates, so 87.9 shows "87%",
        // and %% prints the percent sign.
        percent_progressbar.setProgress(this.dbMatchReq.correctRate.floatValue());
        percent_textview.setText(String.format("%d%%", this.dbMatchReq.correctRate.intValue()));

        // Hide the group and stop any running animations before deciding, so a recycled row that
        // was highlighted before does not keep animating.
        highlight_viewgroup.setVisibility(View.INVISIBLE);
        highlight_viewgroup.clearAnimation();
        highlight1_view.clearAnimation();
        highlight2_view.clearAnimation();

        boolean highlight = this.dbMatchReq.highlight;
        if (highlight) {
            // The animation runs on the group for 1000 ms per cycle and repeats until a later
            // setup clears it.
            CHorzFlipAnm anm = new CHorzFlipAnm(highlight1_view, highlight2_view, null);
            anm.setDuration(1000L);
            anm.setRepeatCount(Animation.INFINITE);
            highlight_viewgroup.startAnimation(anm);
            highlight_viewgroup.setVisibility(View.VISIBLE);
        } else {
            highlight_viewgroup.setVisibility(View.INVISIBLE);
        }

        // An empty intro hides the message with INVISIBLE, which keeps its space.
        if (CUtil.isEmptyString(this.dbMatchReq.introText)) {
            msg_textview.setText(null);
            msg_textview.setVisibility(View.INVISIBLE);
        } else {
            msg_textview.setText(this.dbMatchReq.introText);
            msg_textview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null before the first setup.
     */
    public DbMatchReq getDbMatchReq() {
        return this.dbMatchReq;
    }

    /**
     * Cancels both image loads and drops the drawables when the row leaves the screen; setup does
     * the same clearing, so calling both in turn is harmless.
     */
    public void didEndDisplayingCell() {
        if (target_profilepic_imageview != null) {
            Glide.clear(target_profilepic_imageview);
            target_profilepic_imageview = null;
        }
        profilepic_imageview.setImageDrawable(null);

        if (target_profilegif_imageview != null) {
            Glide.clear(target_profilegif_imageview);
            target_profilegif_imageview = null;
        }
        profilegif_imageview.setImageDrawable(null);
    }
}
