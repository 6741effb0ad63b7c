package app.integrity;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes a report's payload, one line each, to the file that the Reporter's key names.
 */
public final class ReportWriter {

    // append adds the payload after the reports already in the file; otherwise it replaces them.
    public static void write(String payload, boolean append, String path) {
        try (Writer writer = new FileWriter(path, append)) {
            writer.write(payload);
            // The newline keeps one report per line when appending.
            writer.write('\n');
        } catch (IOException e) {
            // A failed write is only logged; the caller is not told, and the report is lost.
            Log.e(ReportWriter.class.getSimpleName(), e.toString());
        }
    }
}
