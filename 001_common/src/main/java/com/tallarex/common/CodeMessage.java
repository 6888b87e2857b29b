/*
 * Contract pairing a code with a message, which CodeException reads.
 */
package com.tallarex.common;

public interface CodeMessage {
    String getCode();
    String getMessage();
}
