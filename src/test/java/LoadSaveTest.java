/*
 * Tests loading single .wav files and .zip bundles into segments, and saving a bundle that loads
 * back. The fixtures are two 8000-sample 60 Hz sines, WAV files with other sample sizes, and zip
 * bundles with per-segment .wav and .txt entries plus settings.txt and loadline.txt. Loads go
 * either through the Load and Save buttons, with the file dialog answered by Gui, or straight
 * through runWaveLoader and runZipLoader. Each load is followed by Gui.load, so segments, scales
 * and messages are checked only after the worker finishes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Load a .wav, load a .zip bundle, save a bundle. */
public class LoadSaveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    CurveTracer tracer;
    /**
     * Channel 1 swings 10000 about 3000; channel 2 swings 2000 about -500, shifted by 0.5 radian.
     */
    final int[] ch1 = Gui.sine(8000, 3000, 10000, 0), ch2 = Gui.sine(8000, -500, 2000, 0.5);

    @Before public void start() throws Exception { tracer = Gui.start(); }

    @After public void closeFrames() { Gui.close(tracer); }

    File wav(String name) throws Exception { return Gui.wav(tmp.newFile(name), ch1, ch2); }

    /**
     * entries alternates names and contents. A name ending in .wav always gets the fixture samples
     * and ignores its content string; any other name gets its content as bytes. The array length
     * must be even.
     */
    File zip(String name, String... entries) throws Exception {
        File f = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i].endsWith(".wav") ? Gui.wav(ch1, ch2)
                        : entries[i + 1].getBytes());
                out.closeEntry();
            }
        }
        return f;
    }

    File bundle(String name) throws Exception {
        // Segment0 is a hidden calibration segment and Segment1 a visible curve. The settings
        // switch to XY with channel 1 hidden, and the load line is on at 7.5 kOhm.
        return zip(name, "Segment0.wav", "", "Segment0.txt", "name = cal100v50ma, start = 5, show = false",
                "Segment1.wav", "", "Segment1.txt", "name = Ug-1, start = 7",
                "settings.txt", "y1scaleS = 12345, sweepModeXY = true, showCh1 = false",
                "loadline.txt", "on = true, loadRkom = 7.5, center_Up = 200.0, center_Ik = 20.0");
    }

    /** Presses a button whose file dialog is answered with a file under target/, then waits for the load. */
    File throughDialog(String button, String name) throws Exception {
        // The dialog answer is relative to the working directory, so the file lives under target/
        // there rather than in the temporary folder.
        File f = new File("target", name);
        f.deleteOnExit();
        Gui.answerFileDialog("target" + File.separator + name);
        // The click is wrapped because a Runnable cannot throw a checked exception.
        Gui.load(() -> {
            try {
                Gui.click(tracer, button);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return f;
    }

    void assertSamples(CurveTracer.Segment s) {
        assertEquals(ch1.length, s.samplesCh1.length);
        for (int i = 0; i < ch1.length; i++) {
            assertEquals(ch1[i], s.samplesCh1[i]);
            // Channel 2 is stored negated, so each loaded sample equals -ch2[i].
            assertEquals(-ch2[i], s.samplesCh2[i]);
        }
    }

    @Test public void loadingAWaveAddsOneSegmentNamedAfterTheFile() throws Exception {
        Gui.wav(new File("target", "triode.wav"), ch1, ch2);
        throughDialog("Load", "triode.wav");
        assertEquals(1, tracer.segments.size());
        CurveTracer.Segment s = Gui.segment(tracer, 0);
        assertEquals("triode.wav", s.name);
        assertSame(s, tracer.getSelectedSegement());
        assertSamples(s);
        assertFalse(tracer.formatControls.getFormat().isBigEndian());
        assertTrue(Gui.button(tracer, "Save").isEnabled());
    }

    File sized(String name, int bits, boolean signed, byte[] frames) throws Exception {
        File f = tmp.newFile(name);
        // The frame count is frames.length / (bits / 4), the byte length divided by bytes per
        // stereo frame. That gives 2000 frames for the 4000-byte 8-bit data, and 2000 for the
        // 12000-byte 24-bit data.
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(frames),
                new javax.sound.sampled.AudioFormat(44100, bits, 2, signed, false), frames.length / (bits / 4)),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, f);
        return f;
    }

    @Test public void eightBitWavesLoadCentredAndOtherSampleSizesAddNoSegment() throws Exception {
        int[] v = Gui.sine(2000, 100, 0);
        byte[] u8 = new byte[2 * v.length];
        for (int i = 0; i < v.length; i++) {
            // Unsigned 8-bit samples sit around 128. Channel 2 is written as 128 - v, so after the
            // loader's inversion both channels read back as v.
            u8[2 * i] = (byte) (128 + v[i]);
            u8[2 * i + 1] = (byte) (128 - v[i]);
        }
        // The 24-bit file holds only zeros, since only its sample size matters: loading it must
        // leave the list at one segment.
        File f8 = sized("u8.wav", 8, false, u8), f24 = sized("s24.wav", 24, true, new byte[6 * v.length]);
        Gui.load(() -> tracer.runWaveLoader(f8, "u8.wav"));
        CurveTracer.Segment s = Gui.segment(tracer, 0);
        for (int i = 0; i < v.length; i++) {
            assertEquals(v[i], s.samplesCh1[i]);
            assertEquals(v[i], s.samplesCh2[i]); // channel 2 comes inverted
        }
        Gui.load(() -> tracer.runWaveLoader(f24, "s24.wav"));
        assertEquals(1, tracer.segments.size());
    }

    @Test public void wavesAddUpAndCalibrationWavesLoadHidden() throws Exception {
        File a = wav("a.wav"), cal = wav("cal100v50ma.wav");
        Gui.load(() -> tracer.runWaveLoader(a, "a.wav"));
        Gui.load(() -> tracer.runWaveLoader(cal, "cal100v50ma.wav"));
        assertEquals(2, tracer.segments.size());
        assertTrue(Gui.segment(tracer, 0).show);
        // A wave whose name starts with "cal" is added with show off; the other keeps show on.
        assertFalse(Gui.segment(tracer, 1).show);
    }

    @Test public void loadingABundleRestoresSegmentsSettingsAndLoadLine() throws Exception {
        // The bundle is copied under target/ because throughDialog answers the dialog with a path
        // there.
        java.nio.file.Files.copy(bundle("trace.zip").toPath(), new File("target", "trace.zip").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        throughDialog("Load", "trace.zip");
        assertEquals(2, tracer.segments.size());
        CurveTracer.Segment cal = Gui.segment(tracer, 0), ug = Gui.segment(tracer, 1);
        assertEquals("cal100v50ma", cal.name);
        assertEquals(5, cal.start);
        assertFalse(cal.show);
        // The stored name "Ug-1" comes back lower-cased.
        assertEquals("ug-1", ug.name);
        assertEquals(7, ug.start);
        assertTrue(ug.show);
        assertSamples(ug);
        // the first segment calibrates: 100 V at ch1's peak of 10000 above its middle
        assertSame(cal, tracer.calibrationSegment);
        // 3000 is channel 1's offset. The expected scales truncate: 100 * 32767 / 10000 = 327 V
        // and 50 * 32767 / 2000 = 819 mA.
        assertEquals(3000, tracer.calibrZeroX);
        assertEquals(100 * 32767 / 10000, tracer.fullScaleXmaxV, 0);
        assertEquals(50 * 32767 / 2000, tracer.fullScaleYmax_mA, 0);
        assertTrue(tracer.sweepModeXY);
        assertFalse(tracer.showCh1);
        assertEquals(12345, tracer.y1scaleS.getValue());
        assertTrue(tracer.loadLine.on);
        assertEquals(7.5, tracer.loadLine.loadRkom, 0);
        assertEquals(200.0, tracer.loadLine.center._Up, 0);
        assertEquals(20.0, tracer.loadLine.center._Ik, 0);
        assertSame(cal, tracer.getSelectedSegement());
        assertEquals("trace.zip", tracer.signalFileName);
    }

    @Test public void aSecondBundleOrAWaveAfterABundleReplacesItsSegments() throws Exception {
        // second.zip holds a single wave entry and no text files, so its segment is named after
        // the entry without ".wav".
        File first = bundle("first.zip"), second = zip("second.zip", "Only.wav", ""), w = wav("after.wav");
        Gui.load(() -> tracer.runZipLoader(first, "first.zip"));
        Gui.load(() -> tracer.runZipLoader(second, "second.zip"));
        // The second bundle replaces the first bundle's two segments. Loading a wave after that
        // replaces them again instead of adding one.
        assertEquals(1, tracer.segments.size());
        assertEquals("Only", Gui.segment(tracer, 0).name);
        Gui.load(() -> tracer.runWaveLoader(w, "after.wav"));
        assertEquals(1, tracer.segments.size());
        assertEquals("after.wav", Gui.segment(tracer, 0).name);
    }

    @Test public void aBadZipIsReportedAndAddsNothing() throws Exception {
        tracer.frame.setVisible(false); // keeps the message from being painted away
        File f = tmp.newFile("bad.zip");
        Files.write(f.toPath(), "not a zip".getBytes());
        Gui.load(() -> tracer.runZipLoader(f, "bad.zip"));
        // The message names the whole path of the file.
        assertEquals("Bad zip file " + f, tracer.screenMessage);
        assertEquals(0, tracer.segments.size());
    }

    @Test public void loadRefusesAFileThatIsNeitherWavNorZip() throws Exception {
        tracer.frame.setVisible(false);
        String[] seen = new String[1];
        Gui.answerFileDialog("notes.txt");
        // doClick blocks in the modal dialog until the helper thread answers it. The message is
        // then read in the same event-thread task, straight after the click returns.
        Gui.onEdt(() -> {
            Gui.button(tracer, "Load").doClick();
            seen[0] = tracer.screenMessage;
        });
        assertTrue(seen[0], seen[0].startsWith("not .zip or .wav: "));
        assertTrue(seen[0], seen[0].endsWith("notes.txt"));
    }

    @Test public void savingWritesTheBundleThatLoadsBack() throws Exception {
        File f = wav("triode.wav");
        Gui.load(() -> tracer.runWaveLoader(f, "triode.wav"));
        Gui.click(tracer.formatControls, "8"); // an 8-bit choice in PCM Controls still saves the samples whole
        File saved = throughDialog("Save", "saved.zip");
        try (ZipFile zip = new ZipFile(saved)) {
            List<String> names = new ArrayList<>();
            for (ZipEntry e : Collections.list(zip.entries())) names.add(e.getName());
            // A saved bundle holds exactly these entries in this order: settings and load line
            // first, then each segment's wave and text, then the three trace tables.
            assertEquals(List.of("settings.txt", "loadline.txt", "Segment0.wav", "Segment0.txt",
                    "trace.csv", "trace_2x.csv", "trace_4x.csv"), names);
            // settings.txt and loadline.txt hold exactly the text of getAttributes at save time.
            assertEquals(tracer.getAttributes(), text(zip, "settings.txt"));
            assertEquals(tracer.loadLine.getAttributes(), text(zip, "loadline.txt"));
            assertEquals("name = triode.wav, start = 0, show = true", text(zip, "Segment0.txt"));
            AudioInputStream in = AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(
                    zip.getInputStream(zip.getEntry("Segment0.wav"))));
            // The saved wave holds the same interleaved 16-bit bytes the fixture was built from.
            assertArrayEquals(Gui.bytes(ch1, ch2), in.readAllBytes());
            // Each trace.csv line holds two numbers, each optionally negative, separated by " , ",
            // with an optional trailing carriage return.
            for (String line : text(zip, "trace.csv").split("\n")) assertTrue(line, line.matches("-?[\\d.,]+ , -?[\\d.,]+\\r?"));
        }
        Gui.load(() -> tracer.runZipLoader(saved, "saved.zip"));
        assertEquals(1, tracer.segments.size());
        assertEquals("triode.wav", Gui.segment(tracer, 0).name);
        assertSamples(Gui.segment(tracer, 0));
    }

    @Test public void aFailedSaveIsReportedNotSaved() throws Exception {
        File f = wav("triode.wav");
        Gui.load(() -> tracer.runWaveLoader(f, "triode.wav"));
        tracer.frame.setVisible(false); // keeps the message from being painted away
        // A directory that does not exist makes the save fail. The message then starts with "Can't
        // save ".
        throughDialog("Save", "no-such-dir" + File.separator + "saved.zip");
        assertTrue(tracer.screenMessage, tracer.screenMessage.startsWith("Can't save "));
    }

    static String text(ZipFile zip, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        zip.getInputStream(zip.getEntry(name)).transferTo(out);
        // The entry is decoded with the platform's default charset.
        return out.toString();
    }
}
