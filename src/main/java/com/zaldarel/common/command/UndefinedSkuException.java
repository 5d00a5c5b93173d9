/*
 * Checked exception with no message, cause or fields of its own.
 */
package com.zaldarel.common.command;

public class UndefinedSkuException extends Exception
{
    public UndefinedSkuException()
    {
    }
}
