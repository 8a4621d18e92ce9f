/*
 * Shows a modal dimmed dialog with an optional round colored icon, a message, optional text fields
 * and a vertical stack of themed buttons. Constructors take the icon and theme color from a style
 * (success, error or info) or directly; init then inflates the layout and applies colors and
 * fonts. Callers set the text and add buttons before show. By default each button runs its
 * listener and then dismisses the dialog. CUtil tracks the current alert: showing a new one
 * dismisses the visible one and retries after 500 ms, and dismiss clears the record.
 */
package com.belmerel.meet.control;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.tool.CSingleClickListener;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

public class CAlertView extends Dialog {
    public final static int STYLE_SUCCESS = 0; // 성공동작결과표시
    public final static int STYLE_ERROR = 1; // 오류동작결과표시
    public final static int STYLE_INFO = 2; // 정보표시

    private ViewGroup panel_viewgroup;
    private ViewGroup content_viewgroup;
    private ViewGroup icon_viewgroup;
    private View iconbgr_view;
    private View icon_view;
    private TextView desc_textview;
    private EditText edit_edittext;
    private CClearableEditText clearableedit_edittext;
    private LinearLayout buttons_viewgroup;

    /**
     * themeColor fills the icon circle and each button background; buttonTextColor colors every
     * button label.
     */
    private int themeColor, buttonTextColor;
    /**
     * False unless set; both public constructors leave it off.
     */
    private boolean shouldDismissOnTapOutside;
    /**
     * Must be set before addButton, because each button's listener is chosen when the button is
     * added.
     */
    private boolean noHideOnClick; // 단추를 눌러도 알림창을 닫지 않는다.

    public CAlertView(Context context) {
        // Defaults to the error style.
        this(context, CAlertView.STYLE_ERROR);
    }

    public CAlertView(Context context, int style) {
        super(context, R.style.AppNoActionBar);

        // Only this style constructor hides the HUD; the direct-color constructor skips
        // common_init.
        common_init();
        setShouldDismissOnTapOutside(false);

        // An unrecognized style leaves themeColor null, so init falls back to the global tint
        // color.
        Integer imageResourceId = null;
        Integer themeColor = null;
        // Button text from this constructor is always white.
        Integer buttonTextColor = Color.WHITE;

        switch(style) {
            case STYLE_SUCCESS:
                imageResourceId = R.drawable.meet_alert_success;
                themeColor = ContextCompat.getColor(context, R.color.alertview_success_color);
                break;

            case STYLE_ERROR:
                imageResourceId = R.drawable.meet_alert_vital;
                themeColor = ContextCompat.getColor(context, R.color.alertview_error_color);
                break;

            case STYLE_INFO:
                imageResourceId = R.drawable.meet_alert_info;
                themeColor = ContextCompat.getColor(context, R.color.alertview_info_color);
                break;
        }

        init(context, imageResourceId, themeColor, buttonTextColor);
    }

    public CAlertView(Context context, Integer imageResourceId, Integer themeColor, Integer buttonTextColor) {
        super(context, R.style.AppNoActionBar);

        init(context, imageResourceId, themeColor, buttonTextColor);
    }

    private void common_init() {
        CUtil.hideHUD();
    }

    private void init(Context context, Integer imageResourceId, Integer themeColor, Integer buttonTextColor) {
        Assert.assertNotNull(context);

        CUtil.makeDimDialog(this);

        this.setContentView(R.layout.alert_view);

        this.panel_viewgroup = (ViewGroup)findViewById(R.id.panel_viewgroup);
        this.content_viewgroup = (ViewGroup)findViewById(R.id.content_viewgroup);
        this.icon_viewgroup = (ViewGroup)findViewById(R.id.icon_viewgroup);
        this.iconbgr_view = findViewById(R.id.iconbgr_view);
        this.icon_view = findViewById(R.id.icon_view);
        this.desc_textview = (TextView)findViewById(R.id.desc_textview);
        this.edit_edittext = (EditText)findViewById(R.id.edit_edittext);
        this.clearableedit_edittext = (CClearableEditText)findViewById(R.id.clearableedit_edittext);
        this.buttons_viewgroup = (LinearLayout)findViewById(R.id.buttons_viewgroup);

        // Null colors fall back: the theme to R.color.global_tint_color, the button text to white.
        this.themeColor = themeColor != null ? themeColor : ContextCompat.getColor(context, R.color.global_tint_color);
        this.buttonTextColor = buttonTextColor != null ? buttonTextColor : Color.WHITE;

        ShapeDrawable circleShape = new ShapeDrawable(new OvalShape());
        circleShape.getPaint().setColor(this.themeColor);
        circleShape.getPaint().setStyle(Paint.Style.FILL);
        circleShape.getPaint().setStrokeWidth(0);
        circleShape.getPaint().setAntiAlias(true);
        // The intrinsic size follows the placeholder's current size; as a background, the drawable
        // is still drawn over the view's bounds.
        circleShape.setIntrinsicWidth(this.iconbgr_view.getWidth());
        circleShape.setIntrinsicHeight(this.iconbgr_view.getHeight());

        Typeface typeface = CUtil.getHelveticaLightFont(context);
        this.desc_textview.setTypeface(typeface);
        this.edit_edittext.setTypeface(typeface);
        this.clearableedit_edittext.setTypeface(typeface);

        // Resource id 0 drops the icon: content margins are zeroed so nothing is offset for it.
        // Otherwise the themed circle sits behind the icon image.
        if(imageResourceId == 0) {
            // 이미지가 정의되지 않았을때 아이콘묶음(icon_viewgroup)을 보이지 않는다.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.content_viewgroup.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            this.content_viewgroup.setLayoutParams(layoutParams);

            this.icon_viewgroup.setVisibility(View.GONE);

        } else {
            this.iconbgr_view.setBackground(circleShape);
            this.icon_view.setBackgroundResource(imageResourceId);
        }

        // Cancelable lets the back key dismiss; outside taps are handled separately in
        // onTouchEvent.
        this.setCancelable(true);
    }

