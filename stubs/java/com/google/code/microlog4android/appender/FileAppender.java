// Stand-in for microlog4android (not served by any registry): appends each message as a line to a file
// under external storage.
package com.google.code.microlog4android.appender;

import android.os.Environment;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class FileAppender implements Appender {
    private String fileName = "microlog.txt";
    private boolean append;
    private Formatter formatter;
    private Writer writer;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    @Override
    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public synchronized void doLog(String loggerName, Level level, Object message) {
        try {
            if (writer == null) {
                File file = new File(Environment.getExternalStorageDirectory(), fileName);
                file.getParentFile().mkdirs();
                writer = new FileWriter(file, append);
            }
            writer.write((formatter == null ? String.valueOf(message) : formatter.format(loggerName, level, message)) + "\n");
            writer.flush();
        } catch (IOException e) {
            writer = null;
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ignored) {
        }
        writer = null;
    }
}
