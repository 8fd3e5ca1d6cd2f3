package com.emc.documentum.fs.rt.ucf;

/**
 * Failure to obtain a UCF connection.
 */
public class UcfException extends Exception
{
    public UcfException(String message) {
        super(message);
    }

    public UcfException(String message, Throwable cause) {
        super(message, cause);
    }
}
