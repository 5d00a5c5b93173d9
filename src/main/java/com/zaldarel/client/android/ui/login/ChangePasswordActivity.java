/*
 * Shows a form for changing an account password, where the user proves the account either with the
 * current password or with a numeric verification code, and sends the change to the server through
 * each relay in turn. A submit click copies the trimmed fields into the username, password and
 * newPassword fields and calls viewModel.register. The getResult observer then starts a
 * ChangePasswordTask, whose background step runs changePasswordWithRelays, which calls
 * changePassword once per relay. Status text produced off the UI thread is posted through
 * showStatus to a Handler and shown by processMessage. On success the new password is saved to the
 * default preferences, and a dialog leads back to LoginActivity.
 */
package com.zaldarel.client.android.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zaldarel.client.android.BaseActivity;
import com.zaldarel.client.android.ImportProxyActivity;
import com.zaldarel.client.android.KeyboardDismisser;
import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.flags.Severity;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.common.command.CommandType;
import com.zaldarel.common.command.Credentials;
import com.zaldarel.common.command.DeviceInfo;
import com.zaldarel.common.command.Request;
import com.zaldarel.vpn.R;
import app.net.util.CountryLookup;
import app.net.util.HexCodec;
import app.platform.ProxyConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class ChangePasswordActivity extends BaseActivity implements Handler.Callback {

    private LoginViewModel viewModel;

    /**
     * Created in onCreate on the main thread, so its looper is the UI looper. Messages sent from
     * the background task are therefore handled on the UI thread. It must exist before the first
     * showStatus call.
     */
    private Handler handler;

    /**
     * These three are written by the submit click on the UI thread and read later by
     * changePassword on the background thread. They stay null until the first submit.
     */
    private String username = null;
    private String password = null;
    private String newPassword = null;

    /**
     * Stops a second ChangePasswordTask from starting while one is running. It is set in the
     * result observer and cleared in ChangePasswordTask.onPostExecute.
     */
    private final AtomicBoolean inProgress = new AtomicBoolean(false);

    /**
     * Turns a status message into UI. A what of 3 or 4 shows an inline message, with arg1 as the
     * severity: 0 is info, 1 warning, 2 error, and any other value stays info. A what of 5 opens
     * an alert dialog whose title follows the same arg1 codes. Any other what value is ignored.
     * The method always returns true, so the message counts as handled.
     */
    private boolean processMessage(Message message) {
        String text = (String)message.obj;

        switch (message.what) {
            case 3:
            case 4: {
                Severity severity = Severity.info;
                switch (message.arg1) {
                    case 0:
                        severity = Severity.info;
                        break;
                    case 1:
                        severity = Severity.warning;
                        break;
                    case 2:
                        severity = Severity.error;
                        break;
                }

                showMessage(text, severity);
                break;
            }
            case 5: {
                String title = getString(R.string.info);
                switch (message.arg1) {
                    case 1:
                        title = getString(R.string.warning);
                        break;
                    case 2:
                        title = getString(R.string.error);
                        break;
                }

                showAlertDialog(title, text);
                break;
            }
        }

        return true;
    }

    private void showErrorResource(Integer messageRes) {
    }

    private void showAlert(Token token) {
    }

    /**
     * Can be called from any thread because it only wraps the text in a Message for the handler.
     * The what value picks the display path in processMessage and the severity travels in arg1.
     * For example, showStatus(text, 5, 2) opens an alert titled with the error string.
     */
    @Override
    public void showStatus(String text, int what, int severity) {
        Message message = Message.obtain(handler, what, text);
        message.arg1 = severity;
        message.sendToTarget();
    }

    /**
     * Sends one modifyPassword request through the given relay. It returns 100 when the server
     * reports result code 0. It returns 99 when the server answers with any other code, or when
     * there is no response, after posting an error alert. It returns -1 when an exception is
     * thrown, which lets changePasswordWithRelays move on to the next relay. statusCode starts at
     * 99 and takes the server's result code whenever a response arrives.
     */
    protected int changePassword(ProxyConfig proxyConfig, boolean isVersionVerified, boolean isRetry, AccountAction accountAction) {
        String username = null;
        String password = null;

        statusCode.set(99);
        progress.set(0);

        // Stays -1 only if the try block throws before a result is chosen.
        int result = -1;

        try {
            // Copies the values stored by the last submit click; these local copies are what go
            // into the credentials.
            username = this.username;
            password = this.password;

            // look up and store the country code when none is stored yet
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String countryCode = PreferenceStore.getCountryCode(preferences);
            // The country lookup runs only when isVersionVerified is false. When it fails, the request
            // goes out with a null country code and nothing is stored, so the lookup is tried
            // again next time.
            if (countryCode == null && !isVersionVerified) {
                countryCode = CountryLookup.lookupCountryCode();
                if (countryCode != null) {
                    PreferenceStore.setCountryCode(preferences, countryCode);
                }
            }


            SharedPreferences shared = getSharedPreferences("ADAMAS_CONNECTORS_2",
                    Context.MODE_PRIVATE);


            // The device id is sent as the hex text of the bytes returned by getAndroidIdHash.
            DeviceInfo deviceInfo = new DeviceInfo(getAppVersionBytes());

            deviceInfo.setOsName("android");
            deviceInfo.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
            deviceInfo.setDeviceName(Build.MODEL);
            deviceInfo.setDeviceModel(Build.MANUFACTURER);
            deviceInfo.setDeviceId(HexCodec.toHex(getAndroidIdHash()));

            Credentials creds = new Credentials();

            creds.setUsername(username);
            creds.setPassword(password);
            // enteredVerificationCode holds the number parsed from the verification code field. If parsing
            // failed at submit, it keeps its earlier value.
            creds.setVerificationCode(enteredVerificationCode);
            creds.setNewPassword(newPassword);

            Request req = new Request();
            req.setType(2);
            req.setCountryCode(countryCode);
            req.setDeviceInfo(deviceInfo);
            req.setCredentials(creds);

            req.setVersionVerified(isVersionVerified);

            req.setRetry(false);

            req.setCommand(CommandType.modifyPassword);
            // send returns the reply directly, so the call waits for it; this is why
            // changePassword runs inside ChangePasswordTask's background step. The cast assumes
            // the reply is an AccountStateResponse. Any other type throws ClassCastException,
            // which is caught below and leaves the result at -1.
            AccountStateResponse response = (AccountStateResponse) proxyConfig.send(req);

            if (response != null) {
                statusCode.set(response.getResultCode());
            }

            // Worked cases: code 0 gives 100. Code 15 posts the wrong password or verification
            // code alert and gives 99. Code 7 posts the unknown error text with " (c=7)" appended
            // and gives 99.
            if (response != null && response.getResultCode() == 0) {
                result = 100;
                progress.set(100);
            } else if (response != null) {

                String message = null;

                if (response.getResultCode() == 16) {
                    message = getString(R.string.account_not_exist);
                }
                else
                if (response.getResultCode() == 15) {
                    message = getString(R.string.wrong_password_verification_code);
                }
                else {
                    message = getString(R.string.unknown_error) + " (c=" + response.getResultCode() + ")";
                }

                showStatus(message, 5, 2);

                result = 99;
            } else {
                // A missing response is reported as an unknown error and still returns 99. Because
                // 99 is positive, the caller tries no further relay.
                showStatus(getString(R.string.unknown_error), 5, 2);

                result = 99;
            }
        }
        catch (Exception ex) {
            // The exception is only logged, and result keeps its -1.
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Tries the relays in array order, skips null entries, and stops at the first attempt with a
     * positive result. Example: with [null, A, B], if A throws (-1) and B answers code 16, B's
     * "account does not exist" alert is posted and 99 is returned without more attempts. If every
     * attempt returns -1, or the array has no non-null entry, a relays-refresh failure alert is
     * posted and 99 is returned.
     */
    protected int changePasswordWithRelays(ProxyConfig[] proxyConfigs) {
        for (int i = 0; i < proxyConfigs.length; i++) {
            if (proxyConfigs[i] == null)
                continue;

            int result = changePassword(proxyConfigs[i], false, false, AccountAction.modifyPassword);

            // After a successful change the stored credentials are replaced, so LoginActivity
            // prefills the new password. commit() writes synchronously, which runs here on the
            // background thread.
            if (result == 100) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("account_u", this.username);
                editor.putString("account_p", this.newPassword);
                editor.commit();
            }

            if (result > 0) {
                return result;
            }
        }

        showStatus(getString(R.string.relays_are_refreshed_unsuccessfully), 5, 2);

        return 99;
    }

    /**
     * The Next button closes this activity and opens LoginActivity with ALWAYS_SHOW_ACTIVITY set
     * to true. That makes LoginActivity skip its automatic redirect to the main or registration
     * screen and show the login form.
     */
    protected void showSuccessDialog(String title, CharSequence message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.next), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
                Intent loginActivity = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                loginActivity.putExtra("ALWAYS_SHOW_ACTIVITY", true);
                startActivity(loginActivity);
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton is called after show() because the dialog's buttons are created when it is
        // shown.
        Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnOK.setAllCaps(false);
    }


    /**
     * Any exception thrown by processMessage is logged, and the message still counts as handled.
     */
    @Override
    public boolean handleMessage(Message message) {
        try {
            return processMessage(message);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler(this);

        setContentView(R.layout.activity_change_password);

        viewModel = new ViewModelProvider(this, new LoginViewModelFactory()).get(LoginViewModel.class);

        final EditText usernameEditText = findViewById(R.id.username);
        final EditText passwordEditText = findViewById(R.id.password);
        final EditText newPasswordEditText = findViewById(R.id.passwordnew);
        final EditText verificationCodeEditText = findViewById(R.id.verificationcode);

        final Button submitChangePasswordButton = findViewById(R.id.submit);
        final Button resendVerificationCodeButton = findViewById(R.id.resendverificationcode);
        final ProgressBar loadingProgressBar = findViewById(R.id.loading);

        // Submit is enabled for every non-null form state. Validation errors only mark the
        // username and current password fields; they do not disable the button.
        viewModel.getFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }
                submitChangePasswordButton.setEnabled(true);
                if (loginFormState.getUsernameError() != null) {
                    usernameEditText.setError(getString(loginFormState.getUsernameError()));
                }
                if (loginFormState.getPasswordError() != null) {
                    passwordEditText.setError(getString(loginFormState.getPasswordError()));
                }
            }
        });

        // Runs on the UI thread for each result event. This observer, not the submit click,
        // launches the background change.
        viewModel.getResult().observe(this, new Observer<LoginEvent>() {
            @Override
            public void onChanged(LoginEvent loginEvent) {
                if (loginEvent == null) {
                    return;
                }

                if (loginEvent.getMessageRes() != null) {
                    showErrorResource(loginEvent.getMessageRes());
                }

                if (loginEvent.getSession() != null) {
                    showAlert(loginEvent.getSession());
                }

                // A login event starts a ChangePasswordTask unless one is still running; the task
                // clears inProgress when it ends.
                if (!inProgress.compareAndSet(false, true)) {
                    return;
                }
                setResult(Activity.RESULT_OK);

                // The progress bar is passed in so onPostExecute can hide it when the task ends.
                new ChangePasswordTask().execute(loadingProgressBar);
            }
        });

        // Revalidates whenever the username or current password changes. The new password and
        // verification code fields have no watcher.
        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewModel.validateCredentials(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        };
        usernameEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Pressing Done on the password field submits the form as the submit button does.
                    submitChangePasswordButton.performClick();
                }
                // Returning false leaves the editor action unconsumed, so the input method's
                // default handling still runs after the click.
                return false;
            }
        });

        submitChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The submit button is made invisible rather than disabled, and only onPostExecute
                // makes it visible again.
                loadingProgressBar.setVisibility(View.VISIBLE);
                findViewById(R.id.submit).setVisibility(View.INVISIBLE);
                // These values are stored before register is called, so the task that the result
                // event starts reads the current input.
                username = usernameEditText.getText().toString().trim();
                password = passwordEditText.getText().toString().trim();
                newPassword = newPasswordEditText.getText().toString().trim();

                try {
                    // If the field is empty or not a number, parsing throws and enteredVerificationCode
                    // keeps its previous value. The request is still sent.
                    enteredVerificationCode = Integer.parseInt(verificationCodeEditText.getText().toString().trim());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // register receives the new password as its password argument. The change request
                // itself is started later by the getResult observer.
                viewModel.register(username, newPassword);
            }
        });


        resendVerificationCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChangePasswordActivity.this, ResendVerificationCodeActivity.class);
                startActivity(intent);
            }
        });


        Button importProxyButton = (Button) findViewById(R.id.importProxy);
        importProxyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChangePasswordActivity.this, ImportProxyActivity.class);

                startActivity(intent);
            }
        });

        KeyboardDismisser.attachKeyboardDismiss(
                (View)findViewById(R.id.container), this);


        // Prefills the form from the stored credentials; missing keys become empty strings.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String savedUsername = preferences.getString("account_u", "").trim();
        String savedPassword = preferences.getString("account_p", "").trim();

        usernameEditText.setText(savedUsername);
        passwordEditText.setText(savedPassword);

        // A stored password selects the current-password route. With no stored password, the
        // verification-code route is checked and the password field is disabled.
        boolean hasSavedPassword = savedPassword.length() > 0;

        this.findViewById(R.id.verificationcode).setEnabled(!hasSavedPassword);
        ((RadioButton)this.findViewById(R.id.radio_verificationcode)).setChecked(!hasSavedPassword);
        this.findViewById(R.id.password).setEnabled(hasSavedPassword);
        ((RadioButton)this.findViewById(R.id.radio_password)).setChecked(hasSavedPassword);
    }

    /**
     * Switches to proving the account with the current password. The code radio is unchecked and
     * its field disabled, and the password field gets focus. The soft keyboard is shown only if
     * the input method is already accepting text.
     */
    public void onRadioButtonPasswordClicked(View view) {

        ((RadioButton)this.findViewById(R.id.radio_verificationcode)).setChecked(false);
        this.findViewById(R.id.verificationcode).setEnabled(false);
        this.findViewById(R.id.password).setEnabled(true);
        this.findViewById(R.id.password).requestFocus();

        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isAcceptingText()) {
            imm.showSoftInput(this.findViewById(R.id.password), 0);
        }
    }

    /**
     * Switches to proving the account with a verification code. The code field is enabled and
     * focused before the password field is disabled. The keyboard follows the same isAcceptingText
     * rule as the password route.
     */
    public void onRadioButtonVerificationCodeClicked(View view) {

        ((RadioButton)this.findViewById(R.id.radio_password)).setChecked(false);
        this.findViewById(R.id.verificationcode).setEnabled(true);
        this.findViewById(R.id.verificationcode).requestFocus();


        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isAcceptingText()) {
            imm.showSoftInput(this.findViewById(R.id.verificationcode), 0);
        }


        this.findViewById(R.id.password).setEnabled(false);
    }



    /**
     * Runs changePasswordWithRelays off the UI thread, then restores the form and reports success
     * on the UI thread in onPostExecute.
     */
    private class ChangePasswordTask extends AsyncTask<ProgressBar, Integer, Long> {
        ProgressBar progressBar = null;

        @Override
        protected Long doInBackground( ProgressBar... progressBars) {
            progressBar = progressBars[0];

            // Triggers onProgressUpdate, which does nothing.
            publishProgress(1);

            int result = changePasswordWithRelays(getProxyList());

            return (long)result;
        }

        /**
         * Only 100 needs handling here, because every other result reaching this point is 99 and
         * its alert was already posted. inProgress is cleared in finally, so an exception while
         * showing the dialog does not block later submits.
         */
        protected void onPostExecute(Long result) {
            progressBar.setVisibility(View.GONE);

            ChangePasswordActivity.this.findViewById(R.id.submit).setVisibility(View.VISIBLE);

            try {
                if (result == 100) {
                    showSuccessDialog(getString(R.string.info), getString(R.string.label_password_changed_successfully));
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                inProgress.set(false);
            }
        }

        protected void onProgressUpdate(Integer... progress) {

        }
    }

}
