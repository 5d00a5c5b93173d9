/*
 * Signs a user in with a typed or stored username and password, or sends them straight to the main
 * or registration screen when no sign-in is needed. Unless the intent carries
 * ALWAYS_SHOW_ACTIVITY, onCreate first routes the user from stored state and then builds the form.
 * A login click saves the credentials to the default preferences and calls viewModel.register. The
 * getResult observer then starts a LoginTask, which runs loginWithRelays in the background. When
 * statusCode is 13 or 14 after a failed attempt, onPostExecute asks for a verification code in a
 * dialog and repeats the login. Status messages reach the UI thread through showStatus and the
 * handler.
 */
package com.zaldarel.client.android.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.zaldarel.client.android.BaseActivity;
import com.zaldarel.client.android.ImportProxyActivity;
import com.zaldarel.client.android.KeyboardDismisser;
import com.zaldarel.client.android.MainActivity;
import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.flags.Severity;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.vpn.R;
import app.platform.ProxyConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoginActivity extends BaseActivity implements Handler.Callback {

    private LoginViewModel viewModel;
    /**
     * Static, so one value is shared by every LoginActivity instance. It holds the raw text last
     * typed into the verification dialog.
     */
    private static String verificationCode;

    /**
     * Created in onCreate on the main thread, so the status messages that showStatus posts from
     * LoginTask are handled on the UI thread.
     */
    private Handler handler;

    /**
     * Cleared at the end of each LoginTask in onPostExecute.
     */
    private final AtomicBoolean inProgress = new AtomicBoolean(false);

    /**
     * Uses the same mapping as in ChangePasswordActivity. A what of 3 or 4 shows an inline
     * message, with arg1 0, 1 or 2 as info, warning or error, and any other value as info. A what
     * of 5 opens an alert whose title follows arg1. Other what values are ignored, and the method
     * always returns true.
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

    /**
     * The toast text comes from a string resource id. The only caller passes a non-null id, which
     * is unboxed for makeText.
     */
    private void showToast(Integer messageRes) {
        Toast.makeText(getApplicationContext(), messageRes, Toast.LENGTH_SHORT).show();
    }

    private void showNotice(Token token) {
    }

    /**
     * Can be called from background code; it posts the text to the handler, with what choosing the
     * display path and severity carried in arg1.
     */
    @Override
    public void showStatus(String text, int what, int severity) {
        Message message = Message.obtain(handler, what, text);
        message.arg1 = severity;
        message.sendToTarget();
    }

    /**
     * Tries each non-null relay in order and returns the first positive result from login. If no
     * attempt gives one, it posts a relays-refresh failure alert and returns 99. A result of 100
     * also sets the registered flag in the ADAMAS_CONNECTORS_2 preferences, which sends later
     * launches straight to MainActivity.
     */
    protected int loginWithRelays(ProxyConfig[] proxyConfigs) {
        for (int i = 0; i < proxyConfigs.length; i++) {
            if (proxyConfigs[i] == null)
                continue;

            int result = login(proxyConfigs[i], false, false, AccountAction.login);

            if (result == 100) {
                SharedPreferences shared = getSharedPreferences("ADAMAS_CONNECTORS_2",
                        Context.MODE_PRIVATE);
                PreferenceStore.setRegistered(shared, true);
            }

            if (result > 0) {
                return result;
            }
        }

        showStatus(getString(R.string.relays_are_refreshed_unsuccessfully), 5, 2);

        return 99;
    }

    /**
     * Exceptions from processMessage are logged, and the message still counts as handled.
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

        SharedPreferences shared = getSharedPreferences("ADAMAS_CONNECTORS_2",
                Context.MODE_PRIVATE);

        if (PreferenceStore.consumeFirstRunFlag(shared) == true) {
            PreferenceStore.resetCount(shared);
        }

        // Routing: being registered or having a stored reply leads to MainActivity. Otherwise, no
        // stored username, or the fixed account name in the check (compared trimmed and
        // case-insensitively), leads to RegistrationActivity. Any other stored username stays on
        // this screen. ChangePasswordActivity sets the extra to true so that none of this routing
        // runs.
        if (getIntent().getBooleanExtra("ALWAYS_SHOW_ACTIVITY", false) == false) {
            AccountStateResponse reply = PreferenceStore.getReply(shared);
            boolean isRegistered = PreferenceStore.isRegistered(shared);
            if (isRegistered || (reply != null)) {
                // finish() does not return from onCreate, so the rest of the method still sets the
                // layout and listeners before the activity closes.
                finish();
                Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(mainActivity);
            } else {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                String u = preferences.getString("account_u", null);
                if (u == null || "free@service.example".equalsIgnoreCase(u.trim())) {
                    finish();
                    Intent registerActivity = new Intent(LoginActivity.this, RegistrationActivity.class);
                    startActivity(registerActivity);
                }
            }
        }


        setContentView(R.layout.activity_login);

        // The handler must exist before any LoginTask can call showStatus.
        handler = new Handler(this);

        viewModel = new ViewModelProvider(this, new LoginViewModelFactory()).get(LoginViewModel.class);

        final EditText usernameEditText = findViewById(R.id.username);
        final TextInputEditText passwordEditText = findViewById(R.id.password);
        final Button loginButton = findViewById(R.id.login);
        final Button registerButton = findViewById(R.id.register);
        final Button resendVerificationCodeButton = findViewById(R.id.resendverificationcode);
        final ProgressBar loadingProgressBar = findViewById(R.id.loading);

        // The login button is enabled for every non-null state; errors only mark the fields.
        viewModel.getFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }

                loginButton.setEnabled(true);
                if (loginFormState.getUsernameError() != null) {
                    usernameEditText.setError(getString(loginFormState.getUsernameError()));
                }
                if (loginFormState.getPasswordError() != null) {
                    passwordEditText.setError(getString(loginFormState.getPasswordError()));
                }
            }
        });

        // Every non-null result event starts a new LoginTask. This includes the retry raised from
        // the verification dialog.
        viewModel.getResult().observe(this, new Observer<LoginEvent>() {
            @Override
            public void onChanged(LoginEvent loginEvent) {
                if (loginEvent == null) {
                    return;
                }
                if (loginEvent.getMessageRes() != null) {
                    showToast(loginEvent.getMessageRes());
                }
                if (loginEvent.getSession() != null) {
                    showNotice(loginEvent.getSession());
                }

                setResult(Activity.RESULT_OK);

                new LoginTask().execute(loadingProgressBar);
            }
        });

        // Revalidates the username and password after each edit of either field.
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
                // Returning false leaves the action to default handling, so pressing Done here
                // does not submit the form.
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login button is made invisible until LoginTask.onPostExecute shows it again.
                loadingProgressBar.setVisibility(View.VISIBLE);
                findViewById(R.id.login).setVisibility(View.INVISIBLE);
                String username = usernameEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString().trim();

                // The credentials are saved before the request so the verification dialog retry
                // can read them back from preferences.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("account_u", username);
                editor.putString("account_p", password);
                editor.commit();

                // The login request itself is started by the getResult observer.
                viewModel.register(username, password);
            }
        });

        // Finishing first removes this screen from the back stack, so pressing back on the
        // registration screen does not return here.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

                Intent registrationActivity = new Intent(LoginActivity.this, RegistrationActivity.class);
                startActivity(registrationActivity);
            }
        });


        resendVerificationCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResendVerificationCodeActivity.class);
                startActivity(intent);
            }
        });


        Button importProxyButton = (Button) findViewById(R.id.importProxy);
        importProxyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ImportProxyActivity.class);

                startActivity(intent);
            }
        });

        KeyboardDismisser.attachKeyboardDismiss(
                (View)findViewById(R.id.container), this);

        // Prefills the form from the stored credentials; missing keys become empty strings.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String username = preferences.getString("account_u", "").trim();
        String password = preferences.getString("account_p", "").trim();

        usernameEditText.setText(username);
        passwordEditText.setText(password);
    }

    /**
     * Runs loginWithRelays off the UI thread. onPostExecute then runs on the UI thread and either
     * opens MainActivity or offers the verification code dialog.
     */
    private class LoginTask extends AsyncTask<ProgressBar, Integer, Long> {
        ProgressBar progressBar = null;

        @Override
        protected Long doInBackground( ProgressBar... progressBars) {
            progressBar = progressBars[0];

            publishProgress(1);

            int result = loginWithRelays(getProxyList());

            return (long)result;
        }

        protected void onPostExecute(Long result) {
            progressBar.setVisibility(View.GONE);

            LoginActivity.this.findViewById(R.id.login).setVisibility(View.VISIBLE);

            try {
                // 100 means the login succeeded. For any other result, statusCode, which holds the
                // code from the latest request, decides whether the dialog appears.
                if (result == 100) {
                    finish();
                    Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(mainActivity);
                } else {
                    // the server asks for a verification code
                    if (statusCode.get() == 13 || statusCode.get() == 14) {
                        final Dialog dialog = new Dialog(LoginActivity.this);
                        dialog.setContentView(R.layout.custom_dialog_verification_code);
                        // The dialog is not cancelable, so it closes only through OK with a valid
                        // number or through Cancel.
                        dialog.setCancelable(false);

                        Button btnOK = (Button)dialog.findViewById(R.id.dialog_ok);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                verificationCode = ((EditText)dialog.findViewById(R.id.dialog_edit)).getText().toString();
                                // Empty or blank input posts an error alert and leaves the dialog
                                // open.
                                if ((verificationCode == null) || (verificationCode.trim().length() < 1)) {
                                    showStatus(getString(R.string.coupon_not_valid), 5, 2);
                                }
                                else {
                                    try {
                                        // Example: "123" parses to 123, closes the dialog and
                                        // resends. "12a" throws before dismiss, so the
                                        // unknown-error alert shows and the dialog stays open.
                                        enteredVerificationCode = Integer.parseInt(verificationCode.trim());
                                        dialog.dismiss();

                                        progressBar.setVisibility(View.VISIBLE);
                                        LoginActivity.this.findViewById(R.id.login).setVisibility(View.INVISIBLE);
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                        String username = preferences.getString("account_u", "").trim();
                                        String password = preferences.getString("account_p", "").trim();
                                        // The retry sends the stored credentials with the new
                                        // enteredVerificationCode. It goes through the viewModel event,
                                        // which starts a new LoginTask.
                                        viewModel.register(username, password);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();

                                        showStatus(getString(R.string.unknown_error), 5, 2);
                                    }
                                }
                            }
                        });

                        Button btnCancel = (Button)dialog.findViewById(R.id.dialog_cancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Cancel only closes the dialog; the form is already visible again
                                // for another attempt.
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }

            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                // Runs whether or not showing the dialog threw.
                inProgress.set(false);
            }
        }

        /**
         * Receives the publishProgress(1) call from doInBackground and does nothing.
         */
        protected void onProgressUpdate(Integer... progress) {

        }
    }
}
