package com.miverel.esafeme.launcher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Write data to file.
     * @param filename path and file name
     * @param inputStream data stream
     * @param append true for append data, false otherwise
     * @return true if file has been written successfully, false otherwise
     */
    public static boolean write(String filename, InputStream inputStream, boolean append) {
        // getParentFile() is null when filename has no directory part, so filename must include a
        // parent path.
        File file = new File(filename);
        if(!file.getParentFile().exists()) {
            // Create required directories
            if(!file.getParentFile().mkdirs()) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        }
        try (FileOutputStream outputStream = new FileOutputStream(file, append)) {
            // With append true, new bytes go after the existing content; with false, the file is
            // truncated first.
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 only at end of stream; the last chunk may be shorter than 1024
            // bytes, so only length bytes are written.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // On success this method closes inputStream, so the caller must not reuse it.
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Reads a file to a String.
     * @param filename the path and file name to read
     * @return the resulting file data as String, lines concatenated without separators
     * @throws IOException if the file cannot be opened or read
     */
    public static String getFileContent(String filename) throws IOException {
        File file = new File(filename);
        InputStream inputStream = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        boolean done = false;
        while(!done){
            // readLine strips line terminators, so a file holding "a", newline, "b" comes back as
            // "ab"; an empty file gives "".
            String line = reader.readLine();
            done = (line == null);
            if(line != null) {
                stringBuilder.append(line);
            }
        }
        reader.close();
        inputStream.close();
        return stringBuilder.toString();
    }
}
