/*
 * Supplies the rtsp handler only for the exact lowercase protocol "rtsp"; returning null leaves
 * other protocols to the platform's built-in handlers.
 */
package com.lanmetra.util.net;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class RtspStreamHandlerFactory implements URLStreamHandlerFactory
{
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        if (protocol.equals("rtsp"))
        {
            return new RtspStreamHandler();
        }

        return null;
    }
}
