/*
 * Builds a login button for one of four sign-in providers. It inflates a layout whose root is this
 * class, then binds its child views and styles them for the requested provider. Only the static
 * factory binds the child fields; the three constructors serve the inflater and leave those fields
 * null, so a usable button comes from newLoginButton. The chosen kind is stored so code handling
 * the tap can read it back through getLoginKind.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmerel.meet.CMiscTypes;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;

import junit.framework.Assert;

/**
 * 로그인 버튼.
 */
public class CLoginButton extends RelativeLayout {
    // 0: Facebook, 1: Google, 2: Kakao, 3: Naver
    int loginKind;

    /**
     * Bound by the factory, not by the constructors, so it is null on any instance created another
     * way.
     */
    public CButtonImageView bgr_imageview;

    ImageView icon_imageview;
    TextView title_textview, subtitle_textview;

    /**
     * Called by the layout inflater when XML names this class; no child views are looked up here.
     */
    public CLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CLoginButton(Context context) {
        super(context);
    }

    public static CLoginButton newLoginButton(Context context, int loginKind) {
        Assert.assertNotNull(context);

        // The layout's root element must be this class or the cast fails. Inflating with a null
        // parent means the root's layout attributes are not applied, so whoever adds the button
        // supplies its layout parameters.
        CLoginButton loginButton = (CLoginButton)LayoutInflater.from(context).inflate(R.layout.login_button, null, false);
        loginButton.loginKind = loginKind;

        loginButton.bgr_imageview = (CButtonImageView)loginButton.findViewById(R.id.bgr_imageview);
        loginButton.icon_imageview = (ImageView)loginButton.findViewById(R.id.icon_imageview);
        loginButton.title_textview = (TextView)loginButton.findViewById(R.id.title_textview);
        loginButton.subtitle_textview = (TextView)loginButton.findViewById(R.id.subtitle_textview);

        // Both labels get the thin face whatever the provider.
        loginButton.title_textview.setTypeface(CUtil.getHelveticaThinFont(context));
        loginButton.subtitle_textview.setTypeface(CUtil.getHelveticaThinFont(context));

        // Each branch sets background, icon, title text, title colour and subtitle for one kind. A
        // value matching none of the four keeps the layout's own images and text, with only the
        // fonts changed.
        if (loginButton.loginKind == CMiscTypes.LoginKind.FACEBOOK) {
            loginButton.bgr_imageview.setImageResource(R.drawable.meet_btn_oval_facebook);
            loginButton.icon_imageview.setImageResource(R.drawable.meet_btn_facebook);
            loginButton.title_textview.setText(R.string.facebook_login_button_title);
            loginButton.title_textview.setTextColor(Color.WHITE);
            loginButton.subtitle_textview.setText(R.string.facebook_login_button_subtitle);
        } else if (loginButton.loginKind == CMiscTypes.LoginKind.GOOGLE) {
            loginButton.bgr_imageview.setImageResource(R.drawable.meet_btn_oval_google);
            loginButton.icon_imageview.setImageResource(R.drawable.meet_btn_google);
            loginButton.title_textview.setText(R.string.google_login_button_title);
            loginButton.title_textview.setTextColor(Color.parseColor("#5E5E5E"));
            loginButton.subtitle_textview.setText(R.string.google_login_button_subtitle);
        } else if (loginButton.loginKind == CMiscTypes.LoginKind.KAKAO) {
            loginButton.bgr_imageview.setImageResource(R.drawable.meet_btn_oval_kakao);
            loginButton.icon_imageview.setImageResource(R.drawable.meet_btn_kakao);
            loginButton.title_textview.setText(R.string.kakao_login_button_title);
            loginButton.title_textview.setTextColor(Color.parseColor("#040428"));
            loginButton.subtitle_textview.setText(R.string.kakao_login_button_subtitle);
        } else if (loginButton.loginKind == CMiscTypes.LoginKind.NAVER) {
            loginButton.bgr_imageview.setImageResource(R.drawable.meet_btn_oval_naver);
            loginButton.icon_imageview.setImageResource(R.drawable.meet_btn_naver);
            loginButton.title_textview.setText(R.string.naver_login_button_title);
            loginButton.title_textview.setTextColor(Color.WHITE);
            loginButton.subtitle_textview.setText(R.string.naver_login_button_subtitle);
        }

        return loginButton;
    }

    /**
     * Returns the kind given to the factory, to compare against the CMiscTypes.LoginKind
     * constants.
     */
    public int getLoginKind() {
        return loginKind;
    }
}
