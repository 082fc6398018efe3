/*
 * Tests the display controls: switching between time sweep and XY, the channel toggles, Scale,
 * UnZoom, mouse-drag zoom, sweep and brush choices, the text stamp drawn on the graph, and the
 * Debug and Details flags. Every test starts with a loaded two-channel 60 Hz sine wave. The test
 * then acts through Gui on the event thread and checks the tracer's fields, sliders, dot lists or
 * painted pixels.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Display modes, scaling and zoom, text info, Debug and Details. */
public class DisplayTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    CurveTracer tracer;

    @Before public void start() throws Exception {
        tracer = Gui.start();
        // Channel 1 is offset 3000 with amplitude 10000; channel 2 is offset -500 with amplitude
        // 2000, both 4000 samples long.
        File f = Gui.wav(tmp.newFile("a.wav"), Gui.sine(4000, 3000, 10000, 0), Gui.sine(4000, -500, 2000, 1));
        Gui.load(() -> tracer.runWaveLoader(f, "a.wav"));
    }

    @After public void closeFrames() {
        // DEBUG and showDetails are static, so they would outlive the disposed frames and carry
        // into the next test unless reset here.
        CurveTracer.DEBUG = CurveTracer.showDetails = false;
        Gui.close(tracer);
    }

    @Test public void timeAndXYModesAndChannelToggles() throws Exception {
        Gui.click(tracer, "XY");
        assertTrue(tracer.sweepModeXY);
        assertEquals("Plot1", tracer.showCh1B.getText());
        // In XY mode the x-scale slider takes over and the channel 1 y-scale slider is disabled.
        // The channel 1 toggle is relabelled Plot1.
        assertTrue(tracer.xscaleS.isEnabled());
        assertFalse(tracer.y1scaleS.isEnabled());
        Gui.click(tracer, "Plot1");
        // repaintGraph rebuilds the dot lists, so a hidden channel 1 is seen as an empty dotsCh1
        // while channel 2 keeps its dots.
        Gui.onEdt(tracer.displayScreen::repaintGraph);
        assertFalse(tracer.showCh1);
        assertTrue(tracer.dotsCh1.isEmpty());
        assertFalse(tracer.dotsCh2.isEmpty());
        Gui.click(tracer, "Time");
        assertFalse(tracer.sweepModeXY);
        assertEquals("Chan1", tracer.showCh1B.getText());
        assertFalse(tracer.xscaleS.isEnabled());
        Gui.click(tracer, "Chan1");
        Gui.onEdt(tracer.displayScreen::repaintGraph);
        assertFalse(tracer.dotsCh1.isEmpty());
    }

    @Test public void timeGridSpansThePlotAndPutsEachZeroWhereItsTraceIs() throws Exception {
        tracer.y1offsetS.setValue(6554); // channel 1 centred on +100 V
        tracer.coordinates.clear();
        // The grid list is cleared first so that only lines from this one 800 x 400 layout are
        // counted below.
        tracer.displayScreen.computeCoordinatesTimeSweep(800, 400, tracer.new Renderer(800, 400));
        int timeLines = 0, rightmost = 0;
        java.util.List<Integer> zeros = new java.util.ArrayList<>();
        for (Object o : tracer.coordinates) {
            CurveTracer.CoordinateLine line = (CurveTracer.CoordinateLine) o;
            if (line instanceof CurveTracer.CoordinateLineV) {
                timeLines++;
                assertEquals(400, line.y2);
                // The largest x1 among the vertical time lines is checked to land on the right
                // edge, 800.
                rightmost = Math.max(rightmost, line.x1);
            } else if (line instanceof CurveTracer.CoordinateLineHAxis) {
                zeros.add(line.y1);
            }
            // Every grid line, of whichever kind, must lie within the 400-pixel height.
            assertTrue(line.y1 >= 0 && line.y1 <= 400);
        }
        assertEquals(11, timeLines); // 0, 5 ... 50 ms
        assertEquals(800, rightmost);
        assertEquals(java.util.List.of(200, 280), zeros); // channel 2 at 0 mA, channel 1 at 0 V
    }

    @Test public void scaleUnZoomZoomAndSweepAndBrush() throws Exception {
        Gui.click(tracer, "Scale");
        // Scale fits each channel to its data. Channel 1 swings 2 * 10000 = 20000 about 3000.
        // Channel 2 swings 4000 about 500: the loader negates channel 2, so its offset of -500
        // comes out as +500.
        assertEquals(20000, tracer.y1scaleS.getValue());
        assertEquals(3000, tracer.y1offsetS.getValue());
        assertEquals(4000, tracer.y2scaleS.getValue());
        assertEquals(500, tracer.y2offsetS.getValue());
        Gui.click(tracer, "UnZoom");
        // UnZoom returns to the full 16-bit range of 65536 counts with a zero offset.
        assertEquals(1 << 16, tracer.y1scaleS.getValue());
        assertEquals(0, tracer.y1offsetS.getValue());

        Gui.click(tracer, "XY");
        // The test takes the plot height as the screen height less 15 pixels.
        int width = tracer.displayScreen.getWidth(), height = tracer.displayScreen.getHeight() - 15;
        tracer.xscaleS.setValue(40000);
        tracer.displayScreen.mousePressed(Gui.mouse(tracer, MouseEvent.MOUSE_PRESSED, 50, 60));
        tracer.displayScreen.mouseDragged(Gui.mouse(tracer, MouseEvent.MOUSE_DRAGGED, 150, 100));
        tracer.displayScreen.mouseReleased(Gui.mouse(tracer, MouseEvent.MOUSE_RELEASED, 150, 100));
        Gui.paint(tracer);
        // The drag box is 100 pixels wide and 40 high, centred at x = 100. On an 800-pixel width,
        // the x scale becomes 40000 * 100 / 800 = 5000 and the x offset -40000 / 800 * (400 - 100)
        // = -15000.
        assertEquals((int) (40000.0 * 100 / width), tracer.xscaleS.getValue());
        assertEquals((int) (65536.0 * 40 / height), tracer.y2scaleS.getValue());
        assertEquals((int) (-40000.0 / width * (width / 2 - 100)), tracer.xoffsetS.getValue());
        // a drag under 3 pixels zooms nothing
        tracer.displayScreen.mousePressed(Gui.mouse(tracer, MouseEvent.MOUSE_PRESSED, 50, 60));
        tracer.displayScreen.mouseReleased(Gui.mouse(tracer, MouseEvent.MOUSE_RELEASED, 52, 90));
        assertFalse(tracer.justRelesed);
        // X_START back at -1 shows that the press was dropped rather than left pending.
        assertEquals(-1, tracer.X_START);

        Gui.onEdt(() -> tracer.timeSweepCP.setSelectedItem(20));
        assertEquals(20, tracer.sweepTime_mS);
        // The combo whose first item is the integer 1 is the brush width chooser.
        javax.swing.JComboBox<?> brush = Gui.combo(tracer, 1);
        Gui.onEdt(() -> brush.setSelectedItem(3));
        assertEquals(3f, tracer.brushStroke.getLineWidth(), 0);
    }

    @Test public void textInfoIsStampedAndDrawnOnTheGraph() throws Exception {
        BufferedImage before = Gui.paint(tracer);
        // Before any text is set, this pixel is not light gray, so the later checks show the text
        // itself being drawn there.
        assertNotEquals(Color.lightGray.getRGB(), before.getRGB(10, 30));
        Gui.click(tracer, "Text");
        assertTrue(tracer.textDialogF.isVisible());
        // Opening the text dialog stamps the text with a time of day in hh:mm:ss form.
        assertTrue(tracer.textInfoTA.getText().matches(".*\\d\\d:\\d\\d:\\d\\d.*"));
        Gui.onEdt(() -> tracer.textInfoTA.setText("EL34 pair"));
        BufferedImage after = Gui.paint(tracer);
        // The new text is drawn in light gray and covers both sampled pixels.
        assertEquals(Color.lightGray.getRGB(), after.getRGB(10, 30));
        assertEquals(Color.lightGray.getRGB(), after.getRGB(60, 80));
    }

    @Test public void debugAndDetailsToggle() throws Exception {
        // Each Debug click flips the static DEBUG flag and the button's selection together;
        // Details does the same for showDetails.
        Gui.click(tracer, "Debug");
        assertTrue(CurveTracer.DEBUG);
        assertTrue(tracer.modeDebugB.isSelected());
        Gui.click(tracer, "Debug");
        assertFalse(CurveTracer.DEBUG);
        Gui.click(tracer, "Details");
        assertTrue(CurveTracer.showDetails);
        assertTrue(tracer.detailsB.isSelected());
        Gui.click(tracer, "Details");
        assertFalse(CurveTracer.showDetails);
    }
}
