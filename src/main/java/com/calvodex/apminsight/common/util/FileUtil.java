package com.calvodex.apminsight.common.util;

import java.io.File;
import java.nio.file.Files;

/**
 * File services: removing files and folders that were made for one job (exports, uploads ...).
 */
public class FileUtil {

    private static final FileUtil INSTANCE = new FileUtil();

    private FileUtil() {
    }

    public static FileUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Deletes the folder with all it holds (not what links in it point to), or the file.
     *
     * @return whether nothing of it is left
     */
    public static boolean deleteDirectory(File directory) {
        File[] children = Files.isSymbolicLink(directory.toPath()) ? null : directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return directory.delete() || !directory.exists();
    }
}
