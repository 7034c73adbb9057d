// Stand-in for microlog4android (not served by any registry): where a logger writes its messages.
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;

public interface Appender {
    void setFormatter(Formatter formatter);

    void doLog(String loggerName, Level level, Object message);

    void close();
}
