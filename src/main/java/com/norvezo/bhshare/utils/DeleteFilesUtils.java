/*
 * Removes a file or a whole folder tree, children first, because File.delete refuses a directory
 * that still has entries.
 */
package com.norvezo.bhshare.utils;

import android.content.Context;

import java.io.File;

public class DeleteFilesUtils {

    /**
     * Deletes the folder (or file) at dirPath with everything inside it.
     */
    public static void delete(Context context, String dirPath) {
        deleteFile(new File(dirPath));
    }

    private static void deleteFile(File file) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion
        // at that node.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
