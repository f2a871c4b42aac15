/*
 * Checked exception that carries an ErrorCode: the only constructor hands the code's message to
 * Exception and keeps the code, so getErrorCode never returns the NO_ERROR default.
 */
package com.lge.mobilemigration.utils;

/**
 * This is a class which handle the error code occurred during migration
 * @see com.lge.mobilemigration.utils.ErrorCode
 */
public class MMException extends Exception {
    private static final long serialVersionUID = 1L;

    private ErrorCode error = ErrorCode.NO_ERROR;

    public MMException(ErrorCode error) {
        super(error.getMessage());
        this.error = error;
    }

    public ErrorCode getErrorCode() {
        return error;
    }
}
