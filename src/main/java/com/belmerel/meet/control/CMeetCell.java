/*
 * Square grid cell for browsing other users. It shows a profile picture, an optional animated
 * picture, intro text, age and distance, a like count, status badges and a block toggle.
 * newMeetCell inflates the layout, and the private constructor binds and styles the views and
 * fixes the cell to cellWidth on both sides. setup fills the views for one user and runs again
 * each time the holder is recycled. Users not yet revealed get a blurred still picture, no
 * animation and a relative instead of exact age, and didEndDisplayingCell cancels the loads setup
 * started.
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
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.tool.CBlurTransformation;

import junit.framework.Assert;

public class CMeetCell extends RecyclerView.ViewHolder {
    /**
     * Blur radius and sampling factor passed to CBlurTransformation for unrevealed users.
     */
    private static final int PROFILE_PIC_BLUR_RADIUS = 10;
    private static final int PROFILE_PIC_BLUR_SAMPLING = 3;

    public CButtonRelativeLayout main_viewgroup;
    private ViewGroup profile_viewgroup;
    private ImageView profilepic_imageview, profilegif_imageview;
    private TextView isnew_textview, featured_textview, text_textview;
    private ViewGroup introtext_viewgroup;
    private TextView introtext_textview;
    private ViewGroup numlikes_viewgroup;
    private TextView numlikes_textview;
    private View online_view;
    private ViewGroup blocked_viewgroup;
    private TextView blocked_textview;
    public CButtonRelativeLayout blockbutton_viewgroup;
    private ImageView blockbutton_imageview;
    private ViewGroup play_viewgroup;

    private DbUser dbUser;

    private Target target_profilepic_imageview, target_profilegif_imageview;

    /**
     * Side length given by the caller; used for the square size and as the blur transformation's
     * target size.
     */
    private int cellWidth;

    private CMeetCell(View view, int _cellWidth) {
        super(view);

        cellWidth = _cellWidth;

        Context context = view.getContext();
        Assert.assertNotNull(context);

        main_viewgroup = (CButtonRelativeLayout)view.findViewById(R.id.main_viewgroup);
        profile_viewgroup = (ViewGroup)view.findViewById(R.id.profile_viewgroup);
        profilepic_imageview = (ImageView)view.findViewById(R.id.profilepic_imageview);
        profilegif_imageview = (ImageView)view.findViewById(R.id.profilegif_imageview);
        isnew_textview = (TextView)view.findViewById(R.id.isnew_textview);
        featured_textview = (TextView)view.findViewById(R.id.featured_textview);
        text_textview = (TextView)view.findViewById(R.id.text_textview);
        introtext_viewgroup = (ViewGroup)view.findViewById(R.id.introtext_viewgroup);
        introtext_textview = (TextView)view.findViewById(R.id.introtext_textview);
        numlikes_viewgroup = (ViewGroup)view.findViewById(R.id.numlikes_viewgroup);
        numlikes_textview = (TextView)view.findViewById(R.id.numlikes_textview);
        online_view = view.findViewById(R.id.online_view);
        blocked_viewgroup = (ViewGroup)view.findViewById(R.id.blocked_viewgroup);
        blocked_textview = (TextView)view.findViewById(R.id.blocked_textview);
        blockbutton_viewgroup = (CButtonRelativeLayout)view.findViewById(R.id.blockbutton_viewgroup);
        blockbutton_imageview = (ImageView)view.findViewById(R.id.blockbutton_imageview);
        play_viewgroup = (ViewGroup)view.findViewById(R.id.play_viewgroup);

        Typeface font;
        font = CUtil.getHelveticaFont(context);
        text_textview.setTypeface(font);
        isnew_textview.setTypeface(font);
        featured_textview.setTypeface(font);

        font = CUtil.getHelveticaThinFont(context);
        blocked_textview.setTypeface(font);

        font = CUtil.getHelveticaMediumFont(context);
        introtext_textview.setTypeface(font);

        font = CUtil.getHelveticaBoldFont(context);
        numlikes_textview.setTypeface(font);

        // Selected state lets the intro text marquee
        introtext_textview.setSelected(true);

        // Edits main_viewgroup's existing layout parameters in place to make it square; a
        // cellWidth of 360 yields 360 by 360.
        ViewGroup.LayoutParams params = this.main_viewgroup.getLayoutParams();
        params.width = _cellWidth;
        params.height = _cellWidth;
    }

    public static CMeetCell newMeetCell(Context context, ViewGroup parentViewGroup, int cellWidth) {
        Assert.assertNotNull(context);

        View view = LayoutInflater.from(context).inflate(R.layout.meet_cell, parentViewGroup, false);
        CMeetCell meetCell = new CMeetCell(view, cellWidth);
        return meetCell;
    }

    /**
     * Shows the stored row with the same userId when one exists, otherwise the passed object.
     * After the branch, _dbUser and dbUser refer to the same object, so later reads through
     * _dbUser also see the stored copy.
     */
    public void setup(DbUser _dbUser) {
        Assert.assertNotNull(_dbUser);
        // Prefer the stored copy of the user, if any
        dbUser = new Select().from(DbUser.class).where("userId = ?", _dbUser.userId).executeSingle();
        if (dbUser == null) {
            dbUser = _dbUser;
        } else {
            _dbUser = dbUser;
        }

        Context context = main_viewgroup.getContext();
        Assert.assertNotNull(context);

        DbSetting setting = CData.getInstance().getSetting();
        Assert.assertNotNull(setting);

        // revealed drives three choices below: whether the still picture is blurred, whether the
        // animated picture loads at all, and whether the age is relative or exact.
        boolean shouldBlurProfilePic = !dbUser.revealed;

        int profileBgrColor;
        if (CUtil.isEmptyString(dbUser.profileColor)) {
            profileBgrColor = ContextCompat.getColor(context, R.color.default_profile_color);
        } else {
            profileBgrColor = Color.parseColor(dbUser.profileColor);
        }
        profile_viewgroup.setBackgroundColor(profileBgrColor);

        // Cancel and blank any load left from the user this holder showed before, so a late result
        // cannot appear in the wrong cell.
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

        // Needs a revealed user, a stored animated picture and the gifAnimation setting on;
        // without any one of them the animated view stays empty.
        boolean hasProfileGif = !shouldBlurProfilePic && !CUtil.isEmptyString(dbUser.profileGifS3) && CUtil.safeBool(setting.gifAnimation);

        if (hasProfileGif) {
            String url = CS3Mgr.getInstance().getCfUsrUri(dbUser.profileGifS3);

            target_profilegif_imageview = Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(profilegif_imageview);
        }

        if (!CUtil.isEmptyString(dbUser.profilePicS3)) {
            String url = CS3Mgr.getInstance().getCfUsrUri(dbUser.profilePicS3);

            DrawableRequestBuilder<String> builder = Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade();
            // The blur is applied as a bitmap transformation sized to the cell, so the picture is
            // blurred before it is displayed.
            if (shouldBlurProfilePic) {
                builder = builder.bitmapTransform(new CBlurTransformation(context, PROFILE_PIC_BLUR_RADIUS, PROFILE_PIC_BLUR_SAMPLING, cellWidth, cellWidth));
            }
            target_profilepic_imageview = builder.into(profilepic_imageview);
        }

        // Empty intro text hides the container but keeps its space (INVISIBLE), so the layout does
        // not shift from cell to cell.
        if (CUtil.isEmptyString(dbUser.introText)) {
            introtext_textview.setText(null);
            introtext_viewgroup.setVisibility(View.INVISIBLE);
        } else {
            introtext_textview.setText(dbUser.introText);
            introtext_viewgroup.setVisibility(View.VISIBLE);
        }

        String ageString;
        if (shouldBlurProfilePic) {
            ageString = CUtil.getRelativeAge(context, dbUser.birthYear, true);
        } else {
            ageString = CUtil.getAbsoluteAge(context, dbUser.birthYear, true);
        }

        // Distance is computed only when both coordinates exist. If it is absent or empty the line
        // shows the age alone; otherwise an age A and distance D give "A, D".
        String distanceString = null;
        if (dbUser.locLat != null && dbUser.locLong != null) {
            distanceString = CUtil.getDistanceFromMe(context, dbUser.locLat, dbUser.locLong);
        }

        String text;
        if (CUtil.isEmptyString(distanceString)) {
            text = ageString;
        } else {
            text = String.format("%s, %s", ageString, distanceString);
        }

        text_textview.setText(text);

        // Zero likes counts the same as no data, and the badge is removed from layout (GONE)
        // rather than just hidden.
        if (dbUser.numLikes == null || dbUser.numLikes == 0) {
            numlikes_textview.setText(null);
            numlikes_viewgroup.setVisibility(View.GONE);
        } else {
            numlikes_textview.setText(dbUser.numLikes.toString());
            numlikes_viewgroup.setVisibility(View.VISIBLE);
        }

        // The status badges use GONE, so an absent badge frees its space for the others.
        online_view.setVisibility((CUtil.safeBool(dbUser.isOnline))? View.VISIBLE: View.GONE);
        isnew_textview.setVisibility((CUtil.safeBool(dbUser.isNew))? View.VISIBLE: View.GONE);
        featured_textview.setVisibility((CUtil.safeBool(dbUser.featured))? View.VISIBLE: View.GONE);

        // The play marker depends only on whether an animated-picture key exists, not on revealed
        // or the setting, so it can show while the animated view stays empty.
        play_viewgroup.setVisibility((!CUtil.isEmptyString(_dbUser.profileGifS3))? View.VISIBLE: View.INVISIBLE);

        // A blocked user gets the unblock icon on the toggle and the blocked overlay. Otherwise
        // the toggle shows the block icon, and the overlay is hidden but keeps its space.
        if (CUtil.safeBool(_dbUser.blocked)) {
            blockbutton_imageview.setImageResource(R.drawable.meet_btn_unblock2);
            blocked_viewgroup.setVisibility(View.VISIBLE);
        } else {
            blockbutton_imageview.setImageResource(R.drawable.meet_btn_block2);
            blocked_viewgroup.setVisibility(View.INVISIBLE);
        }
    }

    public DbUser getDbUser() {
        return dbUser;
    }

    /**
     * Cancels both loads and blanks the images. Call it when the cell scrolls out of view, so
     * finished requests no longer write into this cell's views.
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
