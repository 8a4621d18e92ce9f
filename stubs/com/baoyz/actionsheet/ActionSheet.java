// Stand-in for the ActionSheet library (not served): a bottom sheet of buttons shown as a plain Dialog.
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionSheet extends Dialog {

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	private static final int BUTTON_TEXT_COLOR = 0xFF007AFF;

	private final Builder builder;
	// Stays true unless a button other than cancel closed the sheet.
	private boolean isCancel = true;

	private ActionSheet(Builder builder) {
		super(builder.context);
		this.builder = builder;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createView());
		setCancelable(true);
		setCanceledOnTouchOutside(builder.cancelableOnTouchOutside);
		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.BOTTOM);
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (ActionSheet.this.builder.listener != null) {
					ActionSheet.this.builder.listener.onDismiss(ActionSheet.this, isCancel);
				}
			}
		});
	}

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
	}

	private View createView() {
		int margin = dp(8);
		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(margin, margin, margin, margin);

		LinearLayout group = new LinearLayout(getContext());
		group.setOrientation(LinearLayout.VERTICAL);
		group.setBackground(roundRect(Color.WHITE));
		panel.addView(group, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		if (builder.title != null) {
			TextView titleView = new TextView(getContext());
			titleView.setText(builder.title);
			titleView.setGravity(Gravity.CENTER);
			titleView.setTextColor(Color.GRAY);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			titleView.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
			if (builder.font != null) {
				titleView.setTypeface(builder.font);
			}
			group.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		String[] titles = builder.otherButtonTitles != null ? builder.otherButtonTitles : new String[0];
		for (int i = 0; i < titles.length; i++) {
			if (builder.title != null || i > 0) {
				group.addView(hairline());
			}
			final int index = i;
			ButtonTextView button = createButton(titles[i], false);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isCancel = false;
					dismiss();
					if (builder.listener != null) {
						builder.listener.onOtherButtonClick(ActionSheet.this, index);
					}
				}
			});
			group.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
		}
		if (group.getChildCount() == 0) {
			group.setVisibility(View.GONE);
		}

		if (builder.cancelButtonTitle != null) {
			ButtonTextView cancelButton = createButton(builder.cancelButtonTitle, true);
			cancelButton.setBackground(roundRect(Color.WHITE));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isCancel = true;
					dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
			params.topMargin = margin;
			panel.addView(cancelButton, params);
		}
		return panel;
	}

	private ButtonTextView createButton(String text, boolean bold) {
		ButtonTextView button = new ButtonTextView(getContext());
		button.setText(text);
		button.setTextColor(BUTTON_TEXT_COLOR);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		button.setClickable(true);
		button.alphaWhenPressed = 0.5f;
		if (builder.font != null) {
			button.setTypeface(builder.font, bold ? Typeface.BOLD : Typeface.NORMAL);
		} else if (bold) {
			button.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return button;
	}

	private View hairline() {
		View line = new View(getContext());
		line.setBackgroundColor(0xFFDDDDDD);
		line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));
		return line;
	}

	private GradientDrawable roundRect(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(dp(12));
		return drawable;
	}

	public static class Builder {
		private final Context context;
		private Typeface font;
		private String title;
		private String cancelButtonTitle;
		private String[] otherButtonTitles;
		private boolean cancelableOnTouchOutside;
		private ActionSheetListener listener;

		public Builder(Context context, FragmentManager fragmentManager) {
			// The sheet is a Dialog of the context's window, so the fragment manager is not needed.
			this.context = context;
		}

		public Builder setFont(Typeface font) {
			this.font = font;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setCancelButtonTitle(String title) {
			this.cancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			this.otherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			this.cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			this.listener = listener;
			return this;
		}

		public ActionSheet show() {
			ActionSheet actionSheet = new ActionSheet(this);
			actionSheet.show();
			return actionSheet;
		}
	}
}
