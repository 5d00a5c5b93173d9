package com.zaldarel.client.android.ui.login;

/**
 * Data validation state of the login form.
 */
class LoginFormState {
    private Integer usernameError = null;
    private Integer passwordError = null;

    /**
     * The validity flag is ignored, so both errors always stay null.
     */
    LoginFormState(boolean isDataValid) {
    }

    Integer getUsernameError() {
        return usernameError;
    }

    Integer getPasswordError() {
        return passwordError;
    }
}
