/*
 * Base flow for getting a photo from another activity. The constructor routes every activity
 * result to handleCloseActivity. A subclass starts the external activity in takePhoto and turns
 * its result into a Uri for onPhotoSelected. That method copies the content into a cache file,
 * reads the EXIF rotation, decodes and rotates the bitmap, and saves it as JPEG under a random
 * name in the given directory. It then builds a thumbnail and reports a PhotoFile, or null,
 * together with the current choice to the OnSelectedPhoto listener. A value of -1 in
 * _compressionRatio or _photoSize means full quality and no resizing.
 */
package ZallaTia.Common.Controller.Photo;

import ZallaTia.Common.Bitmap.BitmapResizer;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IActivity;
import ZallaTia.Common.OnActivityResult;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

public abstract class PhotoController {

    protected final static String MIMEType = "image/*";
    private static final String FileType = ".jpg";
    private static final String OutOfMemoryErrorMessage = Dictionary.getInstance().translate("779d84d3-0d98-4b28-a8d5-2a3a55454874", "Brak pamięci do załadowania zdjęcia.\nSkontaktuj się z producentem oprogramowania.", ContextType.UserMessage);
    protected final IActivity _activity;
    protected OnSelectedPhoto _selectedPhoto;
    public static final int MaximumPhotoSize = 65;
    public static final int DefaultThumbSize = 120;
    public static final int PhotoCompressionRatio = 66;
    protected final static int PhotoSelect = -1;
    /**
     * Not interpreted here; it is handed back to the listener unchanged with every result.
     */
    protected int _choice = -1;
    private OnActivityResult _onActivityResult;
    private int _compressionRatio = -1;
    private int _photoSize = -1;
    private File _directory;

    /**
     * The callback does not filter by requestCode; every result reaching it goes to the subclass
     * handler.
     */
    public PhotoController(IActivity activity, File directory) {
        _onActivityResult = new OnActivityResult() {
            @Override
            public void closed(int requestCode, int resultCode, Intent operationData) throws Exception {
                handleCloseActivity(requestCode, resultCode, operationData);
            }
        };
        _activity = activity;
        activity.setOnActivityResult(_onActivityResult);
        _directory = directory;
    }

    public abstract void takePhoto() throws IOException;

    protected abstract void handleCloseActivity(int requestCode, int resultCode, Intent data) throws Exception;

