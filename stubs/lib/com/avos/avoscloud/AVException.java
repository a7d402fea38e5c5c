// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud): the error a SaveCallback gets.
// The stand-in's saves do not fail, so it is never created by the stand-ins themselves.
package com.avos.avoscloud;

public class AVException extends Exception {
    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
