package com.belmerel.meet.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.belmerel.meet.CUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

// Intent service to handle reverse geocoding (finding street address from lat/lng)
public class CFetchAddrService extends IntentService {

    // keys
    public static final String KEY_RESULT_RECEIVER = "com.belmerel.meet.service.receiver";
    /**
     * KEY_LOCATION is both the input extra and, on success, echoed back in the result bundle.
     */
    public static final String KEY_LOCATION = "com.belmerel.meet.service.location";
    public static final String KEY_ERROR_MESSAGE = "com.belmerel.meet.service.error_message";
    public static final String KEY_LOCALITY = "com.belmerel.meet.service.locality";
    public static final String KEY_SUBLOCALITY = "com.belmerel.meet.service.sublocality";
    public static final String KEY_ADMIN_AREA = "com.belmerel.meet.service.admin_area";
    public static final String KEY_POSTAL_CODE = "com.belmerel.meet.service.postal_code";
    public static final String KEY_COUNTRY_CODE = "com.belmerel.meet.service.country_code";
    public static final String KEY_COUNTRY_NAME = "com.belmerel.meet.service.country_name";

    // results codes
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    public static final String PACKAGE_NAME = "com.belmerel.meet.service";

    /**
     * Reassigned from each incoming intent. The IntentService handles requests one at a time, so
     * this always holds the receiver of the request in progress.
     */
    protected ResultReceiver resultReceiver; // used to communicate results

    public CFetchAddrService() {
        super("CFetchAddrService");
    }

    /**
     * The system calls onHandleIntent in response to a request from an activity. The Intent sent to
     * startService() includes the receiver for the result of the geocoding. The intent also
     * includes a parcelable extra of the location data, used as input to the geocoder.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays empty unless a geocoder exception sets it, so the no-address branch keeps the more
        // specific message.
        String errorMessage = "";

        // get the receiver for the address fetching. the receiver will be received here.
        resultReceiver = intent.getParcelableExtra(KEY_RESULT_RECEIVER);

        // there is no receiver so exits
        if (resultReceiver == null) {
            CUtil.logError(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " No receiver received. There is nowhere to send the results.");
            // Without a receiver no result can be delivered, so the request is dropped after
            // logging.
            return;
        }

        // get the location passed to this service
        Location location = intent.getParcelableExtra(KEY_LOCATION);

        // The caller gets FAILURE_RESULT with only KEY_ERROR_MESSAGE in the bundle.
        if (location == null) {
            errorMessage = "No location data provided";
            CUtil.logError(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " " + errorMessage);
            Bundle bundle = new Bundle();
            bundle.putString(KEY_ERROR_MESSAGE, errorMessage);
            resultReceiver.send(FAILURE_RESULT, bundle);
            return;
        }

        // the reverse geocoding service object
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        // address found using the geocoder
        List<Address> addresses = null;

        try {
            // Blocking network lookup, which is acceptable here because onHandleIntent runs on the
            // worker thread. Only one result is requested, so only addresses.get(0) is ever used.
            // Names come back in the device's default locale.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            // catch network errors
            CUtil.logException(e);
            errorMessage = "Sorry, the service is not available";
            CUtil.logError(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " " + errorMessage);

        } catch (IllegalArgumentException e) {
            // catch invalid latitude or longitude values
            CUtil.logException(e);
            errorMessage = "Invalid latitude or longitude used";
            CUtil.logError(CUtil.getClassName(this) + " " + CUtil.getMethodName() + errorMessage + " latitude: " + location.getLatitude() + ", longitude: " + location.getLongitude());
        }

        // if no address found, report the error
        if (addresses == null || addresses.size() == 0) {
            // Also reached after a caught exception, because addresses then stays null.
            if (errorMessage.isEmpty()) {
                errorMessage = "Sorry, no address found";
                CUtil.logError(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " " + errorMessage);
            }

            // pack up the results (error msg) to be delivered to the receiver
            Bundle bundle = new Bundle();
            bundle.putString(KEY_ERROR_MESSAGE, errorMessage);
            resultReceiver.send(FAILURE_RESULT, bundle);

        } else {
            // an address was found, sends it to the receiver
            Address address = addresses.get(0);

            Bundle bundle = new Bundle();
            String text;

            // Echoes the queried location so the receiver can match the address to its request.
            bundle.putParcelable(KEY_LOCATION, location);

            // get the city name
            if (!CUtil.isEmptyString((text = address.getLocality()))) {
                // Each address field is added only when non-empty, so receivers must treat any of
                // these keys as possibly absent.
                CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " locality: " + text);
                bundle.putString(KEY_LOCALITY, text);
            }

            // get the suburb name
            if (!CUtil.isEmptyString((text = address.getSubLocality()))) {
                CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " subLocality: " + text);
                bundle.putString(KEY_SUBLOCALITY, text);
            }

            // get the state (in US), district (elsewhere)
            if (!CUtil.isEmptyString((text = address.getAdminArea()))) {
                CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " adminArea: " + text);
                bundle.putString(KEY_ADMIN_AREA, text);
            }

            // get the zip code
            if (!CUtil.isEmptyString((text = address.getPostalCode()))) {
                CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " postalCode: " + text);
                bundle.putString(KEY_POSTAL_CODE, text);
            }

            // get the country code
            if (!CUtil.isEmptyString((text = address.getCountryCode()))) {
                CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " countryCode: " + text);
                bundle.putString(KEY_COUNTRY_CODE, text);
            }

            // get the country name
            if (!CUtil.isEmptyString((text = address.getCountryName()))) {
                CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " countryName: " + text);
                bundle.putString(KEY_COUNTRY_NAME, text);
            }

            // A SUCCESS_RESULT bundle always carries KEY_LOCATION; the other keys vary per
            // address.
            resultReceiver.send(SUCCESS_RESULT, bundle);
        }
    }

}
