// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.SessionManagerListener (not served):
// session lifecycle callbacks, with the obfuscated names the app implements.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T>
{
	/** starting */
	void a(T session);

	/** started */
	void a(T session, String sessionId);

	/** error */
	void a(T session, int error);

	/** ending */
	void b(T session);

	/** resuming */
	void b(T session, String sessionId);

	/** start failed */
	void b(T session, int error);

	/** resume failed */
	void c(T session, int error);

	/** ended or suspended */
	void d(T session, int reason);

	void onSessionResumed(T session, boolean wasSuspended);
}
