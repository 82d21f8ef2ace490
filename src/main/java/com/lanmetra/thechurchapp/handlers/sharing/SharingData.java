package com.lanmetra.thechurchapp.handlers.sharing;

import java.net.URL;

/**
 * A null or empty buyUrl, emailAddress or status hides its button in SharingView.
 */
public class SharingData
{
	public URL buyUrl;
	public URL shareUrl;
	public String status;
	public String emailAddress;
	public String emailSubject;
}
