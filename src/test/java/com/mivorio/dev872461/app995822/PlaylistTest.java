/*
 * Checks Playlist's building and ordering. One test serves an RSS document from a local HttpServer
 * through SystemHost and builds a playlist with an asset and two feed entries. It checks that the
 * reachable feed is replaced by its episodes with enclosures and that the unreachable one adds
 * nothing. It also checks isExpandable against two sets of resource arrays. The other test
 * shuffles six tracks and switches back to sequential order to check which index then points at
 * the current track.
 */
package com.mivorio.dev872461.app995822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void aFeedEntryExpandsIntoItsEpisodes() throws Exception {
        // Three items, of which only two have an enclosure; "Notes" has none and is expected to
        // add no track.
        final byte[] rss = ("<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
                + "<item><title>Episode 2</title><description>New</description><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Notes</title></item>"
                + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        SystemHost host = new SystemHost();
        // SystemHost also moves java.io.tmpdir to the app's cache folder; the finally block's stop
        // restores it and shuts the server down.
        host.serve("/feed.xml", exchange -> SystemHost.send(exchange, "application/rss+xml", rss));
        try {
            String feed = host.url("/feed.xml");
            // Port 1 on localhost is expected to refuse the connection, which makes the "Gone"
            // feed unreachable.
            Playlist playlist = new Playlist.PlaylistBuilder("Audio553075/playlist_3", "Audio 3")
                    .addTracks(new String[]{"intro.ogg", feed, "http://127.0.0.1:1/missing.xml"},
                            new String[]{"Intro", "Show", "Gone"}, new String[]{"", "", ""},
                            new String[]{"asset", "feed", "feed"}).build();

            // The unreachable feed adds nothing; the other brings its two episodes.
            assertEquals(3, playlist.size());
            // The episodes keep the feed's order, so "Episode 2" comes straight after the intro at
            // index 1.
            assertEquals("Episode 2", playlist.getItem(1).title);
            assertEquals("New", playlist.getItem(1).description);
            assertTrue(playlist.getItem(2).isCacheable());
            // The episode's URI is its enclosure URL, not the feed URL.
            assertEquals("http://127.0.0.1/1.mp3", playlist.getItemUri(2));
        } finally {
            host.stop();
        }
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio553075_track_types, R.array.Audio553075_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio553065_track_types, R.array.Audio553065_track_files));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndSequentialRestoresTheOrder() {
        String[] files = {"a", "b", "c", "d", "e", "f"};
        // The same array serves as URIs, titles and descriptions; the track types are null.
        Playlist playlist = new Playlist.PlaylistBuilder("x/y", "t").addTracks(files, files, files, null).build();
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Current index 3 holds "d", and shuffling moves the current track to the front, so index
        // 0 holds "d".
        playlist.shuffle();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("d", playlist.getCurrentItem().uri);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        String second = playlist.getCurrentItem().uri;

        // In sequential order the index maps back to the original list. For example, if the second
        // track played was "c", the current index becomes 'c' − 'a' = 2.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(second, playlist.getItemUri(playlist.getCurrentIndex()));
        assertEquals("a", playlist.getItemUri(0));
        assertEquals(second.charAt(0) - 'a', playlist.getCurrentIndex());
    }
}
