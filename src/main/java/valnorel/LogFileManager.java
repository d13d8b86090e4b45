/*
 * Names a pair of timestamped log files, current and old, in the storage path's log/ folder, after
 * deleting every regular file already there. exportLog returns the old log's text followed by the
 * current one, and reading removes each file, so a second export finds nothing to read.
 */
package valnorel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LogFileManager {

    private final String logName;
    private final String oldLogName;

    public LogFileManager() throws LoggerException {

        final String time = String.valueOf(System.currentTimeMillis());
        final String logsDirectoryName = FeatureFlags.getStoragePath() + "log/";

        // Runs before the names exist, so files left by earlier instances are deleted;
        // subdirectories stay.
        deleteFilesIn(logsDirectoryName);

        logName = logsDirectoryName + "lib_" + time;
        oldLogName = logsDirectoryName + "lib_old_" + time;
    }

    public String exportLog() throws LoggerException {

        // The current log must exist and hold bytes, or a LoggerException ends the export before
        // the old log is read.
        String log = readFile(new File(logName));

        final File oldLogFile = new File(oldLogName);
        if (oldLogFile.exists() && !oldLogFile.isDirectory()) {

            final String oldLog = readFile(oldLogFile);
            // Old text goes first: old "a\n" and current "b\n" give "a\nb\n".
            log = oldLog + log;
        }

        return log;
    }

    public void clear() {
        new File(logName).delete();
        new File(oldLogName).delete();
    }

    public String getLogName() {
        return logName;
    }

    public String getOldLogName() {
        return oldLogName;
    }

    private void deleteFilesIn(String directoryName) {

        final File[] files = new File(directoryName).listFiles();
        // listFiles gives null when the folder is missing, so a first run deletes nothing.
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.isDirectory()) file.delete();
            }
        }
    }

    /**
     * Reads the whole file into a buffer sized by available(). The finally block deletes the file
     * whatever the outcome.
     */
    private String readFile(File file) throws LoggerException {

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] content = new byte[fis.available()];
            final int bytesCount = fis.read(content);
            if (bytesCount > 0) {
                return new String(content);
            } else {
                throw new LoggerException("There is nothing to export");
            }

        } catch (IOException ignore) {
            // A missing file raises FileNotFoundException, an IOException, and so ends here.
            throw new LoggerException("Failed to export logger. Cannot open and read the log file.");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {}
            }
            file.delete();
        }
    }
}
