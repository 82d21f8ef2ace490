/*
 * Builds an Android SAX listener tree over the XML of a media detail page and fills the given
 * handler, which must be a MediaDetailHandler, as each element closes. Text listeners write either
 * straight into handler fields or into local accumulators: sharing data, two button builders, an
 * image URL store, and a media set with its single audio item. The handler and link names for
 * buttons pass through two instance fields that the pre and post button sections share and clear
 * at the end of each button. After Xml.parse returns, each accumulator is checked and attached to
 * the handler only when it holds something.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.SharingData;
import com.lanmetra.util.ImageUrlStore;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.xml.ShareActionParser;

import java.net.URL;

public class MediaDetailParser implements ContentParser
{
	private static final String LOGTAG = "MediaDetailParser";
	
	/**
	 * Handler name for the button being parsed. The android-specific element overwrites it, while
	 * the generic element fills it only when it is still null, so the android value wins whichever
	 * element comes first.
	 */
	private String handlerName = null;
	/**
	 * Link name, chosen with the same precedence as handlerName and reset with it when a button
	 * element ends.
	 */
	private String linkName = null;
	
	@Override
	public void parse(String xml, ActionHandler action) 
	{
		// The cast throws ClassCastException for any other ActionHandler, before any listener is
		// registered.
		final MediaDetailHandler detailHandler = (MediaDetailHandler)action;
		final SharingData sharing = new SharingData();
		final NavigationItem firstButton = new NavigationItem(true);
		final NavigationItem secondButton = new NavigationItem(true);
		final ImageUrlStore imageUrls = new ImageUrlStore();
		final MediaSet mediaSet = new MediaSet();
		// The single audio item. It joins mediaSet only after parsing, and only if some listener
		// gave it a URL.
		final MediaSet.MediaItem mediaItem = mediaSet.CreateMediaItem();
		

		RootElement rootElement = new RootElement("data");
		Element headerElement = rootElement.getChild("header");
		// requireChild makes the parse fail when the root has no content child, and that failure
		// surfaces as the RuntimeException at the end.
		Element contentElement = rootElement.requireChild("content");
		Element sharingElement = contentElement.getChild("sharing");
		// Every button element under prebuttons feeds firstButton, and every one under postbuttons
		// feeds secondButton.
		Element preButtonElement = contentElement.getChild("prebuttons").getChild("button");
		Element postButtonElement = contentElement.getChild("postbuttons").getChild("button");
		Element audioElement = contentElement.getChild("audiomedia").getChild("audiogroup").getChild("audio");
		
		// Registers listeners that fill detailHandler.sharingData, which is separate from the
		// local sharing object that ends up in detailHandler.sharing.
		ShareActionParser.parse(contentElement, detailHandler.sharingData);
		
		// Both this link and the content-level audio element write mediaItem.url, so whichever
		// closes later in the document wins.
		audioElement.getChild("link").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
			{
				URL url = StringUtils.toUrl(LOGTAG, body);				
				mediaItem.url = url;
			}			
    	});	    

		audioElement.getChild("downloadable").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
    			// parseBoolean gives true only for the text true in any letter case, so untrimmed
    			// text such as " true" gives false.
    			mediaItem.downloadable = Boolean.parseBoolean(body);
    		}			
    	});	   	    
	
		headerElement.getChild("title").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{					
				// The header is created lazily, so it stays null unless a header title element
				// appears.
				if(detailHandler.header == null)
					detailHandler.header = new Header();
				
				detailHandler.header.title = body;
    		}			
    	});	    
	    
		contentElement.getChild("title").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{					
				detailHandler.title = StringUtils.trimToNull(LOGTAG, body);
    		}			
    	});	   	    
	    
		contentElement.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{					
				detailHandler.subtitle = StringUtils.trimToNull(LOGTAG, body);				
    		}			
    	});	   
		
		contentElement.getChild("description").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{					
				detailHandler.description = StringUtils.trimToNull(LOGTAG, body);				
    		}			
    	});	 	    
	    
		contentElement.getChild("image").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				imageUrls.setUrl(ImageUrlStore.ScreenType.NONE, ImageUrlStore.ImageType.IMAGE, StringUtils.toUrl(LOGTAG, body));				
    		}   			
    	});	    

		//double
		contentElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				imageUrls.setUrl(ImageUrlStore.ScreenType.DOUBLE, ImageUrlStore.ImageType.IMAGE, StringUtils.toUrl(LOGTAG, body));				
    		}   			
    	});	    
		
	    //Poster image elements
		contentElement.getChild("posterimage").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				imageUrls.setUrl(ImageUrlStore.ScreenType.NONE, ImageUrlStore.ImageType.POSTERIMAGE, StringUtils.toUrl(LOGTAG, body));
    		}	    			
    	});	 	   
		
		//double
		contentElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "posterimage").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
			{
				imageUrls.setUrl(ImageUrlStore.ScreenType.DOUBLE, ImageUrlStore.ImageType.POSTERIMAGE, StringUtils.toUrl(LOGTAG, body));
			}	    			
    	});
		
		//ipad
		contentElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "posterimage").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
			{
				imageUrls.setUrl(ImageUrlStore.ScreenType.IPAD, ImageUrlStore.ImageType.POSTERIMAGE, StringUtils.toUrl(LOGTAG, body));
			}	    			
    	});
		
		//ipad double
		contentElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "posterimage").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
			{
				imageUrls.setUrl(ImageUrlStore.ScreenType.IPADDOUBLE, ImageUrlStore.ImageType.POSTERIMAGE, StringUtils.toUrl(LOGTAG, body));
			}	    			
    	});	    
	    	    	    
		// Fires once per row element. Null results are skipped and the others are appended in
		// document order.
		contentElement.getChild("alternativerows").getChild("row").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{				
				String v = StringUtils.trimToNull(LOGTAG, body);
				
				if(v != null)
					detailHandler.alternativeRows.add(v);
    		}			
    	});	    

		contentElement.getChild("audio").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{				
				URL url = StringUtils.toUrl(LOGTAG, body);				
				mediaItem.url = url;
    		}			
    	});
		
		contentElement.getChild("albumart").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				imageUrls.setUrl(ImageUrlStore.ScreenType.NONE, ImageUrlStore.ImageType.ALBUMART, StringUtils.toUrl(LOGTAG, body));
    		}			
    	});	
		
		//double
		contentElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "albumart").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				imageUrls.setUrl(ImageUrlStore.ScreenType.DOUBLE, ImageUrlStore.ImageType.ALBUMART, StringUtils.toUrl(LOGTAG, body));
    		}			
    	});

		contentElement.getChild("duration").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				// Converts seconds to milliseconds. If parseDouble gives 12.3456, the product
				// 12345.6 truncates to 12345.
				mediaItem.duration = (int)(StringUtils.parseDouble(LOGTAG, body) * 1000.0);
    		}			
    	});	    	    

		contentElement.getChild("sapid").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{				
				mediaItem.sapId = StringUtils.trimToNull(LOGTAG, body);
				// The same sapid text goes to both the audio item and the handler's video id.
				detailHandler.videoSapId = StringUtils.trimToNull(LOGTAG, body);
    		}			
    	});	  
		
		contentElement.getChild("video").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{				
				// Only recorded here. Together with mediaSet, it decides after parsing whether the
				// handler gets its media.
				detailHandler.unresolvedVideoUrl = StringUtils.toUrl(LOGTAG, body);				
    		}			
    	});	
		
		contentElement.getChild("rtsp").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{				
				URL url = StringUtils.toUrl(LOGTAG, body);				
				// Each rtsp, mp4 or m3u8 element adds another entry tagged with its format,
				// independent of mediaItem.
				mediaSet.addItem(url, MediaSet.MediaFormat.RTSP);
    		}			
    	});	
		
		contentElement.getChild("mp4").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{				
				URL url = StringUtils.toUrl(LOGTAG, body);
				mediaSet.addItem(url, MediaSet.MediaFormat.MP4);
    		}			
    	});	  
		
		contentElement.getChild("m3u8").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{				
				URL url = StringUtils.toUrl(LOGTAG, body);
				mediaSet.addItem(url, MediaSet.MediaFormat.M3U8);
    		}			
    	});	   
		
		sharingElement.getChild("twitter").getChild("url").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				sharing.twitterUrl = StringUtils.toUrl(LOGTAG, body);
    		}			
    	});		
		
		sharingElement.getChild("twitter").getChild("post").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				sharing.twitterPost = body;
    		}			
    	});	
		
		
		sharingElement.getChild("email").getChild("subject").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				sharing.emailSubject = body;
    		}			
    	});	
		
		sharingElement.getChild("email").getChild("body").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				sharing.emailBody = body;
    		}			
    	});	
		
		sharingElement.getChild("buy").getChild("url").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				sharing.buyUrl = StringUtils.toUrl(LOGTAG, body);
    		}			
    	});			       	    
		
		// sharing is attached only when a sharing element closes, so a feed without one leaves
		// detailHandler.sharing as it was.
		sharingElement.setEndElementListener(new EndElementListener() 
    	{		
			public void end() 
			{
				detailHandler.sharing = sharing;
			}
    	});
	    
		preButtonElement.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				firstButton.setPriorityName(StringUtils.trimToNull(LOGTAG, body));
    		}	    			
    	});
	    
		preButtonElement.getChild("name").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				firstButton.setName(StringUtils.trimToNull(LOGTAG, body));
    		}	    			
    	});
	    
		preButtonElement.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				handlerName = body;	    			
    		}	    			
    	});
	    
		preButtonElement.getChild("handler").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{            			
    			if(handlerName == null)
    				handlerName = body;
    		}	    			
    	});
	    
		preButtonElement.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				linkName = body;	    			
    		}	    			
    	});
	    
		preButtonElement.getChild("link").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{	            			
				if(linkName == null)
					linkName = body;
    		}	    			
    	});

		preButtonElement.setEndElementListener(new EndElementListener() 
    	{
			public void end() 
    		{
				// Runs after the button's child elements have closed, so handlerName and linkName
				// hold their final values here.
				firstButton.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, linkName));
				// Index 0 marks the pre button. addButtonItem receives copy() of firstButton, then
				// reuse() readies the same instance for any further button element.
				detailHandler.addButtonItem(0, firstButton.copy());
				firstButton.reuse();
				
				// Clearing both fields stops one button's handler or link from carrying into the
				// next button, including the post buttons, which share these fields.
				handlerName = null;
				linkName = null;								
    		}			
    	});		    
	    
		postButtonElement.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				secondButton.setPriorityName(StringUtils.trimToNull(LOGTAG, body));
    		}	    			
    	});
	    
		postButtonElement.getChild("name").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				secondButton.setName(StringUtils.trimToNull(LOGTAG, body));
    		}	    			
    	});
	    
		postButtonElement.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				handlerName = body;	    			
    		}	    			
    	});
	    
		postButtonElement.getChild("handler").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{            			
    			if(handlerName == null)
    				handlerName = body;
    		}	    			
    	});
	    
		postButtonElement.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				linkName = body;	    			
    		}	    			
    	});
	    
		postButtonElement.getChild("link").setEndTextElementListener(new EndTextElementListener() 
    	{
			public void end(String body) 
    		{
				if(linkName == null)
					linkName = body;
    		}	    			
    	});
	    
		postButtonElement.setEndElementListener(new EndElementListener() 
    	{
			public void end() 
    		{
				secondButton.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, linkName));
				// Index 1 marks the post button. Otherwise this mirrors the pre button end
				// listener.
				detailHandler.addButtonItem(1, secondButton.copy());
				secondButton.reuse();
				
				handlerName = null;
				linkName = null;								
    		}			
    	});	

		try
		{
			// Every listener above fires synchronously inside this call, so the checks after it
			// see the final state of the accumulators.
			Xml.parse(xml, rootElement.getContentHandler());
			
			// The handler's image set is left untouched when no image element produced a value.
			if(imageUrls.hasAnyValue())
				detailHandler.imageResourceSet = imageUrls;
			
			URL url = mediaItem.url;
			
			if(url != null)
			{
				//RTSP streams are never downloadable
				mediaItem.downloadable = mediaItem.downloadable && !NetUtil.isOfflineUrl(url.toString()) && !url.getProtocol().equals("rtsp");
				// No listener here sets a format on the audio item, and UNKNOWN_AUDIO is passed to
				// ensureFormat before the item joins the set.
				mediaItem.ensureFormat(MediaSet.MediaFormat.UNKNOWN_AUDIO);
				mediaSet.add(mediaItem);
			}
			
			// A page with only a video element still receives mediaSet, even if it is empty.
			if(!mediaSet.isEmpty() || detailHandler.unresolvedVideoUrl != null)
				detailHandler.media = mediaSet;
			
			Log.i(LOGTAG, "Parsed");
		}
		catch(Exception ex)
		{
			// Any failure, including a missing content element, is rethrown unchecked with the
			// original exception as its cause.
			throw new RuntimeException(ex);
		}				
	}
}
