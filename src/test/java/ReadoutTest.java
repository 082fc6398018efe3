/*
 * Tests the readouts on XY curves. It loads five synthetic curves, switches to XY and Scale, then
 * clicks and drags on the display through the renderer's volt and milliamp conversions. It checks
 * the parameters worked out at a clicked dot, the load line's crossings and its draggable end dot,
 * the Harmonics fit, interpolate, and the renderer's two-way conversions. Mouse events go straight
 * to the display's listener methods on the event thread, and a paint follows, before results are
 * read.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tube parameters at a clicked point and the load line, on curves of a linear
 * "tube" with mu 20 and Rp 5 kOhm (Ik = (Up + 20 Ug) / 5), recorded at Ug = -4 ... 0 V.
 */
public class ReadoutTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    CurveTracer tracer;

    @Before public void start() throws Exception { tracer = Gui.start(); }

    void loadCurves() throws Exception {
        for (int ug = -4; ug <= 0; ug++) {
            int[] up = new int[2000], ik = new int[2000];
            for (int i = 0; i < up.length; i++) {
                // The plate voltage swings from 50 to 350 V. It is stored with 1000 V spanning
                // 65536 counts, and the current with 400 mA spanning 65536. The current is negated
                // because the loader inverts channel 2, and clipped at 0 below cutoff. For
                // example, at 200 V and Ug = -4, (200 - 80) / 5 = 24 mA, which is 3932 counts.
                double volts = 200 + 150 * Math.sin(2 * Math.PI * 60 * i / 44100);
                up[i] = (int) Math.round(volts * 65536 / 1000);
                ik[i] = -(int) Math.round(Math.max(0, (volts + 20 * ug) / 5) * 65536 / 400);
            }
            File f = Gui.wav(tmp.newFile("ug" + ug + ".wav"), up, ik);
            Gui.load(() -> tracer.runWaveLoader(f, f.getName()));
        }
        Gui.click(tracer, "XY");
        Gui.click(tracer, "Scale");
        Gui.onEdt(tracer.displayScreen::repaintGraph);
    }

    @After public void closeFrames() { Gui.close(tracer); }

    void mouse(int id, int x, int y) throws Exception {
        MouseEvent e = Gui.mouse(tracer, id, x, y);
        Gui.onEdt(() -> {
            // Events go straight to the listener methods, not through the event queue.
            if (id == MouseEvent.MOUSE_CLICKED) tracer.displayScreen.mouseClicked(e);
            if (id == MouseEvent.MOUSE_PRESSED) tracer.displayScreen.mousePressed(e);
            if (id == MouseEvent.MOUSE_DRAGGED) tracer.displayScreen.mouseDragged(e);
            if (id == MouseEvent.MOUSE_RELEASED) tracer.displayScreen.mouseReleased(e);
        });
    }

    void clickAt(double up, double ik) throws Exception {
        // Volts and mA are turned into pixels with the renderer, and the graph is painted once
        // before the test reads the results.
        mouse(MouseEvent.MOUSE_CLICKED, tracer.renderer.u2x(up), tracer.renderer.i2y(ik));
        Gui.paint(tracer);
    }

    @Test public void clickingReadsTheTubeParametersAndTheDotDrags() throws Exception {
        // With no curves loaded, nothing is crossed and the result is empty.
        assertEquals(0, tracer.displayScreen.computeSortMuValues(1, 400).length); // no curve crossed
        loadCurves();
        clickAt(180, 30);
        CurveTracer.UpIkUgDot dot = tracer.click_dot;
        // The click at 180 V and 30 mA crosses all five curves.
        assertEquals(5, tracer.intersections.size());
        assertEquals(180, dot._Up, 1.5);
        assertEquals(30, dot._Ik, 0.5);
        assertEquals(20, dot._Mu, 1);
        assertEquals(5, dot._Rp, 0.3);
        // From the line model, Ug = (5 * 30 - 180) / 20 = -1.5 V. That makes Rk = 1.5 / 30 = 0.05
        // kOhm, Prk = 900 * 0.05 = 45 mW, and Gm = 1000 * 20 / 5 = 4000 uMho.
        assertEquals((5 * dot._Ik - dot._Up) / 20, dot._Ug, 0.1);
        assertEquals(-dot._Ug / dot._Ik, dot._Rk, 1e-9);
        assertEquals(Math.round(dot._Ik * dot._Ik * dot._Rk) + " mW", dot.str_Prk);
        assertEquals(Math.round(1000 * dot._Mu / dot._Rp) + " uMho", dot.str_Gm);

        double ug = dot._Ug;
        mouse(MouseEvent.MOUSE_PRESSED, dot.x, dot.y);
        mouse(MouseEvent.MOUSE_DRAGGED, dot.x + 15, dot.y);
        mouse(MouseEvent.MOUSE_RELEASED, dot.x + 15, dot.y);
        Gui.paint(tracer);
        // Dragging the dot 15 pixels right at the same height raises Up, which on this model needs
        // a more negative Ug.
        assertTrue(tracer.click_dot._Up > 182);
        assertTrue(tracer.click_dot._Ug < ug - 0.2);
    }

    @Test public void loadLineCrossesEachCurveAndItsLeftDotDrags() throws Exception {
        loadCurves();
        clickAt(180, 30);
        CurveTracer.UpIkUgDot center = tracer.click_dot;
        Gui.click(tracer, "LoadLine");
        assertTrue(tracer.loadLine.on);
        assertSame(center, tracer.loadLine.center);
        Gui.onEdt(() -> tracer.loadLineCB.setSelectedItem(10));
        assertEquals(10, tracer.loadLine.loadRkom, 0);
        // At 10 kOhm the load line crosses all five curves, one dot each.
        assertEquals(5, tracer.loadLine.dots.size());
        for (Object o : tracer.loadLine.dots) {
            CurveTracer.PairD p = (CurveTracer.PairD) o;
            double up = tracer.renderer.x2u(p.x), ik = tracer.renderer.y2i(p.y);
            assertEquals(center._Ik - (up - center._Up) / 10, ik, 0.3); // on the 10 kOhm line
            double ug = -(up - 5 * ik) / 20; // and on a curve
            assertEquals(Math.round(ug), ug, 0.1);
        }

        Gui.onEdt(() -> tracer.loadLineCB.setSelectedItem("points"));
        // The "points" item switches the load line to two-dot mode. Its first dot sits about 20 V
        // left of the centre, and halfSwing is about 1.5.
        assertTrue(tracer.loadLine.twoDotsMode);
        Gui.paint(tracer);
        CurveTracer.UpIkDot left = tracer.loadLine.first;
        assertEquals(center._Up - 20, left._Up, 2);
        assertEquals(1.5, tracer.loadLine.halfSwing, 0.2);
        mouse(MouseEvent.MOUSE_PRESSED, left.x, left.y);
        mouse(MouseEvent.MOUSE_DRAGGED, left.x - 10, left.y - 10);
        // After the drag, the resistance is recomputed from the centre and the left dot: volts
        // over milliamps, giving kOhm.
        assertEquals((center._Up - left._Up) / (left._Ik - center._Ik), tracer.loadLine.loadRkom, 1e-9);
        assertEquals(left.x, tracer.renderer.u2x(left._Up), 1);
    }

    CurveTracer.UpIkDot[] dots(double... ik) {
        CurveTracer.UpIkDot[] d = new CurveTracer.UpIkDot[ik.length];
        for (int i = 0; i < ik.length; i++) d[i] = tracer.new UpIkDot(0, 0, 0.0, ik[i]);
        return d;
    }

    @Test public void harmonicsFromSevenOrFivePoints() {
        // Seven evenly spaced points from +1 to -1. A straight line gives no harmonics, and adding
        // 100 to every point leaves _I unchanged.
        double[] x = {1, 2 / 3., 1 / 3., 0, -1 / 3., -2 / 3., -1};
        double[] line = new double[7], raised = new double[7];
        for (int i = 0; i < 7; i++) {
            line[i] = 30 * x[i];
            raised[i] = 100 + 30 * x[i];
        }
        CurveTracer.Harmonics h = tracer.new Harmonics(dots(line));
        // success counts what the fit produced: 5 from seven points, 4 from five points, and 0
        // from four.
        assertEquals(5, h.success);
        assertEquals(640 * 30 / 905.02, h._I, 1e-9);
        assertEquals(h._I, tracer.new Harmonics(dots(raised))._I, 1e-9);
        assertEquals(0, h._H2 + h._H3 + h._H4 + h._H5, 1e-9);

        CurveTracer.Harmonics five = tracer.new Harmonics(dots(1.1, 0.525, 0, -0.475, -0.9));
        assertEquals(4, five.success);
        assertEquals(5.0, five._H2, 1e-9);
        assertEquals(0, tracer.new Harmonics(dots(1, 2, 3, 4)).success);
    }

    CurveTracer.PairD[] cube(int n) {
        CurveTracer.PairD[] p = new CurveTracer.PairD[n];
        // Points (i, i cubed) for i = 0 ... n - 1.
        for (int i = 0; i < n; i++) p[i] = tracer.new PairD(i, i * i * i);
        return p;
    }

    @Test public void interpolateIsExactForCubicsAndLinearAtTheEdges() {
        CurveTracer.CurvesGraph g = tracer.displayScreen;
        // With five or six points, 2.5 gives 2.5 cubed = 15.625 exactly. With four points, 2.5
        // lies next to the last point, so the result is linear: 8 + 0.5 * 19 = 17.5. Outside the
        // points the line through the nearest two is used, so -1 gives -1. A single point returns
        // its y, and an empty array returns NaN.
        assertEquals(15.625, g.interpolate(2.5, cube(6)), 1e-9);
        assertEquals(15.625, g.interpolate(2.5, cube(5)), 1e-9);
        assertEquals(17.5, g.interpolate(2.5, cube(4)), 1e-9); // linear next to the last point
        assertEquals(27, g.interpolate(3, cube(6)), 0);
        assertEquals(-1, g.interpolate(-1, cube(6)), 1e-9);
        assertEquals(0.5, g.interpolate(0.5, cube(2)), 1e-9);
        assertEquals(8, g.interpolate(9, new CurveTracer.PairD[] {tracer.new PairD(2, 8)}), 0);
        assertTrue(Double.isNaN(g.interpolate(1, new CurveTracer.PairD[0])));
    }

    @Test public void rendererConvertsBothWays() throws Exception {
        Gui.click(tracer, "UnZoom");
        CurveTracer.Renderer r = tracer.new Renderer(400, 300);
        // After UnZoom, the middle pixel 200 of 400 maps to 0 V. y_minVisible maps to the bottom
        // row, 300, and y_minVisible + y_range to the top, 0.
        assertEquals(0, r.x2u(200), 0.1);
        assertEquals(123, r.u2x(r.x2u(123)));
        assertEquals(300, r.i2y(r.y_minVisible));
        assertEquals(0, r.i2y(r.y_minVisible + r.y_range));
        assertEquals(77, r.y2i(r.i2y(77)), 1);
        // For 5 kOhm, the slope works out to (300 / 400) * (x_range / y_range) / 5, in pixel
        // terms.
        assertEquals(300.0 / 400 * r.x_range / r.y_range / 5, r.resistanceToSlope(5), 1e-12);
    }
}
