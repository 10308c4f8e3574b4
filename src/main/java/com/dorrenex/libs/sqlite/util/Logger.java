/*
 * Logging contract whose trace, info and error methods take a message plus extra context objects,
 * with isTraceEnabled reporting whether trace output is on.
 */
package com.dorrenex.libs.sqlite.util;

public interface Logger {

    boolean isTraceEnabled();

    void trace(String operation, Object database, Object rows);

    void info(String info, Object filename, Object sql);

    void warn(String warn);

    void error(String error, Throwable e);

    void error(String error, Object arg0, Throwable e);

    void error(String error, Object arg0, Object arg1, Throwable e);
}
