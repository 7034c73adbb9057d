// Stand-in for microlog4android (not served by any registry): the log levels the app sets.
package com.google.code.microlog4android;

public enum Level {
    DEBUG, INFO, ERROR
}
