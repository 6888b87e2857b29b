package com.tallarex.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class NativeUtil {

    /**
     * Copies the class-path resource at path to a temporary file and loads it as a native library.
     */
    public static void loadLibraryFromJar(String path) throws IOException {
        try (InputStream in = NativeUtil.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Native library " + path + " was not found on the class path");
            }
            File temp = File.createTempFile("native-", path.substring(path.lastIndexOf('/') + 1));
            temp.deleteOnExit();
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(temp.getAbsolutePath());
        }
    }
}
