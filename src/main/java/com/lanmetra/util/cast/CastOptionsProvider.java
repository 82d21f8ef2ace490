/*
 * Supplies the Cast framework with its options when it asks for them. Each call builds three
 * builders in a chain: notification options carrying rewind, play/pause toggle and stop-casting
 * actions feed the media options. Those media options, together with the receiver application id,
 * then feed the final cast options. CastActivity's class name is passed to both the notification
 * and the media builders.
 */
package com.lanmetra.util.cast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.lanmetra.thechurchapp.CastActivity;
import com.lanmetra.util.StringUtils;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {

        // No custom receiver id (the literal empty string) means the default media receiver.
        String app_id = StringUtils.isNullOrEmpty("") ?
                CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID : "";

        // The three actions are paired with the indices 0, 1 and 2, one per action in list order.
        // The CastActivity class name and the 15000 value are also given to this builder.
        NotificationOptions options = new NotificationOptions.Builder()
                .a(Arrays.asList(MediaIntentReceiver.ACTION_REWIND, MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK, MediaIntentReceiver.ACTION_STOP_CASTING), new int[]{0, 1, 2})
                .a(CastActivity.class.getName())
                .a(15000L)
                .a();

        // The notification options must be built before this builder, because they are passed into
        // it here.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .a(CastActivity.class.getName())
                .a(options)
                .a();

        // The true flag and the receiver id chosen above are the only other inputs; the media
        // options from the previous step go in first.
        return new CastOptions.Builder()
                .a(mediaOptions)
                .a(true)
                .a(app_id)
                .a();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here adds no session providers beyond what the options above configure.
        return null;
    }
}
