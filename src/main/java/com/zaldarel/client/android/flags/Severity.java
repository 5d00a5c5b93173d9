/*
 * Three severity levels whose ordinals rise from info to error.
 */
package com.zaldarel.client.android.flags;

public enum Severity {
    info,
    warning,
    error
}
