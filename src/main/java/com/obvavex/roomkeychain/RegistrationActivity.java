/*
 * Phone registration screen: the user picks a country, enters a number, asks for an SMS code, then
 * types the code to confirm it. The countries from CountryCodes fill the spinner, and the chosen
 * one sets the prefix text. Button clicks pass the number or code to the app state manager, and
 * the screen then changes only when the state changes. updateUi enables the buttons, swaps the
 * number box for the code box, and opens the main screen once the state is starting up or ready.
 * The typed number, the code and codeRequested are written to the saved state and read back into
 * the fields in onCreate.
 */
package com.obvavex.roomkeychain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import state.AppStateManager;
import app.adapter.CountryAdapter;
import app.dialog.DialogController;
import app.dialog.DialogFactory;
import app.dialog.DialogResponse;
import app.model2.LockController;
import app.permission.EdgeToEdgeHelper;
import app.resources2.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds;
import app.resources2.ViewIds;
import com.obvavex.roomkeychain.abs.AbsActivity;
import phone.CountryCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class RegistrationActivity extends AbsActivity {

    private LinearLayout requestBox;

    private ImageView backButton;

    private TextView titleView;

    private EditText codeInput;

    private EditText phoneInput;

    private TextView prefixView;

    private AppCompatButton requestButton;

    private AppCompatButton confirmButton;

    private LinearLayout codeBox;

    /**
     * True while the state waits for an SMS code; it decides which of the two boxes is visible.
     */
    private boolean codeRequested;

    private CountryAdapter countryAdapter;

    private Spinner countrySpinner;

    private String phoneNumber;

    private String smsCode;

    /**
     * Display names of the countries whose dial code is not zero, sorted case-insensitively.
     * Spinner positions index into this list.
     */
    private ArrayList countryNames;

    /**
     * Display name of the chosen country, which is the key used in countryDialCodes.
     */
    private Object selectedCountry;

    /**
     * Maps a display name to its numeric dial code, and countryIsoCodes maps it to the code string
     * from CountryCodes.
     */
    private HashMap countryDialCodes;

    private HashMap countryIsoCodes;

    /**
     * The prefix text as read from the view, including the leading "+".
     */
    private String dialCode;

    /**
     * Both the prefix and the number must be non-empty. After a country has been selected the
     * prefix holds at least "+", so the number is what decides.
     */
    private boolean isInputValid() {

        if ((dialCode != null) && (!dialCode.isEmpty())) {
            if ((phoneNumber != null) && (!phoneNumber.isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fields are not updated while the user types, so this must run before any of them is
     * used.
     */
    private void readInputs() {

        phoneNumber = phoneInput.getText().toString();
        smsCode = codeInput.getText().toString();
        dialCode = prefixView.getText().toString();
    }

    private void loadCountries() {

        countryNames = new ArrayList();
        countryDialCodes = new HashMap();
        countryIsoCodes = new HashMap();

        // Compared with equals against the display names built below. If no name matches, no
        // country is preselected here.
        String defaultCountry = getResources().getConfiguration().locale.getDisplayCountry();

        Set<String> countries = CountryCodes.getInstance().getCountries();
        ArrayList<String> countryList = new ArrayList();

        for (String s : countries) {
            Locale locale = new Locale("", s.toUpperCase());
            countryList.add(s.toUpperCase());
            int dialCode = CountryCodes.getInstance().getDialCode(s);
            // Countries with a dial code of 0 are left out of the list and both maps.
            if (dialCode != 0) {
                countryNames.add(locale.getDisplayCountry());
                // The maps are keyed by display name, so two codes that share a name keep one map
                // entry but appear twice in the list.
                countryDialCodes.put(locale.getDisplayCountry(), dialCode);
                countryIsoCodes.put(locale.getDisplayCountry(), s);
            }
        }
        Collections.sort(countryNames, String.CASE_INSENSITIVE_ORDER);

        countryAdapter = new CountryAdapter(this, countryNames, countryDialCodes);

        countrySpinner.setAdapter(countryAdapter);

        selectCountryByName(defaultCountry);
    }

    /**
     * startRegistration is called only when the state is already cState_unregistered.
     */
    private void registerIfUnregistered() {
        int state = AppStateManager.get(this).getState();

        if (state == LockController.ControllerState.cState_unregistered.ordinal()) {
            AppStateManager.get(this).startRegistration();
        }
    }

    /**
     * Example: choosing an index whose country has dial code 39 sets the prefix to "+39".
     */
    private void selectCountry(int index) {
        countrySpinner.setSelection(index);

        selectedCountry = countryNames.get(index);

        prefixView.setText("+" + countryDialCodes.get(selectedCountry));
    }

    private void setupViews() {

        backButton = (ImageView) findViewById(ViewIds.icon_back);

        backButton.setImageResource(DrawableIds.actionbar_back);

        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                onBackPressed();
            }
        });

        titleView = (TextView) findViewById(ViewIds.txt_title);

        titleView.setText(StringIds.registration_title);

        countrySpinner = (Spinner) findViewById(ViewIds.spn_country_code);

        // Every spinner choice goes through selectCountry, which keeps the prefix text in step
        // with the spinner.
        countrySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView adapterView, View view, int index, long id) {
                        onCountrySelected(index);
                    }

                    public void onNothingSelected(AdapterView adapterView) {
                    }
                });

        requestBox = (LinearLayout) findViewById(ViewIds.box_request_number);

        codeBox = (LinearLayout) findViewById(ViewIds.box_insert_code);

        prefixView = (TextView) findViewById(ViewIds.edt_prefix);

        phoneInput = (EditText) findViewById(ViewIds.edt_your_phone);

        requestButton = (AppCompatButton) findViewById(ViewIds.btn_request_code);

        requestButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                requestCode();
            }
        });

        codeInput = (EditText) findViewById(ViewIds.edt_code);

        confirmButton = (AppCompatButton) findViewById(ViewIds.btn_confirm);

        confirmButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View view) {

                        MainApp.getInstance().hideKeyboard(getHostActivity());
                        readInputs();
                        // The code is sent exactly as typed, without trimming.
                        AppStateManager.get(getBaseContext()).verifySmsCode(smsCode);
                    }
                });

        loadCountries();
    }

    private void requestCode() {
        readInputs();
        // Every non-digit is dropped for the confirmation text, so "333 12-34" is shown as
        // "3331234". The value sent on confirm is built from the raw text instead.
        String newPhoneNumber = this.phoneNumber.replaceAll("[^0-9]", "");

        DialogFactory.showRegistrationDialog(this,
                dialCode + " " + newPhoneNumber, new DialogController.ResultListener() {

                    public void onResult(DialogResponse response) {
                        if (response.getButton() == DialogResponse.DialogButton.POSITIVE) {
                            // The views are read again when the dialog is answered, so the values
                            // sent are the ones current at that moment.
                            readInputs();
                            if (isInputValid()) {
                                MainApp.getInstance().hideKeyboard(getHostActivity());
                                // The dial code comes from the spinner's selected name, not from
                                // the prefix text. Example: 39 plus "3331234" gives "393331234",
                                // with no "+".
                                int phCode = (int) countryDialCodes.get(countrySpinner.getSelectedItem());

                                AppStateManager.get(getBaseContext()).setPhoneNumber(phCode + phoneNumber);
                            }
                        }
                    }
                });
    }

    /**
     * Maps the controller state to the UI. Example: in cState_registrationNeedsSMSCode,
     * codeRequested becomes true, so the code box shows and the number box hides.
     * cState_syncronizing and cState_registeringPhone each disable only one button and leave
     * codeRequested as it was.
     */
    private void updateUi() {

        int state = AppStateManager.get(this).getState();

        if ((state == LockController.ControllerState.cState_registrationNeedsPhoneNumber.ordinal()) ||
                (state == LockController.ControllerState.cState_unregistered.ordinal())) {
            codeRequested = false;
            requestButton.setEnabled(true);
            confirmButton.setEnabled(true);
        } else {
            if (state == LockController.ControllerState.cState_registrationNeedsSMSCode.ordinal()) {
                codeRequested = true;
                requestButton.setEnabled(true);
                confirmButton.setEnabled(true);
            } else {
                if (state == LockController.ControllerState.cState_syncronizing.ordinal()) {
                    requestButton.setEnabled(false);
                } else {
                    if (state == LockController.ControllerState.cState_registeringPhone.ordinal()) {
                        confirmButton.setEnabled(false);
                    } else {
                        if ((state == LockController.ControllerState.cState_startingUp.ordinal()) ||
                                (state == LockController.ControllerState.cState_ready.ordinal())) {
                            // start also finishes this activity.
                            MainActivity.start(this);
                        } else {
                            String message = "Missing state " + LockController.ControllerState.values()[state].name();
                        }
                    }
                }
            }
        }
        requestBox.setVisibility(!codeRequested ? View.VISIBLE : View.GONE);
        codeBox.setVisibility(!codeRequested ? View.GONE : View.VISIBLE);
    }

    public void onCountrySelected(int index) {
        selectCountry(index);
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, RegistrationActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Selects each matching index in turn, so with duplicate names the last one ends up selected.
     * If nothing matches, the selection is left unchanged.
     */
    public void selectCountryByName(String countryName) {
        for (int i = 0; i < countryNames.size(); i++) {
            if (((String) countryNames.get(i)).equals(countryName)) {
                selectCountry(i);
            }
        }
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();

        // After a logout the state becomes unregistered while this screen shows.
        registerIfUnregistered();
        updateUi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_registration);

        EdgeToEdgeHelper.setupEdgeToEdge(this);

        registerIfUnregistered();
        if (savedInstanceState == null) {
            MainApp.getInstance().hideKeyboard(this);
        } else {

            // Restored only into the fields; the input views are not refilled from them here.
            phoneNumber = savedInstanceState.getString("PHONE_NUMBER", null);
            smsCode = savedInstanceState.getString("CODE", null);
            codeRequested = savedInstanceState.getBoolean("REQUEST_CODE", false);
        }

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerIfUnregistered();
        updateUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reads the views first so the latest typed text is what gets saved.
        readInputs();

        outState.putString("PHONE_NUMBER", phoneNumber);
        outState.putString("CODE", smsCode);
        outState.putBoolean("REQUEST_CODE", codeRequested);
    }
}
