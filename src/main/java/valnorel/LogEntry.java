/*
 * Builds one log-file line from a message, fixed at construction: a local timestamp, a process id
 * tag, the message and a trailing newline.
 */
package valnorel;

import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry {

    private StringBuilder builder = new StringBuilder();

    public LogEntry(String msg) {

        builder.append(getTimestamp())
                .append(" ")
                .append(getPidTag())
                .append(" ")
                .append(msg)
                .append("\n");
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    private String getPidTag() {

        return "[pid:"
                + Process.myPid()
                + "]";
    }

    private String getTimestamp() {

        // A fresh formatter per call means no formatter is shared between threads. The pattern
        // gives day.month.year hours:minutes:seconds.milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
        return dateFormat.format(new Date());
    }
}
