/*
 * Checks how the message-package CodeException and WorkException take codes. CodeException keeps
 * the ErrorMessage's string code and message. WorkException exposes a number: 500 when built from
 * a plain message or a throwable, and the ErrorMessage's code as a number otherwise.
 */
package com.tallarex.common.message;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WorkExceptionTest {

    private static final ErrorMessage NOT_FOUND = new ErrorMessage() {
        public String getCode() {
            return "404";
        }

        public String getMessage() {
            return "not found";
        }
    };

    @Test
    void codesComeFromErrorMessages() {
        CodeException codeException = new CodeException(NOT_FOUND);
        assertEquals("404", codeException.getCode());
        assertEquals("not found", codeException.getMessage());

        assertEquals(500, new WorkException("failed").getCode());
        assertEquals(500, new WorkException(new IllegalStateException("broken")).getCode());
        WorkException fromError = new WorkException(NOT_FOUND);
        // The string code "404" is expected back as the number 404.
        assertEquals(404, fromError.getCode());
        assertEquals("not found", fromError.getMessage());
    }
}
