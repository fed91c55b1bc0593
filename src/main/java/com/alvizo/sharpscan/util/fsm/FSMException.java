/*
 * Unchecked exception that carries only a detail message.
 */
package com.alvizo.sharpscan.util.fsm;

public class FSMException extends RuntimeException {
    public FSMException(String detailMessage) {
        super(detailMessage);
    }
}
