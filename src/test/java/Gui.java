import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Test helper: starts the program as its users do and finds its controls. */
class Gui {
    static CurveTracer start(String... args) throws Exception {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        CurveTracer.main(args);
        for (Frame f : Frame.getFrames())
            if (!before.contains(f) && "AC/PC Curve Tracer".equals(f.getTitle()))
                return (CurveTracer) f.getComponent(0);
        throw new AssertionError("no frame AC/PC Curve Tracer");
    }

    static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton b = button((Container) child, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void close(CurveTracer tracer) {
        for (Frame f : Frame.getFrames()) f.dispose();
    }
}
