/*
 * Holds the settings of an authentication screen, filled in by AuthenticationParser: the service
 * URL, the success target as a handler name plus link, and an optional banner with image, handler
 * type and link. It hands out one cached AuthenticationFragment and builds fresh
 * NavigationHandlers from the stored strings when asked.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class AuthenticationHandler extends NavigationHandler {

	private String authHandlerName;
	private String authServiceURL;
	private String bannerHandlerType;
	private String bannerHandlerURL;
	private String bannerImageURL;
	private String handlerURL;
	
	/**
	 * Created lazily by getFragment and then reused, so every caller gets the same fragment bound
	 * to this handler.
	 */
	protected HandlerFragment fragment = null;
	
	public AuthenticationHandler() {
		super();
		type = HandlerType.Authentication;
	}

	public String getAuthHandlerName() {
		return authHandlerName;
	}
	
	public String getAuthServiceURL() {
		return authServiceURL;
	}
	
	/**
	 * Builds a new handler on every call from the text of the handler and link elements directly
	 * under data.
	 */
	public NavigationHandler getAuthenticationSuccessHandler() {
		return NavigationHandler.CreateHandler(authHandlerName, handlerURL);
	}

	public NavigationHandler getBannerHandler() {
		return NavigationHandler.CreateHandler(bannerHandlerType, bannerHandlerURL);
	}
	
	public String getBannerImageURL() {
		return bannerImageURL;
	}
	
	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new AuthenticationFragment(this);
		}
		return fragment;
	}
	
	public String getHandlerURL() {
		return handlerURL;
	}

	@Override 
	public ContentParser getParser() { 
		return new AuthenticationParser(); 
	}
	
	/**
	 * False for null or empty, so a missing or blank image element leaves the banner hidden.
	 */
	public boolean hasBannerImage() {
		return (bannerImageURL != null) && (!bannerImageURL.equals(""));
	}
	
	public void setAuthHandlerName(String authHandlerName) {
		this.authHandlerName = authHandlerName;
	}

	public void setAuthServiceURL(String authServiceURL) {
		this.authServiceURL = authServiceURL;
	}

	public void setBannerHandlerType(String bannerHandlerType) {
		this.bannerHandlerType = bannerHandlerType;
	}

	public void setBannerHandlerURL(String bannerHandlerURL) {
		this.bannerHandlerURL = bannerHandlerURL;
	}

	public void setBannerImageURL(String bannerImageURL) {
		this.bannerImageURL = bannerImageURL;
	}

	public void setHandlerURL(String handlerURL) {
		this.handlerURL = handlerURL;
	}
	
}
