/*
 * Closeable holding a BufferedReader; close closes the reader only when one is set.
 */
package valnorel;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;

public class BufferedLineReader implements Closeable {
    private BufferedReader reader;

    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }
}
