/*
 * Lets java.net.URL accept rtsp URLs, giving them port 554 when none is written and opening
 * connections with no proxy.
 */
package com.lanmetra.util.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class RtspStreamHandler extends URLStreamHandler
{
    public RtspStreamHandler()
    {
    }

    @Override
    protected int getDefaultPort()
    {
    	return 554;
    }
    
    @Override
    protected URLConnection openConnection(URL u) throws IOException
    {
        return openConnection(u, Proxy.NO_PROXY);
    }
}
