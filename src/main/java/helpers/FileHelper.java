/*
 * File utilities for external storage and media URIs. copyFileToTmpDir creates a fixed directory
 * under external storage and copies a file into it through the private chunked copy, and
 * getTmpPath creates and returns a sibling directory. The remaining methods derive an extension
 * from a path, a filesystem path from a content URI, or a coarse media type from a MIME type.
 */
package helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper
{
    /**
     * Copies in 1024-byte chunks until read returns -1 at end of file. Both streams are closed in
     * finally even if the copy throws, and an existing destination file is overwritten.
     */
    private static void copyFile(File sourceFile, File destinationFile) throws IOException
    {
        int read;
        byte[] bytes = new byte[1024];

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try
        {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(destinationFile);

            while ((read = inputStream.read(bytes)) > 0)
            {
                outputStream.write(bytes, 0, read);
            }
        }
        finally
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
    }

    public static File copyFileToTmpDir(File sourceFile, String newFileName) throws IOException
    {
        File tmpDir = new File(Environment.getExternalStorageDirectory() + File.separator + "zm" + File.separator + "ai_pictures");

        if (!tmpDir.exists())
        {
            // Created on first use, together with any missing parent directories.
            tmpDir.mkdirs();
        }

        File destinationFile = new File(tmpDir.getAbsolutePath() + File.separator + newFileName);

        copyFile(sourceFile, destinationFile);

        return destinationFile;
    }

    public static String getExtensionFromFile(File inputFile)
    {
        String path = inputFile.getAbsolutePath();
        int dotPos = path.lastIndexOf('.');

        String extension = "";

        // Only a dot after the last separator counts, so a dot in a directory name is ignored. For
        // example, "/x.y/photo" gives "" and "/x/photo.jpg" gives "jpg"; a path with no dot gives
        // -1 and also "".
        if (dotPos > path.lastIndexOf(File.separatorChar))
        {
            extension = path.substring(dotPos + 1);
        }

        return extension;
    }

    public static String getTmpPath()
    {
        File tmpDir = new File(Environment.getExternalStorageDirectory() + File.separator + "zm" + File.separator + "tmp");

        if (!tmpDir.exists())
        {
            tmpDir.mkdirs();
        }

        return tmpDir.getAbsolutePath();
    }

    public static String getRealPathFromURI(Uri contentUri, Context context)
    {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);

        // The URI's own path is returned when the query yields no cursor, when the DATA column is
        // absent, or when the cursor has no rows.
        if (cursor == null)
        {
            return contentUri.getPath();
        }
        else
        {
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String capturedImageFilePath = contentUri.getPath();
            if (cursor.moveToFirst() && index >= 0)
            {
                capturedImageFilePath = cursor.getString(index);
            }
            cursor.close();

            return capturedImageFilePath;
        }
    }

    /**
     * The prefix check ignores case, so "IMAGE/PNG" gives "image" and "audio/mpeg" gives "audio".
     * Anything else, such as "video/mp4", gives "file".
     */
    public static String mediaTypeFromMimeType(String mimeType)
    {
        if (!mimeType.toLowerCase().startsWith("image"))
        {
            if (mimeType.toLowerCase().startsWith("audio"))
            {
                return "audio";
            }
            else
            {
                return "file";
            }
        }

        return "image";
    }
}
