// Stand-in for microlog4android (not served by any registry): turns one message into a line of text.
package com.google.code.microlog4android.format;

import com.google.code.microlog4android.Level;

public interface Formatter {
    String format(String loggerName, Level level, Object message);
}
