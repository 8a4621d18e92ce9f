/*
 * A RecyclerView view holder for a square promotion tile that shows the signed-in user's own
 * profile picture under a shimmering title. newPromotionCell inflates the layout and runs the
 * private constructor, which sets fonts, starts the shimmer and sizes the tile. setup then reads
 * the current user from CData and, when a picture key exists, loads that picture through Glide.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belmerel.meet.CData;
import com.belmerel.meet.CS3Mgr;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.db.DbUser;
import com.romainpiel.shimmer.Shimmer;

import junit.framework.Assert;

public class CPromotionCell extends RecyclerView.ViewHolder {
	public CButtonRelativeLayout main_viewgroup;
	private ImageView   profilepic_imageview;
   private CAutoResizeShimmerTextView title_textview;
   private TextView desc_textview;

	private CPromotionCell(View vw, int width) {
		super(vw);
		Context context = vw.getContext();
		Assert.assertNotNull(context);

		main_viewgroup     = (CButtonRelativeLayout) vw.findViewById(R.id.main_viewgroup);
      profilepic_imageview = (ImageView)vw.findViewById(R.id.profilepic_imageview);
      title_textview     = (CAutoResizeShimmerTextView)vw.findViewById(R.id.title_textview);
      desc_textview      = (TextView)vw.findViewById(R.id.desc_textview);
      desc_textview.setTypeface(CUtil.getHelveticaLightFont(context));

      CUtil.setupAutoResizeTextView(title_textview, CUtil.getHelveticaLightFont(context), null);
      title_textview.setReflectionColor(Color.TRANSPARENT);
      Shimmer shimmer = new Shimmer();
      // Shimmer timings are in milliseconds: each sweep runs 4000 ms after a 1000 ms start delay.
      // It is started once here, and setup never touches it.
      shimmer.setDuration(4000);
      shimmer.setStartDelay(1000);
      shimmer.start(title_textview);

      // Both sides take the given width, so a width of 360 gives a 360 by 360 tile; the params
      // object is changed in place while the new view is not yet attached.
      ViewGroup.LayoutParams params = main_viewgroup.getLayoutParams();
      params.width = width;
      params.height = width;
   }


	public static CPromotionCell newPromotionCell(Context context, ViewGroup parent, int width) {
      Assert.assertNotNull(context);

      View vw = LayoutInflater.from(context)
			.inflate(R.layout.promotion_cell, parent, false);

		CPromotionCell cell = new CPromotionCell(vw, width);
		return cell;
	}

	public void setup() {
      final DbUser dbUser = CData.getInstance().getMe();
      Assert.assertNotNull(dbUser);

      // With an empty picture key nothing is requested, and the image view keeps whatever drawable
      // it already has.
      if (!CUtil.isEmptyString(dbUser.profilePicS3)) {
         Context context = main_viewgroup.getContext();
         Assert.assertNotNull(context);

         String url = CS3Mgr.getInstance().getCfUsrUri(dbUser.profilePicS3);
         Glide.with(context).load(url)
             .diskCacheStrategy(DiskCacheStrategy.SOURCE)
             .crossFade()
             .into(profilepic_imageview);
      }
	}
}
