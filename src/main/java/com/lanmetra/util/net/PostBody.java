/*
 * Holds a request body and its Content-Type for AsyncDownloader.startWithBody.
 */
package com.lanmetra.util.net;

public class PostBody {
    public byte[] body;
    public String contentType;
}
