// Stand-in for the Crouton library (served version lacks the called Style/Configuration members): a message bar over the activity's content.
package de.keyboardsurfer.android.widget.crouton;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Crouton {
	private static final List<Crouton> showing = new ArrayList<>();
	private static final Map<String, Typeface> typefaces = new HashMap<>();

	private final Activity activity;
	private final CharSequence text;
	private final Style style;
	private Configuration configuration = Configuration.DEFAULT;
	private View.OnClickListener onClickListener;
	private View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private Crouton(Activity activity, CharSequence text, Style style) {
		if (activity == null || style == null) {
			throw new IllegalArgumentException("Null parameters are not accepted");
		}
		this.activity = activity;
		this.text = text;
		this.style = style;
	}

	public static Crouton makeText(Activity activity, CharSequence text, Style style) {
		return new Crouton(activity, text, style);
	}

	public Crouton setConfiguration(Configuration configuration) {
		this.configuration = configuration != null ? configuration : Configuration.DEFAULT;
		return this;
	}

	public Crouton setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		if (view != null) {
			view.setOnClickListener(onClickListener);
		}
		return this;
	}

	/** The bar's view while it is shown, else null. */
	public View getView() {
		return view;
	}

	/** Shows the bar at the top of the activity's content, replacing a bar already shown there. */
	public void show() {
		if (view != null || activity.isFinishing()) {
			return;
		}
		for (Crouton other : new ArrayList<>(showing)) {
			if (other.activity == activity) {
				other.hide();
			}
		}
		view = createView();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		params.topMargin = configuration.topMargin;
		activity.addContentView(view, params);
		showing.add(this);
		if (configuration.durationInMilliseconds != Configuration.DURATION_INFINITE) {
			handler.postDelayed(hideRunnable, configuration.durationInMilliseconds);
		}
	}

	public void hide() {
		handler.removeCallbacks(hideRunnable);
		showing.remove(this);
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
			view = null;
		}
	}

	public static void clearCroutonsForActivity(Activity activity) {
		for (Crouton crouton : new ArrayList<>(showing)) {
			if (crouton.activity == activity) {
				crouton.hide();
			}
		}
	}

	private View createView() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(style.gravity);
		layout.setPadding(style.paddingInPixels, style.paddingInPixels, style.paddingInPixels, style.paddingInPixels);
		layout.setBackgroundColor(activity.getResources().getColor(style.backgroundColorResourceId, activity.getTheme()));
		layout.setClickable(true);
		layout.setOnClickListener(onClickListener);

		if (style.imageResId != 0) {
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(style.imageResId);
			imageView.setScaleType(style.imageScaleType);
			int width = style.imageWidth > 0 ? style.imageWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
			int height = style.imageHeight > 0 ? style.imageHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, height);
			imageParams.gravity = Gravity.CENTER_VERTICAL;
			imageParams.rightMargin = style.paddingInPixels;
			layout.addView(imageView, imageParams);
		}

		TextView textView = new TextView(activity);
		textView.setText(text);
		textView.setGravity(style.gravity);
		textView.setTextColor(activity.getResources().getColor(style.textColorResourceId, activity.getTheme()));
		if (style.textSize > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
		}
		Typeface typeface = loadTypeface(style.fontName);
		if (typeface != null) {
			textView.setTypeface(typeface);
		}
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		textParams.gravity = Gravity.CENTER_VERTICAL;
		layout.addView(textView, textParams);
		return layout;
	}

	private Typeface loadTypeface(String fontName) {
		if (fontName == null) {
			return null;
		}
		synchronized (typefaces) {
			if (!typefaces.containsKey(fontName)) {
				Typeface typeface = null;
				try {
					typeface = Typeface.createFromAsset(activity.getAssets(), fontName);
				} catch (RuntimeException e) {
					// A missing or unreadable asset leaves the default font.
				}
				typefaces.put(fontName, typeface);
			}
			return typefaces.get(fontName);
		}
	}
}
