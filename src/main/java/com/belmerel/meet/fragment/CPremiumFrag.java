/*
 * Premium upsell screen: it loops two raw video resources on TextureViews, shows an animated image
 * placed inside a phone picture, and offers an upgrade button once in-app billing product details
 * are known. onViewCreated binds and styles the views, starts billing setup and installs texture
 * listeners; each texture's availability stores its SurfaceTexture and builds a MediaPlayer,
 * onResume rebuilds both players and onPause releases them. Billing results and the
 * "clientIncompletePurchaseCompleted" local broadcast both lead to updateBottomViewGroup, which
 * picks the bottom bar's state. onGlobalLayout runs once to size the video and animation views
 * from the measured images.
 */
package com.belmerel.meet.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CStore;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.activity.CUpgradeActivity;
import com.belmerel.meet.iab.IabHelper;
import com.belmerel.meet.iab.IabResult;
import com.belmerel.meet.iab.Inventory;
import com.belmerel.meet.iab.Purchase;
import com.belmerel.meet.iab.SkuDetails;
import com.belmerel.meet.tool.CSingleClickListener;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CPremiumFrag extends CBaseFrag implements ViewTreeObserver.OnGlobalLayoutListener {

    // views

    private View rootView;

    private ScrollView form_scrollview;

    private TextView headtitle1_textview;

    private TextView headtitle2_textview;

    private TextView headtitle3_textview;

    private ImageView panel1video_imageview;

    private TextureView panel1video_textureview;

    /**
     * Set when panel 1's TextureView reports its surface and cleared when the surface is
     * destroyed; setupPanel1MediaPlayer prepares playback only while this is non-null.
     */
    private SurfaceTexture panel1video_surfacetexture;

    private TextView panel1title_textview;

    private TextView panel1desc_textview;

    private ImageView panel2phone_imageview;

    private ImageView panel2gif_imageview;

    private TextView panel2title_textview;

    private TextView panel2desc1_textview;

    private TextView panel2desc2_textview;

    private ImageView panel3video_imageview;

    private TextureView panel3video_textureview;

    private SurfaceTexture panel3video_surfacetexture;

    private TextView panel3title_textview;

    private TextView panel3desc_textview;

    private TextView panel1badgetitle_textview;

    private TextView panel1badgenumber_textview;

    private TextView panel2badgetitle_textview;

    private TextView panel2badgenumber_textview;

    private TextView panel3badgetitle_textview;

    private TextView panel3badgenumber_textview;

    private ViewGroup bottom_viewgroup;

    private TextView bottombutton_textview;

    private ViewGroup bottomloading_viewgroup;

    private AVLoadingIndicatorView bottomloading_indicatorview;

    // media player
    
    private MediaPlayer panel1MediaPlayer;
    /**
     * Null whenever no player exists; the reset methods release the player and null the field.
     */
    private MediaPlayer panel3MediaPlayer;
    
    // other

    private IabHelper iabHelper;

    /**
     * Product ids filled in onViewCreated; used for the CStore cache check, the inventory query,
     * and to gate the upgrade button.
     */
    private List<String> skus;

    /**
     * Set to true only when billing setup reports a problem; nothing in this class sets it back to
     * false.
     */
    private boolean iabUnavilable;

    /**
     * Needs onViewCreated to have run first, since form_scrollview is assigned there.
     */
    public void scrollToTop() {
        form_scrollview.scrollTo(0, 0);
    }

    /**
     * Called from onResume and from the texture-available callback, so it always releases any old
     * player first to keep one player per panel. With no texture yet, the player gets its data
     * source but is not prepared; the later texture callback calls this method again and rebuilds
     * it. An exception is logged and leaves the player unprepared.
     */
    private void setupPanel1MediaPlayer() {
        final WeakReference<CPremiumFrag> weakThis = new WeakReference<CPremiumFrag>(this);
        final Activity activity = getActivity();

        this.resetPanel1MediaPlayer();

        panel1MediaPlayer = new MediaPlayer();

        try {
            Uri videoUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.premiumpanel1video);

            this.panel1MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.panel1MediaPlayer.setDataSource(activity, videoUri);
            this.panel1MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping is turned on once preparation finishes, so the clip repeats until
                    // the player is reset.
                    weakThis.get().panel1MediaPlayer.setLooping(true);
                    weakThis.get().panel1MediaPlayer.start();
                }
            });

            // playback starts only once the texture surface is available
            if (panel1video_surfacetexture != null) {
                Surface s = new Surface(panel1video_surfacetexture);
                this.panel1MediaPlayer.setSurface(s);
                s.release();
                this.panel1MediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            CUtil.logException(e);
        }
    }

    /**
     * Same flow as setupPanel1MediaPlayer, using panel 3's player, texture and raw video.
     */
    private void setupPanel3MediaPlayer() {
        final WeakReference<CPremiumFrag> weakThis = new WeakReference<CPremiumFrag>(this);
        final Activity activity = getActivity();

        this.resetPanel3MediaPlayer();

        panel3MediaPlayer = new MediaPlayer();

        try {
            Uri videoUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.premiumpanel3video);

            this.panel3MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.panel3MediaPlayer.setDataSource(activity, videoUri);
            this.panel3MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    weakThis.get().panel3MediaPlayer.setLooping(true);
                    weakThis.get().panel3MediaPlayer.start();
                }
            });

            // playback starts only once the texture surface is available
            if (panel3video_surfacetexture != null) {
                Surface s = new Surface(panel3video_surfacetexture);
                this.panel3MediaPlayer.setSurface(s);
                s.release();
                this.panel3MediaPlayer.prepareAsync();
            }
        } catch (Exception e2) {
            CUtil.logException(e2);
        }
    }

    /**
     * Does nothing when no player exists, so onPause and the texture-destroyed callback can both
     * call it in any order.
     */
    private void resetPanel1MediaPlayer() {
        if (panel1MediaPlayer != null) {
            panel1MediaPlayer.reset();
            panel1MediaPlayer.release();
            panel1MediaPlayer = null;
        }
    }

    private void resetPanel3MediaPlayer() {
        if (panel3MediaPlayer != null) {
            panel3MediaPlayer.reset();
            panel3MediaPlayer.release();
            panel3MediaPlayer = null;
        }
    }

    /**
     * Chooses one of three states: billing unavailable hides the whole bottom bar; cached details
     * for the skus hide only the loading overlay, leaving the button; otherwise the overlay and
     * spinner show. Each branch first checks the current visibility, so repeated calls that find
     * the target state already set change nothing.
     */
    private void updateBottomViewGroup() {
        if (iabUnavilable) {
            if (bottom_viewgroup.getVisibility() == View.VISIBLE) {
                bottom_viewgroup.setVisibility(View.GONE);
                bottomloading_viewgroup.setVisibility(View.GONE);

                // The spinner is set invisible together with its group, so that group and its
                // indicator keep the same visibility.
                bottomloading_indicatorview.setVisibility(View.INVISIBLE);
            }
        } else {
            if (CStore.getInstance().containsSkuDetailsForSkus(skus)) {
                if (bottomloading_viewgroup.getVisibility() == View.VISIBLE) {
                    bottomloading_viewgroup.setVisibility(View.GONE);

                    bottomloading_indicatorview.setVisibility(View.INVISIBLE);
                }
            } else {
                if (bottomloading_viewgroup.getVisibility() != View.VISIBLE) {
                    bottomloading_viewgroup.setVisibility(View.VISIBLE);

                    bottomloading_indicatorview.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Broadcast Receiver

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        // Lets onReceive return early once the weak reference has been cleared.
        final WeakReference<CPremiumFrag> weakFrag = new WeakReference<CPremiumFrag>(CPremiumFrag.this);

        @Override
        public void onReceive(Context context, Intent intent) {
            CUtil.logDebug("CPremiumFrag BroadcastReceiver onReceive: " + intent);

            if (weakFrag.get() == null)
                return;

            String action = intent.getAction();

            // Only this action is registered; when a purchase left incomplete finishes, the bottom
            // bar state is worked out again.
            if (action.equals("clientIncompletePurchaseCompleted")) {
                weakFrag.get().updateBottomViewGroup();
            }
        }
    };

    @Override
    protected void registerLocalBroadcastReceiver() {
        super.registerLocalBroadcastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("clientIncompletePurchaseCompleted");
        // Called from the base class's onCreate, which runs before onCreateView, and undone in
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.broadcastReceiver, filter);
    }

    @Override
    protected void unregisterLocalBroadcastReceiver() {
        super.unregisterLocalBroadcastReceiver();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first show the textures may not exist yet, so these players get a data source but
        // wait for the texture callbacks before preparing.
        setupPanel1MediaPlayer();
        setupPanel3MediaPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The SurfaceTextures are kept, so on return onResume can prepare new players right away.
        resetPanel1MediaPlayer();
        resetPanel3MediaPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No parent is passed, so the root's layout_* attributes from the XML are not applied
        // here.
        return inflater.inflate(R.layout.premium_frag, null);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        final WeakReference<CPremiumFrag> weakFrag = new WeakReference<CPremiumFrag>(this);
        final Activity activity = this.getActivity();
        super.onViewCreated(rootView, savedInstanceState);

        // A null array styles only the navigation bar title; this screen has no bar buttons.
        this.setup(null);

        // assign views
        this.rootView = rootView;

        // Order matters only for iteration when reading the inventory; containsSkuDetailsForSkus
        // is called with this whole list.
        skus = new ArrayList<String>();
        skus.add("com.belmerel.meet.pro1mo.consumable");
        skus.add("com.belmerel.meet.pro3mo.consumable");
        skus.add("com.belmerel.meet.pro6mo.consumable");
        skus.add("com.belmerel.meet.pro1yr.consumable");

        form_scrollview = (ScrollView) rootView.findViewById(R.id.form_scrollview);

        headtitle1_textview = (TextView) rootView.findViewById(R.id.headtitle1_textview);
        headtitle2_textview = (TextView) rootView.findViewById(R.id.headtitle2_textview);
        headtitle3_textview = (TextView) rootView.findViewById(R.id.headtitle3_textview);

        panel1video_imageview = (ImageView) rootView.findViewById(R.id.panel1video_imageview);
        panel1video_textureview = (TextureView) rootView.findViewById(R.id.panel1video_textureview);
        panel1title_textview = (TextView) rootView.findViewById(R.id.panel1title_textview);
        panel1desc_textview = (TextView) rootView.findViewById(R.id.panel1desc_textview);

        panel2phone_imageview = (ImageView) rootView.findViewById(R.id.panel2phone_imageview);
        panel2gif_imageview = (ImageView) rootView.findViewById(R.id.panel2gif_imageview);
        panel2title_textview = (TextView) rootView.findViewById(R.id.panel2title_textview);
        panel2desc1_textview = (TextView) rootView.findViewById(R.id.panel2desc1_textview);
        panel2desc2_textview = (TextView) rootView.findViewById(R.id.panel2desc2_textview);

        panel3video_imageview = (ImageView) rootView.findViewById(R.id.panel3video_imageview);
        panel3video_textureview = (TextureView) rootView.findViewById(R.id.panel3video_textureview);
        panel3title_textview = (TextView) rootView.findViewById(R.id.panel3title_textview);
        panel3desc_textview = (TextView) rootView.findViewById(R.id.panel3desc_textview);

        panel1badgetitle_textview = (TextView) rootView.findViewById(R.id.panel1badgetitle_textview);
        panel1badgenumber_textview = (TextView) rootView.findViewById(R.id.panel1badgenumber_textview);

        panel2badgetitle_textview = (TextView) rootView.findViewById(R.id.panel2badgetitle_textview);
        panel2badgenumber_textview = (TextView) rootView.findViewById(R.id.panel2badgenumber_textview);

        panel3badgetitle_textview = (TextView) rootView.findViewById(R.id.panel3badgetitle_textview);
        panel3badgenumber_textview = (TextView) rootView.findViewById(R.id.panel3badgenumber_textview);

        bottom_viewgroup = (ViewGroup) rootView.findViewById(R.id.bottom_viewgroup);

        bottombutton_textview = (TextView) rootView.findViewById(R.id.bottombutton_textview);

        bottomloading_viewgroup = (ViewGroup) rootView.findViewById(R.id.bottomloading_viewgroup);
        bottomloading_indicatorview = (AVLoadingIndicatorView) rootView.findViewById(R.id.bottomloading_indicatorview);


        // configure views

        // typefaces

        Typeface helveticaLightFont = CUtil.getHelveticaLightFont(activity);
        headtitle1_textview.setTypeface(helveticaLightFont);
        bottombutton_textview.setTypeface(helveticaLightFont);

        Typeface helveticaBoldFont = CUtil.getHelveticaBoldFont(activity);
        headtitle2_textview.setTypeface(helveticaBoldFont);
        panel1title_textview.setTypeface(helveticaBoldFont);
        panel2title_textview.setTypeface(helveticaBoldFont);
        panel3title_textview.setTypeface(helveticaBoldFont);
        panel1badgenumber_textview.setTypeface(helveticaBoldFont);
        panel2badgenumber_textview.setTypeface(helveticaBoldFont);
        panel3badgenumber_textview.setTypeface(helveticaBoldFont);

        Typeface helveticaThinFont = CUtil.getHelveticaThinFont(activity);
        headtitle3_textview.setTypeface(helveticaThinFont);

        Typeface helveticaFont = CUtil.getHelveticaFont(activity);
        panel1desc_textview.setTypeface(helveticaFont);
        panel2desc1_textview.setTypeface(helveticaFont);
        panel2desc2_textview.setTypeface(helveticaFont);
        panel3desc_textview.setTypeface(helveticaFont);
        panel1badgetitle_textview.setTypeface(helveticaFont);
        panel2badgetitle_textview.setTypeface(helveticaFont);
        panel3badgetitle_textview.setTypeface(helveticaFont);

        CUtil.setTextViewUnderlined(panel1title_textview, true);
        CUtil.setTextViewUnderlined(panel2title_textview, true);
        CUtil.setTextViewUnderlined(panel3title_textview, true);

        // onGlobalLayout needs measured sizes, so it waits for layout and then unregisters itself.
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        Uri gif = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.premiumpanel2gif);
        // The animated resource is loaded without disk caching, so Glide neither writes nor reads
        // a disk cache entry for it.
        Glide.with(this).load(gif).diskCacheStrategy(DiskCacheStrategy.NONE).into(panel2gif_imageview);

        // iab setup

        iabHelper = new IabHelper(activity, getString(R.string.google_license_key));
        // Debug logging is turned off; the tag string is passed along with the flag.
        iabHelper.enableDebugLogging(false, "BelmerelMeet");

        // Setup finishes asynchronously; every callback checks the weak reference because the
        // fragment may be gone by then.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (weakFrag.get() == null)
                    return;

                // alertview
                if (CUtil.showAlertViewWithIabResult(weakFrag.get().getActivity(), result) != null) { // IAB unavilable
                    // A non-null return from showAlertViewWithIabResult is taken as failure:
                    // billing is marked unavailable and the bottom bar is hidden.
                    weakFrag.get().iabUnavilable = true;
                    weakFrag.get().updateBottomViewGroup();
                } else {
                    // The inventory is queried only when CStore lacks details for the skus, so a
                    // later visit with cached details skips the query.
                    if (!CStore.getInstance().containsSkuDetailsForSkus(weakFrag.get().skus)) {
                        IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                if (weakFrag.get() == null)
                                    return;

                                if (weakFrag.get().iabHelper == null) // if iab helper is destroyed
                                    return;

                                // alertview
                                if (CUtil.showAlertViewWithIabResult(weakFrag.get().getActivity(), result) != null) {
                                    return;
                                }

                                // sku details
                                for (String sku : weakFrag.get().skus) {
                                    // A sku missing from the inventory gives null details and is
                                    // not cached.
                                    SkuDetails skuDetails = inventory.getSkuDetails(sku);
                                    if (skuDetails != null) {
                                        CStore.getInstance().setSkuDetails(sku, skuDetails);
                                    }

                                    CUtil.logDebug("CPremiumFrag skuDetails: " + skuDetails);

                                    // purchase
                                    Purchase purchase = inventory.getPurchase(sku);

                                    // Skus the user does not own need no consumption.
                                    if (purchase == null) {
                                        continue;
                                    }

                                    // Consumption goes through CStore, passing this fragment's
                                    // helper.
                                    CStore.getInstance().consumePurchase(weakFrag.get().iabHelper, purchase);
                                }

                                // Runs only after a successful query; a failed result returns
                                // above, so the loading spinner stays visible.
                                weakFrag.get().updateBottomViewGroup();
                            }
                        };

                        try {
                            // The boolean asks for product details, the list names the in-app
                            // skus, and null means no extra subscription skus.
                            weakFrag.get().iabHelper.queryInventoryAsync(true, weakFrag.get().skus, null, queryInventoryFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            // Thrown when another billing operation is still running; the query is
                            // dropped, so the loading state stays until the broadcast or a later
                            // visit updates it.
                            CUtil.logException(e);
                        }
                    }
                }
            }
        });

        // assign actions

        if (panel1video_surfacetexture == null) {

            // The listener is installed only while no SurfaceTexture is stored; once one arrives
            // it is kept and the player is built against it.
            panel1video_textureview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    if (weakFrag.get() == null)
                        return;

                    // The texture must be stored before setup, because setupPanel1MediaPlayer
                    // prepares only when this field is non-null.
                    weakFrag.get().panel1video_surfacetexture = surface;
                    weakFrag.get().setupPanel1MediaPlayer();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    if (weakFrag.get() == null)
                        return false;

                    // The player is released before its texture field is cleared, so it stops
                    // rendering into a surface that is about to go away.
                    weakFrag.get().resetPanel1MediaPlayer();
                    weakFrag.get().panel1video_surfacetexture = null;

                    // Returning true means the TextureView releases the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });

        }

        if (panel3video_surfacetexture == null) {

            panel3video_textureview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    if (weakFrag.get() == null)
                        return;

                    // Same ordering as panel 1: store the texture, then build the player against
                    // it.
                    weakFrag.get().panel3video_surfacetexture = surface;
                    weakFrag.get().setupPanel3MediaPlayer();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    if (weakFrag.get() == null)
                        return false;

                    // Same as panel 1: release the player, clear the texture, and return true so
                    // the TextureView releases the SurfaceTexture.
                    weakFrag.get().resetPanel3MediaPlayer();
                    weakFrag.get().panel3video_surfacetexture = null;

                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });

        }

        // A tap opens the upgrade screen only when CStore holds details for every sku; otherwise
        // it does nothing.
        bottombutton_textview.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (CStore.getInstance().containsSkuDetailsForSkus(weakFrag.get().skus)) {
                    // intent
                    Activity activity = weakFrag.get().getActivity();
                    Intent intent = new Intent(activity, CUpgradeActivity.class);
                    activity.startActivity(intent);

                    // Applies CUpgradeActivity's own transition animation for the activity just
                    // started.
                    CUpgradeActivity.overridePendingTransition(activity, true);
                }
            }
        });

        // bottom viewgroup
        this.updateBottomViewGroup();

        // premium status
        CClient.getInstance().continueIncompletePurchase();
    }

    @Override
    public void onGlobalLayout() {
        // Removed first because the layout param changes below trigger another layout pass, which
        // would otherwise call this method again.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        ViewGroup.MarginLayoutParams panel1video_textureview_layoutparams = (ViewGroup.MarginLayoutParams) panel1video_textureview.getLayoutParams();
        // The video view takes the measured height of the image behind it, so the video covers
        // that image.
        panel1video_textureview_layoutparams.height = panel1video_imageview.getHeight();
        panel1video_textureview.setLayoutParams(panel1video_textureview_layoutparams);

        // place the gif inside the phone image, scaled from the original 225x300 phone artwork
        double resizedPhoneWidth = panel2phone_imageview.getWidth();
        double resizedPhoneHeight = panel2phone_imageview.getHeight();
        double originalPhoneWidth = 225;
        double originalPhoneHeight = 300;
        double gifLeftFromOriginal = 114;
        double topFromOriginal = 99;
        double originalGIFWidth = 87;
        double originalGIFHeight = 87;

        // Scales the animation's spot on the 225x300 artwork to the measured phone size. For a
        // 450x600 view: left = 114*450/225 = 228, top = 99*600/300 = 198, width = 87*450/225 + 1 =
        // 175, height = 87*600/300 + 1 = 175.
        ViewGroup.MarginLayoutParams panel2gif_imageview_layoutparams = (ViewGroup.MarginLayoutParams) panel2gif_imageview.getLayoutParams();
        panel2gif_imageview_layoutparams.leftMargin = (int) (gifLeftFromOriginal * resizedPhoneWidth / originalPhoneWidth);
        panel2gif_imageview_layoutparams.topMargin = (int) (topFromOriginal * resizedPhoneHeight / originalPhoneHeight);
        // The int cast truncates, and the added pixel makes each size one more than that truncated
        // value.
        panel2gif_imageview_layoutparams.width = (int) (originalGIFWidth * resizedPhoneWidth / originalPhoneWidth) + 1;
        panel2gif_imageview_layoutparams.height = (int) (originalGIFHeight * resizedPhoneHeight / originalPhoneHeight) + 1;
        panel2gif_imageview.setLayoutParams(panel2gif_imageview_layoutparams);

        ViewGroup.MarginLayoutParams panel3video_textureview_layoutparams = (ViewGroup.MarginLayoutParams) panel3video_textureview.getLayoutParams();
        // Same height matching for panel 3's video over its image.
        panel3video_textureview_layoutparams.height = panel3video_imageview.getHeight();
        panel3video_textureview.setLayoutParams(panel3video_textureview_layoutparams);
    }
}
