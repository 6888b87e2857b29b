/*
 * Contract pairing an error code with a message, with one built-in SystemError constant.
 */
package com.tallarex.common.message;

public interface ErrorMessage {

    /**
     * SystemError uses code 500, not CodeException's default 50000.
     */
    ErrorMessage SystemError = new ErrorMessage() {
        @Override
        public String getCode() {
            return "500";
        }

        @Override
        public String getMessage() {
            return "System error";
        }
    };

    String getCode();

    String getMessage();

}
