/*
 * Checks Playlist and its helpers without running any service: building a playlist from resource
 * arrays, index movement under each repeat mode and under shuffle, AudioItem parcelling and
 * by-value comparison, DateParser and duration parsing, and the ProgressTimer blink callback.
 * fromArrays builds the same three-item playlist for podcast 16289 each time, varying only repeat
 * and shuffle, so the index assertions can rely on a fixed size of three.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest
{
    /**
     * Only repeat and shuffle change between calls; the episode activity is given as a full class
     * name.
     */
    private static Playlist fromArrays(RepeatMode repeat, ShuffleMode shuffle)
    {
        Context context = RuntimeEnvironment.getApplication();
        return new PlaylistExpander(context)
                .setFolder("Podcast16289/podcast_playlist_538926_454869_16289")
                .setTracks(context, R.array.Podcast16289_track_files, R.array.Podcast16289_track_titles,
                        R.array.Podcast16289_track_descriptions, R.array.Podcast16289_track_types)
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(shuffle)
                .setRepeatMode(repeat)
                .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289_Episode")
                .build();
    }

    @Test
    public void screenBuilderTakesTheArraysAndTheirTypes()
    {
        Context context = RuntimeEnvironment.getApplication();
        // isExpandable answers from the type and file arrays alone, before any playlist is built.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast16289_track_types, R.array.Podcast16289_track_files));

        Playlist playlist = fromArrays(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        assertEquals(3, playlist.size());
        assertEquals("Podcast16289/podcast_playlist_538926_454869_16289", playlist.getFolder());
        // The activity tag is the last segment of the full class name passed to
        // setEpisodeActivity.
        assertEquals("Podcast16289_Episode", playlist.getActivityTag());
        AudioItem asset = playlist.getItem(0);
        // Item 0 is an embedded asset that cannot be downloaded; item 1 is remote, downloadable
        // and neither local nor embedded.
        assertTrue(asset.isAsset() && asset.isEmbedded() && !asset.isDownloadable());
        assertEquals("intro.mp3", asset.getUri());
        AudioItem remote = playlist.getItem(1);
        assertTrue(remote.isDownloadable() && !remote.isLocal() && !remote.isEmbedded());
        // An unexpanded feed entry has nothing to play.
        assertTrue(playlist.getItem(2).isUnavailable());
        // An index past the end yields null rather than an exception, and a new playlist starts at
        // index -1 with nothing selected.
        assertNull(playlist.getItem(3));
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        // Repeat OFF: an automatic advance off the last item (index 2) ends at -1, while a manual
        // advance wraps to 0 and previous at 0 stays at 0.
        Playlist off = fromArrays(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(2);
        off.next(AdvanceMode.AUTOMATIC);
        assertEquals(-1, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.next(AdvanceMode.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // ONE_TRACK repeats only on automatic advance; a manual next still moves from 1 to 2.
        Playlist one = fromArrays(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        one.next(AdvanceMode.AUTOMATIC);
        assertEquals(1, one.getCurrentIndex());
        one.next(AdvanceMode.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: automatic next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        Playlist all = fromArrays(RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        all.next(AdvanceMode.AUTOMATIC);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrack()
    {
        // Twenty automatic steps with repeat OFF: each lands on a valid index that differs from
        // the one before, so shuffle never ends the list or repeats in place here.
        Playlist playlist = fromArrays(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        playlist.setCurrentIndex(1);
        for (int i = 0; i < 20; i++)
        {
            int before = playlist.getCurrentIndex();
            playlist.next(AdvanceMode.AUTOMATIC);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void itemsTravelAsParcelsAndCompareByValue()
    {
        AudioItem item = new AudioItem("http://localhost:8765/audio/track2.mp3", "Episode 1", "First",
                "Stub host", "Podcast 16290", "Tue, 10 Jun 2014 04:00:00 GMT", 65, TrackType.REMOTE);
        // The parcel is rewound before reading, since writing leaves its position at the end, and
        // recycled once the copy is made.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The static and instance forms of isSameItem both compare by value, so the parcelled copy
        // matches and an empty item does not.
        assertTrue(AudioItem.isSameItem(item, copy));
        assertFalse(copy.isSameItem(AudioItem.empty()));
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        tracks.add(item);
        Playlist playlist = new PlaylistExpander("id", "name").withTracks(tracks).build();
        // indexOf finds the separate copy at 0, so the lookup compares by value rather than by
        // identity.
        assertEquals(0, playlist.indexOf(copy));
        assertEquals(0, playlist.indexOfUri("http://localhost:8765/audio/track2.mp3"));
    }

    @Test
    public void dateParserReadsFeedDatesAndYears()
    {
        // Three spellings of one instant parse to the same millisecond value, a bare year also
        // parses, and unreadable text gives null.
        assertEquals(1402372800000L, DateParser.parse("Tue, 10 Jun 2014 04:00:00 GMT").getTime());
        assertEquals(1402372800000L, DateParser.parse("Tue, 10 Jun 2014 04:00:00 +0000").getTime());
        assertEquals(1402372800000L, DateParser.parse("2014-06-10T04:00:00Z").getTime());
        assertEquals(1388534400000L, DateParser.parse("2014").getTime());
        assertNull(DateParser.parse("soon"));
        // Minutes and seconds: 1 × 60 + 5 = 65; hours too: 1 × 3600 + 2 × 60 + 3 = 3723.
        assertEquals(65, PlaylistExpander.parseDuration("1:05"));
        assertEquals(3723, PlaylistExpander.parseDuration("1:02:03"));
    }

    @Test
    public void timerBlinksUntilStopped()
    {
        final List<Boolean> blinks = new ArrayList<Boolean>();
        ProgressTimer timer = new ProgressTimer(new ProgressTimer.ICallback()
        {
            @Override
            public void onBlink(boolean on)
            {
                blinks.add(on);
            }
        });
        timer.start();
        // After 1100 ms of looper time three blinks have fired, the first turning on and the
        // second turning off.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertEquals(3, blinks.size());
        assertEquals(Boolean.TRUE, blinks.get(0));
        assertEquals(Boolean.FALSE, blinks.get(1));
        timer.stop();
        // Stopping leaves the time view shown.
        assertEquals(Boolean.FALSE, blinks.get(blinks.size() - 1));
        // Once stopped, a further 2000 ms of idling adds no blinks, so stop removes what the timer
        // had pending.
        int count = blinks.size();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        assertEquals(count, blinks.size());
    }
}
