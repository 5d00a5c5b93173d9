/*
 * Answers a login call with a Success holding a new User whose id is a random UUID. Any exception
 * is wrapped as an IOException inside a Failure.
 */
package com.zaldarel.client.android.login;

import com.zaldarel.client.android.login.model.User;

import java.io.IOException;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class LoginService {

    public Result<User> login(String username, String password) {
        try {
            User fakeUser =
                    new User(java.util.UUID.randomUUID().toString(), "Jane Doe");
            return new Result.Success<>(fakeUser);
        } catch (Exception e) {
            return new Result.Failure(new IOException("Error logging in", e));
        }
    }
}
