/*
 * Lets the user edit search filters and saves them to the server: allowed genders, sort order, an
 * age range, a maximum distance and two user toggles. onCreate reads the stored DbSetting row,
 * maps its ages and distance onto two sliders that run from 0 to 1, wires the listeners and fills
 * in the value labels. After each edit, hasChanged compares the controls with the stored row, and
 * the result decides through setAsksForDiscardBeforeGoingBack whether leaving asks first. Done
 * sends the values to "user/set", stores the reply in one ActiveAndroid transaction, flags the row
 * with needsRefreshMeetFrag and finishes.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.baoyz.actionsheet.ActionSheet;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.tool.TTTLocationFormatter;
import com.belmerel.meet.xml.XmlUserSetOk;
import com.belmerel.meet.xml.XmlUserSetParam;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class CFilterActivity extends CBaseActivity implements
		ShSwitchView.OnSwitchStateChangeListener {
	
	/**
	 * Picks the slide-in transition when show is true and the slide-out one otherwise; the
	 * instance override below passes false when the screen closes.
	 */
	public static void overridePendingTransition(Activity activity, boolean show) {
    	Assert.assertNotNull(activity);
    	if (show) {
    		CUtil.slideInOverridePendingTransition(activity);
    	} else {
    		CUtil.slideOutOverridePendingTransition(activity);
    	}
    }
	
	private TextView done_textview;
	private ViewGroup gender_viewgroup;
	private TextView gendertitle_textview;
	private TextView gendervalue_textview;
	private ViewGroup sortkind_viewgroup;
	private TextView sortkindtitle_textview;
	private TextView sortkindvalue_textview;
	private TextView agetitle_textview;
	private TextView agevalue_textview;
	private RangeSeekBar<Double> age_slider;
	private TextView distancetitle_textview;
	private TextView distancevalue_textview;
	private RangeSeekBar<Double> distance_slider;
	private ViewGroup newusers_viewgroup;
	private TextView newuserstitle_textview;
	private ShSwitchView newusers_switch;
	private ViewGroup unrevealedusers_viewgroup;
	private TextView unrevealeduserstitle_textview;
	private ShSwitchView unrevealedusers_switch;
	
	/**
	 * Age bounds taken from CConfig in onCreate; a slider position x maps to the age filterAgeMin
	 * + x * filterAgeDelta.
	 */
	private double filterAgeMin, filterAgeMax;
	/**
	 * Equals filterAgeMax - filterAgeMin and scales the 0..1 slider position to years.
	 */
	private double filterAgeDelta;
	/**
	 * Equals MAX_FILTER_DISTANCE - MIN_FILTER_DISTANCE and scales the distance slider the same way
	 * as filterAgeDelta.
	 */
	private double filterDistanceDelta;
	
	/**
	 * Working copies of the gender and sort choices, compared with the stored row by hasChanged;
	 * the two switches keep their own state instead.
	 */
	private boolean allowMale;
	private boolean allowFemale;
	private String sortKind;
	
	// Stored slider positions, which may lie beyond the slider's range
	private double realLeftValue;
	private double realRightValue;
	
	/**
	 * Formats the distance label; onCreate picks metric or imperial units from the row's
	 * displayInKm flag.
	 */
	private TTTLocationFormatter locationFormatter;
	
	/**
	 * Turns the left thumb into a rounded age, for example x = 0.25 with filterAgeMin 20 and
	 * filterAgeDelta 40 gives 30, and raises anything below filterAgeMin to it.
	 */
	private int getAgeSliderLeftAge() {
		double x = age_slider.getSelectedMinValue();
		int age = (int)Math.round(filterAgeMin + x * filterAgeDelta);
		if (age < filterAgeMin) {
			age = (int)filterAgeMin;
		}
		// When the stored ageMin lay above the slider's range, onCreate pinned the thumb to the
		// top end, so a reading of filterAgeMax returns the stored ageMin instead and counts as no
		// change.
		if (realLeftValue > age_slider.getAbsoluteMaxValue()) {
			DbSetting settingRow = CData.getInstance().getSetting();
			Assert.assertNotNull(settingRow);
			if (age >= filterAgeMax) {
				age = settingRow.ageMin;
			}
		}
		return age;
	}
	
	/**
	 * Turns the right thumb into a rounded age, capped at filterAgeMax, in the same way as the
	 * left thumb.
	 */
	private int getAgeSliderRightAge() {
		double x = age_slider.getSelectedMaxValue();
		int age = (int)Math.round(filterAgeMin + x * filterAgeDelta);
		if (age > filterAgeMax) {
			age = (int)filterAgeMax;
		}
		if (realRightValue > age_slider.getAbsoluteMaxValue()) {
			DbSetting settingRow = CData.getInstance().getSetting();
			Assert.assertNotNull(settingRow);
			if (age >= settingRow.ageMax) {
				age = settingRow.ageMax;
			}
		}
		return age;
	}
	
	private int getDistanceSliderDistance() {
		// Only the upper thumb is read; the lower thumb of the distance slider plays no part in
		// the value.
		double x = distance_slider.getSelectedMaxValue();
		// The value is rounded, so a stored distance maps back to itself, and the distance shown
		// and the one compared with settingRow.distanceMax always agree.
		int distance = (int)Math.round(CConfig.MIN_FILTER_DISTANCE + x * filterDistanceDelta);
		return distance;
	}
	
	/**
	 * When neither gender is allowed, no string is chosen and the label is cleared.
	 */
	private void updateGenderValue() {
		int stringId = 0;
		if (allowMale && allowFemale) {
			stringId = R.string.gender_both;
		} else if (allowMale) {
			stringId = R.string.gender_male_only;
		} else if (allowFemale) {
			stringId = R.string.gender_female_only;
		}
		if (stringId != 0) {
			gendervalue_textview.setText(stringId);
		} else {
			gendervalue_textview.setText(null);
		}
	}
	
	/**
	 * A sortKind outside the five known keys leaves stringId at 0 and clears the label; these keys
	 * must match the ones the sort sheet assigns.
	 */
	private void updateSortKindValue() {
		int stringId = 0;
		if (sortKind.equals("distance")) {
			stringId = R.string.sort_kind_distance;
		} else if (sortKind.equals("login_time")) {
			stringId = R.string.sort_kind_login_time;
		} else if (sortKind.equals("similar_age")) {
			stringId = R.string.sort_kind_similar_age;
		} else if (sortKind.equals("younger")) {
			stringId = R.string.sort_kind_younger;
		} else if (sortKind.equals("older")) {
			stringId = R.string.sort_kind_older;
		}
		if (stringId != 0) {
			sortkindvalue_textview.setText(stringId);
		} else {
			sortkindvalue_textview.setText(null);
		}
	}
	
	/**
	 * Tests the fields in a fixed order and stops at the first difference, so the age and distance
	 * math runs only when gender, sort and both switches already match the stored row.
	 */
	private boolean hasChanged() {
		boolean hasChanged = false;
		
		DbSetting settingRow = CData.getInstance().getSetting();
		Assert.assertNotNull(settingRow);
		if (CUtil.safeBool(settingRow.allowMale) != allowMale) {
			hasChanged = true;
		} else if (CUtil.safeBool(settingRow.allowFemale) != allowFemale) {
			hasChanged = true;
		} else if (!settingRow.sortKind.equals(sortKind)) {
			hasChanged = true;
		} else if (CUtil.safeBool(settingRow.theNewUsersOnly) != newusers_switch.isOn()) {
			hasChanged = true;
		} else if (CUtil.safeBool(settingRow.unrevealedUsersOnly) != unrevealedusers_switch.isOn()) {
			hasChanged = true;
		} else {
			int ageMin = settingRow.ageMin;
			if (ageMin != getAgeSliderLeftAge()) {
				hasChanged = true;
			} else {
				// An ageMax of 0 means no upper limit
				int ageMax = settingRow.ageMax;
				// A stored ageMax of 0 or at least filterAgeMax means the open top of the range;
				// it is then compared as filterAgeMax, and a right thumb not at the very end
				// counts as a change.
				if (ageMax == 0 || ageMax >= filterAgeMax) {
					ageMax = (int)filterAgeMax;
					if (age_slider.getSelectedMaxValue().doubleValue() != age_slider.getAbsoluteMaxValue().doubleValue()) {
						hasChanged = true;
					}
				}
				// Example: with stored ageMax 0 and the thumb at 1.0, both sides equal
				// filterAgeMax, so the check goes on to the distance.
				if (ageMax != getAgeSliderRightAge()) {
					hasChanged = true;
				} else {
					// Compares the stored distance with the rounded slider value, so an untouched
					// slider reports no change.
					if (settingRow.distanceMax != getDistanceSliderDistance()) {
						hasChanged = true;
					}
				}
			}
		}
		return hasChanged;
	}
	
	/**
	 * Builds the age label as "left-right" from both thumbs and then refreshes the discard prompt.
	 */
	private void ageSliderValueChanged() {
		String leftValue = null, rightValue = null;
		DbSetting settingRow = CData.getInstance().getSetting();
		Assert.assertNotNull(settingRow);
		// A left thumb at the top end shows the stored ageMin rather than the capped age, since it
		// was pinned there because the stored value lay out of range.
		if (age_slider.getSelectedMinValue() >= age_slider.getAbsoluteMaxValue()) {
			leftValue = String.valueOf(settingRow.ageMin);
		} else {
			double x = age_slider.getSelectedMinValue();
			int age = (int)Math.round(filterAgeMin + x * filterAgeDelta);
			if (age < filterAgeMin) {
				age = (int)filterAgeMin;
			}
			// Uses the same rule as getAgeSliderLeftAge, so the label and the value that gets
			// saved agree.
			if (realLeftValue > age_slider.getAbsoluteMaxValue()) {
				if (age == filterAgeMax) {
					leftValue = String.valueOf(settingRow.ageMin);
				} else {
					leftValue = String.valueOf(age);
				}
			} else {
				leftValue = String.valueOf(age);
			}
		}
		// A right thumb at the end shows MAX_FILTER_AGE with a plus sign, the open-ended range
		// that Done saves as 0.
		if (age_slider.getSelectedMaxValue() >= age_slider.getAbsoluteMaxValue()) {
			rightValue =
					String.format("%d+", CConfig.MAX_FILTER_AGE);
		} else {
			double x = age_slider.getSelectedMaxValue();
			int age = (int)Math.round(filterAgeMin + x * filterAgeDelta);
			if (age > filterAgeMax) {
				age = (int)filterAgeMax;
			}
			rightValue = String.valueOf(age);
		}
		agevalue_textview.setText(String.format("%s-%s", leftValue, rightValue));
		setAsksForDiscardBeforeGoingBack(hasChanged());
	}
	
	private void distanceSliderValueChanged() {
		// The formatter gets the slider distance times 1000.
		double d = getDistanceSliderDistance();
		d *= 1000;
		distancevalue_textview.setText(locationFormatter.stringFromDistance(d));
		setAsksForDiscardBeforeGoingBack(hasChanged());
	}
	
	private void onClickDoneTextView() {
		// Without changes there is nothing to send, and the screen just closes.
		if (!hasChanged()) {
			finish();
			return;
		}
		// The API callback holds the activity only weakly, so a reply that arrives after the
		// activity is gone does nothing.
		final WeakReference<CFilterActivity> weakActivity =
				new WeakReference<CFilterActivity>(this);
		int rightAge = getAgeSliderRightAge();
		XmlUserSetParam param = new XmlUserSetParam();
		param.allowMale = allowMale;
		param.allowFemale = allowFemale;
		param.sortKind = sortKind;
		param.ageMin = getAgeSliderLeftAge();
		// An age equal to filterAgeMax is sent as 0, the no-upper-limit form that onCreate and
		// hasChanged read back.
		param.ageMax = rightAge == filterAgeMax ? 0 : rightAge;
		param.distanceMax = getDistanceSliderDistance();
		param.newUsersOnly = newusers_switch.isOn();
		param.unrevealedUsersOnly = unrevealedusers_switch.isOn();
		CClient.getInstance().callAPI(
				"user/set",
				param,
				XmlUserSetOk.class,
				new CClient.CallApiListener() {
					
					@Override
					public void onApiOk(Object xmlApiOk) {
						Assert.assertNotNull(xmlApiOk);
						
						if (weakActivity.get() != null) {
							final XmlUserSetOk response = (XmlUserSetOk)xmlApiOk;
							// saveUserSetOk runs inside one transaction; endTransaction sits in
							// finally, so a throw before setTransactionSuccessful leaves nothing
							// committed.
							ActiveAndroid.beginTransaction();
							try {
								CData.getInstance().saveUserSetOk(response);
								ActiveAndroid.setTransactionSuccessful();
							} finally {
								ActiveAndroid.endTransaction();
							}
							
							// The prompt is cleared before finish so that closing after a save
							// does not ask to discard.
							weakActivity.get().setAsksForDiscardBeforeGoingBack(false);
							CUtil.hideSoftKeyboard(weakActivity.get());
							
							// The row is fetched again after the save and flagged with
							// needsRefreshMeetFrag.
							DbSetting settingRow = CData.getInstance().getSetting();
							Assert.assertNotNull(settingRow);
							settingRow.needsRefreshMeetFrag = true;
							settingRow.save();
							
							weakActivity.get().finish();
						}
					}
				},
				true,
				true);
	}
	
	private void onClickGenderViewGroup() {
		final WeakReference<CFilterActivity> weakActivity =
				new WeakReference<CFilterActivity>(this);
		// The indices count up in the same order as the button titles below, so both must be
		// reordered together.
		int index = 0;
		final int maleOnlyButtonIndex = index++;
		final int femaleOnlyButtonIndex = index++;
		final int bothButtonIndex = index++;
		ActionSheet.createBuilder(this, getSupportFragmentManager())
		.setFont(CUtil.getHelveticaLightFont(this))
		.setCancelButtonTitle(getString(R.string.cancel))
		.setOtherButtonTitles(
				getString(R.string.gender_male_only),
				getString(R.string.gender_female_only),
				getString(R.string.gender_both))
		.setCancelableOnTouchOutside(true)
		.setListener(new ActionSheet.ActionSheetListener() {

			@Override
			public void onDismiss(ActionSheet actionSheet,
					boolean isCancel) {
				
			}
			
			@Override
			public void onOtherButtonClick(ActionSheet actionSheet,
					int index) {
				// The sheet may report a click after the activity is gone, and then the click is
				// ignored.
				if (weakActivity.get() == null) {
					return;
				}
				// Each choice sets both flags, refreshes the label and recomputes the discard
				// prompt.
				if (index == maleOnlyButtonIndex) {
					weakActivity.get().allowMale = true;
					weakActivity.get().allowFemale = false;
					weakActivity.get().updateGenderValue();
					weakActivity.get().setAsksForDiscardBeforeGoingBack(
							weakActivity.get().hasChanged());
				} else if (index == femaleOnlyButtonIndex) {
					weakActivity.get().allowMale = false;
					weakActivity.get().allowFemale = true;
					weakActivity.get().updateGenderValue();
					weakActivity.get().setAsksForDiscardBeforeGoingBack(
							weakActivity.get().hasChanged());
				} else if (index == bothButtonIndex) {
					weakActivity.get().allowMale = true;
					weakActivity.get().allowFemale = true;
					weakActivity.get().updateGenderValue();
					weakActivity.get().setAsksForDiscardBeforeGoingBack(
							weakActivity.get().hasChanged());
				}
			}
		}).show();
	}
	
	private void onClickSortKindViewGroup() {
		final WeakReference<CFilterActivity> weakActivity =
				new WeakReference<CFilterActivity>(this);
		// The indices follow the order of the five titles, and each branch stores the key that
		// updateSortKindValue expects.
		int index = 0;
		final int distanceButtonIndex = index++;
		final int loginTimeButtonIndex = index++;
		final int similarAgeButtonIndex = index++;
		final int youngerButtonIndex = index++;
		final int olderButtonIndex = index++;
		ActionSheet.createBuilder(this, getSupportFragmentManager())
		.setFont(CUtil.getHelveticaLightFont(this))
		.setCancelButtonTitle(getString(R.string.cancel))
		.setOtherButtonTitles(
				getString(R.string.sort_kind_distance),
				getString(R.string.sort_kind_login_time),
				getString(R.string.sort_kind_similar_age),
				getString(R.string.sort_kind_younger),
				getString(R.string.sort_kind_older))
		.setCancelableOnTouchOutside(true)
		.setListener(new ActionSheet.ActionSheetListener() {

			@Override
			public void onDismiss(ActionSheet actionSheet,
					boolean isCancel) {
				
			}

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet,
					int index) {
				// As with the gender sheet, a click after the activity is gone is ignored.
				if (weakActivity.get() == null) {
					return;
				}
				if (index == distanceButtonIndex) {
					weakActivity.get().sortKind = "distance";
					weakActivity.get().updateSortKindValue();
					weakActivity.get().setAsksForDiscardBeforeGoingBack(
							weakActivity.get().hasChanged());
				} else if (index == loginTimeButtonIndex) {
					weakActivity.get().sortKind = "login_time";
					weakActivity.get().updateSortKindValue();
					weakActivity.get().setAsksForDiscardBeforeGoingBack(
							weakActivity.get().hasChanged());
				} else if (index == similarAgeButtonIndex) {
					weakActivity.get().sortKind = "similar_age";
					weakActivity.get().updateSortKindValue();
					weakActivity.get().setAsksForDiscardBeforeGoingBack(
							weakActivity.get().hasChanged());
				} else if (index == youngerButtonIndex) {
					weakActivity.get().sortKind = "younger";
					weakActivity.get().updateSortKindValue();
					weakActivity.get().setAsksForDiscardBeforeGoingBack(
							weakActivity.get().hasChanged());
				} else if (index == olderButtonIndex) {
					weakActivity.get().sortKind = "older";
					weakActivity.get().updateSortKindValue();
					weakActivity.get().setAsksForDiscardBeforeGoingBack(
							weakActivity.get().hasChanged());
				}
			}
			
		}).show();
	}
	
	@Override
	protected void overridePendingTransition() {
		// Closing this screen always uses the slide-out transition.
		super.overridePendingTransition();
		overridePendingTransition(this, false);
	}
	
	@Override
	public void didBack() {
		super.didBack();
		// The back sound plays after the base class has handled going back.
		CUtil.playAudio(R.raw.meet_back);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WeakReference<CFilterActivity> weakActivity =
				new WeakReference<CFilterActivity>(this);
		// The stored setting row must exist before any view is set up, because every control is
		// filled from it.
		DbSetting settingRow = CData.getInstance().getSetting();
		Assert.assertNotNull(settingRow);
		setContentView(R.layout.filter_activity);
		setup(new int[] { R.id.navbarback_viewgroup, R.id.done_textview },
				false);
		done_textview = (TextView)findViewById(R.id.done_textview);
		gender_viewgroup = (ViewGroup)findViewById(R.id.gender_viewgroup);
		gendertitle_textview = (TextView)findViewById(R.id.gendertitle_textview);
		gendervalue_textview = (TextView)findViewById(R.id.gendervalue_textview);
		sortkind_viewgroup = (ViewGroup)findViewById(R.id.sortkind_viewgroup);
		sortkindtitle_textview = (TextView)findViewById(R.id.sortkindtitle_textview);
		sortkindvalue_textview = (TextView)findViewById(R.id.sortkindvalue_textview);
		agetitle_textview = (TextView)findViewById(R.id.agetitle_textview);
		agevalue_textview = (TextView)findViewById(R.id.agevalue_textview);
		age_slider = (RangeSeekBar<Double>)findViewById(R.id.age_slider);
		distancetitle_textview = (TextView)findViewById(R.id.distancetitle_textview);
		distancevalue_textview = (TextView)findViewById(R.id.distancevalue_textview);
		distance_slider = (RangeSeekBar<Double>)findViewById(R.id.distance_slider);
		newusers_viewgroup = (ViewGroup)findViewById(R.id.newusers_viewgroup);
		newuserstitle_textview = (TextView)findViewById(R.id.newuserstitle_textview);
		newusers_switch = (ShSwitchView)findViewById(R.id.newusers_switch);
		unrevealedusers_viewgroup = (ViewGroup)findViewById(R.id.unrevealedusers_viewgroup);
		unrevealeduserstitle_textview = (TextView)findViewById(R.id.unrevealeduserstitle_textview);
		unrevealedusers_switch = (ShSwitchView)findViewById(R.id.unrevealedusers_switch);
		
		Typeface tf = CUtil.getHelveticaThinFont(this);
		gendertitle_textview.setTypeface(tf);
		sortkindtitle_textview.setTypeface(tf);
		agetitle_textview.setTypeface(tf);
		distancetitle_textview.setTypeface(tf);
		newuserstitle_textview.setTypeface(tf);
		unrevealeduserstitle_textview.setTypeface(tf);
		
		tf = CUtil.getHelveticaFont(this);
		gendervalue_textview.setTypeface(tf);
		sortkindvalue_textview.setTypeface(tf);
		agevalue_textview.setTypeface(tf);
		distancevalue_textview.setTypeface(tf);
		
		// An empty sort kind is replaced with "distance" and saved, so the label and hasChanged
		// compare against a known key.
		if (CUtil.isEmptyString(settingRow.sortKind)) {
			settingRow.sortKind = "distance";
			settingRow.save();
		}
		allowMale = CUtil.safeBool(settingRow.allowMale);
		allowFemale = CUtil.safeBool(settingRow.allowFemale);
		sortKind = settingRow.sortKind;
		newusers_switch.setOn(CUtil.safeBool(settingRow.theNewUsersOnly));
		unrevealedusers_switch.setOn(CUtil.safeBool(settingRow.unrevealedUsersOnly));
		
		// Sliders work on a normalized 0..1 range
		filterAgeMin = CConfig.MIN_ADULT_AGE;
		filterAgeMax = CConfig.MAX_FILTER_AGE;
		filterAgeDelta = filterAgeMax - filterAgeMin;
		age_slider.setRangeValues(0.0, 1.0);
		int ageMin = settingRow.ageMin;
		// realLeftValue can lie above 1 when the stored ageMin is over filterAgeMax; the thumb is
		// clamped to the top end, and the raw value is kept for the getters.
		realLeftValue = (ageMin - filterAgeMin) / filterAgeDelta;
		age_slider.setSelectedMinValue(Math.min(realLeftValue, age_slider.getAbsoluteMaxValue()));
		int ageMax = settingRow.ageMax;
		// An ageMax of 0 means no upper limit and puts the right thumb at the end, for example
		// realRightValue = (filterAgeMax - filterAgeMin) / filterAgeDelta = 1.
		if (ageMax == 0) {
			ageMax = (int)filterAgeMax;
		}
		realRightValue = (ageMax - filterAgeMin) / filterAgeDelta;
		age_slider.setSelectedMaxValue(Math.min(realRightValue, age_slider.getAbsoluteMaxValue()));
		
		filterDistanceDelta = CConfig.MAX_FILTER_DISTANCE - CConfig.MIN_FILTER_DISTANCE;
		locationFormatter = new TTTLocationFormatter(this);
		locationFormatter.mUnitSystem = CData.getInstance().getSetting().displayInKm ? TTTLocationFormatter.TTTLocationUnitSystem.TTTMetricSystem : TTTLocationFormatter.TTTLocationUnitSystem.TTTImperialSystem;
		distance_slider.setRangeValues(0.0, 1.0);
		// The stored distance maps to the 0..1 range by the inverse of getDistanceSliderDistance.
		distance_slider.setSelectedMaxValue(
				(settingRow.distanceMax - CConfig.MIN_FILTER_DISTANCE)
				/ filterDistanceDelta);
		
		navbarback_viewgroup.setOnClickListener(new CSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				// Every listener goes through the weak reference rather than capturing the
				// activity itself.
				weakActivity.get().onBackPressed();
			}
		});
		done_textview.setOnClickListener(new CSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				weakActivity.get().onClickDoneTextView();
			}
		});
		gender_viewgroup.setOnClickListener(new CSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				weakActivity.get().onClickGenderViewGroup();
			}
		});
		sortkind_viewgroup.setOnClickListener(new CSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				weakActivity.get().onClickSortKindViewGroup();
			}
		});
		age_slider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {

			@Override
			public void onRangeSeekBarValuesChanged(
					RangeSeekBar<Double> bar,
					Double minValue,
					Double maxValue) {
				weakActivity.get().ageSliderValueChanged();
			}
		});
		distance_slider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {

			@Override
			public void onRangeSeekBarValuesChanged(
					RangeSeekBar<Double> bar,
					Double minValue,
					Double maxValue) {
				weakActivity.get().distanceSliderValueChanged();
			}
		});
		newusers_viewgroup.setOnClickListener(new CSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				// Tapping anywhere on the row flips the switch.
				weakActivity.get().newusers_switch.setOn(!weakActivity.get().newusers_switch.isOn(), true);
			}
		});
		unrevealedusers_viewgroup.setOnClickListener(new CSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				weakActivity.get().unrevealedusers_switch.setOn(!weakActivity.get().unrevealedusers_switch.isOn(), true);
			}
		});
		// A change to either switch recomputes the discard prompt through onSwitchStateChange.
		newusers_switch.setOnSwitchStateChangeListener(this);
		unrevealedusers_switch.setOnSwitchStateChangeListener(this);
		
		// The labels are filled only after every field and slider is set, because
		// ageSliderValueChanged and distanceSliderValueChanged also call hasChanged.
		updateGenderValue();
		updateSortKindValue();
		ageSliderValueChanged();
		distanceSliderValueChanged();
	}
	
	@Override
	public void onSwitchStateChange(ShSwitchView v, boolean isOn) {
		CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
		
		// Only recomputes the discard prompt; the switch state itself is read later by hasChanged
		// and onClickDoneTextView.
		setAsksForDiscardBeforeGoingBack(hasChanged());
	}
}
