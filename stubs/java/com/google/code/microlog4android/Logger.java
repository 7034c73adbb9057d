// Stand-in for microlog4android (not served by any registry): a logger that passes each message at or
// above its level to its appenders.
package com.google.code.microlog4android;

import com.google.code.microlog4android.appender.Appender;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {
    private final String name;
    private final List<Appender> appenders = new CopyOnWriteArrayList<>();
    private volatile Level level = Level.DEBUG;

    Logger(String name) {
        this.name = name;
    }

    public void debug(Object message) {
        log(Level.DEBUG, message);
    }

    public void info(Object message) {
        log(Level.INFO, message);
    }

    public void error(Object message) {
        log(Level.ERROR, message);
    }

    private void log(Level messageLevel, Object message) {
        if (messageLevel.compareTo(level) < 0) {
            return;
        }
        for (Appender appender : appenders) {
            appender.doLog(name, messageLevel, message);
        }
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void resetLogger() {
        removeAllAppenders();
        level = Level.DEBUG;
    }

    public void addAppender(Appender appender) {
        appenders.add(appender);
    }

    public int getNumberOfAppenders() {
        return appenders.size();
    }

    public Appender getAppender(int index) {
        return appenders.get(index);
    }

    public void removeAllAppenders() {
        for (Appender appender : appenders) {
            appender.close();
        }
        appenders.clear();
    }
}
