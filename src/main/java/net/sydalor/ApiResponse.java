/*
 * A plain data holder for one decoded server reply, with the payload's type left to the caller
 * through T.
 */
package net.sydalor;

/**
 * The server's envelope: {"status":"success"|..., "messageCode":n, "message":"...", "data":...}.
 * Public fields so fastjson fills them directly; a missing messageCode reads as 0.
 */
public class ApiResponse<T> {

    public String status;

    public int messageCode;

    public String message;

    public T data;
}
