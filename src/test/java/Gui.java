import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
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

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
    }

    /** Writes a 44.1 kHz 16-bit stereo WAV file: channel 1 from ch1, channel 2 from ch2. */
    static File wav(File file, int[] ch1, int[] ch2) throws Exception {
        byte[] b = new byte[ch1.length * 4];
        for (int i = 0; i < ch1.length; i++) {
            b[4 * i] = (byte) ch1[i];
            b[4 * i + 1] = (byte) (ch1[i] >> 8);
            b[4 * i + 2] = (byte) ch2[i];
            b[4 * i + 3] = (byte) (ch2[i] >> 8);
        }
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, ch1.length),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** n samples of a 60 Hz sine of the given amplitude and phase (radians). */
    static int[] sine(int n, double amplitude, double phase) {
        int[] s = new int[n];
        for (int i = 0; i < n; i++) s[i] = (int) Math.round(amplitude * Math.sin(2 * Math.PI * 60 * i / 44100 + phase));
        return s;
    }

    static void close(CurveTracer tracer) {
        for (Frame f : Frame.getFrames()) f.dispose();
    }
}
