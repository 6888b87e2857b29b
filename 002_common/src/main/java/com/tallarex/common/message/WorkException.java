/*
 * Unchecked exception that carries an integer error code with its message, taken from an
 * ErrorMessage entry or a given number, or from SystemError when only text or a cause is given.
 */
package com.tallarex.common.message;

public class WorkException extends RuntimeException {

    private int code = 0;

    public WorkException(String errorMessage) {
        super(errorMessage);
        // Parsing a non-numeric code string throws NumberFormatException from this constructor.
        this.code = Integer.parseInt(ErrorMessage.SystemError.getCode());
    }

    public WorkException(Exception e) {
        // Only the cause's message is kept; the cause itself is not attached.
        super(e.getMessage());
        this.code = Integer.parseInt(ErrorMessage.SystemError.getCode());
    }

    public WorkException(ErrorMessage errorMessage) {
        super(errorMessage.getMessage());
        this.code = Integer.parseInt(errorMessage.getCode());
    }

    public WorkException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.code = errorCode;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
