// Stand-in for microlog4android (not served by any registry): formats by a pattern of %d{ISO8601} (time),
// %P (level), %c (logger name), %m (message) and %T (the message's throwable, if it is one).
package com.google.code.microlog4android.format;

import com.google.code.microlog4android.Level;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PatternFormatter implements Formatter {
    private String pattern = "%m";

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String format(String loggerName, Level level, Object message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.ENGLISH).format(new Date());
        return pattern.replace("%d{ISO8601}", time)
                .replace("%P", level.name())
                .replace("%c", loggerName)
                .replace("%T", message instanceof Throwable ? message.getClass().getName() : "")
                .replace("%m", String.valueOf(message))
                .trim();
    }
}
