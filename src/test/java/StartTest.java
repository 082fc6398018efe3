/*
 * Starts the tracer with and without command-line options, and checks the controls and the static
 * rig values those options set. It runs an unknown option in a separate JVM and closes a popup
 * window. The static values any test may change are put back after each test.
 */
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** Starting with options, closing windows. */
public class StartTest {
    CurveTracer tracer;

    @After public void closeFrames() {
        // At the defaults, 60 Hz and 12 cycles give 12 * 44100 / 60 = 8820 samples.
        CurveTracer.BASE_FREQUENCY = 60;
        CurveTracer.CYCLES = 12;
        CurveTracer.SAMPLE_LENGTH = 8820;
        CurveTracer.DISCARD_INITIAL_SAMPLES_LENGTH = 441;
        CurveTracer.INVERTED_CURRENT = true;
        Gui.close(tracer);
    }

    @Test public void mainOpensTheFrameWithGraphAndControls() throws Exception {
        tracer = Gui.start();
        assertEquals("AC/PC Curve Tracer", tracer.frame.getTitle());
        assertTrue(tracer.frame.isShowing());
        assertTrue(tracer.displayScreen.isShowing());
        for (String label : new String[] {"Chan1", "Chan2", "Time", "XY", "Scale", "UnZoom", "LoadLine",
                "Load", "Save", "Record", "Calibr", "U,I,R", "fir0", "fir3", "fir5", "Next Cycle",
                "PCM dash", "Debug", "Details", "Text"})
            assertNotNull(label, Gui.button(tracer, label));
    }

    @Test public void optionsSetTheRig() throws Exception {
        tracer = Gui.start("-load", "4.7", "-BPLUS", "250", "-file", "tube.zip", "-freq", "50", "-cycles", "10",
                "-skip", "20", "-invert", "false");
        assertEquals(4.7, tracer.loadR_kOhm, 1e-6);
        assertEquals(250, tracer.ampl_Bplus_V, 0);
        assertEquals("250.0", tracer.amplitudeAC_F.getText());
        assertEquals("tube.zip", tracer.signalFileName);
        // 10 cycles at 50 Hz give 10 * 44100 / 50 = 8820 samples.
        assertEquals(10 * 44100 / 50, CurveTracer.SAMPLE_LENGTH);
        assertEquals(882, CurveTracer.DISCARD_INITIAL_SAMPLES_LENGTH);
        assertFalse(CurveTracer.INVERTED_CURRENT);
    }

    @Test public void anOptionWithoutItsValueKeepsTheOthers() throws Exception {
        // Both -bplus and -BPLUS are accepted. The trailing -load has no value, so the load
        // resistance stays 0 while the plate voltage is kept.
        tracer = Gui.start("-bplus", "200", "-load");
        assertEquals(200, tracer.ampl_Bplus_V, 0);
        assertEquals(0, tracer.loadR_kOhm, 0);
    }

    @Test public void anUnknownOptionPrintsTheUsageAndExits() throws Exception {
        // An unknown option ends the process, so it runs in its own JVM on the same class path.
        // The usage text must be printed and the exit code must be 0.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "CurveTracer", "-Up", "250").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertTrue(out, out.contains("CurveTracer line options"));
        assertTrue(out, out.contains("-bplus  tester's plate voltage amplitude"));
    }

    @Test public void closingAPopupHidesItAndRepaintsAndTheMainFrameExits() throws Exception {
        tracer = Gui.start();
        Gui.click(tracer, "U,I,R");
        assertTrue(tracer.rigParamsDialogF.isVisible());
        // Set to 5 first so that the reset to -1 on closing can be seen.
        tracer.click_x = 5;
        Gui.onEdt(() -> tracer.rigParamsDialogF.dispatchEvent(
                new WindowEvent(tracer.rigParamsDialogF, WindowEvent.WINDOW_CLOSING)));
        assertFalse(tracer.rigParamsDialogF.isVisible());
        assertEquals(-1, tracer.click_x);
        // The main frame is not closed; the test only checks which listener it carries.
        assertTrue(Arrays.stream(tracer.frame.getWindowListeners()).anyMatch(l -> l instanceof ExitOnCloseAdapter));
    }
}
