package com.fendario.print.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * File helpers for the log writers.
 */
public class FileIOUtils {

    /**
     * Writes a string to a file, creating the file and its folders when missing.
     *
     * @param filePath path of the file
     * @param content  text to write
     * @param append   true appends to the end, false replaces the content
     * @return true when written
     */
    public static boolean writeFileFromString(String filePath, String content, boolean append) {
        if (filePath == null || content == null) {
            return false;
        }
        File file = new File(filePath);
        File parent = file.getParentFile();
        // A folder another thread made in the meantime counts as there.
        if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
            return false;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
