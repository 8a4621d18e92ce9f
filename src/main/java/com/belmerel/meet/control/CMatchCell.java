/*
 * Row holder for a recycled list of matches, showing a match's picture or animated picture, name,
 * online dot, relative time and a preview of the last chat. newMatchCell inflates the row, and the
 * private constructor looks up and styles the child views once. setup then fills them for one
 * match and runs again each time the holder is reused. Image requests are kept in two Glide
 * targets so that both setup and didEndDisplayingCell can cancel them before the views show
 * anything else.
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
import com.belmerel.meet.db.DbMatch;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.tool.TTTTimeIntervalFormatter;

import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

public class CMatchCell extends RecyclerView.ViewHolder {
    public ViewGroup main_viewgroup;
    public View tophairline_view;

    public ViewGroup profile_viewgroup;
    private ImageView profilepic_imageview, profilegif_imageview;
    private TextView time_textview, name_textview;
    private View online_view;
    private TextView text_textview;

    private DbMatch dbMatch;

    /**
     * Targets of image loads started by setup; non-null only while such a load is attached to its
     * view.
     */
    private Target target_profilepic_imageview, target_profilegif_imageview;

    private CMatchCell(View view) {
        super(view);

        Context context = view.getContext();
        Assert.assertNotNull(context);

        main_viewgroup = (ViewGroup)view.findViewById(R.id.main_viewgroup);
        tophairline_view = view.findViewById(R.id.tophairline_view);

        profile_viewgroup = (ViewGroup)view.findViewById(R.id.profile_viewgroup);
        profilepic_imageview = (ImageView)view.findViewById(R.id.profilepic_imageview);
        profilegif_imageview = (ImageView)view.findViewById(R.id.profilegif_imageview);
        time_textview = (TextView)view.findViewById(R.id.time_textview);
        name_textview = (TextView)view.findViewById(R.id.name_textview);
        online_view = view.findViewById(R.id.online_view);
        text_textview = (TextView)view.findViewById(R.id.text_textview);

        Typeface font;
        font = CUtil.getHelveticaFont(context);
        time_textview.setTypeface(font);
        text_textview.setTypeface(font);

        font = CUtil.getHelveticaThinFont(context);
        name_textview.setTypeface(font);
    }

    public static CMatchCell newMatchCell(Context context, ViewGroup parentViewGroup) {
        Assert.assertNotNull(context);

        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // parameters but leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.match_cell, parentViewGroup, false);
        CMatchCell matchCell = new CMatchCell(view);
        return matchCell;
    }

    /**
     * position only decides the top hairline: row 0 shows it, and every other row hides it but
     * keeps its space. The match shown is the stored row with the same matchId when one exists,
     * otherwise the object passed in.
     */
    public void setup(DbMatch _dbMatch, int position) {
        Assert.assertNotNull(_dbMatch);
        // Prefer the stored copy of the match, if any
        dbMatch = new Select().from(DbMatch.class).where("matchId = ?", _dbMatch.matchId).executeSingle();
        if (dbMatch == null) {
            dbMatch = _dbMatch;
        } else {
            dbMatch = dbMatch;
        }

        Context context = main_viewgroup.getContext();
        Assert.assertNotNull(context);

        DbSetting setting = CData.getInstance().getSetting();
        Assert.assertNotNull(setting);

        int mainBgrColor, profileBgrColor;
        // Highlighted matches get a tinted row instead of white, and the corner views below reuse
        // this same colour.
        if (dbMatch.highlight) {
            mainBgrColor = Color.parseColor("#fff3f8");
        } else {
            mainBgrColor = Color.WHITE;
        }

        main_viewgroup.setBackgroundColor(mainBgrColor);

        // An empty profileColor falls back to the app default; otherwise the value must be a
        // string Color.parseColor accepts, or it throws.
        if (CUtil.isEmptyString(dbMatch.profileColor)) {
            profileBgrColor = ContextCompat.getColor(context, R.color.default_profile_color);
        } else {
            profileBgrColor = Color.parseColor(dbMatch.profileColor);
        }
        profile_viewgroup.setBackgroundColor(profileBgrColor);

        // Tints the four corner views in the profile area with the row colour, so they follow this
        // row's highlight state.
        CUtil.setViewBackgroundTint(profile_viewgroup, new int[] { R.id.profiletopleft_view, R.id.profiletopright_view, R.id.profilebottomleft_view, R.id.profilebottomright_view }, mainBgrColor);

        tophairline_view.setVisibility((position == 0)? View.VISIBLE: View.INVISIBLE);

        // A reused holder may still have a load running for its previous match. Clearing it first
        // keeps that result from landing on this row, and nulling the drawable stops the old
        // picture from showing while the new one loads or when there is none.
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

        // The animated picture loads only when the match has one and the gifAnimation setting is
        // on. The still picture loads independently, so both views can be filled at once.
        boolean hasProfileGif = !CUtil.isEmptyString(dbMatch.profileGifS3) && CUtil.safeBool(setting.gifAnimation);

        if (hasProfileGif) {
            String url = CS3Mgr.getInstance().getCfUsrUri(dbMatch.profileGifS3);

            target_profilegif_imageview = Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(profilegif_imageview);
        }

        if (!CUtil.isEmptyString(dbMatch.profilePicS3)) {
            String url = CS3Mgr.getInstance().getCfUsrUri(dbMatch.profilePicS3);

            DrawableRequestBuilder<String> builder = Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade();

            target_profilepic_imageview = builder.into(profilepic_imageview);
        }

        // Uses the last chat time when present, otherwise the match's creation time. The value is
        // converted to a date and formatted as an interval from now, giving a relative label
        // rather than a clock time.
        double date = (dbMatch.chatTime != null)? dbMatch.chatTime: dbMatch.creationTime;

        TTTTimeIntervalFormatter formatter = new TTTTimeIntervalFormatter(context);

        Calendar today = CUtil.getCalendarFromDate(new Date());
        Calendar startDate = CUtil.getCalendarFromDate(CUtil.getDateFromTimestamp(date));

        String timestampString = formatter.stringForTimeInterval(today, startDate);

        time_textview.setText(timestampString);
        name_textview.setText(CUtil.getFullName(context, dbMatch.firstName, dbMatch.lastName));
        online_view.setVisibility((dbMatch.isOnline)? View.VISIBLE: View.INVISIBLE);

        // The preview shows the text message first. Failing that it shows the photo label when
        // only a picture was sent, else an invitation naming the match in the tint colour. For
        // example, chatMsg null with chatPicS3 set shows the photo string in grey.
        if (dbMatch.chatMsg != null) {
            text_textview.setText(dbMatch.chatMsg);
            text_textview.setTextColor(Color.parseColor("#8C8C8C"));
        } else if (dbMatch.chatPicS3 != null) {
            text_textview.setText(context.getString(R.string.photo));
            text_textview.setTextColor(Color.parseColor("#8C8C8C"));
        } else {
            String name = CUtil.getFullName(context, dbMatch.firstName, dbMatch.lastName);
            text_textview.setText(String.format(context.getString(R.string.waiting_for_your_msg), name));
            text_textview.setTextColor(ContextCompat.getColor(context, R.color.global_tint_color));
        }
    }

    public DbMatch getDbMatch() {
        return dbMatch;
    }

    /**
     * Call this when the row leaves the screen: it cancels both loads and empties the views, the
     * same reset setup does first.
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
