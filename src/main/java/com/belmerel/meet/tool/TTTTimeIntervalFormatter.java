/*
 * Turns the gap between two Calendar times into localized text: an amount and unit followed by a
 * past or future expression. stringForTimeInterval clamps both times to now and returns the
 * present expression for gaps under the margin. Otherwise it walks units from years down to
 * seconds, using the first non-zero one for the text and localizedUnitString for its singular or
 * plural name. Any remaining smaller units only mark the result as approximate.
 */
package com.belmerel.meet.tool;

import android.content.Context;

import com.belmerel.meet.R;

import java.util.Calendar;

/*
    A class for producing localized strings for date and time intervals.
 */
public class TTTTimeIntervalFormatter {
    /**
     * Fixed lengths in seconds: a year is 365 days and a month 30 days, so real calendar month and
     * year lengths are not consulted.
     */
    private static final long YEAR_TO_SECS  = 31536000;
    private static final long MONTH_TO_SECS = 2592000;
    private static final long WEEK_TO_SECS  = 604800;
    private static final long DAY_TO_SECS   = 86400;
    private static final long HOUR_TO_SECS  = 3600;
    private static final long MINUTE_TO_SECS= 60;

    /*
        Margin by which the provided interval between the two given dates can differ from true present tense. This default is 1.0 second.
     */
    public double mPresentTimeIntervalMargin;

    /*
        A Boolean value that determines whether calculations may make use of an approximate qualifier prefix to describe the interval.
     */
    public boolean mUsesApproximateQualifier;

    private String mPastDeicticExpression;
    private String mPresentDeicticExpression;
    private String mFutureDeicticExpression;
    private String mDeicticExpressionFormat;
    private String mApproximateQualifierFormat;

    private Context mContext;
    //---------------------------------------------------------------------------
    public TTTTimeIntervalFormatter(Context context) {
        mPresentTimeIntervalMargin = 1.0;
        mContext = context;
        mPresentDeicticExpression = mContext.getString(R.string.present_deictic_expression);
        mPastDeicticExpression = mContext.getString(R.string.past_deictic_expression);
        mFutureDeicticExpression = mContext.getString(R.string.future_deictic_expression);
        // The same value_unit pattern first joins the amount with its unit, then joins that whole
        // text with the past or future expression.
        mDeicticExpressionFormat = mContext.getString(R.string.value_unit);
        mApproximateQualifierFormat = mContext.getString(R.string.approximate_qualifier_format);
    }

    // Formats the interval with the largest of the year, month, week, day, hour, minute and second units that applies.
    // Returns the present expression if the date times are only off by less than the margin.
    public String stringForTimeInterval(Calendar start_time, Calendar end_time) {
        String text = null;

        Calendar currTime = Calendar.getInstance();

        // Times later than now are pulled back to now, so a future end time shortens the gap, and
        // two future times give the present expression.
        if (start_time.compareTo(currTime) > 0) {
            start_time = currTime;
        }

        if (end_time.compareTo(currTime) > 0) {
            end_time = currTime;
        }

        boolean usesApproximateQualifier = false;
        // Positive when start is after end. Integer division truncates toward zero, so with the
        // default 1.0 margin any gap under one second counts as present.
        long seconds = (start_time.getTimeInMillis() - end_time.getTimeInMillis()) / 1000;

        if (Math.abs(seconds) < mPresentTimeIntervalMargin) {
            return mPresentDeicticExpression;
        }

        // fields and units run in parallel. The Calendar constants serve only as tags for the
        // switch and for localizedUnitString, not for calendar arithmetic.
        int fields[] = {Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
        long units[] = {YEAR_TO_SECS, MONTH_TO_SECS, WEEK_TO_SECS, DAY_TO_SECS, HOUR_TO_SECS, MINUTE_TO_SECS, 1};
        for (int i=0; i<fields.length;i++) {
            long delta = 0;

            switch (fields[i]) {
                case Calendar.YEAR: {
                    delta = seconds/YEAR_TO_SECS;
                    break;
                }
                case Calendar.MONTH: {
                    delta = seconds/MONTH_TO_SECS;
                    break;
                }
                case Calendar.WEEK_OF_MONTH: {
                    delta = seconds/WEEK_TO_SECS;
                    break;
                }
                case Calendar.DATE: {
                    delta = seconds/DAY_TO_SECS;
                    break;
                }
                case Calendar.HOUR_OF_DAY: {
                    delta = seconds/HOUR_TO_SECS;
                    break;
                }
                case Calendar.MINUTE: {
                    delta = seconds/MINUTE_TO_SECS;
                    break;
                }
                case Calendar.SECOND: {
                    delta = seconds;
                    break;
                }
                default: {
                    break;
                }
            }

            // Subtracting the counted units leaves the remainder for smaller units, keeping the
            // sign for negative gaps. For 3700 seconds the hour step gives 1 and leaves 100, so
            // the text uses 1 with the singular hour unit; the minute step then finds 1 and sets
            // the approximate flag.
            if (delta != 0) {
                seconds -= delta * units[i];
                delta = Math.abs(delta);
                if (text == null) {
                    String s = localizedUnitString(delta, fields[i]);
                    String value = String.valueOf(delta);
                    text = String.format(mContext.getString(R.string.value_unit), value, s);
                } else {
                    usesApproximateQualifier = true;
                }
            }
        }

        if (text != null) {
            // Direction comes from the original sign: start after end reads as past, otherwise
            // future.
            String deictic_exp = (start_time.getTimeInMillis() - end_time.getTimeInMillis()) > 0 ? mPastDeicticExpression : mFutureDeicticExpression;
            text = String.format(mDeicticExpressionFormat, text, deictic_exp);
            // The qualifier is added only when smaller units were dropped and
            // mUsesApproximateQualifier is set; that field is false unless a caller changes it.
            if (usesApproximateQualifier && mUsesApproximateQualifier) {
                text = String.format(mApproximateQualifierFormat, text);
            }
        }

        // Null is returned only if no unit gave a non-zero count, which needs a zero gap with a
        // margin of zero or less.
        return text;
    }

    /*
        precondition: field is one of Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND
        returns unit of time based on the count
     */
    private String localizedUnitString(long count, int field) {
        String text = null;
        // Only a count of exactly one takes the singular resource; every other count uses the
        // plural.
        boolean singular = count == 1;

        switch (field) {
            case Calendar.YEAR: {
                text = mContext.getString(singular ? R.string.year_unit_singular : R.string.year_unit_plural);
                break;
            }
            case Calendar.MONTH: {
                text = mContext.getString(singular ? R.string.month_unit_singular : R.string.month_unit_plural);
                break;
            }
            case Calendar.WEEK_OF_MONTH: {
                text = mContext.getString(singular ? R.string.week_unit_singular : R.string.week_unit_plural);
                break;
            }
            case Calendar.DATE: {
                text = mContext.getString(singular ? R.string.day_unit_singular : R.string.day_unit_plural);
                break;
            }
            case Calendar.HOUR_OF_DAY: {
                text = mContext.getString(singular ? R.string.hour_unit_singular : R.string.hour_unit_plural);
                break;
            }
            case Calendar.MINUTE: {
                text = mContext.getString(singular ? R.string.minute_unit_singular : R.string.minute_unit_plural);
                break;
            }
            case Calendar.SECOND: {
                text = mContext.getString(singular ? R.string.second_unit_singular : R.string.second_unit_plural);
                break;
            }
        }
        // Fields outside the seven handled cases leave text null.
        return text;
    }
}
