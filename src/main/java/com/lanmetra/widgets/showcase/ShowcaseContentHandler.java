/*
 * Adds an exposed body field that Gson fills next to the inherited content fields, and that
 * ShowcaseLauncher joins to the title.
 */
package com.lanmetra.widgets.showcase;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * The content of a showcase (a one-time hint pointing at a view): the inherited title and a body
 * text, read from the handler's JSON feed.
 */
public class ShowcaseContentHandler extends ContentHandler {
  @Expose
  public String body;
}
