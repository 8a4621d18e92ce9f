package com.belmerel.meet.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.tool.CSingleClickListener;

/**
 * The app's own web screen (CUtil.showInternalWebBrowser): a title bar with a close button over a
 * WebView. Its views are built in code.
 */
public class CWebActivity extends CBaseActivity {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";
	/**
	 * true: landscape, false: portrait; absent: portrait, as every screen of the app.
	 */
	public static final String EXTRA_LANDSCAPE = "landscape";

	private WebView web_webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_LANDSCAPE)) {
			setRequestedOrientation(intent.getBooleanExtra(EXTRA_LANDSCAPE, false)
					? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		RelativeLayout navbar = new RelativeLayout(this);
		navbar.setBackgroundColor(ContextCompat.getColor(this, R.color.global_tint_color));
		root.addView(navbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CUtil.pxFromDp(this, 48)));

		TextView title = new TextView(this);
		title.setTypeface(CUtil.getHelveticaMediumFont(this));
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		title.setSingleLine(true);
		title.setGravity(Gravity.CENTER);
		title.setText(intent.getStringExtra(EXTRA_TITLE));
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		titleParams.leftMargin = titleParams.rightMargin = CUtil.pxFromDp(this, 64);
		navbar.addView(title, titleParams);

		TextView close = new TextView(this);
		close.setTypeface(CUtil.getHelveticaFont(this));
		close.setTextColor(Color.WHITE);
		close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		close.setGravity(Gravity.CENTER);
		close.setText(R.string.done);
		int padding = CUtil.pxFromDp(this, 12);
		close.setPadding(padding, 0, padding, 0);
		close.setOnClickListener(new CSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				finish();
			}
		});
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		navbar.addView(close, closeParams);

		web_webview = new WebView(this);
		WebSettings settings = web_webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// Links open inside this screen.
		web_webview.setWebViewClient(new WebViewClient());
		web_webview.setWebChromeClient(new WebChromeClient());
		root.addView(web_webview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);

		String url = intent.getStringExtra(EXTRA_URL);
		if (!CUtil.isEmptyString(url)) {
			web_webview.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (web_webview != null && web_webview.canGoBack()) {
			web_webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (web_webview != null) {
			web_webview.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (web_webview != null) {
			web_webview.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (web_webview != null) {
			web_webview.stopLoading();
			web_webview.destroy();
			web_webview = null;
		}
		super.onDestroy();
	}

	@Override
	protected void overridePendingTransition() {
		CUtil.slideOutOverridePendingTransition(this);
	}
}
