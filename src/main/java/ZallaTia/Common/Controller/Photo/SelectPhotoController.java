/*
 * Lets the user pick an existing image through a system chooser for image content, then hands the
 * returned Uri to the shared processing in PhotoController.
 */
package ZallaTia.Common.Controller.Photo;

import ZallaTia.Common.IActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class SelectPhotoController extends PhotoController {

    public SelectPhotoController(IActivity activity, File directory) {
        super(activity, directory);
    }


    @Override
    protected void handleCloseActivity(int requestCode, int resultCode, Intent data) throws Exception {
        // A cancelled or failed pick returns without notifying the listener. An OK result with no
        // Uri still reaches onPhotoSelected, which reports a null photo.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri selectedImageUri = data.getData();
        onPhotoSelected(selectedImageUri);
    }

    @Override
    public void takePhoto() {
        Intent intent = new Intent();
        intent.setType(MIMEType);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        _activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
    }
}
