/*
 * Drives recording end to end. The stubs.soundcard.input property names a WAV file that becomes
 * the line input, and Record is clicked twice, to start and then to stop. The captured frames must
 * then show up as one selected segment. A second test sets no property, so no capture line exists,
 * and it checks the error text instead.
 */
import static org.junit.Assert.*;

import java.io.File;
import javax.swing.AbstractButton;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Record from the audio card, here the stand-in sound card in stubs/. */
public class RecordTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    CurveTracer tracer;

    @After public void closeFrames() {
        // Cleared so that the next test starts with no input file, and so with no mixer that
        // offers a line.
        System.clearProperty("stubs.soundcard.input");
        Gui.close(tracer);
    }

    @Test public void recordThenStopAddsTheCapturedSegment() throws Exception {
        int[] ch1 = Gui.sine(22050, 12000, 1.0), ch2 = Gui.sine(22050, 3000, 0.0);
        System.setProperty("stubs.soundcard.input", Gui.wav(tmp.newFile("in.wav"), ch1, ch2).getPath());
        tracer = Gui.start();
        AbstractButton record = Gui.button(tracer, "Record");
        Gui.onEdt(record::doClick);
        Gui.waitFor("recording seconds", () -> tracer.seconds > 0);
        assertEquals(" Stop ", record.getText());
        assertFalse(Gui.button(tracer, "Load").isEnabled());
        // 441 dropped frames plus SAMPLE_LENGTH frames make 9261 at its default of 8820, which is
        // about 0.21 s at 44100 Hz and less than the 300 ms waited here.
        Thread.sleep(300);
        Gui.onEdt(record::doClick);
        Gui.waitFor("a segment", () -> tracer.segments.size() == 1);
        Gui.waitFor("selection", () -> tracer.getSelectedSegement() != null);

        CurveTracer.Segment s = (CurveTracer.Segment) tracer.segments.get(0);
        assertEquals("Signals0", s.name);
        assertSame(s, tracer.getSelectedSegement());
        assertTrue(Gui.button(tracer, "Save").isEnabled());
        assertEquals(CurveTracer.SAMPLE_LENGTH, s.samplesCh1.length);
        // The first 441 captured frames are dropped, so sample i of the segment is frame 441 + i
        // of the file, and channel 2 comes back negated.
        for (int i = 0; i < s.samplesCh1.length; i++) {
            assertEquals(ch1[441 + i], s.samplesCh1[i]);
            assertEquals(-ch2[441 + i], s.samplesCh2[i]);
        }
        // the start is moved to a rising zero of channel 1
        assertTrue(s.samplesCh1[s.start] >= 0 && s.samplesCh1[s.start - 1] < 0);
    }

    @Test public void withoutALineRecordReportsItUnsupported() throws Exception {
        tracer = Gui.start();
        AbstractButton record = Gui.button(tracer, "Record");
        Gui.onEdt(record::doClick);
        Gui.waitFor("the error", () -> tracer.errStr != null);
        assertTrue(tracer.errStr, tracer.errStr.startsWith("Line matching"));
        assertTrue(tracer.errStr.endsWith("not supported."));
        Gui.waitFor("the Record label", () -> "Record".equals(record.getText()));
    }
}
