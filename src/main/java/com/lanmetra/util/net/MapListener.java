/*
 * Callback base for JsonResolver results; onResult does nothing unless overridden.
 */
package com.lanmetra.util.net;

import java.util.List;
import java.util.Map;

public class MapListener {
    public void onResult(Map<String, List<String>> map){

    }
}
