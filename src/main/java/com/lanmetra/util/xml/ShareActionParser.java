/*
 * Registers android.sax listeners that read actionsheet/action elements into SharingData; nothing
 * is read until the caller parses a document with rootNode's handler. Each child's text goes into
 * one shared ShareAction, and at the end of each action a complete one is copied, applied and
 * cleared. applyShare maps handler "defaultShare" to the default body and URL and "htmlShare" to
 * the HTML body, ignoring others; a later action with the same handler overwrites an earlier one.
 */
package com.lanmetra.util.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;

import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

public class ShareActionParser {
    public static void parse(Element rootNode, SharingData sharingData) {
        final ShareAction share = new ShareAction();

        Element action = rootNode.getChild("actionsheet").getChild("action");

        action.getChild("body").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                share.setBody(body);
            }
        });
        action.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                share.setHandler(body);
            }
        });
        action.getChild("raw_url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                share.setRawUrl(body);
            }
        });

        action.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                if (share.isComplete()) {
                    // A copy is applied, so the clear below cannot change the values passed on.
                    applyShare(sharingData, new ShareAction(share));
                    share.clear();
                }
            }
        });
    }

    private static void applyShare(SharingData sharingData, ShareAction share) {
        if (StringUtils.hasText(share.getHandler())) {
            if (share.getHandler().equals("defaultShare")) {
                sharingData.setDefaultBody(share.getBody());
                sharingData.setDefaultUrl(share.getRawUrl());
            } else if (share.getHandler().equals("htmlShare")) {
                sharingData.setHtmlBody(share.getBody());
            }
        }
    }

}
