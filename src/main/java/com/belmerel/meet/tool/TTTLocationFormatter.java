package com.belmerel.meet.tool;

import android.content.Context;
import android.location.Location;

import com.belmerel.meet.R;

import java.text.NumberFormat;

/*
    A class for producing localized strings for locational values, such as distances, latitude/longitudes, and cardinal directions. 
 */
public class TTTLocationFormatter {
    /**
     * Multipliers from meters. For example, 200 m is 656 ft, 219 yd or 0.124 mi.
     */
    private static final double kTTTMetersToKilometersCoefficient	= 0.001;
    private static final double kTTTMetersToFeetCoefficient			= 3.2808399;
    private static final double kTTTMetersToYardsCoefficient		= 1.0936133;
    private static final double kTTTMetersToMilesCoefficient		= 0.000621371192;
    public final NumberFormat mNumberFormatter;

    /*
        By default, latitudes and longitudes are formatted with the latitudes first and the longitudes second. To change this order, you can set your own coordinateOrder preference.
     */
    public TTTLocationFormatterCoordinateOrder mCoordinateOrder;

    /*
        By default, bearings are formatted with a word description style. Other bearing styles are abbreviated word description and numeric.
     */
    public TTTLocationFormatterBearingStyle mBearingStyle;

    /*
        By default, distances are formatted in the metric system. In the imperial system, distances are represented in feet, yards, and miles.
     */
    public TTTLocationUnitSystem mUnitSystem;

    private Context mContext;
    //---------------------------------------------------------------------------
    public TTTLocationFormatter(Context context) {
        mNumberFormatter = NumberFormat.getNumberInstance();
        // Values are rounded to whole numbers, e.g. 1.6 km is shown as "2". Grouping follows the
        // default locale.
        mNumberFormatter.setMaximumFractionDigits(0);
        mCoordinateOrder = TTTLocationFormatterCoordinateOrder.TTTCoordinateLatLngOrder;
        mBearingStyle = TTTLocationFormatterBearingStyle.TTTBearingWordStyle;
        mUnitSystem = TTTLocationUnitSystem.TTTMetricSystem;
        mContext = context;
    }

    private static double distanceToKilometers(double distance) {
        return kTTTMetersToKilometersCoefficient * distance;
    }

    private static double distanceToFeet(double distance) {
        return kTTTMetersToFeetCoefficient * distance;
    }

    private static double distanceToYards(double distance) {
        return kTTTMetersToYardsCoefficient * distance;
    }

    private static double distanceToMiles(double distance) {
        return kTTTMetersToMilesCoefficient * distance;
    }

    /*
        @param originLatitude			The origin latitude, measured in degrees.
        @param originLongitude			The origin longitude, measured in degrees.
        @param destinationLatitude		The destination latitude, measured in degrees.
        @param destinationLongitude		The destination longitude, measured in degrees.
     */
    public String stringFromDistance(double originLatitude, double originLongitude, double destinationLatitude, double destinationLongitude) {
        // distanceBetween writes the distance in meters to element 0. One element is enough
        // because the bearings are not read.
        float[] dist = new float[1];
        Location.distanceBetween(originLatitude, originLongitude, destinationLatitude, destinationLongitude, dist);
        double distance = dist[0];
        return stringFromDistance(distance);
    }

    /**
     * distance is in meters.
     */
    public String stringFromDistance(double distance) {
        String decimalStr = null;
        String unitStr = null;

        switch (mUnitSystem) {
            case TTTMetricSystem: {
                double meters = distance;
                double kilometers = distanceToKilometers(distance);

                // Kilometers start at 1000 m, so 999 m reads "999" meters and 1600 m reads "2"
                // kilometers.
                if (kilometers >= 1) {
                    decimalStr = mNumberFormatter.format(kilometers);
                    unitStr = mContext.getString(R.string.kilometer_unit);
                } else {
                    decimalStr = mNumberFormatter.format(meters);
                    unitStr = mContext.getString(R.string.meter_unit);
                }
                break;
            }
            case TTTImperialSystem: {
                double feet = distanceToFeet(distance);
                double yards = distanceToYards(distance);
                double miles = distanceToMiles(distance);

                // Feet are used below 300 ft (about 91 m), yards below 500 yd (about 457 m), and
                // miles beyond that.
                if (feet < 300) {
                    decimalStr = mNumberFormatter.format(feet);
                    unitStr = mContext.getString(R.string.feet_unit);
                } else if (yards < 500) {
                    decimalStr = mNumberFormatter.format(yards);
                    unitStr = mContext.getString(R.string.yard_unit);
                } else {
                    decimalStr = mNumberFormatter.format(miles);
                    // Only distances that display as "1" take the singular unit.
                    if (decimalStr.equals(mNumberFormatter.format(1))) {
                        unitStr = mContext.getString(R.string.mile_unit_singular);
                    } else {
                        unitStr = mContext.getString(R.string.mile_unit_plural);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // value_unit receives the number first and the unit second. The time interval formatter
        // uses the same resource.
        String str = String.format(mContext.getString(R.string.value_unit), decimalStr, unitStr);
        return str;
    }

    public enum TTTLocationCardinalDirection {
        TTTNorthDirection,
        TTTNortheastDirection,
        TTTEastDirection,
        TTTSoutheastDirection,
        TTTSouthDirection,
        TTTSouthwestDirection,
        TTTWestDirection,
        TTTNorthwestDirection };

    public enum TTTLocationFormatterCoordinateOrder {
        TTTCoordinateLatLngOrder,
        TTTCoordinateLngLatOrder };

    public enum TTTLocationFormatterBearingStyle {
        TTTBearingWordStyle,
        TTTBearingAbbreviationWordStyle,
        TTTBearingNumericStyle };

    public enum TTTLocationUnitSystem {
        TTTMetricSystem,
        TTTLocationUnitSystem,
        TTTImperialSystem };
}
