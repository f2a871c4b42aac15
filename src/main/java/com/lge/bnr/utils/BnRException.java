/*
 * Pairs a BnRErrorCode with the usual detail message and cause, and reports the code's text
 * followed by that detail. Constructors given a code also store its value in the static EXC, which
 * initEXC() sets back to 0.
 */
package com.lge.bnr.utils;

/**
 * This is a class which handle the error code occurred during BnR-service
 * @see com.lge.bnr.utils.BnRErrorCode
 */
public class BnRException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances; the String-only constructor leaves it unchanged.
     */
    public static Integer EXC = BnRErrorCode.NO_ERROR.value();
    private BnRErrorCode error = BnRErrorCode.UNDEFINED_ERROR;

    public BnRException(BnRErrorCode error) {
        super();
        this.error = error;
        EXC = error.value();
    }

    public BnRException(BnRErrorCode error, Exception e) {
        super(e);
        this.error = error;
        EXC = error.value();
    }

    public BnRException(BnRErrorCode error, Exception e, String msg) {
        super(msg, e);
        this.error = error;
        EXC = error.value();
    }

    public BnRException(BnRErrorCode error, String msg) {
        super(msg);
        this.error = error;
        EXC = error.value();
    }

    public BnRException(String msg) {
        super(msg);
        this.error = BnRErrorCode.UNDEFINED_ERROR;
    }

    public BnRErrorCode getErrorCode() {
        return error;
    }

    @Override
    public String getMessage() {
        StringBuffer _message = new StringBuffer();
        // LBFILEMGR_ACCESS_DENIED with detail "abc" yields "Password does not match : abc".
        _message.append(error.getMessage());
        // When built from a cause alone, the detail is the cause's toString().
        if (super.getMessage() != null){
            _message.append(" : ").append(super.getMessage());
        }
        return _message.toString();
    }

    public static void initEXC() {
        EXC = BnRErrorCode.NO_ERROR.value();
    }
}
