/*
 * Builds LoginViewModel with a repository obtained from LoginRepository.getInstance over a new
 * LoginService, and rejects any other requested class with IllegalArgumentException.
 */
package com.zaldarel.client.android.ui.login;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zaldarel.client.android.login.LoginRepository;
import com.zaldarel.client.android.login.LoginService;

/**
 * ViewModel provider factory to instantiate LoginViewModel.
 * Required given LoginViewModel has a non-empty constructor
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            // The unchecked cast holds because the check above guarantees that T can hold a
            // LoginViewModel.
            return (T) new LoginViewModel(LoginRepository.getInstance(new LoginService()));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

}
