package com.tallarex.common.message;

/**
 * Supplies the code and message that CodeException copies when it is constructed.
 */
public interface ErrorMessage {

    String getCode();

    String getMessage();

}