    /**
     * Pobiera ścieżkę do zdjęcia z galerii, jeśli ścieżki nie znaleziono metoda zwraca null
     *
     * @param uri - Uri pliku binarnego ze zdjęciem.
     * @return Ścieżka do zdjęcia w file system i nazwa pliku.
     */
    public String getPath(Uri uri) {
        Cursor cursor = null;
        String result = null;
        try {
            cursor = ((Activity) _activity).getApplicationContext().getContentResolver().query(uri, null, null, null, null);
            boolean hasData = cursor != null && cursor.moveToFirst();

            String sourceFilePath = null;
            if (hasData) {
                sourceFilePath = cursor.getString(0);
            }
            if (sourceFilePath != null) {
                String id = sourceFilePath.substring(sourceFilePath.lastIndexOf(":") + 1);
                Cursor imagesCursor = null;
                try {
                    imagesCursor = ((Activity) _activity).getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{id}, null);
                    if (imagesCursor != null && imagesCursor.moveToFirst()) {
                        result = imagesCursor.getString(imagesCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    if (imagesCursor != null) {
                        imagesCursor.close();
                    }
                }
            } else if (hasData) {
                result = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public File saveFinalFile(Bitmap bitmap) throws IOException {
        File file = createFilePath();

        FileOutputStream stream = new FileOutputStream(file);
        try {
            // -1 means unset, so quality 100 is used; the stream is closed even if compress
            // throws.
            if (_compressionRatio == -1) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, _compressionRatio, stream);
            }

            stream.flush();
        } finally {
            stream.close();
        }
        return file;
    }

    public void setDialogChoice(int choice) {
        _choice = choice;
    }

    protected Date getOrginalFileDate(String photoPath) {
        // Falls back to the current time when the file does not exist.
        Date date = new Date();
        File file = new File(photoPath);
        if (file.exists()) {
            date.setTime(file.lastModified());
        }
        return date;
    }

    protected void onPhotoSelected(Uri uri) throws Exception {
        PhotoFile photo = null;
        // A null uri skips all processing, and the listener still receives a null photo.
        if (uri != null) {
            InputStream inputStream = _activity.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new IOException("Nie można otworzyć strumienia dla URI: " + uri);
            }
            // The fixed name means each call overwrites the previous temp copy; it is deleted in
            // the outer finally.
            File temp = new File(_activity.getApplicationContext().getCacheDir(), "temp_photo");

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(temp);
            } catch (IOException e) {
                // If the output cannot be opened, the input is closed before rethrowing. After
                // this point, copy owns closing both streams.
                try {
                    inputStream.close();
                } catch (IOException e2) {
                }
                throw e;
            }
            try {
                copy(inputStream, outputStream);
                String photoPath = temp.getPath();
                // Read from the copied file because EXIF needs a file path. The date comes from
                // the same fresh copy, so it is the copy's modification time.
                int orientation = findRotate(photoPath);
                Date orginalFileDate = getOrginalFileDate(photoPath);
                Bitmap bitmap = null;
                if (_photoSize == -1) {
                    bitmap = BitmapFactory.decodeFile(photoPath);
                } else {
                    bitmap = BitmapResizer.resize(photoPath, _photoSize);
                }
                // If decoding fails, the photo stays null and nothing is saved.
                if (bitmap != null) {
                    boolean isOriginalBitmap = false;
                    try {
                        if (orientation > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            Bitmap original = bitmap;

                            // Builds a rotated, filtered copy and frees the unrotated bitmap at
                            // once to limit memory.
                            bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                            original.recycle(); // Zwolnij oryginalny bitmap
                        }

                        // Zapisz plik
                        File file = saveFinalFile(bitmap);

                        // Utwórz miniaturę
                        Bitmap thumbnail = BitmapResizer.resize(bitmap, DefaultThumbSize);
                        // If the resizer returns the same instance, that bitmap is the thumbnail
                        // handed to the listener, so the finally block must not recycle it.
                        isOriginalBitmap = thumbnail == bitmap;
                        if (thumbnail != null) {
                            photo = createPhoto(thumbnail, file, orginalFileDate, orginalFileDate);
                        } else {
                            // With no thumbnail there is no PhotoFile to report, so the saved
                            // full-size file is removed.
                            file.delete(); // Jeśli nie udało się utworzyć miniatury, usuń plik
                        }
                    } finally {
                        if (!isOriginalBitmap) {
                            bitmap.recycle();
                        }
                    }
                }

            } catch (OutOfMemoryError ex) {
                ExceptionHandler.logException(ex, "Brak pamięci dla operacji na bitmapach.");
                _activity.showToast(OutOfMemoryErrorMessage);
            } finally {
                temp.delete();
            }
        }
        if (_selectedPhoto != null) {
            _selectedPhoto.selectedPhoto(photo, _choice);
        }
    }

    /**
     * Copies in 1024-byte chunks. The nested finally closes the input even if closing the output
     * throws.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        } finally {
            try {
                output.close();
            } finally {
                input.close();
            }
        }
    }


    private File createFilePath() {
        // The name has no extension; the JPEG type travels separately through createPhoto.
        String fileName = UUID.randomUUID().toString();
        return new File(_directory, fileName);
    }

    private PhotoFile createPhoto(Bitmap photoThumb, File originalFile, Date createdDate, Date modifiedDate) {
        PhotoFile photoFile = null;
        String photoPath = originalFile.getAbsolutePath();
        String fileName = originalFile.getName();
        long size = originalFile.length();
        // The created and modified dates are both the source file date, and the third field is
        // left null.
        photoFile = new PhotoFile(photoPath, photoThumb, null, fileName, size, FileType, createdDate, modifiedDate);
        return photoFile;
    }

    /**
     * Maps the EXIF orientation to clockwise degrees for postRotate: 90, 180 or 270. Any other
     * value, a missing tag or an unparsable number gives 0. Opening the EXIF data can throw
     * IOException.
     */
    private int findRotate(String photoFileLocation) throws IOException {
        ExifInterface exif = new ExifInterface(photoFileLocation);
        String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        int rotation = 0;
        if (orientString != null) {
            try {
                int orientation = Integer.parseInt(orientString);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotation = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotation = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotation = 270;
                }
            } catch (NumberFormatException e) {
                ExceptionHandler.handleException(e);
            }
        }
        return rotation;
    }

    public void setOnSelectedPhoto(OnSelectedPhoto onSelectedPhoto) {
        _selectedPhoto = onSelectedPhoto;
    }


}
