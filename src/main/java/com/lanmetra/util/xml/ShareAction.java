/*
 * Mutable holder for one share action's body, handler and raw URL while it is parsed. isComplete
 * needs a handler plus a body or a raw URL. The copy constructor lets the parser keep a snapshot
 * before it reuses its instance.
 */
package com.lanmetra.util.xml;

import com.lanmetra.util.StringUtils;

public class ShareAction {
    private String body = null;
    private String handler = null;
    private String rawUrl = null;

    public ShareAction() {

    }

    public ShareAction(ShareAction other){
        body = other.getBody();
        handler = other.getHandler();
        rawUrl = other.getRawUrl();
    }

    public void clear() {
        body = null;
        handler = null;
        rawUrl = null;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    /**
     * Handler "htmlShare" with only a body is complete; a handler alone is not.
     */
    public boolean isComplete() {
        return StringUtils.hasText(handler) && (StringUtils.hasText(body) || StringUtils.hasText(rawUrl));
    }

    public String getBody() {
        return body;
    }

    public void setRawUrl(String rawUrl) {
        this.rawUrl = rawUrl;
    }

    public String getHandler() {
        return handler;
    }

    public String getRawUrl() {
        return rawUrl;
    }
}
