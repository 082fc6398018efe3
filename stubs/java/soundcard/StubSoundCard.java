/*
 * Stand-in for a sound card's line input (not part of CurveTracer): a Java Sound mixer provider
 * whose one mixer serves a TargetDataLine that plays, in real time and over and over, the frames
 * of the WAV file named by the system property stubs.soundcard.input, converted to the format
 * the line is opened with. Without the property it offers no mixer, so no line.
 */
package soundcard;

import java.io.File;
import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StubSoundCard extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Stub line in", "stubs", "WAV file as line input", "1") { };

    static File input() {
        String name = System.getProperty("stubs.soundcard.input");
        return name == null ? null : new File(name);
    }

    public Mixer.Info[] getMixerInfo() {
        return input() == null ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO || input() == null) throw new IllegalArgumentException("no such mixer: " + info);
        return new WavMixer(input());
    }

    /** Base for the two stand-in lines: no controls, no listeners. */
    abstract static class PlainLine implements Line {
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are dropped here, so no LineEvent ever reaches them, whereas a Java Sound line
         * reports open, close, start and stop events to its listeners.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
        /**
         * The mixer inherits these: open and close do nothing and isOpen is always true, whereas a
         * Java Sound mixer is open only between open and close. WavLine overrides all three.
         */
        public void open() throws LineUnavailableException { }
        public void close() { }
        public boolean isOpen() { return true; }
    }

    static class WavMixer extends PlainLine implements Mixer {
        final File file;
        final Line.Info lineInfo = new Line.Info(TargetDataLine.class);

        WavMixer(File file) { this.file = file; }

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] {lineInfo}; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0];
        }

        /** A target data line in any format that the file converts to. */
        public boolean isLineSupported(Line.Info info) {
            if (!info.getLineClass().isAssignableFrom(TargetDataLine.class)) return false;
            if (!(info instanceof DataLine.Info)) return true;
            try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
                for (AudioFormat format : ((DataLine.Info) info).getFormats())
                    if (!AudioSystem.isConversionSupported(format, in.getFormat())) return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            AudioFormat[] formats = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
            return new WavLine(file, formats.length > 0 ? formats[0] : null);
        }

        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        /**
         * No open lines are ever listed here, while a Java Sound mixer returns its open target
         * lines.
         */
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no sync"); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /** Plays the file's frames as they fall due in real time; starts again at the file's end. */
    static class WavLine extends PlainLine implements TargetDataLine {
        final File file;
        AudioFormat format;
        int bufferSize;
        AudioInputStream stream;
        volatile boolean open, active;
        volatile long delivered;  // frames handed out by read
        long startNanos;          // when frame 0 was due

        WavLine(File file, AudioFormat format) {
            this.file = file;
            this.format = format;
            // half a second of frames until open says otherwise
            bufferSize = format == null ? 0 : (int) (format.getFrameRate() / 2) * format.getFrameSize();
        }

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            this.format = format;
            if (bufferSize > 0) this.bufferSize = bufferSize - bufferSize % format.getFrameSize();
            try {
                rewind();
            } catch (Exception e) {
                throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
            }
            delivered = 0;
            open = true;
        }

        public void open(AudioFormat format) throws LineUnavailableException { open(format, bufferSize); }
        public void open() throws LineUnavailableException { open(format, bufferSize); }

        void rewind() throws IOException, javax.sound.sampled.UnsupportedAudioFileException {
            if (stream != null) stream.close();
            stream = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(file));
        }

        public synchronized void start() {
            startNanos = System.nanoTime() - delivered * 1000000000L / (long) format.getFrameRate();
            active = true;
        }

        public void stop() { active = false; }

        public void close() {
            active = false;
            open = false;
            try {
                if (stream != null) stream.close();
            } catch (IOException ignored) { }
            stream = null;
        }

        long dueFrames() {
            return (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
        }

        /** Blocks until the asked frames are due; once stopped, hands out only those already due. */
        public int read(byte[] b, int off, int len) {
            if (!open) return 0;
            int frameSize = format.getFrameSize();
            // A length that is not a whole number of frames is rounded down, whereas
            // TargetDataLine.read throws IllegalArgumentException.
            long frames = len / frameSize;
            while (active && dueFrames() < delivered + frames) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (!active) frames = Math.max(0, Math.min(frames, dueFrames() - delivered));
            int bytes = (int) frames * frameSize;
            int done = 0;
            try {
                while (done < bytes) {
                    int n = stream.read(b, off + done, bytes - done);
                    if (n <= 0) rewind();
                    else done += n;
                }
            } catch (Exception e) {
                return -1;
            }
            delivered += frames;
            return bytes;
        }

        public int available() {
            return active ? (int) Math.max(0, Math.min(dueFrames() - delivered, bufferSize / format.getFrameSize())) * format.getFrameSize() : 0;
        }

        public void drain() { }
        /**
         * flush discards nothing here, unlike a Java Sound line, which discards its queued data.
         */
        public void flush() { }
        public boolean isOpen() { return open; }
        public boolean isRunning() { return active; }
        public boolean isActive() { return active; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * The position counts frames handed out by read, whereas a Java Sound line counts frames
         * captured since it was opened.
         */
        public int getFramePosition() { return (int) delivered; }
        public long getLongFramePosition() { return delivered; }
        public long getMicrosecondPosition() { return (long) (delivered * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return new DataLine.Info(TargetDataLine.class, format); }
    }
}
