/*
 * Checks that the first use of JniAesUtil fails during class initialization when its native
 * library cannot be loaded, with a cause naming a path under /jni_lib/aes_.
 */
package com.tallarex.common.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JniAesUtilTest {

    @Test
    void firstUseFailsNamingTheMissingLibrary() {
        // Java raises ExceptionInInitializerError only on the first failed initialization in a
        // JVM, so this holds only if nothing earlier touched JniAesUtil.
        ExceptionInInitializerError error = assertThrows(ExceptionInInitializerError.class, () -> JniAesUtil.decrypt("x"));
        assertTrue(error.getCause().getMessage().contains("/jni_lib/aes_"), error.getCause().getMessage());
    }
}
