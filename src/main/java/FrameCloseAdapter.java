/*
 * Hides the frame on a close request rather than ending the program.
 */
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameCloseAdapter
extends WindowAdapter
{
    private final Frame frame;
    private final CurveTracer tracer;

    FrameCloseAdapter(final CurveTracer tracer, final Frame fr)
    {
		this.tracer = tracer;
        frame = fr;
    }

    public void windowClosing(WindowEvent we) {
		frame.hide();
		// Repaints the tracer's graph once the frame is hidden.
		tracer.displayScreen.repaintGraph();
    }
}
