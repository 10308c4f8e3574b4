package com.dorrenex.libs.sqlite;

/**
 * Checked, so callers must catch or declare it.
 */
public class NativeLibraryNotFoundException extends Exception {

    /**
     * Instantiates a new native library not found exception.
     * 
     * @param msg
     *            the error message of the exception
     */
    public NativeLibraryNotFoundException(String msg) {
        super(msg);
    }
}
