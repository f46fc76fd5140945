/*
 * Process-wide singleton that manages three directory trees for binary files: a persistent tree, a
 * temporary staging tree, and a cache tree for external files. Each tree holds one subdirectory
 * per file type. The roots are relative paths until initialize re-roots them under the given
 * directories, so initialize must run before any directory is resolved. Files staged in the temp
 * tree are moved into the persistent tree by commitFiles. Deletions are queued per directory with
 * addFileToDelete, applied by commitDeleteFiles, and dropped by clearFilesToDelete. The class also
 * copies asset trees and unpacks ZIP archives.
 */
package ZallaTia.Common.Files;

import ZallaTia.Common.Exception.ExceptionHandler;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ExternalFileManager
{
    /**
     * Chunk size in bytes used both for copying assets and for extracting ZIP entries.
     */
    private static final int BufferSize = 1024;
    /**
     * volatile so that the double-checked locking in getInstance hands out a fully constructed
     * instance.
     */
    private static volatile ExternalFileManager _instance = null;
    /**
     * Maps each directory to the file names queued for deletion in it; it is a plain HashMap with
     * no locking.
     */
    private final Map<File, List<String>> _filesToDelete;
    private File ExternalCacheFilesDirectory;
    private File ExternalFilesDirectory;
    private File ExternalTempFilesDirectory;

    /**
     * These roots are relative until initialize replaces them, so before that they resolve against
     * the process working directory.
     */
    private ExternalFileManager()
    {
        _filesToDelete = new HashMap<>();
        ExternalCacheFilesDirectory = new File("externalBinaryFiles");
        ExternalFilesDirectory = new File("binaryFiles");
        ExternalTempFilesDirectory = new File("binaryFiles.temp");
    }
    public static ExternalFileManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (ExternalFileManager.class)
            {
                // Second check under the lock, so two threads that both saw null still create only
                // one instance.
                if (_instance == null)
                {
                    _instance = new ExternalFileManager();
                }
            }
        }

        return _instance;
    }
    /**
     * Duplicate names are kept; each queued name is looked up again when the deletions are
     * committed.
     */
    public void addFileToDelete(File directory, String fileName)
    {
        List<String> fileNamesList;

        if (_filesToDelete.containsKey(directory))
        {
            fileNamesList = _filesToDelete.get(directory);
        }
        else
        {
            fileNamesList = new ArrayList<>();
            _filesToDelete.put(directory, fileNamesList);
        }

        fileNamesList.add(fileName);
    }
    /**
     * Removes the contents depth-first and then the root itself; a root that still holds anything
     * is not deleted.
     */
    public void clearExternalCacheFiles()
    {
        deleteAllFilesInDirectory(ExternalCacheFilesDirectory);
        ExternalCacheFilesDirectory.delete();
    }
    public void clearExternalFiles()
    {
        deleteAllFilesInDirectory(ExternalFilesDirectory);
        ExternalFilesDirectory.delete();
    }
    public void clearExternalTempFiles()
    {
        deleteAllFilesInDirectory(ExternalTempFilesDirectory);
        ExternalTempFilesDirectory.delete();
    }
    public void clearFilesToDelete()
    {
        _filesToDelete.clear();
    }
    /**
     * Entries stay queued after this call, so a second call retries the same names until
     * clearFilesToDelete empties the map.
     */
    public void commitDeleteFiles()
    {
        for (Map.Entry<File, List<String>> entry : _filesToDelete.entrySet())
        {
            deleteFiles(entry.getKey(), entry.getValue());
        }
    }
    /**
     * Each subfolder of the temp tree is moved by rename into the same-named folder of the
     * persistent tree. If every subfolder was moved, the whole temp tree is then deleted,
     * including any top-level files that were not moved; otherwise the temp tree is kept.
     */
    public void commitFiles()
    {
        File externalBinaryFilesDirectory = ExternalTempFilesDirectory;
        File[] binaryFileTypeFiles = externalBinaryFilesDirectory.listFiles();
        boolean allMoved = true;

        if (binaryFileTypeFiles != null)
        {
            for (File binaryFileTypeFile : binaryFileTypeFiles)
            {
                if (binaryFileTypeFile.isDirectory())
                {
                    transferFiles(binaryFileTypeFile);
                    // Deleting the type folder succeeds only if every rename emptied it; any
                    // leftover keeps allMoved false and preserves the temp tree.
                    allMoved &= binaryFileTypeFile.delete();
                }
            }
        }
        if (allMoved)
        {
            clearExternalTempFiles();
        }
    }
    /**
     * AssetManager.list returns an empty array for a file, so a path with no children is copied as
     * a single file and anything else recurses. The result is true only if every copy succeeded,
     * and an IOException is logged and gives false. For example, "data" holding "a.txt" is copied
     * to outFilesDir/data/a.txt.
     */
    public boolean copyDirectoryFromAssets(Context context, String assetsPath, File outFilesDir)
    {
        boolean anyFail = true;

        AssetManager assetManager = context.getAssets();

        try
        {
            String[] filesArr = assetManager.list(assetsPath);
            if (filesArr.length == 0)
            {
                anyFail = copyFileFromAssets(context, assetsPath, outFilesDir);
            }
            else
            {
                for (int i = 0; i < filesArr.length; i++)
                {
                    // The &= keeps false once any child fails, but the remaining children are
                    // still copied.
                    anyFail &= copyDirectoryFromAssets(context, new StringBuilder(assetsPath).append('/').append(filesArr[i]).toString(), outFilesDir);
                }
            }
        }
        catch (IOException e)
        {
            ExceptionHandler.logException(e);
            anyFail = false;
        }

        return anyFail;
    }
    /**
     * Writes the asset to outFilesDir joined with its own relative path. It returns true only
     * after the whole stream has been written, and false when outFilesDir is not a usable
     * directory or the copy throws.
     */
    public boolean copyFileFromAssets(Context context, String assetsFilePath, File outFilesDir)
    {
        boolean anyErrorOccurred = false;
        // Accepts an existing directory, or creates it when nothing exists at that path.
        if ((outFilesDir.exists() && outFilesDir.isDirectory()) || (!outFilesDir.exists() && outFilesDir.mkdirs()))
        {
            InputStream is = null;
            FileOutputStream os = null;

            try
            {
                byte[] buff = new byte[BufferSize];
                File newFile = new File(outFilesDir, assetsFilePath);
                newFile.getParentFile().mkdirs();

                is = context.getAssets().open(assetsFilePath);
                os = new FileOutputStream(newFile);

                int read;
                while ((read = is.read(buff)) != -1)
                {
                    os.write(buff, 0, read);
                }
                // Set only after the loop has reached end of stream, so a partial copy still
                // reports false.
                anyErrorOccurred = true;
            } catch (Exception e)
            {
                ExceptionHandler.logException(e);
            } finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    } catch (Exception e)
                    {
                        ExceptionHandler.logException(e);
                    }
                }
                if (os != null)
                {
                    try
                    {
                        os.close();
                    } catch (Exception e)
                    {
                        ExceptionHandler.logException(e);
                    }
                }
            }

        }

        return anyErrorOccurred;
    }
    /**
     * Children are deleted before their parent so that each directory is empty when it is deleted;
     * the directory passed in is itself left in place.
     */
    public void deleteAllFilesInDirectory(File externalFilesDirectory)
    {
        File[] binaryFileTypeFiles = externalFilesDirectory.listFiles();

        if (binaryFileTypeFiles != null)
        {
            for (int i = 0; i < binaryFileTypeFiles.length; ++i)
            {
                File binaryFileTypeFile = binaryFileTypeFiles[i];

                if (binaryFileTypeFile.isDirectory())
                {
                    deleteAllFilesInDirectory(binaryFileTypeFile);
                }
                binaryFileTypeFile.delete();
            }
        }
    }
    /**
     * Returns the type subdirectory of the persistent tree, creating it if needed; the result of
     * mkdirs is not checked.
     */
    public File getDirectory(String fileType)
    {
        final File externalBinaryFilesDirectory = new File(ExternalFilesDirectory, fileType);
        externalBinaryFilesDirectory.mkdirs();

        return externalBinaryFilesDirectory;
    }
    public File getExternalCacheDirectory(String fileType)
    {
        final File externalCacheBinaryFilesDirectory = new File(ExternalCacheFilesDirectory, fileType);
        externalCacheBinaryFilesDirectory.mkdirs();

        return externalCacheBinaryFilesDirectory;
    }
    /**
     * Returns the first name that ExternalFileFilter accepts, or null when the directory cannot be
     * listed or nothing matches; File.list gives no order, so with several matches the choice is
     * unspecified.
     */
    public File getFileByFileName(File externalBinaryFilesDirectory, String fileName)
    {
        File existingFileInDirectory;

        String[] continuousFile = externalBinaryFilesDirectory.list(new ExternalFileFilter(fileName));

        if (continuousFile != null && continuousFile.length >= 1)
        {
            existingFileInDirectory = new File(externalBinaryFilesDirectory, continuousFile[0]);
        }
        else
        {
            existingFileInDirectory = null;
        }

        return existingFileInDirectory;
    }
    public File getTempDirectory(String fileType)
    {
        final File externalTempBinaryFilesDirectory = new File(ExternalTempFilesDirectory, fileType);
        externalTempBinaryFilesDirectory.mkdirs();

        return externalTempBinaryFilesDirectory;
    }

    /**
     * Replaces all three roots; File keys already queued in the deletion map keep their old paths.
     */
    public void initialize(File externalFiles, File externalCacheFiles)
    {
        ExternalFilesDirectory = new File(externalFiles, "binaryFiles");
        ExternalTempFilesDirectory = new File(externalFiles, "binaryFiles.temp");
        ExternalCacheFilesDirectory = new File(externalCacheFiles, "externalBinaryFiles");
    }
    /**
     * Returns false when zipFile is missing, is not a regular file, or any entry fails. Entries
     * extracted before a failure stay on disk, and one buffer is reused for every entry.
     */
    public boolean unpackZIP(File zipFile, File destDirectory)
    {
        if (zipFile.exists() && zipFile.isFile())
        {
            byte[] buffer = new byte[BufferSize];
            ZipInputStream zipInputStream = null;

            try
            {
                zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
                ZipEntry zipEntry;

                while ((zipEntry = zipInputStream.getNextEntry()) != null)
                {
                    unpackZIPEntry(zipInputStream, zipEntry, destDirectory, buffer);
                }

            } catch (Exception e)
            {
                ExceptionHandler.logException(e);
                return false;
            } finally
            {
                if (zipInputStream != null)
                {
                    try
                    {
                        zipInputStream.close();
                    } catch (Exception e)
                    {
                        ExceptionHandler.logException(e);
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Names with no matching file are skipped silently.
     */
    private void deleteFiles(File externalBinaryFilesDirectory, List<String> fileNames)
    {
        for (String fileName : fileNames)
        {
            File existingFileInDirectory = getFileByFileName(externalBinaryFilesDirectory, fileName);

            if (existingFileInDirectory != null)
            {
                existingFileInDirectory.delete();
            }
        }
    }
    /**
     * Renames each child into the persistent subdirectory of the same type name; a failed rename
     * is ignored and leaves that file in the temp folder.
     */
    private void transferFiles(File binaryFileTypeFile)
    {
        File binaryFileDirectory = ExternalFileManager.getInstance().getDirectory(binaryFileTypeFile.getName());
        File[] originalFiles = binaryFileTypeFile.listFiles();
        if (originalFiles != null)
        {
            for (File file : originalFiles)
            {
                file.renameTo(new File(binaryFileDirectory, file.getName()));
            }
        }
    }
    private void unpackZIPEntry(ZipInputStream zipInputStream, ZipEntry zipEntry, File destDirectory, byte[] buffer) throws IOException
    {

        final String zipEntryPath = zipEntry.getName();
        // For a destination "/a/dest", the entry "../x" resolves to "/a/x" and is skipped; the
        // trailing separator in the check also rejects a sibling such as "/a/dest2".
        File outFile = new File(destDirectory, zipEntryPath);

        // Skip entries that would land outside the destination directory
        if (!outFile.getCanonicalPath().startsWith(destDirectory.getCanonicalPath() + File.separator))
        {
            return;
        }

        // Directory entries only create the folder and carry no data.
        if (zipEntry.isDirectory())
        {
            outFile.mkdirs();
            return;
        }

        FileOutputStream outputStream = null;
        int len;

        try
        {

            // Parents are created here because an archive may list a file before its directory
            // entry, or have no directory entries at all.
            final File parentFile = outFile.getParentFile();
            if (parentFile != null)
            {
                parentFile.mkdirs();
            }

            outputStream = new FileOutputStream(outFile);

            // getNextEntry has positioned the stream at this entry's data, so read returns -1 at
            // the end of the entry, not at the end of the archive.
            while ((len = zipInputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, len);
            }

            outputStream.flush();

        } finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                } catch (Exception e)
                {
                    ExceptionHandler.logException(e);
                }
            }
        }
    }
}
