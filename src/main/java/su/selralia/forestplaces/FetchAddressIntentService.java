/*
 * Reverse-geocodes one Location on the IntentService worker thread and reports the outcome to a
 * ResultReceiver passed in the intent. onHandleIntent reads the receiver and location extras, asks
 * Geocoder for a single address, and sends either an error text or the address lines joined by the
 * system line separator. deliverResultToReceiver wraps that text in a Bundle under RESULT_DATA_KEY
 * with SUCCESS_RESULT or FAILURE_RESULT as the code.
 */
package su.selralia.forestplaces;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import timber.log.Timber;

/**
 * Asynchronously handles an intent using a worker thread.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "fetch-address-service";

    /**
     * Prefix for the extra and result keys; senders and receivers have to use the public constants
     * built from it for the lookups to match.
     */
    private static final String PACKAGE_NAME = "com.selralia.forestroute.geolocation";

    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    /**
     * Assigned at the start of each onHandleIntent and read by deliverResultToReceiver, so results
     * can be sent only after it has been set.
     */
    private ResultReceiver mReceiver;

    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;

    public FetchAddressIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(RECEIVER);
        // Without a receiver nothing can be reported, so the request is logged and dropped.
        if (mReceiver == null) {
            Timber.wtf("No receiver received. There is nowhere to send the results.");
            return;
        }


        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        if (location == null) {
            String errMessage = getString(R.string.no_location_data_provided);
            Timber.wtf(errMessage);
            deliverResultToReceiver(FAILURE_RESULT, errMessage);
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // Stays empty unless an exception is caught; the check below uses this to tell a failed
        // lookup from one that simply found no address.
        String errorMessage = "";
        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.service_not_available);
            Timber.e(errorMessage);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = getString(R.string.invalid_lat_long_used);
            Timber.e(errorMessage + ". " +
                    "Latitude = " + location.getLatitude() +
                    ", Longitude = " + location.getLongitude());
        }

        // Null after a caught exception, empty when the geocoder found no match.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.no_address_found);
                Timber.e(errorMessage);
            }
            deliverResultToReceiver(FAILURE_RESULT, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            if (address.getMaxAddressLineIndex() > 0) {
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
            } else {
                try {
                    addressFragments.add(address.getAddressLine(0));
                } catch (Exception e) {
                }
            }

            Timber.i(getString(R.string.address_found));
            // requireNonNull throws if the property is missing, before any result is sent.
            String lineSeparator = System.getProperty("line.separator");
            Objects.requireNonNull(lineSeparator);
            deliverResultToReceiver(SUCCESS_RESULT,
                    TextUtils.join(lineSeparator,
                            addressFragments));
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        mReceiver.send(resultCode, bundle);
    }
}
