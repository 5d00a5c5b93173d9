/*
 * Holds the login form's validation state and the login result as LiveData for an activity to
 * observe. Validation checks the address against the platform e-mail pattern and the password by
 * its trimmed length. It posts a LoginFormState whose error fields hold string resource ids.
 * register asks the repository to log in and posts a LoginEvent only when the login succeeds.
 */
package com.zaldarel.client.android.ui.login;

import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zaldarel.client.android.login.LoginRepository;
import com.zaldarel.client.android.login.Result;
import com.zaldarel.client.android.login.model.User;
import com.zaldarel.vpn.R;

public class LoginViewModel extends ViewModel {

    private MutableLiveData<LoginFormState> formState = new MutableLiveData<>();

    private MutableLiveData<LoginEvent> result = new MutableLiveData<>();

    private LoginRepository repository;

    LoginViewModel(LoginRepository repository) {
        this.repository = repository;
    }

    LiveData<LoginFormState> getFormState() {
        return formState;
    }

    LiveData<LoginEvent> getResult() {
        return result;
    }

    /**
     * Only a Result.Success posts an event, carrying a Token built from the user's name; any other
     * result posts nothing, so observers see no change.
     */
    public void register(String username, String password) {
        Result<User> loginResult = repository.login(username, password);
        if (loginResult instanceof Result.Success) {
            User data = ((Result.Success<User>) loginResult).getData();
            result.setValue(
                    new LoginEvent(new Token(data.getName())));
        }
    }

    /**
     * An invalid address posts a form state carrying the address error.
     */
    public void validateEmail(String email) {
        if (isEmailValid(email)) {
            formState.setValue(new LoginFormState(true));
        } else {
            formState.setValue(new LoginFormState(R.string.invalid_username, null));
        }
    }

    /**
     * The checks stop at the first failure, so a bad address reports only the address error even
     * when the password is also too short.
     */
    public void validateCredentials(String email, String password) {
        if (!isEmailValid(email)) {
            formState.setValue(new LoginFormState(R.string.invalid_username, null));
        } else if (!isPasswordValid(password)) {
            formState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            formState.setValue(new LoginFormState(true));
        }
    }

    private boolean isEmailValid(String email) {
        if (email == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        // The password must be longer than five characters after trimming: "  abcde " trims to 5
        // and fails, "abcdef" passes, and null fails.
        return password != null && password.trim().length() > 5;
    }

}
