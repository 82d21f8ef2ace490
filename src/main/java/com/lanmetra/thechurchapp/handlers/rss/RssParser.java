/*
 * Turns an RSS or Atom document into RssItem objects on an RssHandler. parse picks a format by
 * looking for the root tag text, then builds a SAX element tree whose text listeners write into
 * one shared RssItem. When an item or entry closes, a copy is appended to the handler's messages
 * and the shared item is cleared for the next one. The handler must be an RssHandler, and items
 * are appended to its list rather than replacing it.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import org.xml.sax.Attributes;

public class RssParser implements ContentParser {
	
	public RssParser() { }

	@Override
	public void parse(String src, final ActionHandler actionHandler) {
		// The check is a plain substring search tried in this order, so a document containing both
		// "<rss" and "<feed" is parsed as RSS, and one containing neither adds nothing.
		if (src.contains("<rss")) {
			parseRss(src, actionHandler);
		}
		else if (src.contains("<feed")) {
			parseAtom(src, actionHandler);
		}
	}
	
	private void parseRss(String src, final ActionHandler actionHandler) {
		final RssHandler rh = (RssHandler)actionHandler;
		
		//Create an empty RssItem for storage of our parsed values
		final RssItem rssItem = new RssItem();
		
		/**
		 * Create a root element called rss which will handle parsing of our XML, we start
		 * looking for the rss element and a child channel node below that which breaks down further
		 * into a node set.
		 */
		RootElement root = new RootElement("rss");
		// Only item elements directly under rss/channel are matched; items anywhere else are
		// ignored.
		Element channel = root.getChild("channel");
		Element item = channel.getChild("item");
	
		channel.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String title) {
				// An empty channel title leaves any title the handler already has.
				if(StringUtils.isNotEmpty(title)){
					rh.title = title;
				}
			}
		});

		/** 
		 * Setup an XML Element listener that indicates the RssItem should be added to the list
		 * when </item> is read from the XML document.
		 */
		item.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Copying before clearing is required: the list keeps the copy while the shared
				// instance is wiped for the next item. Adding rssItem itself would leave every
				// entry pointing at one object.
				rh.messages.add(rssItem.copy());
				rssItem.clear();
			}       
		});
		
		 // listen for XML elements and define what to do with them
		item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String title) {
				rssItem.setTitle(title);
			}
		});

        item.getChild("link").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String value) {
                        rssItem.setLink(value);
                }
        });
                
		item.getChild("description").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				rssItem.setDescription(value);
			}
		});

        // Listeners fire at each element's end, so when an item has several matching children, the
        // last one wins.
        item.getChild("content").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String value) {
                        rssItem.setContent(value);
                }
        });
        
        // Matches the encoded element of the content module namespace, which often carries the
        // full HTML post.
        item.getChild("http://purl.org/rss/1.0/modules/content/", "encoded").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String value) {
                        rssItem.setEncoded(value);
                }
        });
        
        // The Dublin Core creator element supplies the author.
        item.getChild("http://purl.org/dc/elements/1.1/", "creator").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String value) {
                        rssItem.setAuthor(value);
                }
        });
        
        //An element that sets the publish date of the item
        item.getChild("pubDate").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				rssItem.setPubDate(value);
			}  
		});

        /**
         * Using the root element instructions that we've setup using RootElement we'll parse out our XML
         * from the src variable and fill the handler's title and messages from the parsed data.
         */
        try { 	           	  
			// Any parse error is caught and only printed; items completed before the error stay in
			// the list.
			Xml.parse(src, root.getContentHandler());
			Log.i(getName(), "RSS parsed");
        } 
        catch (Exception e) { 
        	e.printStackTrace();
        }
	}
	
	private void parseAtom(String src, final ActionHandler actionHandler) {
		final RssHandler rh = (RssHandler)actionHandler;
		
		//Create an empty RssItem for storage of our parsed values
		final RssItem rssItem = new RssItem();
		
		/**
		 * Create a root element called feed which will handle parsing of our XML, we start
		 * looking for the feed element and a child entry node below that which breaks down further
		 * into a node set.
		 */
		RootElement root = new RootElement("http://www.w3.org/2005/Atom", "feed");
		Element item = root.getChild("http://www.w3.org/2005/Atom", "entry");
	
		/** 
		 * Setup an XML Element listener that indicates the RssItem should be added to the list
		 * when </entry> is read from the XML document.
		 */
		item.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
                rh.messages.add(rssItem.copy());
                rssItem.clear();
			}       
		});
		
		 // listen for XML elements and define what to do with them
		item.getChild("http://www.w3.org/2005/Atom", "title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String title) {
				rssItem.setTitle(title);
			}
		});

        // A link with no rel, or with rel "alternate", sets the link from its href; other rels
        // such as self are skipped. Example: a self link with href a followed by an alternate link
        // with href b leaves b.
        item.getChild("http://www.w3.org/2005/Atom", "link").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes value) {
                if (value != null) {
                    int rIndex = value.getIndex("rel");
                    if (rIndex < 0 || "alternate".equals(value.getValue("rel"))) {
                    	int hIndex = value.getIndex("href");
                        if (hIndex >= 0) rssItem.setLink(value.getValue("href"));
                    }
                }
            }
        });
        item.getChild("http://www.w3.org/2005/Atom", "link").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String value) {
                    //If the link text is not empty then store it
                    if (value != null && !"".equals(value)) {
                        rssItem.setLink(value);
                }
            }
    });
		
		item.getChild("http://www.w3.org/2005/Atom", "description").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				rssItem.setDescription(value);
			}
		});

		// Both description and summary feed the description field; whichever closes later in the
		// entry wins.
		item.getChild("http://www.w3.org/2005/Atom", "summary").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				rssItem.setDescription(value);
			}
		});

        item.getChild("http://www.w3.org/2005/Atom", "content").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String value) {
                        rssItem.setContent(value);
                }
        });
        
        item.getChild("http://purl.org/rss/1.0/modules/content/", "encoded").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String value) {
                        rssItem.setEncoded(value);
                }
        });
        
        item.getChild("http://purl.org/dc/elements/1.1/", "creator").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String value) {
                        rssItem.setAuthor(value);
                }
        });
        // Either the Dublin Core creator or the Atom author name sets the author; whichever
        // element comes later wins.
        item.getChild("http://www.w3.org/2005/Atom", "author").getChild("http://www.w3.org/2005/Atom", "name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String value) {
                        rssItem.setAuthor(value);
                }
        });

        //An element that sets the publish date of the item
        item.getChild("http://www.w3.org/2005/Atom", "published").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				rssItem.setPubDate(value);
			}  
		});
        // Both published and pubDate go through setPubDate's format list, and the later one wins.
        item.getChild("http://www.w3.org/2005/Atom", "pubDate").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				rssItem.setPubDate(value);
			}  
		});

        /**
         * Using the root element instructions that we've setup using RootElement we'll parse out our XML
         * from the src variable and fill the handler's messages from the parsed data.
         */
        try { 
			// As with RSS, errors are printed and swallowed, leaving the entries parsed so far.
			Xml.parse(src, root.getContentHandler());
			Log.i(getName(), "ATOM parsed");
        } 
        catch (Exception e) { 
        	e.printStackTrace();
        }
	}
	
	/**
	 * Used as the log tag for the parse messages.
	 */
	public String getName() {
		return "RssParser";
	}
}
