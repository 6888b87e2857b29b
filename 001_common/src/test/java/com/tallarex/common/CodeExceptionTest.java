/*
 * Checks how CodeException picks its code and message. From a CodeMessage it takes both as given,
 * and from a bare message or a wrapped throwable it falls back to code 50000.
 */
package com.tallarex.common;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CodeExceptionTest {

    @Test
    void codeAndMessage() {
        CodeException fromMessage = new CodeException(new CodeMessage() {
            public String getCode() {
                return "40401";
            }

            public String getMessage() {
                return "not found";
            }
        });
        assertEquals("40401", fromMessage.getCode());
        assertEquals("not found", fromMessage.getMessage());

        assertEquals("50000", new CodeException("failed").getCode());
        // The wrapped exception's message becomes the CodeException's own message.
        CodeException wrapped = new CodeException(new IllegalStateException("broken"));
        assertEquals("50000", wrapped.getCode());
        assertEquals("broken", wrapped.getMessage());
    }
}
