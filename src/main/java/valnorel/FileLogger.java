package valnorel;

import android.content.Context;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * App logger that appends each line to a file in the app's private files directory. When the file
 * passes its size limit it becomes the previous file and a new one starts. toJson exports both, as
 * a JSON array of lines, for crash reports.
 */
public class FileLogger implements Logger {

    private static final long MAX_FILE_LENGTH = 256 * 1024;

    private final File logFile;
    private final File oldLogFile;

    /**
     * Throws LoggerException when the log file cannot be created or written.
     */
    public FileLogger(Context context) throws LoggerException {
        File dir = new File(context.getFilesDir(), "app_log");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new LoggerException("Cannot create the log directory " + dir.getPath());
        }
        logFile = new File(dir, "app_log.txt");
        oldLogFile = new File(dir, "app_log_old.txt");
        try {
            if (!logFile.exists() && !logFile.createNewFile()) {
                throw new LoggerException("Cannot create the log file " + logFile.getPath());
            }
        } catch (IOException e) {
            throw new LoggerException("Cannot create the log file " + logFile.getPath());
        }
        if (!logFile.canWrite()) {
            throw new LoggerException("Cannot write the log file " + logFile.getPath());
        }
    }

    /**
     * A line that cannot be written is dropped; logging never fails the caller.
     */
    @Override
    public synchronized void debug(String tag, String message) {
        if (logFile.length() > MAX_FILE_LENGTH) {
            oldLogFile.delete();
            logFile.renameTo(oldLogFile);
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFile, true);
            writer.append(new LogEntry("[" + tag + "] " + message).toString());
        } catch (IOException ignored) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns null when nothing has been logged yet.
     */
    @Override
    public synchronized String toJson() throws LoggerException {
        JSONArray lines = new JSONArray();
        readLines(oldLogFile, lines);
        readLines(logFile, lines);
        return lines.length() == 0 ? null : lines.toString();
    }

    private void readLines(File file, JSONArray lines) throws LoggerException {
        if (!file.exists()) {
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.put(line);
            }
        } catch (IOException e) {
            throw new LoggerException("Failed to export logger. Cannot read " + file.getName());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
