/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.dorrenex.libs.sqlite;

public class FileException extends Exception {

    public FileException(String msg) {
        super(msg);
    }
}
