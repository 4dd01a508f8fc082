/*
 * Checked exception that carries a StoreError; every constructor passes through the (error, cause)
 * one, which uses the error's message as the exception message.
 */
package com.zendetor.musicplayer.store;

public class StoreException extends Exception {

    StoreError error;

    public StoreException(StoreError error){
        this(error, null);
    }

    public StoreException(int code, String message){
        this(new StoreError(code, message));
    }

    public StoreException(StoreError error, Exception e){
        // The error is dereferenced here, so it must be non-null.
        super(error.getMessage(), e);
        this.error = error;
    }

    public StoreException(int code, String message, Exception e){
        this(new StoreError(code, message), e);
    }

    public StoreError getError() {
        return error;
    }


}
