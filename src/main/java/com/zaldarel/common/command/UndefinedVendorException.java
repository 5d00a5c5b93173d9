/*
 * Checked exception that carries no message, cause or extra state.
 */
package com.zaldarel.common.command;

public class UndefinedVendorException extends Exception
{
    public UndefinedVendorException()
    {
    }
}
