/*
 * Checks segments loaded from two WAV files, a and b, both through the panel and by direct calls.
 * It covers selecting, stepping between rising zero crossings of channel 1 by button and key,
 * hiding, FIR smoothing, picking a segment by clicking its curve, and the attribute text a segment
 * reads and writes. Each test gets a fresh tracer with both files loaded in order.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Working with segments, and the Segment rules it rests on. */
public class SegmentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    CurveTracer tracer;
    CurveTracer.Segment a, b;

    @Before public void start() throws Exception {
        tracer = Gui.start();
        File fa = Gui.wav(tmp.newFile("a.wav"), Gui.sine(6000, 10000, 1), Gui.sine(6000, 2000, 0));
        File fb = Gui.wav(tmp.newFile("b.wav"), Gui.sine(6000, 300, 2), Gui.sine(6000, 300, 0));
        Gui.load(() -> tracer.runWaveLoader(fa, "a.wav"));
        Gui.load(() -> tracer.runWaveLoader(fb, "b.wav"));
        a = Gui.segment(tracer, 0);
        b = Gui.segment(tracer, 1);
    }

    @After public void closeFrames() { Gui.close(tracer); }

    /**
     * A rising zero is a sample at or above 0 whose predecessor is negative, so i must be at least
     * 1.
     */
    static boolean risingZero(int[] s, int i) { return s[i] >= 0 && s[i - 1] < 0; }

    /**
     * Runs the action bound to the stroke in the segment combo box's input map directly on the
     * event thread, without posting a key event. A stroke with no binding gives a null action, and
     * the call then fails.
     */
    void key(int code, int modifiers) throws Exception {
        Gui.onEdt(() -> tracer.segmentsCB.getActionForKeyStroke(KeyStroke.getKeyStroke(code, modifiers))
                .actionPerformed(new java.awt.event.ActionEvent(tracer.segmentsCB, 0, "")));
    }

    @Test public void selectHideStepAndFilterTheSelectedSegment() throws Exception {
        Gui.onEdt(() -> tracer.segmentsCB.setSelectedItem(a));
        assertEquals(6000, tracer.positionSlider.getMaximum());
        Gui.click(tracer, "Next Cycle");
        int first = a.start;
        assertTrue(risingZero(a.samplesCh1, first));
        assertEquals(first, tracer.positionSlider.getValue());
        // Right arrow moves a to the next rising zero, 735 samples on within 1, and after
        // Ctrl+Right a.start and the slider agree.
        key(KeyEvent.VK_RIGHT, 0);
        assertEquals(first + 735, a.start, 1);
        key(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK);
        assertEquals(tracer.positionSlider.getValue(), a.start);

        Gui.click(tracer, "hide");
        assertFalse(a.show);
        // Space shows the hidden segment again and unticks the hide checkbox.
        key(KeyEvent.VK_SPACE, 0);
        assertTrue(a.show);
        assertFalse(tracer.hideSegmentChkBx.isSelected());

        int[] raw = a.samplesCh1;
        Gui.click(tracer, "fir3");
        // fir3 drops 2 samples and fir5, applied on top of it, drops 4 more, while fir0 gives back
        // the very array the segment had before any filtering.
        assertEquals(raw.length - 2, a.samplesCh1.length);
        Gui.click(tracer, "fir5");
        assertEquals(raw.length - 6, a.samplesCh1.length);
        Gui.click(tracer, "fir0");
        assertSame(raw, a.samplesCh1);
        assertTrue(b.show);
    }

    @Test public void clickingACurveSelectsItsSegment() throws Exception {
        Gui.onEdt(() -> tracer.segmentsCB.setSelectedItem(b));
        Gui.onEdt(tracer.displayScreen::repaintGraph);
        // channel 1 of segment a is the second run of dots (segments are drawn newest first);
        // its peak lies far from segment b, which stays near the middle
        CurveTracer.Dot onA = null;
        int runs = 0;
        for (Object o : tracer.dotsCh1) {
            CurveTracer.Dot d = (CurveTracer.Dot) o;
            // A dot with negative x separates runs. After the third separator, the test keeps the
            // dot with x above 5 and the smallest y, which is the highest on screen.
            if (d.x < 0) runs++;
            else if (runs == 3 && d.x > 5 && (onA == null || d.y < onA.y)) onA = d;
        }
        CurveTracer.Dot hit = onA;
        Gui.onEdt(() -> tracer.displayScreen.mouseClicked(Gui.mouse(tracer, MouseEvent.MOUSE_CLICKED, hit.x, hit.y)));
        assertSame(a, tracer.clickedSegment);
        // clickedSegment changes at once, but the selection follows only after a paint.
        Gui.paint(tracer);
        assertSame(a, tracer.getSelectedSegement());
    }

    @Test public void attributesReadBackAndToleratePoorText() {
        CurveTracer.Segment s = tracer.new Segment("x");
        s.setAttributes("Name = Cal100V50mA, start = 12, show = false");
        assertEquals("cal100v50ma", s.name);
        assertEquals(12, s.start);
        assertFalse(s.show);
        CurveTracer.Segment copy = tracer.new Segment("y");
        copy.setAttributes(s.getAttributes());
        assertEquals(s.getAttributes(), copy.getAttributes());
        // An unreadable number, an unknown key and a key with no value all leave their fields as
        // they were, while show becomes true again.
        s.setAttributes("start = twelve, show = yes, colour = red, name");
        assertEquals(12, s.start);
        assertTrue(s.show);
        assertEquals("cal100v50ma", s.name);
    }

    @Test public void phaseZeroSearchesWrapAroundTheSamples() {
        a.start = 0;
        a.forwardToNextCh1PhazeZero(null);
        int z1 = a.start;
        assertTrue(risingZero(a.samplesCh1, z1));
        a.forwardToNextCh1PhazeZero(null);
        assertEquals(z1 + 735, a.start, 1);
        a.backwardToPrevCh1PhazeZero(null);
        // Stepping back from z1 + 735 lands between z1 - 2 and z1, which is within one sample of
        // just before z1.
        assertEquals(z1 - 1, a.start, 1);
        // past the last rising zero the search wraps to the first
        a.start = a.samplesCh1.length - 100;
        // The search takes the slider or null alike.
        a.forwardToNextCh1PhazeZero(tracer.positionSlider);
        assertEquals(z1, a.start);
    }

    @Test public void firKeepsLevelsShortensAndStacks() {
        a.samplesCh1 = new int[] {5, 5, 5, 5, 5, 5, 5, 5};
        a.samplesCh2 = new int[] {-3, -3, -3, -3, -3, -3, -3, -3};
        a.start = 4;
        a.fir(1);
        assertArrayEquals(new int[] {5, 5, 5, 5, 5, 5}, a.samplesCh1);
        assertArrayEquals(new int[] {-3, -3, -3, -3, -3, -3}, a.samplesCh2);
        // Trimming 2 samples moves start from 4 to 3, half the trim. fir(2) then trims 4 more,
        // going from 6 to 2 samples and moving start from 3 to 1, and fir(0) restores the 8
        // samples set above.
        assertEquals(3, a.start);
        a.fir(2);
        assertEquals(2, a.samplesCh1.length);
        assertEquals(1, a.start);
        a.fir(0);
        assertEquals(8, a.samplesCh1.length);
        // each output is the mean of its window, centre and last sample counted once
        a.samplesCh1 = new int[] {0, 0, 9, 0, 0, 0};
        a.samplesCh2 = new int[6];
        a.fir(1);
        // The windows of three give (0+0+9)/3, (0+9+0)/3, (9+0+0)/3 and (0+0+0)/3, which is 3, 3,
        // 3 and 0.
        assertArrayEquals(new int[] {3, 3, 3, 0}, a.samplesCh1);
    }
}
