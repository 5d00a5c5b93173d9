/*
 * Checked exception with no message, cause or extra fields.
 */
package com.zaldarel.common.security;

public class WrongAlphabetException extends Exception {
    public WrongAlphabetException() {
    }
}
