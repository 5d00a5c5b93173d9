package com.zaldarel.client.android.ui.login;

/**
 * Data validation state of the login form.
 */
class LoginFormState {
    private Integer usernameError = null;
    private Integer passwordError = null;

    /**
     * A valid form: the validity flag is ignored and both errors stay null.
     */
    LoginFormState(boolean isDataValid) {
    }

    LoginFormState(Integer usernameError, Integer passwordError) {
        this.usernameError = usernameError;
        this.passwordError = passwordError;
    }

    Integer getUsernameError() {
        return usernameError;
    }

    Integer getPasswordError() {
        return passwordError;
    }
}
