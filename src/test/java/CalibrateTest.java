/*
 * Tests how CurveTracer calibrates its channel scales from a segment. Each test starts the program
 * through Gui, then either loads a wave or builds segments by hand with chosen channel extremes.
 * It then checks the full-scale and zero fields, and the message calibrate leaves. A "cal" name
 * carrying volts and mA scales each channel's peak to those figures. A name such as Signals0
 * scales from the set B+ voltage and load resistance instead.
 */
import static org.junit.Assert.*;

import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Calibr, and the rules of calibrate. */
public class CalibrateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    CurveTracer tracer;

    @Before public void start() throws Exception { tracer = Gui.start(); }

    @After public void closeFrames() { Gui.close(tracer); }

    /**
     * Builds a segment that carries only the four channel extremes, with no samples, which is all
     * the calibrate(segment) tests below need.
     */
    CurveTracer.Segment segment(String name, int ch1min, int ch1max, int ch2min, int ch2max) {
        CurveTracer.Segment s = tracer.new Segment(name);
        s.ch1min = ch1min;
        s.ch1max = ch1max;
        s.ch2min = ch2min;
        s.ch2max = ch2max;
        return s;
    }

    @Test public void calibrFromTheSelectedSegmentsName() throws Exception {
        File f = Gui.wav(tmp.newFile("cal200v20ma.wav"), Gui.sine(4000, 1000, 20000, 0), Gui.sine(4000, 8000, 0));
        Gui.load(() -> tracer.runWaveLoader(f, "cal200v20ma.wav"));
        Gui.click(tracer, "Calibr");
        assertTrue(tracer.calibrateB.isSelected());
        // 1000 is the offset of the channel 1 sine, the middle of its swing, which becomes the
        // zero count.
        assertEquals(1000, tracer.calibrZeroX);
        // The expected values use integer division, so 200 * 32767 / 20000 gives 327 and the
        // negative side gives -327.
        assertEquals(200 * 32767 / 20000, tracer.fullScaleXmaxV, 0);
        assertEquals(200 * 32767 / -20000, tracer.fullScaleXminV, 0);
        // On channel 2, 20 * 32767 / 8000 truncates to 81.
        assertEquals(20 * 32767 / 8000, tracer.fullScaleYmax_mA, 0);
        assertEquals(20 * 32767 / -8000, tracer.fullScaleYmin_mA, 0);
    }

    @Test public void withoutASelectionTheFirstCalSegmentCalibrates() throws Exception {
        tracer.segments.add(segment("ug0", -100, 100, -100, 100));
        tracer.segments.add(segment("cal100v50ma", -10000, 10000, -5000, 5000));
        // With no selected segment, calibrate() passes over ug0 and takes cal100v50ma. Emptying
        // the list then makes it fail with a message.
        assertTrue(tracer.calibrate());
        assertEquals(100 * 32767 / 10000, tracer.fullScaleXmaxV, 0);
        tracer.segments.clear();
        assertFalse(tracer.calibrate());
        assertEquals("No calibration segment", tracer.screenMessage);
    }

    @Test public void anyOtherNameCalibratesFromTheCircuit() {
        tracer.ampl_Bplus_V = 300;
        tracer.loadR_kOhm = 97.1;
        assertTrue(tracer.calibrate(segment("Signals0", -20000, 20000, 0, 10000)));
        // B+ of 300 V gives 150 V across the 40000 counts from ch1min to ch1max, so 0.0075 V per
        // count. Full scale is then -245.76 V at count -32768.
        double ugV = 150, perCount = 2 * ugV / 40000;
        assertEquals(-perCount * 32768, tracer.fullScaleXminV, 1e-9);
        assertEquals(perCount * 32767, tracer.fullScaleXmaxV, 1e-9);
        // The current per count is 2 * (150 / 97.1) mA over the 10000-count span of channel 2.
        double mA2 = 2 * (ugV / 97.1) / 10000;
        // 5000 is the middle of channel 2's 0 ... 10000 range, and both full-scale ends are
        // measured from it.
        assertEquals(5000, tracer.calibrZeroY);
        assertEquals(-mA2 * (5000 + 32768), tracer.fullScaleYmin_mA, 1e-9);
        assertEquals(mA2 * (32767 - 5000), tracer.fullScaleYmax_mA, 1e-9);
    }

    @Test public void aWeakSignalOrABadNameDoesNotCalibrate() {
        // A channel 1 span of 50 counts (-20 to 30) is refused. No calibration segment is kept,
        // and fullScaleXmaxV stays at its starting 500.
        assertFalse(tracer.calibrate(segment("cal100v50ma", -20, 30, -5000, 5000)));
        assertEquals("calibration signal too weak ch1=50", tracer.screenMessage);
        assertNull(tracer.calibrationSegment);
        assertEquals(500, tracer.fullScaleXmaxV, 0);

        // This name starts with "cal" but has no volt and mA figures. It is still stored as
        // calibrationSegment, while the scale keeps 500.
        CurveTracer.Segment bad = segment("calibration", -10000, 10000, -5000, 5000);
        assertFalse(tracer.calibrate(bad));
        assertSame(bad, tracer.calibrationSegment);
        assertEquals(500, tracer.fullScaleXmaxV, 0);
    }
}
