/*
 * Lists three modes, None, Cast and Local, as a plain enum with no behavior.
 */
package com.lanmetra.util;

public enum CastMode {
	None,
	Cast,
	Local
}
