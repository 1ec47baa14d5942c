package com.renvaro.services.logging;

/**
 * Severity of a log entry, lowest first.
 */
public enum LogLevel {
    /**
     * The constants are declared lowest first, so ordinal() and compareTo follow severity. A new
     * level must go in its place in that order.
     */
    Trace,
    Information,
    Warning,
    Error
}
