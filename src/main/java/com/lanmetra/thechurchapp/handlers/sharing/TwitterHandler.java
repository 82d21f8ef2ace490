/*
 * Carries a tweet's status text and optional URL into TwitterActivity as a parcel, and picks the
 * screen to show: the login fragment until authenticated is set, then the tweet fragment.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class TwitterHandler extends NavigationHandler
{
	protected HandlerFragment fragment = null;

	public String url = null;
	public String status = null;

	private boolean authenticated = false;

	@Override
	public HandlerFragment getFragment()
	{
		// The fragment is built once and cached; a later setAuthenticated does not replace it on
		// this instance, only on a copy read from a parcel, since the fragment is not written to
		// the parcel here.
		if (fragment == null)
		{
			if (authenticated)
			{
				fragment = new TwitterTweetFragment(this);

			}
			else
			{
				fragment = new TwitterLoginFragment(this);
			}
		}

		return fragment;
	}

	@Override
	public Intent getIntent(Context context)
	{
		Intent intent = new Intent(context, TwitterActivity.class);
		intent.putExtra("keyHandlerParcel", this);
		return intent;
	}

	@Override
	public boolean loadData()
	{
		return true;
	}

	@Override
	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);

		url = in.readString();
		status = in.readString();

		authenticated = in.readByte() == 1 ? true : false;
	}

	public void setAuthenticated(boolean authenticated)
	{
		this.authenticated = authenticated;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);

		out.writeString(url);
		out.writeString(status);

		out.writeByte((byte) (authenticated ? 1 : 0));
	}
}
