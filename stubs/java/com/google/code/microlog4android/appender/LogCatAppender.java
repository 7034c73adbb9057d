// Stand-in for microlog4android (not served by any registry): writes each message to android.util.Log.
package com.google.code.microlog4android.appender;

import android.util.Log;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;

public class LogCatAppender implements Appender {
    private Formatter formatter;

    @Override
    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public void doLog(String loggerName, Level level, Object message) {
        String text = formatter == null ? String.valueOf(message) : formatter.format(loggerName, level, message);
        Log.println(level == Level.ERROR ? Log.ERROR : level == Level.INFO ? Log.INFO : Log.DEBUG, loggerName, text);
    }

    @Override
    public void close() {
    }
}