    // 뷰 외부를 터치하면 뷰를 닫는가를 결정한다.
    public void setShouldDismissOnTapOutside(boolean shouldDismissOnTapOutside) {
        this.shouldDismissOnTapOutside = shouldDismissOnTapOutside;
    }

    // 단추를 눌러도 알림창을 닫지 않는다.
    public void setNoHideOnClick(boolean noHideOnClick) {
        this.noHideOnClick = noHideOnClick;
    }

    public boolean getHasCloseButton() {
        return hasCloseButton;
    }
    /**
     * Set only by addCloseButton; in this class only the getter reads it.
     */
    private boolean hasCloseButton; // 닫기단추가 있는가?

    public void setTitle(String title, String desc) {
        String descString = null;

        // Title and description join with a blank line between them, e.g. ("Error", "Retry later")
        // gives "Error\n\nRetry later". If one is empty the other shows alone; if both are empty
        // the text is set to null.
        if(CUtil.isEmptyString(title) == false && CUtil.isEmptyString(desc) == false) {
            descString = new StringBuilder().append(title).append("\n\n").append(desc).toString();

        } else if(CUtil.isEmptyString(title) == false) {
            descString = title;

        } else if(CUtil.isEmptyString(desc) == false) {
            descString = desc;
        }

        this.desc_textview.setText(descString);
    }

    public EditText getEditText() {
        return this.edit_edittext;
    }

    public CClearableEditText getClearableEditText() {
        return this.clearableedit_edittext;
    }

    public void addButton(String title, final CSingleClickListener click) {
        final WeakReference<CAlertView> weakAlertView = new WeakReference<>(this);

        CButtonTextView buttonTextView;
        // Inflated without a parent, so its layout comes from the params passed to addView below.
        buttonTextView = (CButtonTextView)LayoutInflater.from(this.getContext()).inflate(R.layout.alert_view_button, null);
        buttonTextView.setTypeface(CUtil.getHelveticaLightFont(this.getContext()));
        buttonTextView.setTextColor(buttonTextColor);
        buttonTextView.setText(title);

        // The wrapper runs the caller's listener first and then dismisses. With noHideOnClick the
        // caller's listener is installed directly and the dialog stays open.
        buttonTextView.setOnClickListener(this.noHideOnClick == false ? new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if(weakAlertView.get() == null) {
                    return;
                }

                click.onClick(v);
                weakAlertView.get().dismiss();
            }
        } : click);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // Corners of 8 dp and a 16 dp top margin are converted to pixels, so every button, the
        // first included, sits 16 dp below what precedes it.
        gradientDrawable.setCornerRadius(CUtil.pxFromDp(getContext(), 8));
        gradientDrawable.setColor(themeColor);
        gradientDrawable.setStroke(0, 0);
        buttonTextView.setBackgroundDrawable(gradientDrawable);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = CUtil.pxFromDp(getContext(), 16);

        buttons_viewgroup.addView(buttonTextView, layoutParams);
    }

    public void addCloseButton(String title) {
        this.hasCloseButton = true;
        // Also allows the back key to close the dialog, alongside the close button.
        this.setCancelable(true);

        this.addButton(title, new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // This dismiss closes the dialog even when noHideOnClick is set.
                CAlertView.this.dismiss();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Compares the touch point with the panel's hit rectangle; the event still goes on to the
        // default handling afterwards.
        if(shouldDismissOnTapOutside == true) {
            Rect outRect = new Rect();
            panel_viewgroup.getHitRect(outRect);

            if(outRect.contains((int)event.getX(), (int)event.getY()) == false) { // 사용자가 뷰바깥부분을 터치하면
                dismiss();
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        // 이전알림창을 없앤다.
        if(CUtil.getCurrentAlertView() != null && CUtil.getCurrentAlertView() != this && CUtil.getCurrentAlertView().isShowing()) {
            // Another visible alert is dismissed and this one retries after 500 ms. By then that
            // alert has cleared the record in dismiss, so the retry normally reaches the else
            // branch.
            CUtil.getCurrentAlertView().dismiss();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CAlertView.this.show();
                }
            }, 500);

        } else {
            CUtil.setCurrentAlertView(this); // 현재 알림창을 기록해둔다.
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // 현재 알림창을 초기화한다.
        if(CUtil.getCurrentAlertView() == this) {
            CUtil.setCurrentAlertView(null);
        }

        super.dismiss();
    }
}
