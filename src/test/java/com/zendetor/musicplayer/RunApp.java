/*
 * Runs the whole app once under Robolectric and saves a picture of its main screen. It builds a
 * song library, either three generated songs or the audio already in a given folder, and gives
 * ShadowMediaPlayer each song's real length. It then binds the playback service, starts
 * MainActivity, taps the first track and draws the decor view into a PNG. Order matters: the
 * library must exist before giveMediaInfo reads it, the service must be bound before the
 * activity's browser connects, and the activity's helper is routed only after the first idle, once
 * it holds a controller.
 */
package com.zendetor.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.tracks.FileBrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start (README): the host's part. Robolectric launches MainActivity with the media-store
 * stand-in filled from the audio files of -Dmusic.dir (three demo songs when it is not given), the
 * playback service bound and ShadowMediaPlayer given the files' lengths, plays the first song and
 * writes a PNG of the main screen to the path it prints. Run by {@code mvn -B test -Prun
 * -Dmusic.dir=/path/to/music} (its name matches no surefire include, so the test command skips it);
 * -Dqualifiers=w411dp-h891dp-xhdpi sets the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "");
        // An empty property keeps Robolectric's default device; any value, e.g.
        // w411dp-h891dp-xhdpi, replaces the qualifiers before the activity is built, which sets
        // the decor view's size and so the PNG's size.
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        File out = new File(System.getProperty("run.dir", "target/run"));
        String musicDir = System.getProperty("music.dir", "");
        // A given folder is made absolute, so the folder the store scans and the path handed to
        // FileBrowserFragment are the same file.
        File music = musicDir.isEmpty() ? new File(out, "demo-music") : new File(musicDir).getAbsoluteFile();
        if (musicDir.isEmpty()) {
            // Each array is title, artist, album, track number and year, written as tagged WAVs
            // into run.dir/demo-music.
            TestMedia.library(music, new String[]{"Morning", "Ann", "Aurora", "1", "2001"},
                    new String[]{"Noon", "Bob", "Blue", "1", "1999"}, new String[]{"Night", "Ann", "Aurora", "2", "2001"});
        } else {
            // With no songs given, library writes nothing and only registers the store and scans
            // the files already in the folder.
            TestMedia.library(music);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Must come after library: library installs a provider that answers SONG_MILLIS for every
        // source, and giveMediaInfo replaces it with lengths read from the store just filled.
        giveMediaInfo(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A static field set before the activity exists, so the file browser opens on the music
        // folder.
        FileBrowserFragment.currentPath = music.getPath();
        TestMedia.bindPlaybackService();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The helper's controller exists only once the looper has run the browser's connection,
        // hence the idle first.
        TestMedia.route((MediaBrowserHelper) ReflectionHelpers.getField(activity, "mediaHelper"));
        System.out.println("[RunApp] " + MediaQueries.querySongs(app, null).size() + " songs in " + music);
        Fragment[] tabs = ReflectionHelpers.getField(activity, "tabs");
        // findViewHolderForAdapterPosition gives null when no row is bound, e.g. for an empty
        // music folder, and then the click is skipped rather than failing.
        RecyclerView tracks = tabs[0].getView().findViewById(R.id.my_recycler_view);
        RecyclerView.ViewHolder first = tracks.findViewHolderForAdapterPosition(0);
        if (first != null) first.itemView.performClick();
        // 100 rounds of 20 ms looper time plus 10 ms real sleep give about 2 s of looper clock and
        // about 1 s of wall time for background loads to post their results.
        for (int i = 0; i < 100; i++) { // the song's art comes through Glide, on its threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }

        View root = activity.getWindow().getDecorView();
        // Drawing real pixels into this ARGB_8888 bitmap relies on the NATIVE graphics mode set on
        // the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.mkdirs();
        File png = new File(out, "main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[RunApp] main screen: " + png.getAbsolutePath());
    }

    /**
     * The service opens each song by its file descriptor: /proc names the file behind it, and
     * ShadowMediaPlayer gets that song's length from the store.
     */
    private static void giveMediaInfo(Application app) throws Exception {
        // FileDescriptor's private int fd is read by reflection, which needs setAccessible.
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        // The transform turns a descriptor-based source into the canonical path that
        // /proc/self/fd/N links to, so it equals the keys built below. If the link can't be read,
        // the descriptor's own string is used, which matches no key and falls to the default
        // length.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))).toString();
            } catch (Exception e) {
                return descriptor.toString();
            }
        });
        Map<DataSource, ShadowMediaPlayer.MediaInfo> lengths = new HashMap<>();
        for (Track track : MediaQueries.querySongs(app, null)) {
            // Keys use canonical paths, so a folder reached through a symlink still matches the
            // resolved path /proc reports.
            lengths.put(DataSource.toDataSource(new File(track.getPath()).getCanonicalPath()),
                    new ShadowMediaPlayer.MediaInfo((int) track.getDuration(), 0));
        }
        // Any source not in the map, such as a file the store did not list, plays for SONG_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> lengths.getOrDefault(source,
                new ShadowMediaPlayer.MediaInfo(TestMedia.SONG_MILLIS, 0)));
    }
}
