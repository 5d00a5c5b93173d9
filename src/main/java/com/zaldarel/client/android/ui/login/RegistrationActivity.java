/*
 * Lets a user register an account: each edit re-validates the form through LoginViewModel, and the
 * register button saves the entered credentials to default preferences before asking the view
 * model to register. A successful view-model event starts RegisterTask, whose background thread
 * walks the proxy list in tryRelays and sends a registration request to each relay through
 * registerOnRelay until one gives a positive result. Status from that background work reaches the
 * UI only through showStatus, which posts Messages that dispatchMessage turns into messages or
 * alert dialogs on the main thread. A result of 100 marks the device registered and shows a dialog
 * leading to LoginActivity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.net.util.CountryLookup;
import app.net.util.HexCodec;
import app.platform.ProxyConfig;

import com.zaldarel.client.android.BaseActivity;
import com.zaldarel.client.android.ImportProxyActivity;
import com.zaldarel.client.android.KeyboardDismisser;
import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.flags.Severity;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.common.command.BaseResponse;
import com.zaldarel.common.command.Credentials;
import com.zaldarel.common.command.DeviceInfo;
import com.zaldarel.common.command.Request;
import com.zaldarel.vpn.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class RegistrationActivity extends BaseActivity implements Handler.Callback {

    /**
     * Created in onCreate on the main thread, so every Message sent to it is handled there rather
     * than on the task's background thread.
     */
    private Handler handler;

    private LoginViewModel viewModel;

    private final AtomicBoolean busy = new AtomicBoolean(false);

    @Override
    public void showStatus(String msg, int what, int severity) {
        // Callable from the background thread: the text travels in obj, the what code selects the
        // kind of display and the severity goes in arg1. For example, showStatus(text, 5, 2) ends
        // up as an alert titled with the error string.
        Message message = Message.obtain(handler, what, msg);
        message.arg1 = severity;
        message.sendToTarget();
    }

    /**
     * The positive button closes this screen and opens LoginActivity with ALWAYS_SHOW_ACTIVITY
     * set.
     */
    protected void showSuccessDialog(final String title, final CharSequence message) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(RegistrationActivity.this);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setPositiveButton(getString(R.string.next), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                Intent intent = new Intent(RegistrationActivity.this, LoginActivity.class);
                intent.putExtra("ALWAYS_SHOW_ACTIVITY", true);
                startActivity(intent);
            }
        });
        dlg.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = dlg.create();
        alertDialog.show();
        // The dialog's button can be looked up only after show(), which is why the all-caps change
        // comes last.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setAllCaps(false);
    }

    /**
     * what 3 and 4 both go to showMessage, with arg1 0, 1 and 2 mapped to info, warning and error;
     * any other arg1 keeps info. what 5 shows an alert titled info unless arg1 is 1 or 2. Other
     * what values are ignored.
     */
    private boolean dispatchMessage(Message msg) {
        String message = (String)msg.obj;
        switch(msg.what) {
            case 3:
            case 4: {
                Severity severity = Severity.info;
                switch(msg.arg1) {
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
                showMessage(message, severity);
                break;
            }
            case 5: {
                String title = getString(R.string.info);
                switch(msg.arg1) {
                    case 1:
                        title = getString(R.string.warning);
                        break;
                    case 2:
                        title = getString(R.string.error);
                        break;
                }
                showAlertDialog(title, message);
                break;
            }
        }
        return true;
    }

    /**
     * Returns 100 when the relay answers with result code 0 and -1 when anything throws. Every
     * other outcome returns 99 after queuing an error alert, and tryRelays stops on 99.
     */
    private int registerOnRelay(ProxyConfig pc, boolean isVersionVerified, boolean isRetry, BaseActivity.AccountAction action) {
        int result = 99;
        int resultCode = 99;
        // Resetting these shared counters keeps values from a previous relay attempt from carrying
        // over; statusCode then takes the relay's code once a response arrives.
        statusCode.set(99);
        progress.set(0);
        try {
            Context ctx = this;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

            // Credentials come from preferences rather than the form: the register click stores
            // them under these keys first. The defaults apply only when nothing has been stored.
            String username = prefs.getString("account_u", "free@account.example").trim();
            String password = prefs.getString("account_p", "free").trim();
            String countryCode = PreferenceStore.getCountryCode(prefs);
            // The country is looked up only when none is stored and the version is not yet
            // verified, and tryRelays always passes false. A failed lookup stores nothing, so the
            // next attempt tries again.
            if (countryCode == null && !isVersionVerified) {
                countryCode = CountryLookup.lookupCountryCode();
                if (countryCode != null) {
                    PreferenceStore.setCountryCode(prefs, countryCode);
                }
            }
            SharedPreferences pref = ctx.getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE);
            DeviceInfo deviceInfo = new DeviceInfo(getAppVersionBytes());
            deviceInfo.setOsName("android");
            deviceInfo.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
            deviceInfo.setDeviceName(Build.MODEL);
            deviceInfo.setDeviceModel(Build.MANUFACTURER);
            deviceInfo.setDeviceId(HexCodec.toHex(getAndroidIdHash()));
            Credentials credentials = new Credentials();
            credentials.setUsername(username);
            credentials.setPassword(password);
            credentials.setVerificationCode(enteredVerificationCode);
            Request request = new Request();
            request.setType(2);
            request.setCountryCode(countryCode);
            request.setDeviceInfo(deviceInfo);
            request.setCredentials(credentials);
            request.setVersionVerified(isVersionVerified);
            // True only for the register action, which is the action tryRelays passes.
            request.setRetry(action.equals(BaseActivity.AccountAction.register));
            // A response of any other type throws ClassCastException, which the catch below turns
            // into -1 so that tryRelays moves on to the next relay.
            BaseResponse response = (AccountStateResponse)pc.send(request);
            if (response!=null) {
                statusCode.set(response.getResultCode());
            }
            if (response != null) {
                // Codes 11 and 12 get specific texts. Any other non-zero code shows the raw value,
                // so code 7 gives the unknown-error text followed by " (c=7)".
                switch (response.getResultCode()) {
                    case 0:
                        progress.set(100);
                        return 100;
                    case 11:
                        showStatus(getString(R.string.account_already_exists),
                                5,
                                2);
                        return result;
                    case 12:
                        showStatus(getString(R.string.account_not_created),
                                5,
                                2);
                        return result;
                    default: {
                        resultCode = response.getResultCode();
                        showStatus(getString(R.string.unknown_error) + " (c=" + resultCode + ")",
                                	5,
                                	2);
                        return result;
                    }

                }
            }
            else {
                // A null response queues an unknown-error alert and falls through to return 99.
                showStatus(getString(R.string.unknown_error),
                        5,
                        2);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return result;
    }

    /**
     * Runs on RegisterTask's background thread and skips null entries. A relay returning -1 lets
     * the loop try the next one, but any positive result ends it. For example, with [null, A, B],
     * where A throws and B answers code 0, A gives -1 and B gives 100, so the registered flag is
     * set and 100 is returned.
     */
    protected int tryRelays(ProxyConfig[] pl) {
        for (int i = 0; i < pl.length; i++) {
            ProxyConfig pc = pl[i];
            if (pc != null) {
                int result = registerOnRelay(pc, false, false, BaseActivity.AccountAction.register);
                if (result == 100) {
                    SharedPreferences prefs = getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE);
                    PreferenceStore.setRegistered(prefs, true);
                }
                if (result > 0) {
                    return result;
                }
            }
        }
        // Reached when the array is empty, holds only nulls, or every relay threw.
        showStatus(getString(R.string.relays_are_refreshed_unsuccessfully), 5, 2);
        return 99;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            return dispatchMessage(msg);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(this);
        setContentView(R.layout.activity_registration);
        this.viewModel = new ViewModelProvider(this, new LoginViewModelFactory())
                .get(LoginViewModel.class);

        final EditText usernameEditText = findViewById(R.id.username);
        final EditText passwordEditText = findViewById(R.id.password);
        final Button registerButton = findViewById(R.id.register);
        final Button loginButton = findViewById(R.id.login);
        final ProgressBar loadingProgressBar = findViewById(R.id.loading);

        // Any non-null state re-enables the register button, even one that carries errors; errors
        // only annotate the matching field.
        viewModel.getFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }
                registerButton.setEnabled(true);
                if (loginFormState.getUsernameError() != null) {
                    usernameEditText.setError(getString(loginFormState.getUsernameError()));
                }
                if (loginFormState.getPasswordError() != null) {
                    passwordEditText.setError(getString(loginFormState.getPasswordError()));
                }
            }
        });

        // Fires only after register posts a successful event. It sets RESULT_OK and starts a fresh
        // RegisterTask, since an AsyncTask instance can be executed only once.
        viewModel.getResult().observe(this, new Observer<LoginEvent>() {
            @Override
            public void onChanged(LoginEvent loginResult) {
                if (loginResult == null) {
                    return;
                }
                if (loginResult.getMessageRes() != null) {
                    showMessageRes(loginResult.getMessageRes());
                }
                if (loginResult.getSession() != null) {
                    onSessionReceived(loginResult.getSession());
                }
                setResult(Activity.RESULT_OK);
                RegisterTask rt = new RegisterTask();
                rt.execute(loadingProgressBar);
            }
        });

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
                // Each edit to either field re-validates both, so the posted state always matches
                // the current pair of values.
                viewModel.validateCredentials(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        };
        usernameEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the button for the progress bar; RegisterTask.onPostExecute swaps them
                // back.
                loadingProgressBar.setVisibility(View.VISIBLE);
                RegistrationActivity.this.findViewById(R.id.register).setVisibility(View.INVISIBLE);
                String username = usernameEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString().trim();

                // Written with a synchronous commit before register runs, because registerOnRelay
                // reads the credentials back from these keys on the background thread.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RegistrationActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("account_u", username);
                editor.putString("account_p", password);
                editor.commit();

                viewModel.register(username, password);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(RegistrationActivity.this, LoginActivity.class);
                intent.putExtra("ALWAYS_SHOW_ACTIVITY", true);
                startActivity(intent);
            }
        });
        Button importProxy = findViewById(R.id.importProxy);
        importProxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationActivity.this, ImportProxyActivity.class);
                startActivity(intent);
            }
        });

        KeyboardDismisser.attachKeyboardDismiss(findViewById(R.id.container), this);
    }

    private void showMessageRes (Integer messageRes) {
    }

    private void onSessionReceived(Token token) {
    }

    /**
     * Takes the progress bar as its only parameter so that onPostExecute, which runs on the main
     * thread, can hide it once tryRelays returns.
     */
    private class RegisterTask extends AsyncTask<ProgressBar, Integer, Long> {

        ProgressBar pb = null;

        @Override
        protected Long doInBackground(ProgressBar... progressBars) {
            this.pb = progressBars[0];
            publishProgress(1);
            return Long.valueOf(tryRelays(getProxyList()));
        }

        @Override
        protected void onPostExecute(Long result) {
            this.pb.setVisibility(View.GONE);
            RegistrationActivity.this.findViewById(R.id.register).setVisibility(View.VISIBLE);
            try {
                // Only 100 shows the success dialog; failures were already reported through
                // showStatus during the relay attempts.
                if (result == 100) {
                    showSuccessDialog(getString(R.string.info), getString(R.string.label_registration_succeeded));
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // Cleared in finally, even when showing the dialog throws.
                busy.set(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

}
