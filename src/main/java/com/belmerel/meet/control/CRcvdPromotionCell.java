/*
 * A RecyclerView view holder for a received promotion, shown as a colored card. setup re-reads the
 * DbPromotion by promotionRxId, then fills in the profile picture (blurred until revealed), an
 * optional animated GIF, the message, name, online dot and like badge. It also builds a detail
 * line of age, distance and time since creation, and runs a flipping highlight when the promotion
 * is flagged. The Glide targets from each load are kept in fields so that the next setup, or
 * didEndDisplayingCell, can cancel them and empty the image views. Each bind also reads settings
 * from CData and URLs from CS3Mgr.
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
import com.belmerel.meet.db.DbPromotion;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.tool.CBlurTransformation;
import com.belmerel.meet.tool.TTTTimeIntervalFormatter;

import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

public class CRcvdPromotionCell extends RecyclerView.ViewHolder {
   /**
    * Blur settings handed to CBlurTransformation as sampling and radius when a promotion is not
    * yet revealed.
    */
   private static final int PROFILE_PIC_BLUR_SAMPLING = 3;
   private static final int PROFILE_PIC_BLUR_RADIUS = 12;

	public CButtonRelativeLayout main_viewgroup;
   private ImageView          profilepic_imageview;
   private ImageView          profilegif_imageview;
   private CAutoResizeTextView    msg_textview;
   private TextView           name_textview;
   private ViewGroup          numlikes_viewgroup;
   private TextView           numlikes_textview;
   private View               online_view;
   private TextView           text_textview;

   private ViewGroup          highlight_viewgroup;
   private View               highlight1_view;
   private View               highlight2_view;

   // Transient fields.
   private Target target_profilepic_imageview;
   private Target target_profilegif_imageview;
   private DbPromotion dbPromotion;

	/**
	 * Fonts are set once per holder: thin for the message and name, regular for the detail line,
	 * bold for the like count.
	 */
	private CRcvdPromotionCell(View vw) {
		super(vw);
		Context context = vw.getContext();
		Assert.assertNotNull(context);

		main_viewgroup  = (CButtonRelativeLayout) vw.findViewById(R.id.main_viewgroup);
      profilepic_imageview = (ImageView) vw.findViewById(R.id.profilepic_imageview);
      profilegif_imageview = (ImageView) vw.findViewById(R.id.profilegif_imageview);
      msg_textview    = (CAutoResizeTextView) vw.findViewById(R.id.msg_textview);
      name_textview   = (TextView) vw.findViewById(R.id.name_textview);
   	numlikes_viewgroup   = (ViewGroup) vw.findViewById(R.id.numlikes_viewgroup);
      numlikes_textview    = (TextView) vw.findViewById(R.id.numlikes_textview);
      online_view     = vw.findViewById(R.id.online_view);
      text_textview   = (TextView) vw.findViewById(R.id.text_textview);

      highlight_viewgroup  = (ViewGroup) vw.findViewById(R.id.highlight_viewgroup);
      highlight1_view = vw.findViewById(R.id.highlight1_view);
      highlight2_view = vw.findViewById(R.id.highlight2_view);

      Typeface typeface = CUtil.getHelveticaThinFont(context);
      msg_textview.setTypeface(typeface);
      name_textview.setTypeface(typeface);

      typeface = CUtil.getHelveticaFont(context);
      text_textview.setTypeface(typeface);

      typeface = CUtil.getHelveticaBoldFont(context);
      numlikes_textview.setTypeface(typeface);

      CUtil.setupAutoResizeTextView(msg_textview, null, .3d);
	}

	public static CRcvdPromotionCell newRcvdPromotionCell(Context context, ViewGroup parent) {
      Assert.assertNotNull(context);

      View vw = LayoutInflater.from(context)
			.inflate(R.layout.rcvd_promotion_cell, parent, false);

		CRcvdPromotionCell cell = new CRcvdPromotionCell(vw);
		return cell;
	}

	public void setup(DbPromotion dbPromotion) {
      Assert.assertNotNull(dbPromotion);

      // Look up the dbPromotion object.
      this.dbPromotion = new Select()
            .from(DbPromotion.class)
            .where("promotionRxId = ?", dbPromotion.promotionRxId)
            .executeSingle();
      // Falls back to the passed object when no stored row has this promotionRxId; otherwise the
      // stored row is used for everything below.
      if (this.dbPromotion == null) {
         this.dbPromotion = dbPromotion;
      }
      else {
         dbPromotion = this.dbPromotion;
      }

      // Setup appearance.
      Context context = main_viewgroup.getContext();
		Assert.assertNotNull(context);
      DbSetting dbSetting = CData.getInstance().getSetting();
      Assert.assertNotNull(dbSetting);

      // An unrevealed promotion shows a blurred picture, no GIF, and a relative rather than
      // absolute age.
      boolean showBlurred = !dbPromotion.revealed;

      // Set the color of the profile background
      int nProfileColor;
      // An empty color string uses the default resource color; a string that Color.parseColor
      // cannot read throws IllegalArgumentException out of setup.
      if (CUtil.isEmptyString(dbPromotion.profileColor)) {
         nProfileColor = ContextCompat.getColor(context, R.color.default_profile_color);
      }
      else {
         nProfileColor = Color.parseColor(dbPromotion.profileColor);
      }
      main_viewgroup.setBackgroundColor(nProfileColor);

      // Setup profile gif.
      if (target_profilepic_imageview != null) {
         // Earlier loads are cancelled and both images emptied before new requests start, so a
         // slow result meant for the row this holder showed before cannot land in it now.
         Glide.clear(target_profilepic_imageview);
         target_profilepic_imageview = null;
      }
      profilepic_imageview.setImageDrawable(null);

      if (target_profilegif_imageview != null) {
         Glide.clear(target_profilegif_imageview);
         target_profilegif_imageview = null;
      }
      profilegif_imageview.setImageDrawable(null);

      // The GIF needs all three conditions: a revealed promotion, a GIF key, and the gifAnimation
      // setting turned on.
      boolean showProfileGif = !showBlurred && !CUtil.isEmptyString(dbPromotion.profileGifS3) && CUtil.safeBool(dbSetting.gifAnimation);
      if (showProfileGif) {
         String url = CS3Mgr.getInstance().getCfUsrUri(dbPromotion.profileGifS3);
         target_profilegif_imageview = Glide.with(context).load(url)
             .diskCacheStrategy(DiskCacheStrategy.SOURCE)
             .into(profilegif_imageview);
      }

      // Setup profile pic.
      if (!CUtil.isEmptyString(dbPromotion.profilePicS3)) {
         // The blur works on a square as wide as the display, e.g. 1080 by 1080 on a screen 1080
         // pixels wide.
         int width = CUtil.getDisplayWidth(null);
         int height = width;

         String url = CS3Mgr.getInstance().getCfUsrUri(dbPromotion.profilePicS3);
         DrawableRequestBuilder<String> drawableRequestBuilder = Glide.with(context).load(url)
             .diskCacheStrategy(DiskCacheStrategy.SOURCE)
             .crossFade();
         if (showBlurred) {
            drawableRequestBuilder.bitmapTransform(new CBlurTransformation(context,
                PROFILE_PIC_BLUR_RADIUS, PROFILE_PIC_BLUR_SAMPLING, width, height));
         }
         target_profilepic_imageview = drawableRequestBuilder.into(profilepic_imageview);
      }

      msg_textview.setText(dbPromotion.promotionMessage);
      name_textview.setText(CUtil.getFullName(context, dbPromotion.firstName, dbPromotion.lastName));

      online_view.setVisibility(dbPromotion.isOnline ? View.VISIBLE : View.INVISIBLE);

      // numLikes is boxed, so null and zero both hide the like badge; a value of 5 shows as "5".
      if (dbPromotion.numLikes != null && dbPromotion.numLikes != 0) {
         numlikes_textview.setText(dbPromotion.numLikes.toString());
         numlikes_viewgroup.setVisibility(View.VISIBLE);
      }
      else {
         numlikes_textview.setText(null);
         numlikes_viewgroup.setVisibility(View.GONE);
      }

      String szAge;
      if (showBlurred) {
         szAge = CUtil.getRelativeAge(context, dbPromotion.birthYear, true);
      }
      else {
         szAge = CUtil.getAbsoluteAge(context, dbPromotion.birthYear, true);
      }

      String szDistance = null;
      // Distance is computed only when both coordinates are present.
      if (dbPromotion.locLat != null && dbPromotion.locLong != null) {
         szDistance = CUtil.getDistanceFromMe(context, dbPromotion.locLat, dbPromotion.locLong);
      }

      TTTTimeIntervalFormatter timeIntervalFormatter = new TTTTimeIntervalFormatter(context);
      Calendar calendarStart = CUtil.getCalendarFromDate(new Date());
      // The interval runs from now to the creation timestamp and is formatted as relative text.
      Calendar calendarEnd = CUtil.getCalendarFromDate(CUtil.getDateFromTimestamp(this.dbPromotion.creationTime));
      String szTimeFrom = timeIntervalFormatter.stringForTimeInterval(calendarStart, calendarEnd);

      // Parts are joined with commas: age A, distance D and time T give "A, D, T", and with no
      // distance the result is "A, T".
      String szText = szAge;
      if (!CUtil.isEmptyString(szDistance)) {
         szText = String.format("%s, %s", szText, szDistance);
      }
      szText = String.format("%s, %s", szText, szTimeFrom);
      text_textview.setText(szText);

      // Setup highlight.
      highlight_viewgroup.setVisibility(View.INVISIBLE);
      // Any flip left running from the previous row is stopped on the group and on both faces
      // before the highlight is decided again.
      highlight_viewgroup.clearAnimation();
      highlight1_view.clearAnimation();
      highlight2_view.clearAnimation();

      if (this.dbPromotion.highlight) {
         // The flip between the two highlight views lasts 1000 ms and repeats without end until
         // the next setup clears it.
         CHorzFlipAnm horzflip  = new CHorzFlipAnm(highlight1_view, highlight2_view, null);
         horzflip.setDuration(1000);
         horzflip.setRepeatCount(Animation.INFINITE);
         highlight_viewgroup.startAnimation(horzflip);
         highlight_viewgroup.setVisibility(View.VISIBLE);
      }
      else {
         highlight_viewgroup.setVisibility(View.INVISIBLE);
      }
   }

   // Accessors
   public DbPromotion getDbPromotion() {
      return dbPromotion;
   }

   /**
    * Cancels both pending Glide loads and empties both image views, the same reset that setup
    * performs first, so the holder keeps no image work or drawables until it is bound again.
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
