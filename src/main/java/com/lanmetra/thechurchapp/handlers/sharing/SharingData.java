package com.lanmetra.thechurchapp.handlers.sharing;

import java.net.URL;

/**
 * A null or empty buyUrl, emailBody or twitterPost hides its button in SharingView.
 */
public class SharingData
{
	public URL buyUrl;
	public URL twitterUrl;
	public String twitterPost;
	public String emailBody;
	public String emailSubject;
}
