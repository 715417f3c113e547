package com.draberel.antiradarbasemodule.logic.common;

import android.content.Context;
import android.util.Log;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.StarterApplication;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Keeps the current log in memory (the last MAX_LINES lines), writes it to logcat and passes each
 * entry to its handlers. In exception-only mode plain messages are dropped and only exceptions are
 * kept and passed on.
 */
public class LogWriter {

    public interface LogHandler {
        void onLog(String message);
    }

    public interface LogExceptionHandler {
        void onLogException(Throwable error);
    }

    private static final int MAX_LINES = 2000;

    private static volatile LogWriter instance;
    private static final LogStorageManager logStorageManager = new LogStorageManager();
    private static volatile boolean logExceptionHandlingOnly = false;

    private final LinkedList<String> lines = new LinkedList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM HH:mm:ss.SSS", Locale.US);
    private LogHandler logHandler;
    private LogExceptionHandler logExceptionHandler;

    /**
     * Creates the writer. A log stored by the previous run (see LogStorageManager) is taken over
     * first, so the entries before a crash can still be read.
     */
    public static synchronized void initialize() {
        if (instance == null) {
            instance = new LogWriter();
            String storedLog = logStorageManager.takeStoredLog();
            if (storedLog != null && storedLog.length() > 0) {
                for (String line : storedLog.split("\n")) {
                    instance.lines.add(line);
                }
            }
        }
    }

    public static synchronized LogWriter getInstance() {
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    public static LogStorageManager getLogStorageManager() {
        return logStorageManager;
    }

    public static void setLogExceptionHandlingOnly(boolean exceptionHandlingOnly) {
        logExceptionHandlingOnly = exceptionHandlingOnly;
    }

    public static void log(String message) {
        if (logExceptionHandlingOnly) {
            return;
        }
        Log.d(Config.LOG_TAG, String.valueOf(message));
        LogWriter writer = getInstance();
        writer.addLine(message);
        LogHandler handler = writer.logHandler;
        if (handler != null) {
            handler.onLog(message);
        }
    }

    public static void logException(Throwable error) {
        Log.e(Config.LOG_TAG, "Exception", error);
        LogWriter writer = getInstance();
        writer.addLine("Exception: " + Log.getStackTraceString(error));
        LogExceptionHandler handler = writer.logExceptionHandler;
        if (handler != null) {
            handler.onLogException(error);
        }
    }

    public void setLogHandler(LogHandler logHandler) {
        this.logHandler = logHandler;
    }

    public void setLogExceptionHandler(LogExceptionHandler logExceptionHandler) {
        this.logExceptionHandler = logExceptionHandler;
    }

    public synchronized String getCurrentLog() {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }

    /**
     * Empties the log in memory and the stored copy.
     */
    public void clearCurrentLog() {
        synchronized (this) {
            lines.clear();
        }
        logStorageManager.clearStoredLog();
    }

    private synchronized void addLine(String message) {
        lines.add(timeFormat.format(new Date()) + " " + message);
        while (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
        logStorageManager.needToStore = true;
    }

    /**
     * Keeps a copy of the log in the app's private file "log.txt". StarterApplication stores it
     * right before the process ends after a crash; the next initialize() takes it over.
     */
    public static class LogStorageManager {
        private static final String FILE_NAME = "log.txt";

        private volatile boolean needToStore = false;

        /**
         * Writes the current log when entries were added since the last store.
         */
        public synchronized void checkNeedToStoreLog() {
            File file = getFile();
            LogWriter writer = instance;
            if (!needToStore || file == null || writer == null) {
                return;
            }
            needToStore = false;
            com.draberel.android_tools.FileTools.saveTextFile(file, writer.getCurrentLog());
        }

        synchronized String takeStoredLog() {
            File file = getFile();
            if (file == null || !file.exists()) {
                return null;
            }
            String text = null;
            try {
                text = com.draberel.android_tools.FileTools.getStringFromInputStream(new FileInputStream(file));
            } catch (Exception e) {
                Log.e(Config.LOG_TAG, "Stored log", e);
            }
            file.delete();
            return text;
        }

        synchronized void clearStoredLog() {
            needToStore = false;
            File file = getFile();
            if (file != null) {
                file.delete();
            }
        }

        private File getFile() {
            Context context = StarterApplication.appContext;
            return context == null ? null : new File(context.getFilesDir(), FILE_NAME);
        }
    }
}
