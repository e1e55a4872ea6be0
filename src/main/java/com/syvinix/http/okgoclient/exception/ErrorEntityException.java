/*
 * A checked exception that carries the server's error envelope, so callers can read it through
 * getErrorEntity.
 */
package com.syvinix.http.okgoclient.exception;

import com.syvinix.http.okgoclient.rx.entity.ErrorEntity;

/**
 * The server answered with an error envelope.
 */
public class ErrorEntityException extends Exception {
    private final ErrorEntity errorEntity;

    public ErrorEntityException(ErrorEntity errorEntity) {
        // String.valueOf turns a null envelope into the message text "null" instead of throwing.
        super(String.valueOf(errorEntity));
        this.errorEntity = errorEntity;
    }

    public ErrorEntity getErrorEntity() {
        return errorEntity;
    }
}
