/*
 * Shows a screen where the user rates another user on a smile bar from 0 to MAX_RATING, drawn over
 * a blurred copy of a passed-in bitmap or over plain black. onCreate fetches its input object
 * through CUtil by the "intentParamKey" extra and stops early via CApp.handleDataInconsistency if
 * the user id or name is missing. A slider listener keeps the description text in step with the
 * rating. The done button scales the rating to 0..100, posts it to "user/rate", saves the reply in
 * one ActiveAndroid transaction and shows an alert whose dismissal finishes the screen.
 * needsCleanup, set on back or on dismissal, lets onDestroy recycle the shared background bitmap
 * once.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CData;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlUserRateOk;
import com.belmerel.meet.xml.XmlUserRateParam;
import com.eugeneek.smilebar.SmileBar;

import java.lang.ref.WeakReference;

import jp.wasabeef.glide.transformations.BlurTransformation;

import junit.framework.Assert;

public class CRatingActivity extends CBaseActivity
{
    /**
     * Top of the smile bar scale and divisor of the percent conversion, so 5 makes each smile
     * worth 20 points.
     */
    private static final int MAX_RATING = 5;

    /**
     * Radius and sampling handed to BlurTransformation when the background bitmap is blurred in
     * onCreate.
     */
    private static final int BGR_BLUR_RADIUS = 15;
    private static final int BGR_BLUR_SAMPLING = 3;

    private TextView ratingtitle_textview;
    private SmileBar ratingicons_smilebar;
    private TextView ratingdesc_textview;
    private TextView ratingdone_textview;
    private TextView ratingcancel_textview;

    /**
     * True only once the screen is leaving through back or alert dismissal; onDestroy recycles the
     * background bitmap only then, so destruction for any other reason leaves the bitmap alone.
     */
    private boolean needsCleanup;

    /**
     * Copied from the input object in onCreate; userId becomes the target of the rate call and
     * fullName fills the title and the result message.
     */
    private Long userId;
    private String fullName;

    /***************************************************************************
     * Applies the scale/fade transition used when opening or closing the rating screen.
     */
    public static void overridePendingTransition( final Activity activity, final boolean isStart )
    {
        Assert.assertNotNull( activity );

        // Opening scales and fades this screen in while the one below stays put; closing keeps the
        // one below still and scales this screen out.
        if ( isStart )
        {
            activity.overridePendingTransition( R.anim.fade_in_scale, R.anim.nothing );
        }
        else
        {
            activity.overridePendingTransition( R.anim.nothing, R.anim.fade_out_scale );
        }
    }

    /***************************************************************************
     * CBaseActivity interface
     * @see com.belmerel.meet.activity.CBaseActivity#didBack()
     */
    @Override public void didBack()
    {
        super.didBack();

        // Set after the base handling so that onDestroy recycles the background bitmap.
        needsCleanup = true;
    }

    @Override protected void overridePendingTransition()
    {
        super.overridePendingTransition();

        // Always the closing variant, since this override runs when the screen goes away.
        CRatingActivity.overridePendingTransition( CRatingActivity.this, false );
    }

	@Override public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

        setContentView( R.layout.rating_activity );

        setup( null, false );

        // The slider listener reaches the activity only through this weak reference rather than a
        // strong one.
        final WeakReference<CRatingActivity> weakActivity = new WeakReference<>( CRatingActivity.this );

        final String intentParamKey = CRatingActivity.this.getIntent().getStringExtra( "intentParamKey" );
        final CRatingActivity.IntentObjectParam intentObjectParam = (IntentObjectParam)CUtil.getIntentObjectParam( intentParamKey );
        // Any missing field stops setup before views are found, so the view fields and listeners
        // stay unset after this return.
        if ( ( intentObjectParam == null ) || ( intentObjectParam.userId == null ) || ( intentObjectParam.fullName == null ) )
        {
            CApp.handleDataInconsistency( CRatingActivity.this );

            return;
        }

        userId = intentObjectParam.userId;
        fullName = intentObjectParam.fullName;

        final View contentView = CUtil.getContentView( CRatingActivity.this );
        Assert.assertNotNull( contentView );

        // The bitmap is wrapped in a Glide resource backed by the app's bitmap pool and blurred at
        // its own width and height; if the transformation yields null, the background keeps
        // whatever the layout gave it.
        if ( intentObjectParam.bgrBitmap != null )
        {
            final BitmapResource resource = BitmapResource.obtain( intentObjectParam.bgrBitmap, Glide.get( CRatingActivity.this ).getBitmapPool() );
            Assert.assertNotNull( resource );

            final BlurTransformation transformation = new BlurTransformation( CRatingActivity.this, BGR_BLUR_RADIUS, BGR_BLUR_SAMPLING );
            final Resource<Bitmap> blurredResource = transformation.transform( resource, intentObjectParam.bgrBitmap.getWidth(), intentObjectParam.bgrBitmap.getHeight() );
            if ( blurredResource != null )
            {
                final Bitmap blurredBitmap = blurredResource.get();
                Assert.assertNotNull( blurredBitmap );

                final Drawable drawable = new BitmapDrawable( getResources(), blurredBitmap );

                contentView.setBackground( drawable );
            }
        }
        else
        {
            contentView.setBackgroundColor( Color.BLACK );
        }

        ratingtitle_textview = (TextView)findViewById( R.id.ratingtitle_textview );
        ratingicons_smilebar = (SmileBar)findViewById( R.id.ratingicons_smilebar );
        ratingdesc_textview = (TextView)findViewById( R.id.ratingdesc_textview );
        ratingdone_textview = (TextView)findViewById( R.id.ratingdone_textview );
        ratingcancel_textview = (TextView)findViewById( R.id.ratingcancel_textview );

        final Typeface helveticaThinFont = CUtil.getHelveticaThinFont( CRatingActivity.this );

        ratingtitle_textview.setTypeface( helveticaThinFont );
        ratingdesc_textview.setTypeface( helveticaThinFont );

        ratingdone_textview.setTypeface( helveticaThinFont );
        ratingcancel_textview.setTypeface( helveticaThinFont );

        // The rate_attitude format string takes fullName as its argument.
        final String title = String.format( getString( R.string.rate_attitude ), fullName );
        ratingtitle_textview.setText( title );

        final SmileBar.OnRatingSliderChangeListener onRatingChangeListener = new SmileBar.OnRatingSliderChangeListener()
        {
            @Override public void onPendingRating( final int rating )
            {
                final int ratingDescriptionId;
                // Ratings 0..5 map to rate_0..rate_5, for example 3 to rate_3; any other value
                // returns early and leaves the previous description showing.
                switch ( rating )
                {
                    default : return;
                    case 0 : ratingDescriptionId = R.string.rate_0; break;
                    case 1 : ratingDescriptionId = R.string.rate_1; break;
                    case 2 : ratingDescriptionId = R.string.rate_2; break;
                    case 3 : ratingDescriptionId = R.string.rate_3; break;
                    case 4 : ratingDescriptionId = R.string.rate_4; break;
                    case 5 : ratingDescriptionId = R.string.rate_5; break;
                }

                final CRatingActivity activity = weakActivity.get();

                activity.ratingdesc_textview.setText( ratingDescriptionId );
            }

            @Override public void onFinalRating( final int rating )
            {
                // A committed rating updates the text exactly like a pending one.
                onPendingRating( rating );
            }

            @Override public void onCancelRating()
            {
                final CRatingActivity activity = weakActivity.get();

                // After a cancelled drag the text returns to the bar's held rating, for example
                // back to rate_2 if the bar still holds 2 after dragging to 4.
                final int rating = activity.ratingicons_smilebar.getRating();

                onPendingRating( rating );
            }
        };

        ratingicons_smilebar.setOnRatingSliderChangeListener( onRatingChangeListener );
        // One call fills the description for the bar's starting rating before any touch.
        onRatingChangeListener.onCancelRating();

        // Both buttons share one listener, which tells them apart by view identity.
        ratingdone_textview.setOnClickListener( onClickListener );
        ratingcancel_textview.setOnClickListener( onClickListener );
	}

    /***************************************************************************
     * Activity interface
     */
    @Override protected void onDestroy()
    {
        // The flag is cleared first so this block runs at most once per destruction.
        if ( needsCleanup )
        {
            needsCleanup = false;

            // The same input object is fetched again by key; recycling the bitmap and nulling the
            // field means any other holder of this object sees it as gone.
            final String intentParamKey = CRatingActivity.this.getIntent().getStringExtra( "intentParamKey" );
            final CRatingActivity.IntentObjectParam intentObjectParam = (IntentObjectParam)CUtil.getIntentObjectParam( intentParamKey );

            if ( intentObjectParam.bgrBitmap != null )
            {
                intentObjectParam.bgrBitmap.recycle();
                intentObjectParam.bgrBitmap = null;
            }
        }

        super.onDestroy();
    }

    /***************************************************************************
     * IntentObjectParam
     */
    public static class IntentObjectParam
    {
        /**
         * Package-private fields filled by the opener of this screen; the object must be
         * retrievable through CUtil.getIntentObjectParam under the key sent as the
         * "intentParamKey" extra.
         */
        Long userId;
        String fullName;
        Bitmap bgrBitmap;
    }

    /***************************************************************************
     * OnClickListener interface
     */
    private CSingleClickListener onClickListener = new CSingleClickListener()
    {
        // Captured when the field is initialised, so the click handler and API callback never hold
        // the activity strongly.
        final WeakReference<CRatingActivity> weakActivity = new WeakReference<>( CRatingActivity.this );

        @Override public void onSingleClick( View v )
        {
            final CRatingActivity activity = weakActivity.get();
            if ( activity != null )
            {
                if ( v == activity.ratingdone_textview )
                {
                    // Scale the 0..MAX_RATING smile rating to 0..100
                    final double cleanRate = ( activity.ratingicons_smilebar.getRating() * ( 100.0 / MAX_RATING ) );

                    final XmlUserRateParam xmlUserRateParam = new XmlUserRateParam();

                    xmlUserRateParam.targetUserId = activity.userId;
                    // A rating of 4 becomes 4 × 20.0 = 80.0; a rating of 0 sends 0.0.
                    xmlUserRateParam.cleanRate = cleanRate;

                    // The reply is expected as XmlUserRateOk and arrives through onApiOk.
                    CClient.getInstance().callAPI( "user/rate", xmlUserRateParam, XmlUserRateOk.class, new CClient.CallApiListener()
                    {
                        @Override public void onApiOk( final Object xmlApiOk )
                        {
                            Assert.assertNotNull( xmlApiOk );

                            // The reply may come after the screen is gone; in that case nothing is
                            // saved and no alert is shown.
                            final CRatingActivity activity = weakActivity.get();
                            if ( activity != null )
                            {
                                final XmlUserRateOk xmlUserRateOk = (XmlUserRateOk)xmlApiOk;

                                // endTransaction sits in finally so a throw from saveUserRateOk
                                // still closes the transaction, without it having been marked
                                // successful.
                                ActiveAndroid.beginTransaction();
                                try
                                {
                                    CData.getInstance().saveUserRateOk( xmlUserRateOk );

                                    ActiveAndroid.setTransactionSuccessful();
                                }
                                finally
                                {
                                    ActiveAndroid.endTransaction();
                                }

                                // rating_result gets the name and the description text currently
                                // shown, such as the rate_4 string.
                                final String title = String.format( activity.getString( R.string.rating_result ), activity.fullName, activity.ratingdesc_textview.getText().toString() );
                                final CAlertView alertView = new CAlertView( activity, 0 );

                                alertView.setTitle( null, title );

                                alertView.setOnDismissListener( new DialogInterface.OnDismissListener()
                                {
                                    @Override public void onDismiss( final DialogInterface dialog )
                                    {
                                        // Dismissal marks the bitmap for recycling before
                                        // finishing, so onDestroy frees it.
                                        if ( weakActivity.get() != null )
                                        {
                                            weakActivity.get().needsCleanup = true;
                                            weakActivity.get().finish();
                                        }
                                    }
                                } );

                                alertView.addCloseButton( activity.getString( R.string.dismiss ) );

                                alertView.show();
                            }
                        }
                    }, true, true );
                }
                else
                if ( v == activity.ratingcancel_textview )
                {
                    // Cancel takes the same path as the system back button.
                    activity.onBackPressed();
                }
            }
        }
    };
}
