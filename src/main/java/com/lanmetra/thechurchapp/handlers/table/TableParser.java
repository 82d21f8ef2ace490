/*
 * Parses table XML into a TableHandler by binding android.sax listeners to element paths. The
 * expected layout is a data root with an optional header, holding titles and banner or featured
 * sections, and a required table of row elements. parse builds the element tree, bindTableParsers
 * attaches the listeners, and Xml.parse fires them as each element closes. Row values collect in
 * one reused TableRow and a shared ImageUrlStore. Each closing row appends a copy to a list, which
 * is handed to the handler when the table closes. Navigation strings live in instance fields that
 * are reset at each element end.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ImageUrlStore;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableParser implements ContentParser {	
	
	/**
	 * Clears the per-row navigation fields after each row so that one row's handler, link or short
	 * URL never carries into the next. Subclasses that keep extra row state can override this.
	 */
	protected void resetRowState() {
		rowHandler=null;
		rowLink=null;
		rowShortUrl=null;
	}

	/**
	 * Copies only the ICON-type URL from the collected images onto the row. Which screen variant
	 * getUrl returns is decided by ImageUrlStore.
	 */
	protected void applyThumbnail(TableRow row, final ImageUrlStore thumb) {
		row.setThumbnailUrl(thumb.getUrl(ImageUrlStore.ImageType.ICON));
	}

	/**
	 * Hook called at each row end, after the navigation handler is attached and before the
	 * thumbnail is applied and the row is copied. It does nothing here.
	 */
	protected void onRowParsed(TableRow currRow) {
		
	}
	
	/**
	 * Navigation values for the row being parsed. The handler, handlerandroid, link, linkandroid
	 * and short_url listeners set them, and the row end listener consumes them.
	 */
	private String rowHandler=null;
    private String rowLink =null;
    private String rowShortUrl=null;
    
    /**
     * Header state shared by the banner, firstfeatured and secondfeatured sections. These are
     * siblings, so one closes before the next opens, and each section's end listener consumes and
     * resets the state.
     */
    private String headerHandler=null;
    private String headerLink=null;
    private boolean hasHeaderContent=false;
    
    /**
     * Binds the listeners for one header section. headerItem and headerImages are created once per
     * call, so there is one item per section per parse. index is the item's slot in table.header.
     * style is used only if this section is the one that creates the header.
     */
    private void parseHeader(final TableHandler table, Element elt, final int index, final Header.HeaderStyle style){
    
    	final HeaderItem headerItem=new HeaderItem();
    	final ImageUrlStore headerImages=new ImageUrlStore();
    	
    	elt.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
    		@Override
			public void end(String body) {
    			// A plain handler is kept only if none is set yet, while handlerandroid always
    			// overwrites, so the Android value wins in either order. For example, handler "a"
    			// then handlerandroid "b" gives "b", and handlerandroid "b" then handler "a" also
    			// gives "b". Link follows the same rule.
    			if (headerHandler==null){
    				headerHandler=body;
    			}
			}
		});
    	
    	elt.getChild("link").setEndTextElementListener(new EndTextElementListener() {
    		@Override
			public void end(String body) {
    			if (headerLink==null){
    				headerLink=body;
    			}
			}
		});
    	
        elt.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                headerHandler=body;
            }
        });

        elt.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                headerLink=body;
            }
        });
   
        // Images without a namespace fill ScreenType NONE, and the namespaced image elements below
        // fill DOUBLE, IPAD and IPADDOUBLE. A URL for which StringUtils.parseUrl returns null is
        // dropped.
        elt.getChild("image").setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {
                URL u=StringUtils.parseUrl("TableParser", url);
                if (u!=null){
                	headerImages.setUrl(ImageUrlStore.ScreenType.NONE,ImageUrlStore.ImageType.IMAGE, u);
                }
            }
        });
           
        elt.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/","image").setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {
                URL u=StringUtils.parseUrl("TableParser", url);
                if (u!=null){
                	headerImages.setUrl(ImageUrlStore.ScreenType.DOUBLE,ImageUrlStore.ImageType.IMAGE, u);
                }
            }
        });       
        
        elt.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/","image").setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {
                URL u=StringUtils.parseUrl("TableParser", url);
                if (u!=null){
                	headerImages.setUrl(ImageUrlStore.ScreenType.IPAD,ImageUrlStore.ImageType.IMAGE, u);
                }
            }
        });
        
        elt.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/","image").setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {
                URL u=StringUtils.parseUrl("TableParser", url);
                if (u!=null){
                	headerImages.setUrl(ImageUrlStore.ScreenType.IPADDOUBLE,ImageUrlStore.ImageType.IMAGE, u);
                }
            }
        });        

        elt.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                headerItem.name=body;
                hasHeaderContent=true;
            }
        });

        elt.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                headerItem.subtitle=body;
                hasHeaderContent=true;
            }
        });
        
        // A section counts as having content if it had a title, a subtitle, a non-empty handler or
        // any image. The header is created by the first section with content and takes that
        // section's style. For example, if the banner is empty and firstfeatured has a title, the
        // header gets Featured style.
        elt.setEndElementListener(new EndElementListener(){
        	public void end() {
        		if (StringUtils.isNotEmpty(headerHandler)){
        			headerItem.setNavigationHandler(NavigationHandler.CreateHandler(headerHandler, headerLink));
        			hasHeaderContent=true;
        		}
        		if (headerImages.hasAnyValue()){
        			headerItem.imageResourceSet=headerImages;
        			hasHeaderContent=true;
        		}
        		// Only add it into the table if at least something was set.
                if (hasHeaderContent){
                	if (table.header==null){
                		table.header=new Header();
                		table.header.style=style;
                	}
                	table.header.addItem(headerItem,index);
                }
                // Resets the shared state so that a handler or title flag from the banner does not
                // carry into firstfeatured.
                hasHeaderContent=false;
                headerHandler=null;
                headerLink=null;
            }
        });
    }
    
    /**
     * Attaches every listener for one parse. table, currRow, tableRows and thumbnail are captured
     * by the closures and must stay the same objects for the whole parse. headerElt is
     * data/header, tableElt is data/table and row is data/table/row.
     */
    protected void bindTableParsers(final TableHandler table, final TableRow currRow, final List<TableRow> tableRows, final ImageUrlStore thumbnail, Element headerElt, Element tableElt, Element row) {
       
    	// Listeners are bound by path, so this is header/title, which is separate from the title
    	// inside banner or the featured sections.
    	headerElt.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                table.headerTitle = body;
            }
        });
        
        headerElt.getChild("tabletitle").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                table.tableTitle = body;
            }
        });
        
        // Banner and firstfeatured both use index 0, and the two featured sections use indexes 0
        // and 1.
        parseHeader(table, headerElt.getChild("banner"),0,Header.HeaderStyle.Banner);  
        parseHeader(table, headerElt.getChild("firstfeatured"), 0, Header.HeaderStyle.Featured); 
        parseHeader(table, headerElt.getChild("secondfeatured"), 1, Header.HeaderStyle.Featured); 
        
        // row
        row.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // name applies only while the row has no name, so nameandroid wins in either
                // order, as with handler and handlerandroid. Both values pass through
                // StringUtils.sanitizeString.
                if (!StringUtils.isNotEmpty(currRow.getName())){
                	currRow.setName(StringUtils.sanitizeString("TableParser", body));
                }
            }
        });

        row.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currRow.setName(StringUtils.sanitizeString("TableParser", body));
            }
        });
        
        row.getChild("alternative").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currRow.setAlternative(StringUtils.sanitizeString("TableParser", body));
            }
        });

        row.getChild("position").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	currRow.setPosition(body);
            }
        });
        
        row.getChild("date").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	Date date=StringUtils.parseDate("TableParser", body);
            	currRow.setDate(date);
            }
        });
        
        // Icons fill the shared thumbnail store by screen type. applyThumbnail reads the store at
        // row end, and it is cleared after that.
        row.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {
                URL u=StringUtils.parseUrl("TableParser", url);
                thumbnail.setUrl(ImageUrlStore.ScreenType.NONE,ImageUrlStore.ImageType.ICON, u);
            }
        });
           
        row.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/","icon").setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {
                URL u=StringUtils.parseUrl("TableParser", url);
                thumbnail.setUrl(ImageUrlStore.ScreenType.DOUBLE,ImageUrlStore.ImageType.ICON, u);
            }
        });       
        
        row.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/","icon").setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {
                URL u=StringUtils.parseUrl("TableParser", url);
                thumbnail.setUrl(ImageUrlStore.ScreenType.IPAD,ImageUrlStore.ImageType.ICON, u);
            }
        });
        
        row.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/","icon").setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {
                URL u=StringUtils.parseUrl("TableParser", url);
                thumbnail.setUrl(ImageUrlStore.ScreenType.IPADDOUBLE,ImageUrlStore.ImageType.ICON, u);
            }
        });   
        
        row.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
    		@Override
			public void end(String body) {
    			if (rowHandler==null){
    				rowHandler=body;
    			}
			}
		});
    	
        row.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                rowHandler=body;
            }
        });

        row.getChild("link").setEndTextElementListener(new EndTextElementListener() {
    		@Override
			public void end(String body) {
    			if (rowLink==null){
    				rowLink=body;
    			}
			}
		});
        
        row.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                rowLink=body;
            }
        });
                    	
    	// short_url has no precedence rule, so the last one seen in the row wins.
    	row.getChild("short_url").setEndTextElementListener(new EndTextElementListener() {
    		@Override
			public void end(String body) {
    			rowShortUrl=body;
			}
		});

        // The order here matters. The handler is built before onRowParsed sees the row, and the
        // thumbnail is applied before the store is cleared. The copy must be taken before
        // currRow.reuse(), because the same TableRow is refilled for the next row; adding currRow
        // itself would make every list entry the same object.
        row.setEndElementListener(new EndElementListener(){
	        public void end() {
	        	// A row with neither handler nor handlerandroid gets no navigation handler. If
	        	// CreateHandler returns null, the row also has none and its short_url is not used.
	        	if (rowHandler != null){
	        		NavigationHandler handler=NavigationHandler.CreateHandler(rowHandler, rowLink);
	        		if (handler!=null){
	        			handler.setShortUrl(rowShortUrl);
	        			currRow.setHandler(handler);        			
	        		}
	        	}

	        	onRowParsed(currRow);
	        	
	        	applyThumbnail(currRow, thumbnail);
	        	
	        	tableRows.add(currRow.copy());
                resetRowState();
	        	
	        	thumbnail.clear(); // clear images for next row        	
	        	currRow.reuse();
	        }
        });
        
        // The list is assigned only when the table element closes, so table.tableRows is untouched
        // if parsing fails earlier. A table with no rows yields an empty list.
        tableElt.setEndElementListener(new EndElementListener(){
        	public void end() {
        		table.tableRows=tableRows;
        	}
        });
    }
    
	@Override
	public void parse(String xml, ActionHandler parent) {
		
		// parent must be a TableHandler, or the cast throws ClassCastException.
		final TableHandler table=(TableHandler) parent;
		
	    final TableRow currRow = new TableRow();
	    final List<TableRow> tableRows = new ArrayList<TableRow>();
	    final ImageUrlStore thumbnail = new ImageUrlStore();
		
	    RootElement root = new RootElement("data");
	    Element headerElt = root.getChild("header");
	    // requireChild makes the parse fail when data has no table element, while header may be
	    // absent.
	    Element tableElt = root.requireChild("table");
	    Element row = tableElt.getChild("row");
	    
	    bindTableParsers(table, currRow, tableRows, thumbnail, headerElt, tableElt, row);
	    
	    // execute parser
	    try {
	    	Xml.parse(xml, root.getContentHandler());
	    	Log.i("TableParser", "Parsed");
	    } catch (Exception e) {
	    	Log.e("TableParser","Unable to parse Table XML", e);
	    	// Any parse or listener failure is logged and rethrown as a RuntimeException wrapping
	    	// the cause. Header values already written to the handler stay in place.
	    	throw new RuntimeException(e);
	    }
	}
}
