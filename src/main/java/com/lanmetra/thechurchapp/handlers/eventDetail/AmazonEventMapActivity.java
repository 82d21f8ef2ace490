/*
 * Event detail activity that creates an EventDetailView for its handler the first time content
 * loads.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;

public class AmazonEventMapActivity extends HandlerActivity
{			
	@Override
	protected void onBeforeContentLoad()
	{
		if(contentView == null)
			contentView = new EventDetailView((EventDetailHandler)handler, this);
	}
}
