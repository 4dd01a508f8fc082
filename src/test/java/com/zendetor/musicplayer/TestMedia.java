/*
 * Supplies what the app's tests need beyond Robolectric: tagged silent WAV songs, a scanned media
 * store, a bound PlaybackService, and media controllers whose calls reach the service's session.
 * session and routed are shared static state. bindPlaybackService clears routed, wraps the
 * session's binder so that setMetadata is pushed to every routed controller, and routes the
 * session's own controller. Each later route swaps a controller's binder for a proxy that turns
 * transport calls into ISessionCallback calls and answers getQueue from the session. So
 * bindPlaybackService must run in each test before connect or any route.
 */
package com.zendetor.musicplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;
import com.zendetor.musicplayer.stubs.MediaStoreProvider;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Shared test wiring for the host parts Robolectric lacks.
 * <p>
 * Media store: {@code library(folder.getRoot(), new String[]{"Title", "Artist", "Album", "1", "2001"}, ...)}
 * writes one tagged WAV per song into the folder (a JUnit TemporaryFolder), registers the
 * {@link MediaStoreProvider} stand-in for authority "media", scans the folder and makes
 * ShadowMediaPlayer play any source for {@link #SONG_MILLIS}. For other files (art, file times,
 * sub-folders) write them with {@link #writeSong}, then call {@link #library(File, String[]...)}
 * with no songs, or scan again through the provider it returns.
 * <p>
 * Service: {@link #bindPlaybackService()} before a screen starts (or {@link #connect()} for a test's
 * own controller); a screen's MediaBrowserHelper, once connected, goes through {@link #route}.
 * <p>
 * Lists: {@link #rows} reads the titles of the rows a RecyclerView shows, {@link #row} one row.
 */
final class TestMedia {
    /** Length of every song these helpers write, and what ShadowMediaPlayer reports. */
    static final int SONG_MILLIS = 4000;

    /** Held so that jaudiotagger's chatty logging stays off (the JDK keeps loggers weakly). */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        // Loggers under org.jaudiotagger that set no level of their own inherit OFF from this one.
        TAGGER_LOG.setLevel(Level.OFF);
    }

    private TestMedia() {}

    static List<String> rows(RecyclerView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads attached children in screen order; every child must hold a TextView with
            // titleId, or the cast or getText fails.
            titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound row, so the
        // position must be laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Writes each song as dir/NN-title.wav (NN its position from 01), registers the stand-in
     * store, scans dir and gives ShadowMediaPlayer media info for it.
     *
     * @param songs each {title, artist, album, track, year}; trailing entries may be left out
     */
    static MediaStoreProvider library(File dir, String[]... songs) throws Exception {
        for (int i = 0; i < songs.length; i++) {
            // The number is i+1 padded to two digits, e.g. the third song titled Night becomes
            // 03-Night.wav, so the file names sort in song order.
            writeSong(new File(dir, String.format("%02d-%s.wav", i + 1, songs[i][0])), null, songs[i]);
        }
        // Registered under MediaStore.AUTHORITY, so the app's MediaStore queries reach this
        // provider.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class,
                MediaStore.AUTHORITY);
        store.scan(dir);
        // Every source reports SONG_MILLIS; a caller that needs real lengths sets its own provider
        // afterwards, as RunApp does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, 0));
        return store;
    }

    /**
     * Writes a WAV of SONG_MILLIS of silence tagged with jaudiotagger.
     *
     * @param artwork image bytes to embed (e.g. {@link #png}), or null
     * @param tags    {title, artist, album, track, year}; trailing entries may be left out
     */
    static File writeSong(File file, byte[] artwork, String... tags) throws Exception {
        file.getParentFile().mkdirs();
        // 8 kHz at 8-bit mono is 8 bytes per millisecond: 4000 ms gives 32000 sample bytes.
        int samples = 8 * SONG_MILLIS; // 8 kHz, 8-bit mono
        // A 44-byte RIFF header precedes the samples; WAV fields are little-endian.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size, i.e. the file length minus 8. The 16-byte fmt
        // chunk gives format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes per second, block align 1 and
        // 8 bits. Silence in unsigned 8-bit is 128.
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 128);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        // jaudiotagger reads the finished WAV back to attach a tag, and commit rewrites the file
        // with it.
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.TRACK, FieldKey.YEAR};
        // Entries fill keys in order, so fewer entries leave later fields unset, and more than
        // five run past keys and throw.
        for (int i = 0; i < tags.length; i++) tag.setField(keys[i], tags[i]);
        if (artwork != null) {
            Artwork art = ArtworkFactory.getNew();
            art.setBinaryData(artwork);
            art.setMimeType("image/png");
            art.setPictureType(3); // front cover
            tag.setField(art);
        }
        audio.commit();
        return file;
    }

    /** A small PNG of one colour (0xRRGGBB), for embedded or stored album art. */
    static byte[] png(int rgb) throws IOException {
        // 8x8 pixels, all the given colour; TYPE_INT_RGB ignores any alpha byte in rgb.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The session of the service bindPlaybackService made, and the controllers routed to it. */
    private static MediaSessionCompat session;
    /**
     * Framework controllers that get session metadata pushed to them; cleared on each bind so a
     * new service does not feed an earlier test's controllers.
     */
    private static final List<MediaController> routed = new ArrayList<>();

    /**
     * Creates PlaybackService and makes bindService() for its component (what MediaBrowserCompat
     * connect() does) deliver the service's binder: Robolectric binds nothing by itself. Robolectric's
     * media_session service keeps no metadata: here the session's setMetadata reaches the routed
     * controllers, as system_server passes it on. The session's own controller, which the service
     * uses for next, stop and repeat, is routed.
     */
    static ServiceController<PlaybackService> bindPlaybackService() {
        // Picasso keeps one instance per process; Robolectric quits its dispatcher thread's looper
        // after each test, so each test gets a new one.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Application app = RuntimeEnvironment.getApplication();
        // create runs only onCreate; onBind is called by hand below with the browser service
        // action to get the binder that MediaBrowserCompat expects.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        // Any later bindService for this component gets that binder, whichever screen or browser
        // asks.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        session = ReflectionHelpers.getField(service.get(), "mediaSession");
        routed.clear();
        MediaSession fwk = (MediaSession) session.getMediaSession();
        // The original ISession binder is kept so every call still reaches it after setMetadata is
        // copied out.
        ISession robolectric = ReflectionHelpers.getField(fwk, "mBinder");
        ReflectionHelpers.setField(fwk, "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[] {ISession.class}, (proxy, m, a) -> {
                    if (m.getName().equals("setMetadata")) {
                        // Metadata is pushed to each routed controller before the original binder
                        // records it.
                        for (MediaController controller : routed) publish(controller, (MediaMetadata) a[0]);
                    }
                    return m.invoke(robolectric, a);
                }));
        // The session's own controller is routed first, so the service's own transport calls reach
        // its callback.
        route(session.getController());
        return service;
    }

    private static void publish(MediaController controller, MediaMetadata metadata) {
        // The shadow stores the metadata before the controller's callbacks run, so a callback that
        // reads getMetadata sees the new value.
        shadowOf(controller).setMetadata(metadata);
        shadowOf(controller).executeOnMetadataChanged(metadata);
    }

    /** Runs the main looper, advancing its clock by step each round, until done (Glide and Picasso work on threads). */
    static void await(Duration step, BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, each giving one step of looper time and 10 ms of real time to other
        // threads, about 10 s in all; a ZERO step runs only what is already due. The final assert
        // fails the test if the condition was never met.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A controller made as a screen makes it: MediaBrowserCompat connects, its token, routed. */
    static MediaControllerCompat connect() {
        Application app = RuntimeEnvironment.getApplication();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        // connect binds through the binder bindPlaybackService registered; idle delivers the
        // connection so that getSessionToken is set.
        browser.connect();
        shadowOf(Looper.getMainLooper()).idle();
        return route(new MediaControllerCompat(app, browser.getSessionToken()));
    }

    /** Every controller made later from the session's token (a screen's, as it connects) is routed as this one is. */
    static void routeEveryController(MediaControllerCompat controller) {
        // Puts the given controller's binder into the session token, so controllers built from the
        // token later start with the same binder. The controller must already be routed for that
        // binder to be the proxy, and these later controllers are not added to routed.
        ReflectionHelpers.setField(session.getSessionToken().getToken(), "mBinder",
                ReflectionHelpers.getField(controller.getMediaController(), "mSessionBinder"));
    }

    /** Routes the controller of a screen's connected MediaBrowserHelper. */
    static MediaControllerCompat route(MediaBrowserHelper helper) {
        // A helper that hasn't connected has no controller here, and route then fails.
        return route((MediaControllerCompat) ReflectionHelpers.getField(helper, "mediaController"));
    }

    /**
     * Robolectric's media_session system service is a deep proxy, so a framework MediaController's
     * transport calls (play, pause, next, seekTo, sendCustomAction, sendCommand, sendMediaButton, ...)
     * go nowhere and its getQueue() and getMetadata() give null. This does what system_server does:
     * it hands each call to the session's ISessionCallback (play to onPlay, next to onNext,
     * sendCommand to onCommand, ...) and answers with the session's queue and metadata.
     */
    static MediaControllerCompat route(MediaControllerCompat controller) {
        MediaController fwk = (MediaController) controller.getMediaController();
        ISessionController robolectric = ReflectionHelpers.getField(fwk, "mSessionBinder");
        // Calls on this callback binder reach the service's session callback, as calls from
        // system_server would.
        ISessionCallback cb = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // The compat session's state is read on every call, so later queue changes show up.
        Object impl = ReflectionHelpers.getField(session, "mImpl");
        // The caller pid and uid handed to each callback are this process's own.
        int pid = Process.myPid(), uid = Process.myUid();
        Object proxied = Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[] {ISessionController.class}, (proxy, m, a) -> {
                    // Strips a leading "send" so sendCommand, sendCustomAction and sendMediaButton
                    // are named like the plain calls, e.g. sendCommand becomes Command and then
                    // onCommand below.
                    String name = m.getName().startsWith("send") ? m.getName().substring(4) : m.getName();
                    if (name.equals("MediaButton")) {
                        cb.onMediaButton((String) a[0], pid, uid, new Intent(Intent.ACTION_MEDIA_BUTTON)
                                .putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]), 0, null);
                        return true;
                    } else if (name.equals("getQueue")) {
                        List<MediaSessionCompat.QueueItem> queue = ReflectionHelpers.getField(impl, "mQueue");
                        List<MediaSession.QueueItem> items = new ArrayList<>();
                        // Converts each compat item to its framework QueueItem for the parcelled
                        // list that getQueue returns.
                        for (MediaSessionCompat.QueueItem item : queue) items.add((MediaSession.QueueItem) item.getQueueItem());
                        return new ParceledListSlice<>(items);
                    }
                    // Builds the callback name, e.g. play becomes onPlay and seekTo becomes
                    // onSeekTo.
                    name = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    for (Method on : ISessionCallback.class.getMethods()) {
                        // skipToQueueItem's callback is named onSkipToTrack. A callback matches
                        // when it takes the call's arguments plus pid and uid; a call with no
                        // arguments arrives with a null a and never matches.
                        if (on.getName().equals(name.replace("onSkipToQueueItem", "onSkipToTrack"))
                                && a != null && on.getParameterCount() == a.length + 2) {
                            // The first argument stays first, pid and uid go after it, and the
                            // rest shift by two: (package, x) becomes (package, pid, uid, x).
                            Object[] args = new Object[a.length + 2];
                            args[0] = a[0];
                            args[1] = pid;
                            args[2] = uid;
                            System.arraycopy(a, 1, args, 3, a.length - 1);
                            // extras reach the session as system_server passes them on: copied through a Parcel
                            for (int i = 3; i < args.length; i++) {
                                if (args[i] instanceof Bundle) {
                                    Parcel parcel = Parcel.obtain();
                                    parcel.writeBundle((Bundle) args[i]);
                                    parcel.setDataPosition(0);
                                    args[i] = parcel.readBundle();
                                    parcel.recycle();
                                }
                            }
                            return on.invoke(cb, args);
                        }
                    }
                    // Calls with no matching callback still go to Robolectric's binder.
                    return m.invoke(robolectric, a);
                });
        // The binder is swapped in place, so code already holding this controller uses the proxy
        // unchanged.
        ReflectionHelpers.setField(fwk, "mSessionBinder", proxied);
        routed.add(fwk);
        MediaMetadataCompat metadata = ReflectionHelpers.getField(impl, "mMetadata");
        // A controller routed after the session already has metadata gets it at once; before any
        // metadata it gets null.
        publish(fwk, metadata == null ? null : (MediaMetadata) metadata.getMediaMetadata());
        return controller;
    }
}
