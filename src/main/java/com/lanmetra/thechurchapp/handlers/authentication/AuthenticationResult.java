/*
 * Holds a parsed sign-in reply: a status, an optional message and an optional fix link.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

public class AuthenticationResult {

	/**
	 * Starts as REJECTED, so a reply with no recognised element counts as a rejection.
	 */
	private AuthenticationStatus status = AuthenticationStatus.getDefault();
	private String link;
	private String message;
	
	public AuthenticationStatus getStatus() {
		return status;
	}
	
	public void setStatus(AuthenticationStatus status) {
		this.status = status;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return this.link;
	}

	public void setLinkName(String linkname) {
		// the link name is ignored
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
