/*
 * Robolectric tests for the MP3 cutter. The list screen, CutterListActivity with CutterAdapter,
 * must show the catalogue's MP3 files in title order, open RingdroidEditActivity for them and
 * refuse other formats. The editor must cut a hand-built file on exact frame boundaries, add the
 * result to MediaStore and, on Yes, make it the ringtone. writeMp3 builds that file from frame(),
 * whose fixed header yields 417-byte frames, so the expected bytes and times can be worked out by
 * hand. The last test checks the sizes and byte layout of a nested Atom tree.
 */
package com.evterex.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.evterex.musicplayer.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CutterTest {

    // MPEG-1 Layer III, 128 kbit/s, 44100 Hz, stereo: 417-byte frames of 1152 samples.
    static final int FRAME = 417;
    /**
     * About 0.026122 s per frame, so 1 s falls inside frame 38, at 38.28 frames.
     */
    static final double FRAME_SECONDS = 1152 / 44100.0;

    Application app;

    @Before
    public void setUp() {
        // Resets the shared player and theme statics so each test starts paused on theme 0.
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        PlayerState.isPlaying = false;
        ThemeSettings.setTheme(0);
    }

    /** The catalogue's MP3 paths in title order, as MediaStore holds them. */
    ArrayList<String> mp3Paths() {
        // Keeps only rows whose path ends in .mp3 and whose file exists, the set the list screen
        // is expected to show.
        ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, "title COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            if (path.toLowerCase().endsWith(".mp3") && new File(path).exists()) {
                paths.add(path);
            }
        }
        cursor.close();
        return paths;
    }

    CutterListActivity startList() {
        // setup() takes the activity through create, start and resume, so the list is laid out
        // before the test reads its children.
        return Robolectric.buildActivity(CutterListActivity.class).setup().get();
    }

    /**
     * A hand-made MP3: a 20-byte ID3v2 tag holding a frame header, a Xing header frame, then frames
     * whose payload bytes hold the frame number.
     */
    File writeMp3(int frames) throws IOException {
        // Every call writes the same cache file, replacing the last one.
        File dir = new File(app.getCacheDir(), "cut");
        dir.mkdirs();
        File file = new File(dir, "tone.mp3");
        FileOutputStream out = new FileOutputStream(file);
        // Size bytes 0,0,0,10 declare a 10-byte tag body, so readFrames should start at offset 20.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 10});
        // The tag body begins with a valid-looking frame header, which would be counted as audio
        // if the tag were not skipped.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0, 0, 0, 0, 0, 0, 0});
        byte[] xing = frame(200);
        // Offset 36 is the 4-byte header plus 32 bytes of stereo MPEG-1 side info, where
        // readFrames looks for the tag. The rest of this frame holds 201.
        System.arraycopy(new byte[]{'X', 'i', 'n', 'g'}, 0, xing, 36, 4);
        out.write(xing);
        for (int i = 0; i < frames; i++) {
            out.write(frame(i));
        }
        out.close();
        return file;
    }

    static byte[] frame(int number) {
        byte[] frame = new byte[FRAME];
        // Frame n is filled with n + 1, so frame 0 holds 1; the byte cast wraps once n + 1 passes
        // 255.
        Arrays.fill(frame, (byte) (number + 1));
        // FF FB 90 00 reads as MPEG-1 Layer III, bitrate index 9 (128 kbit/s), rate index 0 (44100
        // Hz), no padding and stereo, which the length formula turns into 417 bytes.
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = 0;
        return frame;
    }

    RingdroidEditActivity startEditor(File file, String start, String end) {
        Intent intent = new Intent(app, RingdroidEditActivity.class).putExtra("path", file.getPath());
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.edit_start)).setText(start);
        ((EditText) editor.findViewById(R.id.edit_end)).setText(end);
        // The editor returned has already run save with these two values.
        editor.findViewById(R.id.edit_save).performClick();
        return editor;
    }

    @Test
    public void listShowsCatalogueMp3Songs() {
        ArrayList<String> paths = mp3Paths();
        assertTrue(paths.size() > 0);
        RecyclerView list = startList().findViewById(R.id.firstFragRecycler);
        CutterAdapter adapter = (CutterAdapter) list.getAdapter();
        assertEquals(paths.size(), adapter.getItemCount());
        for (int i = 0; i < paths.size(); i++) {
            assertEquals(paths.get(i), adapter.tracks.get(i).getPath());
        }
        // The first laid-out child is row 0, the first path in title order.
        TextView title = list.getChildAt(0).findViewById(R.id.cutter_title);
        assertEquals(adapter.tracks.get(0).getTitle(), title.getText().toString());
    }

    @Test
    public void tapOpensEditorAndOtherFormatIsRefused() {
        CutterListActivity activity = startList();
        RecyclerView list = activity.findViewById(R.id.firstFragRecycler);
        // Set to playing first, so the assertion shows that the tap itself paused playback.
        PlayerState.isPlaying = true;
        list.getChildAt(0).performClick();
        assertFalse(PlayerState.isPlaying);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mp3Paths().get(0), started.getStringExtra("path"));

        // The catalogue's one song in another format.
        String ogg = new File(Environment.getExternalStorageDirectory(), "Music/bell_sample.ogg").getPath();
        assertTrue(new File(ogg).exists());
        ArrayList<TrackInfo> tracks = new ArrayList<>();
        tracks.add(new TrackInfo(0, "6", "Bell Sample", "Anna Berg", "0:11", ogg));
        list.setAdapter(new CutterAdapter(activity, tracks, new ArrayList<String>(), activity));
        // The new adapter's rows exist only after a measure and layout pass.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        assertEquals("Sorry! This file format is not supported to cut.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cutWritesFramesBetweenTheTimesAndMediaStoreListsIt() throws IOException {
        File song = writeMp3(120);
        RingdroidEditActivity editor = startEditor(song, "1", "2");
        // 120 frames times 0.026122 s is 3.1347, printed as 3.13; counting the Xing frame as well
        // would give 3.16.
        assertEquals("Length: 3.13 seconds", ((TextView) editor.findViewById(R.id.edit_length)).getText().toString());

        // Frames 39..76 start within [1 s, 2 s).
        File cut = new File(song.getParentFile(), "tone_cut1.mp3");
        // 1/0.026122 = 38.28 and 2/0.026122 = 76.56, so the first frame inside is 39 and the last
        // is 76: 38 frames in all.
        byte[] expected = new byte[38 * FRAME];
        for (int i = 39; i <= 76; i++) {
            System.arraycopy(frame(i), 0, expected, (i - 39) * FRAME, FRAME);
        }
        assertArrayEquals(expected, Files.readAllBytes(cut.toPath()));

        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.DATA + "=?", new String[]{cut.getAbsolutePath()}, null);
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(0);
        assertEquals("tone_cut1", cursor.getString(1));
        // 38 times 26.122 ms is 992.65, which rounds to 993 ms.
        assertEquals(Math.round(38 * FRAME_SECONDS * 1000), cursor.getLong(2));
        cursor.close();
        RecyclerView list = startList().findViewById(R.id.firstFragRecycler);
        assertTrue(((CutterAdapter) list.getAdapter()).tracks.stream().anyMatch(t -> cut.getPath().equals(t.getPath())));

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work posted by the Yes handler before the ringtone is read back.
        ShadowLooper.idleMainLooper();
        // The ringtone must be the new MediaStore row, found by the id read above.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)),
                RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void endBeforeStartIsRefused() throws IOException {
        File song = writeMp3(120);
        startEditor(song, "2", "1");
        assertEquals("The end must come after the start and within the song.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(song.getParentFile(), "tone_cut1.mp3").exists());
        // A refused cut shows no ringtone offer.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void atomTreeWritesBytesAndSizes() {
        // In the expected bytes, each atom is a 4-byte size and a 4-byte name followed by its
        // body: mvhd 8+4+3 = 15, ©nam 8+1 = 9, udta 8+9 = 17, moov 8+15+17 = 40. mvhd's body
        // starts 0,0,0,1 before its data, and ©nam's first character is written as the single byte
        // 0xA9.
        Atom header = new Atom("mvhd", (byte) 0, 1);
        assertTrue(header.setData(new byte[]{1, 2, 3}));
        Atom meta = new Atom("\u00a9nam");
        meta.setData(new byte[]{9});
        Atom user = new Atom("udta");
        user.addChild(meta);
        Atom movie = new Atom("moov");
        movie.addChild(header);
        movie.addChild(user);

        assertEquals(15, header.getSize());
        assertEquals(17, user.getSize());
        assertEquals(40, movie.getSize());
        assertArrayEquals(new byte[]{
                0, 0, 0, 40, 'm', 'o', 'o', 'v',
                0, 0, 0, 15, 'm', 'v', 'h', 'd', 0, 0, 0, 1, 1, 2, 3,
                0, 0, 0, 17, 'u', 'd', 't', 'a',
                0, 0, 0, 9, (byte) 0xA9, 'n', 'a', 'm', 9}, movie.toBytes());
        // Children are looked up by a dotted path of names.
        assertEquals(meta, movie.findChild("udta.\u00a9nam"));

        // A container refuses data, and its bytes stay at 40.
        assertFalse(movie.setData(new byte[]{7}));
        assertEquals(40, movie.toBytes().length);
    }
}
