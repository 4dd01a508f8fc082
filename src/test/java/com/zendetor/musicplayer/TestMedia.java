package com.zendetor.musicplayer;

import android.provider.MediaStore;

import com.zendetor.musicplayer.stubs.MediaStoreProvider;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
 */
final class TestMedia {
    /** Length of every song these helpers write, and what ShadowMediaPlayer reports. */
    static final int SONG_MILLIS = 4000;

    /** Held so that jaudiotagger's chatty logging stays off (the JDK keeps loggers weakly). */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        TAGGER_LOG.setLevel(Level.OFF);
    }

    private TestMedia() {}

    /**
     * Writes each song as dir/NN-title.wav (NN its position from 01), registers the stand-in
     * store, scans dir and gives ShadowMediaPlayer media info for it.
     *
     * @param songs each {title, artist, album, track, year}; trailing entries may be left out
     */
    static MediaStoreProvider library(File dir, String[]... songs) throws Exception {
        for (int i = 0; i < songs.length; i++) {
            writeSong(new File(dir, String.format("%02d-%s.wav", i + 1, songs[i][0])), null, songs[i]);
        }
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class,
                MediaStore.AUTHORITY);
        store.scan(dir);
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
        int samples = 8 * SONG_MILLIS; // 8 kHz, 8-bit mono
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 128);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.TRACK, FieldKey.YEAR};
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
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
