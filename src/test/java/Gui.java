/*
 * Gives the tests their shared ways to drive CurveTracer. It starts the program through main and
 * finds the new frame, walks the component tree to find buttons and combos, and runs actions
 * synchronously on the event thread. Its load method waits for a loader's worker thread and then
 * for the event queue. The remaining methods build 16-bit stereo WAV data from 60 Hz sines and
 * answer a modal file dialog from a helper thread.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Test helper: starts the program as its users do, finds its controls, makes input. */
class Gui {
    static CurveTracer start(String... args) throws Exception {
        // Frames that existed before main runs are remembered, so a frame left over from an
        // earlier start is never returned.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        CurveTracer.main(args);
        for (Frame f : Frame.getFrames())
            if (!before.contains(f) && "AC/PC Curve Tracer".equals(f.getTitle()))
                return (CurveTracer) f.getComponent(0);
        throw new AssertionError("no frame AC/PC Curve Tracer");
    }

    /** The first component below c, depth first, that the test accepts. */
    static Component find(Container c, java.util.function.Predicate<Component> test) {
        // The search is depth first: each child is tested before its own children are searched. It
        // returns null when nothing matches.
        for (Component child : c.getComponents()) {
            if (test.test(child)) return child;
            if (child instanceof Container) {
                Component found = find((Container) child, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AbstractButton button(Container c, String text) {
        // Matching is on the exact button text. When no button matches, the result is null, and
        // click then throws a NullPointerException from b::doClick.
        return (AbstractButton) find(c, b -> b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()));
    }

    /** The combo box whose first item is the given one. */
    static javax.swing.JComboBox<?> combo(Container c, Object first) {
        return (javax.swing.JComboBox<?>) find(c, b -> b instanceof javax.swing.JComboBox
                && first.equals(((javax.swing.JComboBox<?>) b).getItemAt(0)));
    }

    static void click(Container c, String text) throws Exception {
        AbstractButton b = button(c, text);
        onEdt(b::doClick);
    }

    static void onEdt(Runnable r) throws Exception {
        // invokeAndWait blocks until r has finished on the event thread, and an exception from r
        // comes back wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every 20 ms, and fails once 10 seconds pass without the condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs a loader start (runWaveLoader, runZipLoader), waits for its worker and the event queue. */
    static void load(Runnable start) throws Exception {
        // Live threads are recorded first. Afterwards, only new threads with the default "Thread-"
        // names are joined, for up to 10 seconds each.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        start.run();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
        // Two empty tasks on the event thread let work posted by the worker run, and then anything
        // that work posted in turn.
        onEdt(() -> { });
        onEdt(() -> { });
    }

    /** Paints the graph as the screen would, into an image of its size. */
    static BufferedImage paint(CurveTracer tracer) throws Exception {
        // The image matches the display's current size. Painting runs on the event thread like a
        // real repaint.
        BufferedImage image = new BufferedImage(tracer.displayScreen.getWidth(), tracer.displayScreen.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            Graphics2D g = image.createGraphics();
            tracer.displayScreen.paint(g);
            g.dispose();
        });
        return image;
    }

    static MouseEvent mouse(CurveTracer tracer, int id, int x, int y) {
        // Events are made with time 0, no modifiers, one click, no popup trigger and button 1.
        return new MouseEvent(tracer.displayScreen, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    /** Answers the next file dialog with the given name in the working directory. */
    static void answerFileDialog(String name) {
        // A file dialog blocks the thread that shows it, so it is answered from a separate thread.
        // That thread waits for the dialog to show, then pauses 500 ms before setting the
        // directory and name and hiding it.
        new Thread(() -> {
            try {
                waitFor("a file dialog", () -> Arrays.stream(Window.getWindows())
                        .anyMatch(w -> w instanceof java.awt.FileDialog && w.isShowing()));
                Thread.sleep(500);
                for (Window w : Window.getWindows())
                    if (w instanceof java.awt.FileDialog && w.isShowing()) {
                        ((java.awt.FileDialog) w).setDirectory(System.getProperty("user.dir") + File.separator);
                        ((java.awt.FileDialog) w).setFile(name);
                        // Hiding the dialog ends its blocking show, and the caller then reads the
                        // file set here.
                        w.setVisible(false);
                    }
            } catch (Exception e) {
                // A failure here only ends this helper thread; the test sees it as a dialog that
                // is never answered.
                throw new RuntimeException(e);
            }
        }).start();
    }

    /** Writes a 44.1 kHz 16-bit stereo WAV file: channel 1 from ch1, channel 2 from ch2. */
    static File wav(File file, int[] ch1, int[] ch2) throws Exception {
        java.nio.file.Files.write(file.toPath(), wav(ch1, ch2));
        return file;
    }

    static byte[] wav(int[] ch1, int[] ch2) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The stream format is 44.1 kHz, 16 bits, 2 channels, signed and little-endian, and its
        // length in frames is ch1.length.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes(ch1, ch2)),
                new AudioFormat(44100, 16, 2, true, false), ch1.length), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    static byte[] bytes(int[] ch1, int[] ch2) {
        // Each frame takes 4 bytes, low byte first, channel 1 then channel 2. For example, 300 is
        // written as 44, 1. ch2 must be at least as long as ch1, and only the low 16 bits of each
        // value are kept.
        byte[] b = new byte[ch1.length * 4];
        for (int i = 0; i < ch1.length; i++) {
            b[4 * i] = (byte) ch1[i];
            b[4 * i + 1] = (byte) (ch1[i] >> 8);
            b[4 * i + 2] = (byte) ch2[i];
            b[4 * i + 3] = (byte) (ch2[i] >> 8);
        }
        return b;
    }

    /** n samples of offset + amplitude * sin(60 Hz + phase). */
    static int[] sine(int n, double offset, double amplitude, double phase) {
        int[] s = new int[n];
        for (int i = 0; i < n; i++)
            s[i] = (int) Math.round(offset + amplitude * Math.sin(2 * Math.PI * 60 * i / 44100 + phase));
        return s;
    }

    static int[] sine(int n, double amplitude, double phase) {
        return sine(n, 0, amplitude, phase);
    }

    static CurveTracer.Segment segment(CurveTracer tracer, int index) {
        return (CurveTracer.Segment) tracer.segments.get(index);
    }

    static void close(CurveTracer tracer) {
        // Every frame in the JVM is disposed, not just the tracer's, so windows from a test cannot
        // leak into the next.
        for (Frame f : Frame.getFrames()) f.dispose();
    }
}
