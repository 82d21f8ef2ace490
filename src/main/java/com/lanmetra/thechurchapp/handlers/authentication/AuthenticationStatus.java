/*
 * Lists the sign-in outcomes, each tied to a text value that toString returns and fromString
 * matches.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

public enum AuthenticationStatus {
	ACCEPTED("accepted"),
	REJECTED("rejected"),
	REJECTED_WITH_ACTION("rejected with fix");

	private final String value;
	
    private AuthenticationStatus(String s) { 
    	value = s; 
    }
    
    public static AuthenticationStatus fromString(String text) {
    	// Null, or text matching no value exactly and case-sensitively, gives REJECTED; e.g.
    	// "rejected with fix" gives REJECTED_WITH_ACTION, but "Accepted" gives REJECTED.
    	AuthenticationStatus result = getDefault();
    	
    	if (text != null) {
    		for (AuthenticationStatus status : AuthenticationStatus.values()) {
    			if (status.value.equals(text)) {
    				result = status;
    				break;
    			}
    		}
    	}
    	
    	return result;
    }
    
    public static AuthenticationStatus getDefault() {
    	return REJECTED;
    }
    
    public String toString() {
    	return this.value;
    }
}
