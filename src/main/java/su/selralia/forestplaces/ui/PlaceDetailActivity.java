/*
 * Shows one saved place and lets the user edit its name and description. A view model, built by a
 * factory from the id extra, supplies the place as observable data. Only the first non-null value
 * fills the fields and sets mPlace. onPause writes the edited fields back into mPlace and hands it
 * to the view model. Two buttons, wired only once the place is shown, append text to the
 * description: an address from a background service, delivered through a ResultReceiver, or the
 * top speech recognition match, delivered through onActivityResult.
 */
package su.selralia.forestplaces.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.FetchAddressIntentService;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.databinding.BlockPlaceInfoBinding;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.vm.PlaceDetailViewModel;
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory;

import timber.log.Timber;

/**
 * Shows a saved place, given by its id in "instance_place_id". Edits to the name and the
 * description are stored when the user leaves the screen.
 */
public class PlaceDetailActivity extends AppCompatActivity {

    /**
     * The result code FetchAddressIntentService sends with a found address; any other code comes
     * with an error text.
     */
    private static final int SUCCESS_RESULT = 0;

    private BlockPlaceInfoBinding mBinding;
    private PlaceDetailViewModel mPlaceViewModel;
    /**
     * Stays null until the first place arrives, so onPause saves nothing before then. The buttons
     * get their listeners only in showPlace, so their handlers always find it set.
     */
    private PlaceEntity mPlace;
    /**
     * Built on a main-looper Handler, so onReceiveResult runs on the UI thread, where it can
     * change the description view.
     */
    private AddressResultReceiver mResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = BlockPlaceInfoBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        mResultReceiver = new AddressResultReceiver(new Handler(Looper.getMainLooper()));

        // Falls back to -1 when the intent has no id extra; the value is passed to the factory
        // unchanged.
        long placeId = getIntent().getLongExtra(Constants.INSTANCE_PLACE_ID, -1);
        PlaceDetailViewModelFactory factory = new PlaceDetailViewModelFactory(getApplication(), placeId);
        mPlaceViewModel = new ViewModelProvider(this, factory).get(PlaceDetailViewModel.class);
        // The fields are filled once; later database changes do not overwrite what the user types.
        mPlaceViewModel.getPlace().observe(this, new Observer<PlaceEntity>() {
            @Override
            public void onChanged(PlaceEntity placeEntity) {
                // A null value returns before the observer is removed, so it keeps listening until
                // a real place arrives.
                if (placeEntity == null) return;
                mPlaceViewModel.getPlace().removeObserver(this);
                Timber.d("Showing place %d", placeEntity.getId());
                showPlace(placeEntity);
            }
        });
    }

    private void showPlace(PlaceEntity place) {
        mPlace = place;
        mBinding.etName.setText(place.getPlaceName());
        mBinding.etDescription.setText(place.getDescription());
        // The pattern comes from a string resource and is applied with the device locale;
        // getTimeOfVisit is passed to Date(long), which reads it as milliseconds since the epoch.
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.format_date_and_time), Locale.getDefault());
        mBinding.tvDate.setText(sdf.format(new Date(place.getTimeOfVisit())));
        mBinding.tvNote.setText(PlaceTools.pointCoordinatesForText(this, place.getLatLng()));

        mBinding.btnGetAddress.setOnClickListener(v -> startFetchAddressService());
        mBinding.btnVoiceInput.setOnClickListener(v -> startSpeechRecognizer());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlace == null) return;
        String name = mBinding.etName.getText().toString();
        // The stored name is kept when the field is left empty.
        if (name.trim().isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.place_must_have_name), Toast.LENGTH_LONG).show();
        } else {
            mPlace.setPlaceName(name);
        }
        if (mBinding.etDescription.getText() != null) {
            mPlace.setDescription(mBinding.etDescription.getText().toString());
        }
        // Runs on every pause, whether or not anything was edited.
        mPlaceViewModel.update(mPlace);
    }

    private void startFetchAddressService() {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.RECEIVER, mResultReceiver);
        // The service receives this place's location together with the receiver that will get the
        // result.
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, mPlace.getLocation());
        startService(intent);
    }

    private void startSpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        startActivityForResult(intent, Constants.REQUEST_SPEECH_2_TEXT_NOTE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled recognizer, and results that come back with no
        // data.
        if (requestCode == Constants.REQUEST_SPEECH_2_TEXT_NOTE && resultCode == RESULT_OK && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (result != null && !result.isEmpty()) {
                // Only the first entry is used, which is the recognizer's best match.
                addToDescription(result.get(0));
            }
        }
    }

    /**
     * Appends the text to the description, on a new line when the description is not empty.
     */
    private void addToDescription(String text) {
        Editable description = mBinding.etDescription.getText();
        // For example, an empty field given "Oak" holds "Oak"; a second result "Pine" then makes
        // it "Oak\nPine".
        if (description == null || description.length() == 0) {
            mBinding.etDescription.setText(text);
        } else {
            mBinding.etDescription.append("\n" + text);
        }
    }

    /**
     * Receives the address, or an error text, from FetchAddressIntentService.
     */
    private class AddressResultReceiver extends ResultReceiver {

        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The same key carries the address on success and the error text on failure, so it is
            // read before the branch.
            String message = resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY);
            if (resultCode == SUCCESS_RESULT) {
                Timber.i("Address found: %s", message);
                // Appends the address just as speech results are appended, so it joins the text
                // the user has typed and is stored on the next pause.
                addToDescription(message);
            } else {
                Toast.makeText(PlaceDetailActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
