/*
 * Loads a platform-specific native library once, during class initialization, and exposes its
 * decrypt function as a static native method.
 */
package com.tallarex.common.util;

import java.io.IOException;

public class JniAesUtil {

    static {
        String osName = System.getProperties().getProperty("os.name");
        String osArch = System.getProperties().getProperty("os.arch");
        // Windows and Mac libraries are picked by os.name alone; other systems get x86_64 unless
        // os.arch contains aarch64.
        String nativeLibrary = "/jni_lib/aes_linux_x86_64.so";
        if (osName.contains("Win")) {
            nativeLibrary = "/jni_lib/aes_win_x86_64.dll";
        } else if (osName.contains("Mac")) {
            nativeLibrary = "/jni_lib/aes_mac_x86_64.dylib";
        } else if (osArch.contains("aarch64")) {
            nativeLibrary = "/jni_lib/aes_linux_aarch64.so";
        }
        // A load failure escapes the static initializer, so the class fails to initialize and
        // decrypt can never be reached.
        try {
            NativeUtil.loadLibraryFromJar(nativeLibrary);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 解密
     */
    public static native String decrypt(String inStr);
}
