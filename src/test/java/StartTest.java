import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    CurveTracer tracer;

    @After public void closeFrames() { Gui.close(tracer); }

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
}
