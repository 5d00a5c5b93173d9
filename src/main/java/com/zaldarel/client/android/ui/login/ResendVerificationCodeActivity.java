/*
 * Asks a relay to send a new verification code for an account. The username field is prefilled
 * from saved preferences and checked with validateEmail on each edit. Submit stores the trimmed
 * name in the username field and calls the view model's register with a null password. A
 * successful view-model event starts ResendTask, which tries relays in order on a background
 * thread through resendOnRelay. Each outcome is reported through showStatus, whose Messages
 * dispatchMessage shows as alerts on the main thread.
 */
package com.zaldarel.client.android.ui.login;

import android.app.Activity;
import android.content.Context;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.net.util.HexCodec;
import app.platform.ProxyConfig;

import com.zaldarel.client.android.BaseActivity;
import com.zaldarel.client.android.ImportProxyActivity;
import com.zaldarel.client.android.KeyboardDismisser;
import com.zaldarel.client.android.flags.Severity;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.common.command.BaseResponse;
import com.zaldarel.common.command.CommandType;
import com.zaldarel.common.command.Credentials;
import com.zaldarel.common.command.DeviceInfo;
import com.zaldarel.common.command.Request;
import com.zaldarel.vpn.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ResendVerificationCodeActivity extends BaseActivity implements Handler.Callback {

    /**
     * Created in onCreate on the main thread, so the status Messages sent by ResendTask's
     * background thread are handled there.
     */
    private Handler handler;

    private LoginViewModel viewModel;

    /**
     * Set by the submit click on the main thread before ResendTask starts, and read by tryRelays
     * on the background thread so the request carries the submitted name.
     */
    private String username = null;

    private final AtomicBoolean busy = new AtomicBoolean(false);

    @Override
    public void showStatus(String msg, int what, int severity) {
        // Severity goes in arg1 and the text in obj. The Handler defers the display to the main
        // thread, so the background task may call this.
        Message message = Message.obtain(handler, what, msg);
        message.arg1 = severity;
        message.sendToTarget();
    }

    /**
     * Follows the same routing as registration: what 3 or 4 goes to showMessage with arg1 mapped
     * to a severity, and what 5 goes to an alert whose title depends on arg1.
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
     * Unlike registration, the request carries only the username and device details, with no
     * country code or password, and names the resendVerificationCode command. It returns 100 on
     * code 0, -1 when anything throws, and 99 otherwise.
     */
    protected int resendOnRelay(ProxyConfig pc, boolean isVersionVerified, String username) {
        int result = 99;
        int resultCode = 99;
        // Resetting these shared counters keeps a previous relay's values from carrying over.
        statusCode.set(99);
        progress.set(0);
        try {
            Context ctx = this;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences preferences = ctx.getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE);

            DeviceInfo deviceInfo = new DeviceInfo(getAppVersionBytes());
            deviceInfo.setOsName("android");
            deviceInfo.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
            deviceInfo.setDeviceName(Build.MODEL);
            deviceInfo.setDeviceModel(Build.MANUFACTURER);
            deviceInfo.setDeviceId(HexCodec.toHex(getAndroidIdHash()));
            Credentials credentials = new Credentials();
            credentials.setUsername(username);

            Request request = new Request();
            request.setType(2);
            request.setDeviceInfo(deviceInfo);
            request.setCredentials(credentials);
            request.setVersionVerified(isVersionVerified);
            request.setRetry(false);
            request.setCommand(CommandType.resendVerificationCode);
            // A response of any other type throws ClassCastException, and the catch turns it into
            // -1.
            BaseResponse response = (AccountStateResponse)pc.send(request);
            if (response!=null) {
                statusCode.set(response.getResultCode());
            }
            if (response != null) {
                // Code 0 queues an informational alert rather than an error. Codes 4, 99 and 16
                // get specific texts, and other codes show the raw value, so code 7 gives the
                // unknown-error text with " (c=7)".
                switch (response.getResultCode()) {
                    case 0:
                        showStatus(getString(R.string.verification_code_hasbeencreatedsuccessfullyandsenttoyouremailaddress),
                                5,
                                0);
                        return 100;
                    case 4:
                        showStatus(getString(R.string.the_client_version_is_not_supported_please_upgrade),
                                5,
                                2);
                        return result;
                    case 99:
                        showStatus(getString(R.string.unknown_error),
                                	5,
                                	2);
                        return result;
                    case 16:
                        showStatus(getString(R.string.account_not_exist),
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
     * Null entries are skipped and -1 moves on to the next relay. 100 and 99 are both positive, so
     * either ends the loop and no later relay is tried.
     */
    protected int tryRelays(ProxyConfig[] pl) {
        for (int i = 0; i < pl.length; i++) {
            ProxyConfig pc = pl[i];
            if (pc != null) {
                int result = resendOnRelay(pc, false, username);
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
        Button loginButton = null;
        Button changePasswordButton = null;
        super.onCreate(savedInstanceState);
        // Must exist before ResendTask can call showStatus.
        handler = new Handler(this);
        setContentView(R.layout.activity_resend_verification_code);
        this.viewModel = new ViewModelProvider(this, new LoginViewModelFactory())
                .get(LoginViewModel.class);

        final EditText usernameEditText = findViewById(R.id.username);
        final Button submitButton = findViewById(R.id.submit);
        loginButton = findViewById(R.id.login);
        changePasswordButton = findViewById(R.id.changepassword);
        final ProgressBar loadingProgressBar = findViewById(R.id.loading);

        // Any non-null state re-enables submit, even one with an address error; there is no
        // password field here, so only the username error is shown.
        viewModel.getFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(LoginFormState formState) {
                if (formState == null) {
                    return;
                }
                submitButton.setEnabled(true);
                if (formState.getUsernameError() != null) {
                    usernameEditText.setError(getString(formState.getUsernameError()));
                }
            }
        });

        // Fires only after register posts a successful event, and starts a new ResendTask each
        // time because an AsyncTask runs once.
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
                ResendTask rt = new ResendTask();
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
                // Only the address is checked, because this screen has no password field.
                viewModel.validateEmail(usernameEditText.getText().toString());
            }
        };
        usernameEditText.addTextChangedListener(afterTextChangedListener);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the submit button for the progress bar; ResendTask.onPostExecute swaps
                // them back.
                loadingProgressBar.setVisibility(View.VISIBLE);
                ResendVerificationCodeActivity.this.findViewById(R.id.submit).setVisibility(View.INVISIBLE);
                username = usernameEditText.getText().toString().trim();
                // The null password goes to the repository as given. Only a Success there reaches
                // the result observer and starts the relay request.
                viewModel.register(username, null);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(ResendVerificationCodeActivity.this, LoginActivity.class);
                intent.putExtra("ALWAYS_SHOW_ACTIVITY", true);
                startActivity(intent);
            }
        });

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(ResendVerificationCodeActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        Button importProxy = findViewById(R.id.importProxy);
        importProxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResendVerificationCodeActivity.this, com.zaldarel.client.android.ImportProxyActivity.class);
                startActivity(intent);
            }
        });
        KeyboardDismisser.attachKeyboardDismiss(findViewById(R.id.container), this);

        Context ctx = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The TextWatcher is already attached, so this setText immediately runs validateEmail on
        // the stored address.
        usernameEditText.setText(prefs.getString("account_u", "").trim());
    }

    private void showMessageRes (Integer messageRes) {
    }

    private void onSessionReceived(Token token) {
    }

    /**
     * Takes the progress bar as its only parameter; doInBackground runs tryRelays off the main
     * thread, and onPostExecute restores the buttons on it.
     */
    private class ResendTask extends AsyncTask<ProgressBar, Integer, Long> {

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
            ResendVerificationCodeActivity.this.findViewById(R.id.submit).setVisibility(View.VISIBLE);
            try {
                result.longValue();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // Cleared in finally, whatever happens in the try block.
                busy.set(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

}
