/*
 * Exposes a list of items whose element type is left open.
 */
package com.lanmetra.thechurchapp.api;

import java.util.List;

public interface ItemsProvider {
	public List<?> getItems();
}
