// Stand-in for xUtils 2's HttpException, written for this app: the error handed to
// RequestCallBack.onFailure (a status of 300 or more, or a transport error).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause.toString(), cause);
    }
}
