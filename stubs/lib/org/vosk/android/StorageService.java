// Stand-in of vosk-android's StorageService (unpacks the speech model from the assets): no model is shipped, so it unpacks nothing and gives the folder the model would be in.
package org.vosk.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class StorageService {
    public static String sync(Context context, String sourcePath, String targetPath) throws IOException {
        return new File(context.getExternalFilesDir(null), targetPath).getAbsolutePath();
    }
}
