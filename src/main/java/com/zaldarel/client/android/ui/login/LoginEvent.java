package com.zaldarel.client.android.ui.login;

/**
 * Authentication result : success (user details) or error message.
 */
class LoginEvent {

    /**
     * messageRes is never assigned, so getMessageRes always returns null.
     */
    private Token session;

    private Integer messageRes;

    LoginEvent(Token session) {
        this.session = session;
    }

    Integer getMessageRes() {
        return messageRes;
    }

    Token getSession() {
        return session;
    }

}
