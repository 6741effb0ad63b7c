package app.integrity;

import android.content.Context;

import java.io.File;

/**
 * The file in the app's files folder that reports are written to.
 */
public class FileDigest {
    public final File file;

    public FileDigest(Context context, String name, String extension) {
        // The extension is joined as given and must include its own dot: "report" and ".json" give
        // report.json.
        this.file = new File(context.getFilesDir(), name + extension);
    }

    public String getPath() {
        return file.getPath();
    }
}
