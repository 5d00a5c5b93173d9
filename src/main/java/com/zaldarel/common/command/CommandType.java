/*
 * Its constant names are sent as the cmd value of type 2 requests.
 */
package com.zaldarel.common.command;

public enum CommandType
{
    login,
    modifyPassword,
    registration,
    resendVerificationCode;
}
