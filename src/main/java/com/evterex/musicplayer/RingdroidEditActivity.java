/*
 * onCreate loads the file named by the path extra into memory through readFrames, which fills
 * three parallel lists: frame offsets, frame lengths and frame start times. A read failure shows a
 * toast and closes the screen. The save button runs save. save parses the two fields, checks them
 * against getLength, copies the chosen frames into the first free name_cutN.mp3 beside the source,
 * adds that file to MediaStore with the summed duration, and offers to make it the ringtone.
 * readFrames must have run before save or getLength, since both index the lists it fills.
 */
package com.evterex.musicplayer;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Cuts an MP3 file (extra "path") between a start and an end given in seconds. The frames whose
 * start time lies in [start, end) are copied unchanged into a new file beside the original; no
 * audio is decoded.
 */
public class RingdroidEditActivity extends AppCompatActivity {

    // Layer III bitrates in kbit/s by the header's bitrate index: MPEG-1, then MPEG-2 and 2.5.
    static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    // Sample rates by the header's rate index: MPEG-1, MPEG-2, MPEG-2.5.
    static final int[][] SAMPLE_RATES = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

    /**
     * The source file; save writes its output into the same folder.
     */
    File file;
    /**
     * The whole file, read once by readFrames; save copies frames straight out of this array.
     */
    byte[] bytes;
    /**
     * Byte offsets into bytes, one per kept frame, at the same index as frameLengths and
     * frameTimes.
     */
    ArrayList<Integer> frameOffsets = new ArrayList<>();
    ArrayList<Integer> frameLengths = new ArrayList<>();
    // The start time of each frame in seconds, then the end time of the last one.
    ArrayList<Double> frameTimes = new ArrayList<>();
    EditText startField;
    EditText endField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringdroid_edit_layout);
        file = new File(getIntent().getStringExtra("path"));
        try {
            readFrames();
        } catch (IOException e) {
            Toast.makeText(this, "Sorry! This file could not be read.", Toast.LENGTH_SHORT).show();
            // Returning after finish() keeps the views below from being filled for a file that
            // could not be read.
            finish();
            return;
        }
        ((TextView) findViewById(R.id.edit_file_name)).setText(file.getName());
        ((TextView) findViewById(R.id.edit_length)).setText(String.format(Locale.US, "Length: %.2f seconds", getLength()));
        startField = (EditText) findViewById(R.id.edit_start);
        endField = (EditText) findViewById(R.id.edit_end);
        findViewById(R.id.edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * readFrames appends the final end time after its loop, so after a successful read the list
     * holds at least that entry. A file with no frames gives a length of 0.
     */
    double getLength() {
        return frameTimes.get(frameTimes.size() - 1);
    }

    /**
     * Skips an ID3v2 tag, then walks the MPEG Layer III frame headers. Bytes that start no frame
     * are passed over, and a Xing/Info header frame is left out, as it describes the whole file.
     */
    void readFrames() throws IOException {
        // The whole file is read into one array; its length is cast to int.
        bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(bytes);
        in.close();
        int pos = 0;
        // Ten bytes are needed before the tag's size bytes at 6..9 can be read.
        if (bytes.length >= 10 && bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3') {
            // The size is syncsafe, 7 bits per byte, and excludes the 10-byte tag header, hence
            // the +10. Size bytes 0,0,0,10 put the first frame at 20.
            pos = 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | (bytes[9] & 0x7f));
        }
        double time = 0;
        // A header needs four bytes; fewer left ends the walk.
        while (pos + 4 <= bytes.length) {
            // Big-endian assembly; masking with 0xff keeps negative bytes from sign-extending into
            // the higher bits.
            int header = (bytes[pos] & 0xff) << 24 | (bytes[pos + 1] & 0xff) << 16 | (bytes[pos + 2] & 0xff) << 8 | (bytes[pos + 3] & 0xff);
            int version = (header >> 19) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            int layer = (header >> 17) & 3; // 1 Layer III
            int bitrateIndex = (header >> 12) & 15;
            int rateIndex = (header >> 10) & 3;
            // Rejects anything without the 11 sync bits, the reserved version 1, a layer other
            // than III, bitrate index 0 or 15, or rate index 3. Stepping one byte lets the scan
            // resync inside junk or tag data.
            if ((header & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            // Version 3 picks the MPEG-1 row, 2 picks MPEG-2 and 0 picks MPEG-2.5.
            int sampleRate = SAMPLE_RATES[version == 3 ? 0 : version == 2 ? 1 : 2][rateIndex];
            int samples = version == 3 ? 1152 : 576;
            // Evaluated left to right in integers. At 128 kbit/s and 44100 Hz, MPEG-1: 1152/8 =
            // 144, then 144*128*1000 = 18432000, and 18432000/44100 = 417. The padding bit, bit 9,
            // adds one byte.
            int length = samples / 8 * BITRATES[version == 3 ? 0 : 1][bitrateIndex] * 1000 / sampleRate + ((header >> 9) & 1);
            // A final frame cut short by the end of the file stops the walk and is not listed.
            if (pos + length > bytes.length) {
                break;
            }
            boolean mono = ((header >> 6) & 3) == 3;
            // Skips the 4-byte header and the side info, 32 bytes for MPEG-1 stereo, to reach
            // where a Xing or Info tag would sit. For stereo MPEG-1 that is pos + 36.
            int tag = pos + 4 + (version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            // Too few bytes left gives an empty string, which matches neither tag.
            String tagText = tag + 4 <= bytes.length ? new String(bytes, tag, 4, "ISO-8859-1") : "";
            // A Xing/Info frame is still stepped over by pos += length, but it takes no time slot
            // and is never copied.
            if (!tagText.equals("Xing") && !tagText.equals("Info")) {
                frameOffsets.add(pos);
                frameLengths.add(length);
                frameTimes.add(time);
                time += (double) samples / sampleRate;
            }
            pos += length;
        }
        // This extra entry makes frameTimes one longer than frameOffsets, so save can read
        // frameTimes.get(i + 1) for the last frame.
        frameTimes.add(time);
    }

    void save() {
        double start;
        double end;
        try {
            // An empty or non-numeric field throws NumberFormatException, handled below.
            start = Double.parseDouble(startField.getText().toString());
            end = Double.parseDouble(endField.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Please enter the start and the end in seconds.", Toast.LENGTH_SHORT).show();
            return;
        }
        // With a length of 3.1347 s, end 3.2 is refused, and so is start 2 with end 1. Start has
        // no lower bound here: frames are picked by their own start times, so start 0 and start -1
        // select the same frames.
        if (end <= start || end > getLength()) {
            Toast.makeText(this, "The end must come after the start and within the song.", Toast.LENGTH_SHORT).show();
            return;
        }
        // "tone.mp3" gives "tone".
        String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
        File outFile;
        int number = 1;
        // Tries tone_cut1.mp3, tone_cut2.mp3 and so on until a name is free; number++ bumps the
        // counter after each use.
        do {
            outFile = new File(file.getParentFile(), name + "_cut" + number++ + ".mp3");
        } while (outFile.exists());
        double duration = 0;
        try {
            FileOutputStream out = new FileOutputStream(outFile);
            for (int i = 0; i < frameOffsets.size(); i++) {
                // A frame is taken when its start lies in the half-open [start, end). A frame
                // starting exactly at end is left out, and the last frame taken may run past end.
                if (frameTimes.get(i) >= start && frameTimes.get(i) < end) {
                    out.write(bytes, frameOffsets.get(i), frameLengths.get(i));
                    duration += frameTimes.get(i + 1) - frameTimes.get(i);
                }
            }
            out.close();
        } catch (IOException e) {
            Toast.makeText(this, "Sorry! The file could not be saved.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Drops the ".mp3" that every name built above ends with.
        String title = outFile.getName().substring(0, outFile.getName().length() - 4);
        // 38 frames of 1152/44100 s sum to 0.99265 s, which rounds to 993 ms.
        long millis = Math.round(duration * 1000);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, outFile.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DURATION, millis);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        // insert returns the content URI of the new row; its last path segment is the row id
        // passed to TrackInfo below.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        final TrackInfo track = new TrackInfo(0, uri.getLastPathSegment(), title, "", MediaUtils.formatDuration(millis), outFile.getAbsolutePath());
        new AlertDialog.Builder(this)
                .setMessage("Saved as " + title + ". Set it as the ringtone?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaUtils.setRingtone(track, RingdroidEditActivity.this);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
