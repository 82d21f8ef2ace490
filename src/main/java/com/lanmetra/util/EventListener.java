/*
 * Callback for named events, optionally carrying a data object.
 */
package com.lanmetra.util;

public interface EventListener{
    void onEvent(String event);
    void onEventWithData(final String event, final Object data);
}
