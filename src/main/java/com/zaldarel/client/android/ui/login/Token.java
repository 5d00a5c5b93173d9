/*
 * Carries no state; its constructor takes a display name and keeps nothing.
 */
package com.zaldarel.client.android.ui.login;

class Token {

    Token(String displayName) {
    }

}
