package com.lanmetra.util;

import org.apache.http.HttpResponse;

public class QueryResponse {
    private String body;
    private String[] params;

    QueryResponse(HttpResponse response) {
        this.body = NetworkUtil.readBody(response);
        // Body is split into key=value pairs on '&'; a null body would throw here.
        this.params = body.split("&");
    }

    public String getParam(String key) {
        String output = null;
        for (String p : params) {
            // Matches the first pair whose name equals key exactly; for "a=1&ab=2", getParam("a")
            // gives "1". A pair with nothing after '=' gives an empty string.
            if (p.startsWith(key + "=")) {
                output = p.substring(key.length() + 1).trim();
                break;
            }
        }
        return output;
    }
}
