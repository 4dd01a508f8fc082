/*
 * Tests the MediaQueries read helpers against a media library built in a temporary folder on a
 * Robolectric application context. Each test first builds its library through TestMedia, then
 * checks both the contents and the order of the songs, albums, artists, playlists and recent
 * tracks that come back. The playlist test also adds its own playlist rows through the context's
 * content resolver, so the queries read the same store that the test writes.
 */
package com.zendetor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.zendetor.musicplayer.CustomClass.MediaItem;
import com.zendetor.musicplayer.CustomClass.Playlist;
import com.zendetor.musicplayer.CustomClass.QueueEntry;
import com.zendetor.musicplayer.CustomClass.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class MediaQueriesTest {
    /**
     * JUnit gives each test its own empty root folder and deletes it afterwards, so no files carry
     * over from one test to the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each row lists a title, an artist, an album, a number and a year; Miles has three songs on
     * two albums and Coltrane has one.
     */
    private void fourSongs() throws Exception {
        TestMedia.library(folder.getRoot(),
                new String[]{"Blue", "Miles", "Kind", "2", "1959"},
                new String[]{"All Blues", "Miles", "Kind", "1", "1959"},
                new String[]{"Naima", "Coltrane", "Giant", "3", "1960"},
                new String[]{"Cool", "Miles", "Birth", "1", "1957"});
    }

    /**
     * Maps each item in list order, so comparing the result with List.of checks the order as well
     * as the names.
     */
    private static <T> List<String> names(List<T> items, Function<T, String> name) {
        List<String> names = new ArrayList<>();
        for (T item : items) names.add(name.apply(item));
        return names;
    }

    private static List<String> titles(List<Track> tracks) {
        return names(tracks, Track::getTitle);
    }

    @Test
    public void songsAlbumsAndArtistsComeFromTheScannedFiles() throws Exception {
        fourSongs();
        // Ascending puts "All Blues" before "Blue" because the shorter title "Blue" sorts after
        // the space in "All Blues".
        assertEquals(List.of("All Blues", "Blue", "Cool", "Naima"), titles(MediaQueries.querySongs(context, "title ASC")));
        assertEquals(List.of("Naima", "Cool", "Blue", "All Blues"), titles(MediaQueries.querySongs(context, "title DESC")));
        Track naima = MediaQueries.querySongs(context, null).stream()
                .filter(t -> t.getTitle().equals("Naima")).findFirst().get();
        assertEquals("Coltrane", naima.getArtist());
        assertEquals("Giant", naima.getAlbum());
        assertEquals(TestMedia.SONG_MILLIS, naima.getDuration());
        assertEquals(new File(folder.getRoot(), "03-Naima.wav").getAbsolutePath(), naima.getPath());

        List<MediaItem> albums = MediaQueries.queryAlbums(context, "album ASC");
        // The artists list on the next line runs parallel to this album order: Birth and Kind by
        // Miles, Giant by Coltrane.
        assertEquals(List.of("Birth", "Giant", "Kind"), names(albums, MediaItem::getTitle));
        assertEquals(List.of("Miles", "Coltrane", "Miles"), names(albums, MediaItem::getArtist));
        // Traced by year, the order is Giant (1960), then Kind (1959), then Birth (1957).
        assertEquals(List.of("Giant", "Kind", "Birth"), names(MediaQueries.queryAlbums(context, "maxyear DESC"), MediaItem::getTitle));
        // Index 2 of the ascending album list is Kind, which holds only All Blues and Blue.
        long kind = albums.get(2).getAlbumId();
        assertEquals(List.of("All Blues", "Blue"), titles(MediaQueries.querySongsByAlbum(context, kind)));

        List<QueueEntry> artists = MediaQueries.queryArtists(context);
        assertEquals(List.of("Coltrane", "Miles"), names(artists, QueueEntry::getName));
        // Index 1 is Miles, with three tracks (Blue, All Blues, Cool) on two albums (Kind, Birth).
        assertEquals(3, artists.get(1).getTrackCount());
        assertEquals(2, artists.get(1).getAlbumCount());
        assertEquals(1, artists.get(0).getAlbumCount());
        long miles = artists.get(1).getId();
        List<Track> milesSongs = MediaQueries.querySongsByArtist(context, miles);
        assertEquals(List.of("All Blues", "Blue", "Cool"), titles(milesSongs));
        assertEquals(kind, milesSongs.get(0).getAlbumId());
        assertEquals(miles, milesSongs.get(0).getArtistId());
        assertEquals(List.of("Birth", "Kind"), names(MediaQueries.queryAlbumsByArtist(context, miles), MediaItem::getTitle));

        Track found = MediaQueries.findSongByPath(context, naima.getPath());
        assertEquals(naima.getId(), found.getId());
        assertEquals("Naima", found.getTitle());
        // A path that has no file in the library gives null rather than an exception.
        assertNull(MediaQueries.findSongByPath(context, folder.getRoot() + "/missing.wav"));
    }

    @Test
    public void playlistsGiveTheirSizesAndMembersInPlayOrder() throws Exception {
        fourSongs();
        List<Track> songs = MediaQueries.querySongs(context, "title ASC");
        ContentResolver resolver = context.getContentResolver();
        long road = playlist(resolver, "Road");
        long empty = playlist(resolver, "Empty");
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", road);
        int[] order = {3, 1, 2}; // Naima, Blue, Cool; Blue twice
        // Indexes into the title-sorted list: 3 is Naima with play order 3, 1 is Blue with 2, and
        // 2 is Cool with 1; Blue is then added again with 10, so the expected play order is Cool,
        // Blue, Naima, Blue.
        for (int i = 0; i < order.length; i++) addMember(resolver, members, songs.get(order[i]).getId(), order.length - i);
        addMember(resolver, members, songs.get(1).getId(), 10);

        List<Playlist> playlists = MediaQueries.queryPlaylists(context);
        // Empty comes back before Road, and its count of zero shows that a playlist with no
        // members is still listed.
        assertEquals(List.of("Empty", "Road"), names(playlists, Playlist::getName));
        assertEquals(empty, playlists.get(0).getId());
        assertEquals(0, playlists.get(0).getTrackCount());
        // The count is 4, not 3, because the repeated Blue counts as a second member.
        assertEquals(4, playlists.get(1).getTrackCount());

        List<Track> inRoad = MediaQueries.querySongsInPlaylist(context, road);
        assertEquals(List.of("Cool", "Blue", "Naima", "Blue"), titles(inRoad));
        // The Blue found in the playlist must equal the Blue from the plain song query, with the
        // same album details.
        assertEquals(songs.get(1), inRoad.get(1));
        assertEquals("Kind", inRoad.get(1).getAlbum());
        assertEquals(songs.get(1).getAlbumId(), inRoad.get(1).getAlbumId());
        // Both Blue rows point to the same audio id, so only the playlist entry id tells them
        // apart.
        assertTrue(inRoad.get(1).getPlaylistEntryId() != inRoad.get(3).getPlaylistEntryId());
        assertTrue(MediaQueries.querySongsInPlaylist(context, empty).isEmpty());
    }

    /**
     * Inserts a playlist row and returns the id parsed from the URI that the insert returns.
     */
    private static long playlist(ContentResolver resolver, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        return ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
    }

    /**
     * A member row links one audio id to the playlist at the given play order.
     */
    private static void addMember(ContentResolver resolver, Uri members, long audioId, int playOrder) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
        resolver.insert(members, values);
    }

    @Test
    public void recentlyAddedKeepsTheLastWeeksFiles() throws Exception {
        File old = TestMedia.writeSong(folder.newFile("old.wav"), null, "Old", "A", "X");
        TestMedia.writeSong(folder.newFile("new.wav"), null, "New", "A", "X");
        // Moves old.wav eight days into the past, which puts it outside the one-week window;
        // new.wav keeps its current time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000));
        TestMedia.library(folder.getRoot());
        // Both files are still songs, so only the recent query leaves the old one out.
        assertEquals(2, MediaQueries.querySongs(context, null).size());
        assertEquals(List.of("New"), titles(MediaQueries.queryRecentlyAdded(context)));
    }

    @Test
    public void anEmptyLibraryGivesEmptyLists() throws Exception {
        TestMedia.library(folder.getRoot());
        assertTrue(MediaQueries.querySongs(context, "title ASC").isEmpty());
        assertTrue(MediaQueries.queryAlbums(context, null).isEmpty());
        assertTrue(MediaQueries.queryArtists(context).isEmpty());
        assertTrue(MediaQueries.queryPlaylists(context).isEmpty());
        assertTrue(MediaQueries.queryRecentlyAdded(context).isEmpty());
        // With no rows at all, an artist id still gives an empty list, and a null path on the next
        // line gives null.
        assertTrue(MediaQueries.querySongsByArtist(context, 1).isEmpty());
        assertNull(MediaQueries.findSongByPath(context, null));
    }
}
