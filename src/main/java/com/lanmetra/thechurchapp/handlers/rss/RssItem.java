/*
 * Holds one feed entry and turns it into list text and an HTML page. RssParser fills a single
 * reused instance through the trimming setters, then copies and clears it at each item end.
 * RssItemAdapter reads the title, summary and date, and RssFragment uses the guid as a
 * viewed-history key and toHtml for the browser page. Body and description each fall back across
 * the encoded, content and description fields, in different orders.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.lanmetra.util.FileUtil;
import com.lanmetra.util.LangUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RssItem implements Comparable {
    static SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
    static SimpleDateFormat longDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
	/**
	 * setPubDate tries these in array order and keeps the first that parses; the locale defaults
	 * come first, and all instances share these format objects.
	 */
	static SimpleDateFormat[] dateFormats = {
		(SimpleDateFormat)DateFormat.getDateInstance(),
		(SimpleDateFormat)DateFormat.getDateTimeInstance(),
		(SimpleDateFormat)DateFormat.getTimeInstance(),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"), 
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
		rfc822DateFormat,
	    longDateFormat};
	
	private Date pubDate;
	private String description, title, content, encoded, author;
	private Uri link;
	
	//Orders items by published date, newest first
	public int compareDate(RssItem r){
		// Items without a date sort after dated ones, and a null argument makes this item sort
		// after it.
		if (r == null) return 1;
		if (this.pubDate == null) return r.pubDate == null ? 0 : 1;
		if (r.pubDate == null) return -1;
		// The operands are reversed to give newest first: if this date is later than r's, the
		// result is negative and this item sorts first.
		return r.pubDate.compareTo(this.pubDate);
	}
	
	/*
		Setters and getters for Title, Link, Description, etc.
	*/
	
	public String getTitle(){return title != null ? title : "";}
	public void setTitle(String value){this.title = value.trim();}
    public Uri getLink(){return this.link;}
    public void setLink(String value){this.link=Uri.parse(value);}
    
    /**
     * The link is the key when present; items without a link fall back to their title, so two
     * linkless items with the same title share viewed state.
     */
    public String getGuid(){
    	return this.link == null ? this.title : this.link.toString();
    }
    
    public void setDescription(String value){ this.description = value.trim(); }
 
    /**
     * Compares items by published date.
     * @return the result of {@link #compareDate(RssItem)}
     */
    @Override
    public int compareTo(Object o) {
    	return compareDate((RssItem)o);
    }

    
	/**
	 * @return Returns a plain-text version of the description, stripped of HTML and cut to 250 characters
	 */
	public String getSummary(){
		description = getDescription();

		//Create a shell string to hold the description after cleaning
		String d = "";
		//Make sure the value of our plain description string isn't blank
		if(LangUtil.isNotBlank(description)){
			//Cleanup the description for our summary - strip any html, reduce whitespace, etc
			d = Html.fromHtml(description).toString();
			// Truncation happens before whitespace is collapsed, so a 300-character text keeps its
			// first 250 characters, and each whitespace run then becomes one space, which can
			// leave it shorter than 250.
			d = d.substring(0,d.length()<=250 ? d.length() : 250).replaceAll("\\s+", " ").replaceAll("\t","");
		}

		return d;
	}
    
    public void setContent(String value){this.content = value.trim();}
    
    /**
     * Get the body of the content displayed in the webview.
     * @return Encoded, content, or description as the body depending on what was set in the rss, can return null.
     */
    public String getBody(){
    	// Each candidate is used only if non-blank, except description, which is returned even
    	// when blank or null.
    	return LangUtil.isNotBlank(encoded) ? encoded : LangUtil.isNotBlank(content) ? content : description;
    }
    
    public void setEncoded(String value){this.encoded = value.trim();}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RssItem other = (RssItem) obj;
		if (pubDate == null) {
			if (other.pubDate != null)
				return false;
		} else if (!pubDate.equals(other.pubDate))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (link == null) {
			if (other.link != null)
				return false;
		} else if (!link.equals(other.link))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}
	
	public String toHtml(){
		
		// Title, link and author are HTML-escaped before insertion, while the body is inserted
		// as-is because it is already markup.
		String escapedTitle = TextUtils.htmlEncode(getTitle());
		String title = "<h1 class=\"tcaPostHeader\"><a class=\"tcaPostHeaderUrl\" href=\"" + TextUtils.htmlEncode(String.valueOf(getLink())) + "\">" + escapedTitle + "</a></h1>\n";
		String author = "<div class=\"tcaPostAuthor\">" + TextUtils.htmlEncode(getAuthor()) + "</div>\n";
		String date = "<div class=\"tcaPostDate\">" + formatPubDate() + "</div>\n";
		
		String page = null;
		//Concatenate the html template with this items details
		
		page = FileUtil.readAsset("templates/rss_item.html");
		if(page != null){
			// The last replace runs over the whole filled page, so every percent sign, including
			// any in the body, becomes the &#37; entity.
			page = page.replace("<%TITLE%>", escapedTitle).replace("<%POSTTITLE%>", title).replace("<%AUTHOR%>", author).replace("<%DATE%>", date).replace("<%CONTENT%>", getBody() != null ? getBody() : "").replace("%", "&#37;");
		}else{
			Log.e("FeedItem","rss_item.html could not be opened.");
			//If the template didn't load use the body on its own
			page = getBody();
		}
		
		//Return the built html page
		return page;
	}
	
	public void setAuthor(String value){
		author = value.trim();
	}
	
	public String getDescription(){
		// The order differs from getBody: description first, then encoded, then content.
		return LangUtil.isNotBlank(description) ? description : LangUtil.isNotBlank(encoded) ? encoded : content;
	}
	
	public void setPubDate(String v){
		for(SimpleDateFormat format : dateFormats){
			try{
				// A failed parse leaves pubDate untouched, so if no format matches, the earlier
				// value stays; the parser clears it between items.
				pubDate = format.parse(v.trim());
			}catch(ParseException e){
				Log.d("FeedItem", String.format("Date: %s does not match format: %s", v, format.toPattern()));
				continue;
			}
			break;
		}
	}
	
	public String getAuthor(){
		return author != null ? author : "";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pubDate == null) ? 0 : pubDate.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}
	
	public Date getPubDate(){return pubDate;}
	
	public String formatPubDate(){
		// Gives the full month name, a two-digit day and a four-digit year, or an empty string
		// when no date was parsed.
		return pubDate != null ? longDateFormat.format(pubDate) : "";
	}
    
    /**
     * Empties the item, so the parser's next item starts without this one's values.
     */
    public void clear(){
    	title = description = content = encoded = author = null;
    	link = null;
    	pubDate = null;
    }

    public RssItem copy(){
    	// This is a shallow copy: the Date object is shared, and clear later nulls only the
    	// reference, so the copy keeps its date.
    	RssItem copy = new RssItem();
    	copy.title = title;
    	copy.link = link;
    	copy.description = description;
    	copy.content = content;
    	copy.encoded = encoded;
    	copy.author = author;
    	copy.pubDate = pubDate;
    	return copy;
    }
	
	@Override
	public String toString(){
		return "Title: " + title + "\nDate: " + getPubDate() + "\nLink: " + link + "\nDescription: " + description;
	}
}
