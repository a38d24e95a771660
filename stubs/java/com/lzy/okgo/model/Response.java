// Stand-in for OkGo's Response (the real library can't be had here): the outcome of a request, its body, HTTP status and failure.
package com.lzy.okgo.model;

public class Response<T> {

    private final T body;
    private final int code;
    private final Throwable exception;

    public Response(T body, int code, Throwable exception) {
        this.body = body;
        this.code = code;
        this.exception = exception;
    }

    public T body() {
        return body;
    }

    /**
     * The HTTP status, -1 when no reply came.
     */
    public int code() {
        return code;
    }

    /**
     * Null on success.
     */
    public Throwable getException() {
        return exception;
    }
}
