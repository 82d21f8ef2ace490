// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.SessionProvider (not served): a
// provider of sessions other than cast sessions; the app names the type only.
package com.google.android.gms.cast.framework;

/**
 * The class is empty here, while the Cast framework's SessionProvider declares createSession and
 * isSessionRecoverable.
 */
public abstract class SessionProvider
{
}
