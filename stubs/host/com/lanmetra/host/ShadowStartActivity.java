/*
 * Host stand-in: the system's part in starting an activity. Android marshals the intent through a Parcel when the app
 * calls startActivity, so the new activity gets the extras as they were at the call; Robolectric keeps the caller's
 * own objects. This shadow of Instrumentation (named in robolectric.properties) hands on a marshalled copy.
 */
package com.lanmetra.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class ShadowStartActivity extends ShadowInstrumentation
{
	@Implementation
	@Override
	protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options)
	{
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		copy.setExtrasClassLoader(who.getClassLoader());
		return super.execStartActivity(who, contextThread, token, target, copy, requestCode, options);
	}
}
