/*
 * Captures a new photo with the camera. takePhoto inserts a MediaStore entry titled photo.jpg and
 * asks the camera to write into that Uri. On success the result is processed from that Uri; on any
 * other result code, the entry is deleted.
 */
package ZallaTia.Common.Controller.Photo;

import ZallaTia.Common.IActivity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class TakePhotoController extends PhotoController {
    private static final String FileName = "photo.jpg";

    public TakePhotoController(IActivity activity, File directory) {
        super(activity, directory);
    }

    /**
     * Shared between takePhoto and handleCloseActivity; it is null before the first takePhoto
     * call.
     */
    private Uri _externalContentUri;

    @Override
    protected void handleCloseActivity(int requestCode, int resultCode, Intent data) throws Exception {
        if (resultCode != Activity.RESULT_OK) {
            // Removes the empty MediaStore entry created for the capture, then clears the field so
            // it is not deleted twice.
            if (_externalContentUri != null) {
                _activity.getContentResolver().delete(_externalContentUri, null, null);
                _externalContentUri = null;
            }
            return;
        }
        // If takePhoto never ran, this is null and the listener receives a null photo.
        onPhotoSelected(_externalContentUri);
    }

    @Override
    public void takePhoto() throws IOException {
        final String fileName = FileName;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        _externalContentUri = _activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert gives no target for the camera, so the capture is not started.
        if (_externalContentUri == null) {
            throw new IOException("Brak karty pamięci.");
        }
        Intent pickIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, _externalContentUri);
        _activity.startActivityForResult(pickIntent, 0);
    }
}
