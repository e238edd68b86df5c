/*
 * Hands a local file to whichever app handles its type. It passes a FileProvider content Uri with
 * read permission granted and shows a short toast when no app accepts it.
 */
package com.norvezo.bhshare.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

public class FileUtils {

    /**
     * Opens the file in another app, chosen by the MIME type of its extension.
     */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        String name = file.getName();
        // Takes the text after the last dot, lowercased. With no dot, lastIndexOf gives -1 and the
        // whole name is used, so README becomes readme.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            // An unknown extension falls back to a wildcard type, so any app that views arbitrary
            // content may be offered.
            type = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus .fileprovider. getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured roots.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), type);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
