/*
 * Static helpers that turn stored binary files into data URIs, temporary cache copies, and share
 * or view intents. extractFile copies a record's file into the external cache directory through
 * createCacheFile and createFilePath. It then wraps the copy in a FileProvider URI whose authority
 * is the package name plus ".provider". Both shareFile overloads and showFile read a MIME type
 * from that URI's extension and launch a chooser or a viewer. getDirectory and
 * lookupBinaryFilePath find where a stored file lives through ExternalFileManager and
 * SupportedFileTypes, and one shared StringBuilder builds data URIs under a lock.
 */
package ZallaTia.Common.Files;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class BinaryFileTools
{
    /**
     * MIME type that both shareFile overloads fall back to when MimeTypeMap has no entry for the
     * extension.
     */
    private static final String DefaultBinaryFileMimeType = "application/octet-stream";
    /**
     * Shared by every thread that builds a data URI, so each use must hold its monitor, as
     * byteToBase64String does.
     */
    private static final StringBuilder AttributeStringBuilder = new StringBuilder();



    /**
     * Extensions are kept with their leading dot and matched exactly and case-sensitively by
     * getBinaryFileType, so ".JPG" or "jpg" does not count as a photo.
     */
    private static final List<String> PhotoKnownFileType = new ArrayList<>();
    private static final List<String> VideoKnownFileType = new ArrayList<>();

    static
    {
        PhotoKnownFileType.add(".png");
        PhotoKnownFileType.add(".jpg");
        PhotoKnownFileType.add(".jpeg");
        PhotoKnownFileType.add(".bmp");

        VideoKnownFileType.add(".3gp");
        VideoKnownFileType.add(".mp4");
    }

    /**
     * The bitmap is always compressed as JPEG at quality 100, and fileType only chooses the MIME
     * label written into the data URI.
     */
    public static String bitmapToBase64String(String fileType, Bitmap bitmap)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return byteToBase64String(fileType,stream.toByteArray());
    }
    public static String buildFilePath(String path)
    {
        if (path == null)
        {
            return null;
        }

        return String.format("file:///%s", path);
    }
    /**
     * fileType must be non-empty because charAt(0) is read; a leading dot is stripped, so ".png"
     * and "png" both look up "png". A type that MimeTypeMap does not know gives a null MIME, which
     * StringBuilder appends as the text "null".
     */
    public static String byteToBase64String(String fileType, byte[] binaryFileData)
    {
        if (fileType.charAt(0) == '.')
            fileType = fileType.substring(1);

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileType);

        // The lock is held until toString has copied the result, so another thread cannot clear or
        // extend the shared builder halfway through.
        synchronized (AttributeStringBuilder)
        {
            AttributeStringBuilder.setLength(0);
            return AttributeStringBuilder
                    .append("data:")
                    .append(mimeType)
                    .append(";base64,")
                    .append(Base64.encodeToString(binaryFileData, Base64.NO_WRAP))
                    .toString();
        }
    }
    /**
     * Copies source to "<external cache>/name.extension" and returns the copy. It returns null,
     * after showing a toast, when the cache directory is unavailable or the copy throws, and any
     * partly written target is deleted in that case.
     */
    private static File createCacheFile(Context context, File source, String name, String extension)
    {
        FileInputStream sourceStream = null;
        FileOutputStream targetStream = null;
        File targetFile = null;
        File cacheFile = null;

        try
        {
            String filePath = createFilePath(context, name, extension);

            if (filePath != null)
            {
                final File noMediaFile;
                targetFile = new File(filePath);


                // With a null extension the marker path is just "<external cache>/.nomedia".
                final String noMediaFilePath = createFilePath(context, ".nomedia", null);
                noMediaFile = new File(noMediaFilePath);

                // The media-scan broadcast for the external storage root is sent only when the
                // marker file is first created.
                if (!noMediaFile.exists() && noMediaFile.createNewFile())
                {
                    File file = Environment.getExternalStorageDirectory();
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                }

                targetStream = new FileOutputStream(targetFile);
                sourceStream = new FileInputStream(source);

                final FileChannel sourceChannel = sourceStream.getChannel();
                final FileChannel destChannel = targetStream.getChannel();

                // Copies from position 0 up to the source's current size in a single call.
                destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());

                // The success path closes both channels and both streams itself; the catch block
                // closes only the streams.
                destChannel.close();
                sourceChannel.close();
                targetStream.close();
                sourceStream.close();

                // The copy is registered for deletion when the VM exits; nothing else removes it.
                targetFile.deleteOnExit();

                cacheFile = targetFile;
            }
        }
        catch (Exception e)
        {
            // Close failures are swallowed so that the original exception is the one passed to
            // ExceptionHandler.
            if (sourceStream != null)
            {
                try
                {
                    sourceStream.close();
                }
                catch (Exception ignored)
                {
                }
            }

            if (targetStream != null)
            {
                try
                {
                    targetStream.close();
                }
                catch (Exception ignored)
                {
                }
            }

            // Removes a partly written copy so a later caller never sees a truncated file.
            if (targetFile != null)
            {
                targetFile.delete();
            }

            ExceptionHandler.handleException(e);
        }

        if (cacheFile == null)
        {
            Toast.makeText(context.getApplicationContext(), "Nie udało się zapisać tymczasowego pliku.", Toast.LENGTH_SHORT).show();
        }

        return cacheFile;

    }
    public static String createFilePath(Context context, String fileName, String extension)
    {
        return createFilePath(context, fileName, extension, null);
    }
    /**
     * Builds "<externalCacheDir>/[appendDirName/]fileName[.extension]"; for example, cache
     * "/x/cache" with "doc" and "pdf" gives "/x/cache/doc.pdf". It returns null when
     * getExternalCacheDir is null and creates no directories.
     */
    public static String createFilePath(Context context, String fileName, String extension, String appendDirName)
    {
        final File fileDir = context.getExternalCacheDir();

        if (fileDir != null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(fileDir.getAbsolutePath()).append('/');

            if (appendDirName != null)
            {
                sb.append(appendDirName).append('/');
            }

            sb.append(fileName);

            if (extension != null)
            {
                sb.append('.').append(extension);
            }

            return sb.toString();
        }

        return null;
    }
    /**
     * Returns null when the record has no path, the file is missing, or the cache copy failed.
     * Spaces in the name become underscores, and the extension is everything after the first dot,
     * so ".jpg" gives "jpg" and a dotless "jpg" stays "jpg".
     */
    public static Uri extractFile(Context context, IBinaryFile binaryFileData)
    {
        Uri file = null;
        String filePath = binaryFileData.getPath();

        if (filePath != null)
        {
            File dataFile = new File(filePath);

            if (dataFile.exists())
            {
                String fileName = binaryFileData.getName().replace(' ', '_');
                String fileType = binaryFileData.getFileType();
                fileType = fileType.substring(fileType.indexOf('.') + 1);

                File cacheFile = BinaryFileTools.createCacheFile(context, dataFile, fileName, fileType);

                if (cacheFile != null && cacheFile.exists())
                {
                    // getUriForFile throws unless a FileProvider with exactly this authority is
                    // registered for the app.
                    file = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                            cacheFile);
                }
            }
        }

        return file;
    }
    /**
     * Video extensions are checked first, then photo ones; anything else, including a type given
     * without its dot such as "mp4", is treated as a plain File.
     */
    public static BinaryFileType getBinaryFileType(String fileType)
    {
        if (VideoKnownFileType.contains(fileType))
        {
            return BinaryFileType.Media;
        }
        else if (PhotoKnownFileType.contains(fileType))
        {
            return BinaryFileType.Photo;
        }
        return BinaryFileType.File;
    }
    /**
     * Unknown type ids throw a translated LibraryException. External files resolve into the cache
     * tree and all others into the persistent tree, and ExternalFileManager creates either
     * directory on demand.
     */
    public static File getDirectory(IBinaryFile binaryFile) throws LibraryException
    {
        ExternalFileManager externalFileManager = ExternalFileManager.getInstance();
        SupportedFileTypes supportedFileTypes = SupportedFileTypes.getType(binaryFile.getTypeId());
        if (supportedFileTypes == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("45bae283-2119-4db1-9ba3-ac93d9b018bc", "Nieobsługiwany rodzaj danych binarnych.", ContextType.UserMessage));
        }

        boolean isExternalFile = binaryFile.isExternalFile();
        String fileName = supportedFileTypes.getDirectoryName();

        return isExternalFile ? externalFileManager.getExternalCacheDirectory(fileName) : externalFileManager.getDirectory(fileName);
    }
    /**
     * Returns the absolute path of the first file in the type directory that ExternalFileFilter
     * matches for the id. It gives null for a null id, no match, or any exception, and exceptions
     * such as an unknown type are only logged.
     */
    public static String lookupBinaryFilePath(IBinaryFile binaryFile)
    {
        Integer fileId = binaryFile.getBinaryFileId();

        if (fileId != null)
        {
            try
            {
                File directory = getDirectory(binaryFile);

                // The id is passed as its decimal text, so id 42 is looked up as "42".
                File gpsFile = ExternalFileManager.getInstance().getFileByFileName(directory, fileId.toString());

                if (gpsFile != null && gpsFile.exists())
                {
                    return gpsFile.getAbsolutePath();
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex);
            }
        }

        return null;
    }
    /**
     * Returns true once the chooser has been started, and false when the record has no path or the
     * cache copy could not be made.
     */
    public static boolean shareFile(Context context, IBinaryFile binaryFileData)
    {

        if (binaryFileData.getPath() != null)
        {
            Uri uri = extractFile(context, binaryFileData);
            if (uri != null)
            {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // The extension is read back from the URI path, which ends in the cache file's
                // name and extension.
                String extension = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(uri.getPath()));
                String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

                if (mimeType == null)
                {
                    mimeType = DefaultBinaryFileMimeType;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                // setFlags replaces any earlier flags before the read grant is added; the grant
                // lets the receiving app open the FileProvider URI.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(Intent.createChooser(shareIntent, Dictionary.getInstance().translate("6664a0ec-13bf-4ae3-ba95-29c9ffa49a4b", "Udostępnij przez", ContextType.UserMessage)));

                return true;
            }
        }

        return false;
    }
    /**
     * The file name must contain a dot, because the split uses lastIndexOf. Example: "my
     * photo.jpg" gives name "my_photo" and extension "jpg". This overload shares a FileProvider
     * URI for a cache copy of the file.
     */
    public static boolean shareFile(Context context, File file)
    {
        // A null file returns false at once.
        if (file != null)
        {
            String fileFullName = file.getName();
            int extensionStartIndex = fileFullName.lastIndexOf(".");
            File createdFile = createCacheFile(context, file, fileFullName.substring(0, extensionStartIndex).replace(' ', '_'),
                    fileFullName.substring(extensionStartIndex + 1));

            // A failed cache copy leaves the URI null, so the method returns false.
            Uri uri = createdFile != null ? FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                    createdFile) : null;
            if (uri != null)
            {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String extension = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(uri.getPath()));
                String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

                if (mimeType == null)
                {
                    mimeType = DefaultBinaryFileMimeType;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(Intent.createChooser(shareIntent, Dictionary.getInstance().translate("6664a0ec-13bf-4ae3-ba95-29c9ffa49a4b", "Udostępnij przez", ContextType.UserMessage)));

                return true;
            }
        }

        return false;
    }
    /**
     * Opens the file with ACTION_VIEW, passing whatever MIME the map returns, which may be null.
     * It returns true as soon as a URI exists, even if no app could show the file and only the
     * toast appeared.
     */
    public static boolean showFile(Context context, IBinaryFile binaryFileData)
    {
        if (binaryFileData.getPath() != null)
        {
            Uri uri = extractFile(context, binaryFileData);
            if (uri != null)
            {
                String extension = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(uri.getPath()));
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try
                {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(context, Dictionary.getInstance().translate("6d217b54-2ba8-4d7c-a162-dff6e2f4b0d1", "Brak aplikacji do wyświetlenia tego pliku.", ContextType.UserMessage), Toast.LENGTH_LONG).show();
                }

                return true;
            }
        }

        return false;
    }
}
