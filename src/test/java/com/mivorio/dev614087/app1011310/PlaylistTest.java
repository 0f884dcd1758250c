/*
 * Checks Playlist's moves between tracks under each repeat and play mode, the shuffled order, and
 * how playlists and AudioItems compare, all without services or files. Every playlist comes from
 * generated remote tracks, so only the id and the track count differ between them.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Track i uses the URL ".../i.mp3" as its file, title and description. Playlists with equal
     * ids and sizes therefore hold equal tracks.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://files.example.invalid/" + i + ".mp3";
            types[i] = "remote";
        }
        return new Playlist.PlaylistBuilder(id, "Test").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("a", 3);
        assertEquals(0, list.getCurrentIndex());
        // Under the default repeat mode, previous at index 0 and next at the last index both
        // return false and leave the index unchanged.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK repeats only on COMPLETED. A MANUAL next moves on but still stops at the end,
        // and previous still steps back.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());

        // From index -1, next lands on 0. An empty list has nowhere to go.
        list.setCurrentIndex(-1);
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertFalse(playlist("empty", 0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = playlist("a", 8);
        list.setCurrentIndex(5);
        list.playMode = Playlist.PlayMode.SHUFFLE;
        // The shuffled order starts at the current index, so the first track played is still 5.
        list.shuffle();
        int[] played = new int[8];
        Set<Integer> seen = new HashSet<>();
        played[0] = list.getCurrentIndex();
        for (int i = 1; i < 8; i++) {
            assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
            played[i] = list.getCurrentIndex();
        }
        for (int index : played) {
            seen.add(index);
        }
        assertEquals(5, played[0]);
        assertEquals(8, seen.size());
        // Without repeat, the shuffled order ends after eight tracks. previous then follows that
        // order back, not the list order.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(list.previous());
        assertEquals(played[6], list.getCurrentIndex());

        // ALL_TRACKS wraps from the last shuffled track to the first, which is 5, and previous
        // returns across the wrap.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(played[7]);
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(played[7], list.getCurrentIndex());

        // Back in sequence, the list order holds again.
        list.playMode = Playlist.PlayMode.SEQUENTIAL;
        list.setCurrentIndex(3);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, list.getCurrentIndex());
    }

    @Test
    public void playlistsAndTracksCompareAsTheScreensNeed() {
        Playlist list = playlist("a", 3);
        Playlist longer = playlist("a", 4);
        // isSamePlaylist compares only the id, while matches also compares the tracks, so sizes 3
        // and 4 with id "a" differ.
        assertTrue(list.isSamePlaylist(longer));
        assertFalse(list.matches(longer));
        assertTrue(list.matches(playlist("a", 3)));
        assertFalse(list.matches(playlist("b", 3)));

        AudioItem third = longer.getItem(2);
        // A track found through another playlist is located by its contents, at index 2 both by
        // item and by URL.
        assertEquals(2, list.indexOf(third));
        assertEquals(2, list.indexOfUri(third.url));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(third, null));
        assertFalse(third.isSameTrack(AudioItem.empty()));

        // The artist is set after building, so the round trip shows that the parcel carries it
        // too.
        Parcel parcel = Parcel.obtain();
        third.artist = "Someone";
        third.writeToParcel(parcel, 0);
        // The write left the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameTrack(third));
        assertEquals("Someone", copy.artist);
    }
}
