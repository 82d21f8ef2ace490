package com.lanmetra.thechurchapp.res;

import com.lanmetra.thechurchapp.life360church.R;

/**
 * The attributes a DotIndicator reads from its layout: dot width, height and margin, select and
 * deselect animators, selected and unselected drawables (indexes 0 to 6).
 */
public class DotIndicatorStyleable {
	public static final int[] DotIndicator = R.styleable.DotIndicator;
}
