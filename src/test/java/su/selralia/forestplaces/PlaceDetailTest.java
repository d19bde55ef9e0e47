/*
 * Tests the place detail screen and the address lookup service against place 7, stored in setUp. A
 * shadowed Geocoder returns whatever answer and offline flag each test sets. The open helper
 * launches the screen and waits until the name has loaded, because loading is asynchronous.
 * Service runs are driven by hand: the started intent is captured and handled synchronously, then
 * the main looper is idled so the result reaches the activity.
 */
package su.selralia.forestplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.ui.PlaceDetailActivity;

/**
 * PlaceDetailActivity and FetchAddressIntentService. The static helpers are shared with MapOsmTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceDetailTest.AnsweringGeocoder.class)
public class PlaceDetailTest {

    /** The geocoder for these tests: answers the addresses a test gives, or an I/O error. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static so tests can set them without a handle on the shadow instance Robolectric
         * creates; setUp resets both before each test.
         */
        static List<Address> answer = new ArrayList<>();
        static boolean offline;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            // offline is checked first, so it overrides any answer and exercises the service's I/O
            // error branch.
            if (offline) throw new IOException("offline");
            // Returns the list as it is, whatever the coordinates and maxResults.
            return answer;
        }
    }

    /**
     * A fixed creation time, so the expected date text can be formatted from the same value.
     */
    static final long TIME = 1_600_000_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestProcess.freshInstall();
        AnsweringGeocoder.answer = new ArrayList<>();
        AnsweringGeocoder.offline = false;
        storePlace(new PlaceEntity(7, "Old oak", "By the river", TIME, null, null,
                new PlaceLocation(55.75, 37.62, 12)));
    }

    static void storePlace(PlaceEntity place) throws Exception {
        TestProcess.onDisk(() -> AppDatabase.getInstance(RuntimeEnvironment.getApplication()).placeDao().insertPlace(place));
    }

    /** Lets the database threads and the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 400 rounds of a disk step, a 10 ms sleep and a looper idle. A condition that
        // never holds therefore ends after roughly four seconds instead of hanging.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            TestProcess.onDisk(() -> { });
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a loop that ran out reports its failure here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Builds the screen through setup() and waits for et_name to be non-empty, the sign that the
     * stored place has reached it. The controller is returned so tests can drive pause, stop and
     * destroy.
     */
    private ActivityController<PlaceDetailActivity> open(long id) throws Exception {
        TestProcess.onDisk(() -> { });
        Intent intent = new Intent(app, PlaceDetailActivity.class).putExtra("instance_place_id", id);
        ActivityController<PlaceDetailActivity> controller = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup();
        waitFor(() -> text(controller.get(), R.id.et_name).length() > 0);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredPlace() throws Exception {
        PlaceDetailActivity activity = open(7).get();
        assertEquals("Old oak", text(activity, R.id.et_name));
        assertEquals("By the river", text(activity, R.id.et_description));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(TIME)),
                text(activity, R.id.tv_date));
        // The note shows the coordinates as "lat, lon".
        assertEquals("55.75, 37.62", text(activity, R.id.tv_note));
    }

    @Test
    public void editsAreStoredOnLeavingAndAnEmptyNameIsNot() throws Exception {
        ActivityController<PlaceDetailActivity> controller = open(7);
        ((EditText) controller.get().findViewById(R.id.et_name)).setText("Young oak");
        ((EditText) controller.get().findViewById(R.id.et_description)).setText("Past the bridge");
        // Leaving the screen is what stores the edits; the reopen below reads them back from the
        // database.
        controller.pause().stop().destroy();

        controller = open(7);
        assertEquals("Young oak", text(controller.get(), R.id.et_name));
        assertEquals("Past the bridge", text(controller.get(), R.id.et_description));

        ((EditText) controller.get().findViewById(R.id.et_name)).setText(" ");
        controller.pause().stop().destroy();
        assertEquals(app.getString(R.string.place_must_have_name), ShadowToast.getTextOfLatestToast());
        assertEquals("Young oak", text(open(7).get(), R.id.et_name));
    }

    /** The button starts the service; the service's answer lands in the description, or a toast. */
    @Test
    public void addressLookupFillsTheDescription() throws Exception {
        PlaceDetailActivity activity = open(7).get();
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "1 River Street");
        AnsweringGeocoder.answer = Arrays.asList(address);

        runAddressService(activity);
        // The address line is appended to the existing description on a new line.
        assertEquals("By the river\n1 River Street", text(activity, R.id.et_description));

        // An empty answer leads to the no_address_found toast and leaves the description
        // unchanged.
        AnsweringGeocoder.answer = new ArrayList<>();
        runAddressService(activity);
        assertEquals(app.getString(R.string.no_address_found), ShadowToast.getTextOfLatestToast());
        assertEquals("By the river\n1 River Street", text(activity, R.id.et_description));
    }

    /**
     * Clicks the button, takes the service intent the click started and runs it with handleIntent
     * on the test thread. It then idles the main looper so the receiver's callback reaches the
     * activity.
     */
    private void runAddressService(PlaceDetailActivity activity) {
        activity.findViewById(R.id.btn_get_address).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(FetchAddressIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dictationIsAddedToTheDescription() throws Exception {
        PlaceDetailActivity activity = open(7).get();
        activity.findViewById(R.id.btn_voice_input).performClick();
        // The voice button is expected to start a speech recognition request with
        // REQUEST_SPEECH_2_TEXT_NOTE.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        assertEquals(Constants.REQUEST_SPEECH_2_TEXT_NOTE, request.requestCode);

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("tall pines", "tall pins")));
        // Only the first recognition result, "tall pines", is appended; the second, "tall pins",
        // is dropped.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("By the river\ntall pines", text(activity, R.id.et_description));
    }

    // ---- FetchAddressIntentService's own branches ----

    @Test
    public void addressServiceAnswersEachCase() {
        List<String> texts = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        // A null handler makes ResultReceiver call onReceiveResult on the sending thread, so both
        // lists are filled before the asserts run.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                texts.add(resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY));
            }
        };
        Location location = new Location("");
        location.setLatitude(55.75);
        location.setLongitude(37.62);

        // no receiver: nothing to answer, and nothing fails
        handle(new Intent().putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, location));
        // With no receiver nothing is sent back, so no entry is recorded.
        assertTrue(texts.isEmpty());
        // no location
        handle(new Intent().putExtra(FetchAddressIntentService.RECEIVER, receiver));
        // the geocoder cannot be reached
        Intent full = new Intent().putExtra(FetchAddressIntentService.RECEIVER, receiver)
                .putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, location);
        AnsweringGeocoder.offline = true;
        handle(full);
        // an address of several lines comes as one text, a line each
        AnsweringGeocoder.offline = false;
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "1 River Street");
        address.setAddressLine(1, "Forest Town");
        AnsweringGeocoder.answer = Arrays.asList(address);
        handle(full);

        // Four runs give three answers, in order: no location (code 1), geocoder offline (code 1),
        // then the joined address (code 0).
        assertEquals(Arrays.asList(1, 1, 0), codes);
        assertEquals(Arrays.asList(app.getString(R.string.no_location_data_provided),
                app.getString(R.string.service_not_available),
                "1 River Street" + System.lineSeparator() + "Forest Town"), texts);
    }

    private static void handle(Intent intent) {
        // setClass is needed because the intents in this test are built without a component.
        intent.setClass(RuntimeEnvironment.getApplication(), FetchAddressIntentService.class);
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();
    }
}
