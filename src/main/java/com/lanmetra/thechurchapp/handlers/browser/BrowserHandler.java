/*
 * A navigation handler for web content that carries a content URI, a browser style and a flag for
 * browser controls, read from Gson and from parcels. With the internal style it opens
 * BrowserActivity and hosts a single BrowserFragment created on first use. With the external style
 * or the ExternalBrowser type it returns a VIEW intent for the URI, with an http scheme applied by
 * NetUtil. loadData treats a set URI as already downloaded and passes it straight to the fragment.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

public class BrowserHandler extends NavigationHandler {
	private static final String TAG = "BrowserHandler";
	public enum BrowserStyle {
        @SerializedName("internal") Internal,
        @SerializedName("external") External

    }

    protected HandlerFragment fragment = null;

	@Expose
	@SerializedName("contentUrl")
	public Uri contentUri;

	@Expose(serialize = false)
	@SerializedName("actionSheet")
	public SharingData sharingData = null;

	@Expose
	protected BrowserStyle style = BrowserStyle.Internal;

	@Expose
	public boolean showBrowserControls;

    public Uri getContentUri() {
        return this.contentUri;
    }

    @Override
    public HandlerFragment getFragment() {
        // Created once and only for the internal style; the external style returns null here.
        if (this.fragment == null && this.style == BrowserStyle.Internal) {
            this.fragment = new BrowserFragment(this);
        }

        return this.fragment;
    }

	@Override
	public Intent getIntent(final Context context) {
		Intent intent = null;
		if (this.style == BrowserStyle.External || this.type == HandlerType.ExternalBrowser) {
			// Without a URI the external branch returns a null intent.
			if (this.getContentUri() != null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(NetUtil.withHttpScheme(this.getContentUri()));
			}
		} else {
			intent = super.getIntent(context);
			intent.setClass(context, BrowserActivity.class);
		}
		return intent;
	}

	@Override
	public boolean loadData() {
		boolean loadingSync = true;
		// A set URI needs no download; the fragment is initialized only while attached to an
		// activity, because initializeContent reads the activity's intent.
		if (this.getContentUri() != null) {
			this.dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;
			if (this.fragment != null) {
				this.fragment.showLoading();
				if (this.fragment.getActivity() != null)
					this.fragment.initializeContent();
			}
		} else  {
			loadingSync = super.loadData();
		}
		return loadingSync;
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.contentUri = StringUtils.toUri("BrowserHandler", in.readString());
		// The order must mirror writeToParcel: URI string, style name, flag. The style is stored
		// by name, so renaming a BrowserStyle constant breaks parcels written before the rename.
		this.style = Enum.valueOf(BrowserStyle.class, in.readString());
		this.showBrowserControls = in.readInt() > 0;		
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(this.contentUri != null ? this.contentUri.toString() : null);
		out.writeString(this.style.name());
		out.writeInt(this.showBrowserControls ? 1 : 0);
	}	
	

}
