// Stand-in of vosk-android's StorageService (unpacks the speech model from the assets): no model is shipped, so it always fails with IOException.
package org.vosk.android;

import android.content.Context;

import java.io.IOException;

public class StorageService {
    public static String sync(Context context, String sourcePath, String targetPath) throws IOException {
        throw new IOException("Brak modelu rozpoznawania mowy: " + sourcePath);
    }
}
