/*
 * Unchecked exception that carries a string error code beside its message, which callers read
 * through getCode to report failures.
 */
package com.tallarex.common.message;

public class CodeException extends RuntimeException {

    private final String code;

    public CodeException(String errorMessage) {
        super(errorMessage);
        // Message-only and exception-wrapping constructors both fall back to the default code
        // 50000.
        this.code = "50000";
    }

    public CodeException(Exception e) {
        super(e.getMessage());
        this.code = "50000";
    }

    public CodeException(ErrorMessage  commonError) {
        super(commonError.getMessage());
        this.code = commonError.getCode();
    }

    public CodeException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.code = errorCode;
    }

    public String getCode() {
        return code;
    }
}
