package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The track list as a screen sets it up: the adapter on a RecyclerView in a running activity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTracksMarkTheCurrentOneAndReachTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.path = "Audio571582/playlist_0";
        Playlist playlist = builder.addTracks(new String[] {"chime.ogg", "hello.ogg", "http://stream.example.invalid/live"},
                new String[] {"Chime", "Hello", "Live"}, new String[] {"A chime", "A greeting", "Radio"},
                new String[] {"asset", "asset", "stream"}).build();
        playlist.setCurrentIndex(1);
        final List<String> calls = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.TrackClickListener() {
            @Override
            public void onTrackSelected(int position) {
                calls.add("selected " + position);
            }
        }, new PlaylistAdapter.TrackMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio571582);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        list.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);

        assertEquals(3, list.getChildCount());
        assertEquals(1, list.getItemDecorationCount());
        View current = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Hello", ((TextView) current.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A greeting", ((TextView) current.findViewById(R.id.row_description)).getText().toString());
        assertTrue(current.isActivated());
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isActivated());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        current.performLongClick();
        assertEquals("[selected 2, menu 1]", calls.toString());

        list.setAdapter(null);
        assertEquals(0, list.getItemDecorationCount());
    }
}
