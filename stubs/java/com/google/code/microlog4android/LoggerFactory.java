// Stand-in for microlog4android (not served by any registry): hands out the one shared logger.
package com.google.code.microlog4android;

public final class LoggerFactory {
    private static final Logger LOGGER = new Logger("microlog");

    private LoggerFactory() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
