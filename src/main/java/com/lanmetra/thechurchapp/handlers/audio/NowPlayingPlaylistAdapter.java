package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ViewUtil;

import java.util.List;

/** Adapter for now playing playlist. */
public class NowPlayingPlaylistAdapter extends ArrayAdapter<AudioTrack> {

    /** Layout for items. */
    private static final int LAYOUT = R.layout.now_playing_playlist_row;

    /** ID for track title. */
    private static final int TRACK_TITLE = R.id.row_track_title;

    /** ID for track number. */
    private static final int TRACK_NUMBER = R.id.row_track_number;

    /** ID for playing indicator. */
    private static final int PLAYING_INDICATOR = R.id.row_playing_indicator;

    /** Hash value for comparing data source. */
    private int dataSourceHash = 0;

    /**
     * Constructor.
     *
     * @param context
     *            Context creating the adapter
     * @param objects
     *            List of objects supplied to adapter
     */
    public NowPlayingPlaylistAdapter(Context context, List<AudioTrack> objects) {
        super(context, LAYOUT, objects);
        // The hash of the list at construction is stored, so later changes to the list's contents
        // no longer match this value.
        dataSourceHash = objects.hashCode();
    }

    /**
     * Compares a stored hash value with a supplied value.
     *
     * @param dataSourceHashCode
     *            Value to compare
     *
     * @return True if the values are equal
     */
    public boolean dataSourceMatchesHash(int dataSourceHashCode) {
        // This compares against the hash taken at construction, not against the list's current
        // contents.
        return dataSourceHashCode == dataSourceHash;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AudioTrack track = getItem(position);
        if (convertView == null) convertView = ViewUtil.inflateLayout(LAYOUT, null, getContext());

        AudioPlayer player = AudioPlayer.getInstance();
        // The indicator shows on the row whose adapter position equals the player's playlist
        // position, so the list must be in playlist order.
        int playingIndex = player.getPlaylistPosition();

        // Track numbers are shown 1-based: position 0 displays "1".
        ViewUtil.setTextById(convertView, TRACK_NUMBER, Integer.toString(position + 1), false);
        ViewUtil.setTextById(convertView, TRACK_TITLE, track.title, false);
        ViewUtil.setViewVisible(convertView.findViewById(PLAYING_INDICATOR), position == playingIndex);
        return convertView;
    }
}
