/*
 * Wraps a LoginService behind a single cached instance. The service passed on the first
 * getInstance call is kept, and later calls ignore their argument. login forwards the credentials
 * and hands a successful user to onLogin before returning the result unchanged.
 */
package com.zaldarel.client.android.login;

import com.zaldarel.client.android.login.model.User;

/**
 * Class that requests authentication and user information from the login service.
 */
public class LoginRepository {

    private static volatile LoginRepository instance;

    private LoginService service;

    private LoginRepository(LoginService service) {
        this.service = service;
    }

    public static LoginRepository getInstance(LoginService service) {
        if (instance == null) {
            instance = new LoginRepository(service);
        }
        return instance;
    }


    private void onLogin(User user) {
    }

    public Result<User> login(String username, String password) {
        Result<User> result = service.login(username, password);

        // A Failure result skips onLogin and goes straight back to the caller.
        if (result instanceof Result.Success) {
            onLogin(((Result.Success<User>) result).getData());
        }
        return result;
    }
}
