import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public
class CurveTracer extends Panel implements ActionListener {
    static boolean DEBUG = false;
    static String tempDir = "c:\\";
    static String historyFileName = "curvetracer_history.txt";

    static final DecimalFormat onePlaceDF = new DecimalFormat("0.0");
    static final DecimalFormat twoPlaceDF = new DecimalFormat("0.00");

    String screenMessage = null; // displayed on next repaint

    CurvesGraph displayScreen ;

    JSlider xscaleS;
    JSlider y2scaleS;
    JSlider y1scaleS;
    JSlider xoffsetS;
    JSlider xoffsetSfine;
    JSlider y2offsetS;
    JSlider y1offsetS;
    JSlider y2offsetSfine;
    Renderer renderer;

    LoadLine loadLine = new LoadLine();

    // calibration factor for the signal file: voltage at the ch1 input
    int calibrZeroX = 0; // signal level when there is no input voltage
    int calibrZeroY = 0;
    double fullScaleXmaxV = 500.;// maximum input voltage on the screen
    double fullScaleXminV = -500.;// minimum input voltage on the screen
    double fullScaleYmax_mA = 200.;// maximum output current on the screen
    double fullScaleYmin_mA = -200.;// minimum output current on the screen

    JComboBox segmentsCB;

    String signalFileName;

    ArrayList dotsCh1 = new ArrayList(1000);
    ArrayList dotsCh2 = new ArrayList(1000);
    ArrayList coordinates = new ArrayList(20);
    ArrayList positionBars = new ArrayList(11);
    ArrayList intersections = new ArrayList(11);
    ArrayList segments = new ArrayList(12);
    boolean sweepModeXY = false;

    class Segment {
        byte audioBytes[];
        int[] samplesCh1;
        int[] samplesCh1_backup;
        int[] samplesCh2;
        int[] samplesCh2_backup;
        String name;

        Segment(String s) {name = s;}

        boolean show = true;

        // the first sample which is shown on the screen
        int start = 0;

        // Number of samples per screen
        int window = 735;

        int ch1max=0, ch2max=0, ch1min=0, ch2min=0;

        public String toString() {
            if (this==dummySegment) return name;
            return ""+(show ? "show   ": "hide ")+ name;
        }

        // scrolling:
        void forward() {
            // Advances only while the shifted window still fits inside the samples.
            if (start+window+1 > samplesCh1.length) return;
            start++;
        }
        /**
         * Stops on the first sample that falls below the running maximum once that has exceeded
         * 100. Otherwise start runs to the end of the array.
         */
        void forwardToNextCh1Peak() {
            int peak = 100;
            while (start < samplesCh1.length) {
                int s  = samplesCh1[start];
                // find max
                if (s>peak) peak = s;
                // stop after the peak
                if (s<peak && peak>100) break;
                start++;
            }
        }

        /**
         * Wraps around the end. It finds the first sample at or after start that dips below lo,
         * then the next one at or above zero. If nothing dips below lo, start ends on the sample
         * just before the old start.
         */
        void forwardToNextCh1PhazeZero(JSlider s) {
            int zero = calibrationSegment==null ? (ch1max+ch1min)/2 : calibrZeroX;
            int lo = (zero+ch1min)/2;
            int i0 = start;
            int idx = 0;
            int i;
            for (i=0; i<samplesCh1.length; i++) {
                idx = (start + i) % samplesCh1.length;
                if (samplesCh1[idx]<lo) break;
            }
            for (; i<samplesCh1.length; i++) {
                idx = (start + i) % samplesCh1.length;
                if (samplesCh1[idx]>=zero) break;
            }
            start = idx;
            // E.g. start 500 of 2000 samples with a slider maximum of 1000 sets 250.
            if (s!=null) s.setValue(Math.round((float)start/samplesCh1.length*s.getMaximum()));
        }
        /**
         * Mirror image of the forward search. It scans backward from the sample before start for
         * one above hi, then on to the first at or below zero.
         */
        void backwardToPrevCh1PhazeZero(JSlider s) {
            int zero = calibrationSegment==null ? (ch1max+ch1min)/2 : calibrZeroX;
            int hi = (zero+ch1max)/2;
            int i0 = start;
            int idx = 0;
            int i;
            for (i=samplesCh1.length-1; i>=0; i--) {
                idx = (start + i) % samplesCh1.length;
                if (samplesCh1[idx]>hi) break;
            }
            for (; i>=0; i--) {
                idx = (start + i) % samplesCh1.length;
                if (samplesCh1[idx]<=zero) break;
            }
            start = idx;
            if (s!=null) s.setValue(Math.round((float)start/samplesCh1.length*s.getMaximum()));
        }
        /**
         * Returns the indices where ch1 rises back to the midpoint after dipping below the quarter
         * level. This always uses the raw midpoint, never calibrZeroX. The inner loops advance i
         * themselves, and a dip with no following rise adds nothing.
         */
        Vector findAllZeroCrossings() {
            // find the constant phase
            int zero = (ch1max+ch1min)/2;
            int lo = (zero+ch1min)/2;
            Vector zeros = new Vector();
            for (int i=0; i<samplesCh1.length; i++) {
                // find a negative
                int s = Integer.MIN_VALUE;
                for (;i<samplesCh1.length; i++) {
                    s = samplesCh1[i];
                    if (s<lo) break;
                }
                if (s>=lo)
                    continue;
                // find the next zero, store it
                for (;i<samplesCh1.length;i++) {
                    s = samplesCh1[i];
                    if (s>=zero) break;
                }
                if (s<zero) continue;
                zeros.addElement(new Integer(i));
            }
            return zeros;
        }
        void fir(int radius) {
            // Backups are taken only on the first call, so radius 0 returns to the arrays saved
            // then.
            if (samplesCh2_backup==null) {
                samplesCh1_backup = samplesCh1;
                samplesCh2_backup = samplesCh2;
            }
            if (radius==0) {
                samplesCh1 = samplesCh1_backup;
                samplesCh2 = samplesCh2_backup;
                return;
            }
            // Each nonzero call filters the current arrays, so calls stack. The output is 2*radius
            // samples shorter, e.g. radius 2 turns 1000 samples into 996, each divided by 5.
            int shift = radius;
            int[] ch1fir = new int[samplesCh1.length-2*shift];
            int[] ch2fir = new int[samplesCh2.length-2*shift];
            for (int i=0; i<ch1fir.length; i++) {
                float s1 = samplesCh1[i+shift];
                float s2 = samplesCh2[i+shift];
                for (int j=i; j<i+2*shift; j++) {
                    s1 += samplesCh1[j];
                    s2 += samplesCh2[j];
                }
                ch1fir[i] = Math.round(s1/(2*shift+1));
                ch2fir[i] = Math.round(s2/(2*shift+1));
            }
            samplesCh1=ch1fir;
            samplesCh2=ch2fir;
            // start moves back by radius to keep the same part of the signal on screen, clamped at
            // 0.
            if (start>shift) start -= shift; else start = 0;
        }
        void averageAllPeriods() {
            Vector zeros = findAllZeroCrossings();
            // Averaging starts at each rising crossing and drops the last crossing. With no
            // crossings the array size is negative and this throws. With exactly one there are no
            // periods, and 0/0 as float rounds to 0 in every sample. The result is one window
            // long.
            int [] averagePointer = new int[zeros.size()-1];
            for (int i=0; i<averagePointer.length; i++) {
                averagePointer[i] = ((Integer)zeros.elementAt(i)).intValue();
            }
            int[] ch1avg = new int [window];
            int[] ch2avg = new int [window];
            for (int i=0; i<ch1avg.length; i++) {
                float s1 = 0;
                float s2 = 0;
                for (int p=0; p<averagePointer.length; p++) {
                    s1 += samplesCh1[averagePointer[p]+i];
                    s2 += samplesCh2[averagePointer[p]+i];
                }
                ch1avg[i] = Math.round(s1/averagePointer.length);
                ch2avg[i] = Math.round(s2/averagePointer.length);
            }
            samplesCh1=ch1avg;
            samplesCh2=ch2avg;
        }
        /**
         * Jumps a whole window only if another full window fits after it.
         */
        void fastForward() {
            if (start+window+window > samplesCh1.length) return;
            start += window;
        }
        void setAttributes(String attr) {
            if (DEBUG) System.out.println("-- attr: "+attr);
            StringTokenizer t = new StringTokenizer(attr, " ,:;|/=");
            // Tokens are read as key/value pairs, and an odd trailing token is ignored. Values are
            // lower-cased, so the name is too. A start that does not parse leaves start unchanged,
            // and show becomes false only for the exact value "false".
            while (t.countTokens()>1) {
                String key = t.nextToken().toLowerCase();
                String value = t.nextToken().toLowerCase();
                if (key.equals("name")) {
                    name = value;
                } else if (key.equals("start")) {
                    try {
                        start = Integer.parseInt(value);
                    }
                    catch (Exception nfe) {
                        if (DEBUG) System.out.println("-- when parsed start:  attribute:"+nfe);
                    }
                }
                else if (key.equals("show")) {
                    show = ! value.equals("false");
                }
            }
        }

        /**
         * Same keys setAttributes reads. A name containing a space or any of " ,:;|/=" will not
         * read back as one token.
         */
        String getAttributes() {
            return "name = "+name+", start = "+start +", show = "+show;
        }
    } /* End of Segment */

    /**
     * Takes the extremes of visible segments only. With none visible, or a flat ch1, the sliders
     * are left as they are. In XY mode ch1 drives the x sliders, otherwise the y1 sliders.
     */
    void scale() {
        double ch1max = 0, ch2max=0, ch1min=32767, ch2min=32767;
        for (int i=0; i<segments.size(); i++) {
            Segment segment = (Segment) segments.get(i);
            if (!segment.show) continue;
            if (segment.ch1max > ch1max) ch1max = segment.ch1max;
            if (segment.ch2max > ch2max) ch2max = segment.ch2max;
            if (segment.ch1min < ch1min) ch1min = segment.ch1min;
            if (segment.ch2min < ch2min) ch2min = segment.ch2min;
        }
        if (ch1max<=ch1min) return;
        (sweepModeXY ? xscaleS : y1scaleS).setValue((int)(1.0*(ch1max-ch1min)));
        y2scaleS.setValue((int)(1.0*(ch2max-ch2min)));
        (sweepModeXY ? xoffsetS : y1offsetS).setValue((int)((ch1max+ch1min)/2.));
        y2offsetS.setValue((int)((ch2max+ch2min)/2.));
        y2offsetSfine.setValue(0);
        xoffsetSfine.setValue(0);
    }

    /**
     * A selected segment wins over the first one whose name starts with "cal".
     */
    Segment findCalibrationSignal() {
        Segment s = getSelectedSegement();
        if (s!=null) {
            return s;
        }
        for (int i=0; i<segments.size(); i++) {
            Segment segment = (Segment) segments.get(i);
            if (segment.name.startsWith("cal")) {
                return segment;
            }
        }
        return null;
    }

    Segment calibrationSegment = null;

    double ampl_Bplus_V = 300, loadR_kOhm, Ug_step = 1, divider_Up_R_kOhm = 97.1, divider_Up_ratio = 1000.;

    boolean calibrate() {
        Segment s = findCalibrationSignal();
        if (s==null) {
            screenMessage = "No calibration segment";
            return false;
        } else
            return calibrate(s);
    }

    boolean calibrate(Segment s) {
        // Both channels need a span of at least 100 counts, and the message lists each weak
        // channel with its span.
        if (s.ch1max - s.ch1min < 100 || s.ch2max - s.ch2min < 100) {
            screenMessage = "calibration signal too weak";
            if (s.ch1max - s.ch1min < 100)
                screenMessage += " ch1="+(s.ch1max-s.ch1min);
            if (s.ch2max - s.ch2min < 100)
                screenMessage += " ch2="+(s.ch2max-s.ch2min);
            return false;
        }
        // Assigned before parsing, so this stays set even when the name below cannot be parsed and
        // false is returned.
        calibrationSegment = s;
        if (s.name.startsWith("cal")) {
            // parse name and deduce calibration voltages and currents
            String calibrSignal = s.name.substring("cal".length());
            try {
                // "<voltageX>v" + "<currentY>ma"
                int vPos = calibrSignal.indexOf("v");
                int voltageV = Integer.parseInt(calibrSignal.substring(0, vPos));
                String currentMa = calibrSignal.substring(vPos+1);
                calibrZeroX = (s.ch1max + s.ch1min)/2;
                // Integer arithmetic. With voltageV 100, ch1max 20000 and ch1min -20000 the zero
                // is 0 and the limits come out as -163 and 163 volts, truncated. The check above
                // keeps both divisors at least 50 counts away from zero.
                fullScaleXminV = (voltageV*32767/(s.ch1min-calibrZeroX));
                fullScaleXmaxV = (voltageV*32767/(s.ch1max-calibrZeroX));
                int maPos = currentMa.indexOf("ma");
                int currentY = Integer.parseInt(currentMa.substring(0,maPos));
                calibrZeroY = (s.ch2max + s.ch2min)/2;
                fullScaleYmin_mA = (currentY*32767/(s.ch2min-calibrZeroY));
                fullScaleYmax_mA = (currentY*32767/(s.ch2max-calibrZeroY));
                return true;
            } catch (Exception e) {
                if (DEBUG) System.out.println("-- e: "+e);
                return false;
            }
        } else {
            // non-parsable calibration signal - use the circuit parameters to
            // estimate the calibration factor
            double Ug_V = ampl_Bplus_V * (divider_Up_R_kOhm / (divider_Up_R_kOhm + loadR_kOhm));
            calibrZeroX = (s.ch1max + s.ch1min)/2;
            // Volts per count. A Ug_V of 300 over a span of 20000 counts gives 0.03, so with the
            // zero at 0 the limits are -983.04 and 983.01.
            double fullScaleXV2 = 2*Ug_V/(s.ch1max - s.ch1min);
            fullScaleXminV = -(fullScaleXV2*(calibrZeroX + 32768));
            fullScaleXmaxV = fullScaleXV2*(32767-calibrZeroX);
            double Id_A = (Ug_V/(divider_Up_R_kOhm*1000/divider_Up_ratio));
            calibrZeroY = (s.ch2max + s.ch2min)/2;
            double fullScaleYmA2 = 2*Id_A/(s.ch2max - s.ch2min);
            fullScaleYmin_mA = -(fullScaleYmA2*(calibrZeroY + 32768));
            fullScaleYmax_mA = fullScaleYmA2*(32767-calibrZeroY);
            return true;
        }
    }

    /**
     * Input is in kOhm. 4.7 gives "4.70 kOhm", 47 gives "47.0 kOhm" and 0.47 gives "470.0 Ohm".
     * Exactly 1 falls into the Ohm branch as "1000.0 Ohm".
     */
    final String printResistance(double d) {
        if (d>1) {
            return (d>10 ? onePlaceDF.format(d) : twoPlaceDF.format(d)) + " kOhm";
        } else {
            return onePlaceDF.format(1000*d) + " Ohm";
        }
    }

    /**
     * The placeholder entry is put back so the combo box is never left empty.
     */
    void clearSamplesCache() {
        segmentsCB.removeAllItems();
        segmentsCB.addItem(dummySegment);
        segments.clear();
    }

    void clearDots() {
        dotsCh1.clear();
        dotsCh2.clear();
        coordinates.clear();
        positionBars.clear();
        loadLine.dots.clear();
        intersections.clear();
        renderer = null;
    }

    JPanel makePanel(int axis, String title) {
        return makePanel(axis, title, 0, 0);
    }
    JComponent forceSize(JComponent jc, int w, int h) {
        // Sizes are fixed only when both are positive. makePanel(axis, title) passes 0, 0 and
        // leaves the layout free.
        if (w>0 && h>0) {
            jc.setMinimumSize(new Dimension(w, h));
            jc.setMaximumSize(new Dimension(w, h));
            jc.setPreferredSize(new Dimension(w, h));
        }
        return jc;
    }
    JPanel makePanel(int axis, String title, int w, int h) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, axis));
        if (title!=null) p.setBorder(BorderFactory.createTitledBorder(title));
        forceSize(p, w, h);
        return p;
    }
    JTextField makeTextField (JPanel p, String label, String defaultValue, int width, ActionListener l) {
        p.add(new JLabel(label));
        JTextField t = new JTextField(defaultValue, width);
        t.setPreferredSize(new Dimension(100,25));
        t.setMaximumSize(new Dimension(100,25));
        p.add(t);
        // With no listener given, this panel handles the field's action.
        t.addActionListener(l!=null?(ActionListener)l:(ActionListener)this);
        return t;
    }
    Segment dummySegment = new Segment("- - -");
    JPanel p1;
    void updateToggleButton(JButton highBandwidthB, boolean h) {
        highBandwidthB.setBackground(h ? Color.gray : Color.lightGray);
        highBandwidthB.setForeground(h ? Color.yellow : Color.black);
        highBandwidthB.setSelected(h);
    }
    Frame makePopupFrame(String name, int x, int y, int dx, int dy) {
        Frame f = new Frame(name);
        f.setSize(x, y);
        f.setLocation(dx, dy);
        // Closing only hides the frame, so it can be shown again with its contents.
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                f.setVisible(false);
            }
        });
        return f;
    }
    TextArea textInfoTA = new TextArea(5, 30);
    JPanel scopeControlsPanel;

    public CurveTracer(String[] args) {
        readOptions(args);
        init();
    }

    static
    class WaveLoader extends HeavyWorker {
        private final CurveTracer owner;
        File file; String name;
        WaveLoader(CurveTracer owner2, File file2, String name2) {
            owner = owner2;
            file=file2;
            name=name2;
        }
        public void performTask() {
            // Segments from a previous zip archive are dropped before a single wave file is added.
            if (owner.signalFileName!=null && owner.signalFileName.endsWith(".zip"))
            {
                owner.clearSamplesCache();
            }
            owner.screenMessage = "Loading wave file "+file;
            owner.displayScreen.repaintGraph();
            Segment s = owner. new Segment(name);
            // Segments named "cal..." load hidden, which also keeps them out of scale().
            if (name.startsWith("cal")) {
                s.show = false;
            }
            if (DEBUG) System.out.println("-- name: "+name);
            owner.createAudioInputStream(file, true, s);
        }
        public void finished() {
            super.finished();
            owner.displayScreen.repaintGraph();
        }
    }
    void runWaveLoader(File x, String s)
    {
        CurveTracer.WaveLoader t = new CurveTracer.WaveLoader(this, x,s);
        t.start();
    }
    void runZipLoader(File x, String s)
    {
        CurveTracer.ZipLoader t = new CurveTracer.ZipLoader(this, x, s);
        t.start();
    }
    static
    class ZipLoader extends HeavyWorker {
        final CurveTracer owner;
        File file; String name;

        ZipLoader(CurveTracer owner2, File file2, String name2) {
            owner = owner2;
            file=file2;
            name=name2;
        }
        public void finished() {
            super.finished();
            owner.displayScreen.repaintGraph();
        }
        public void performTask() {
            // Calibration and dots are cleared on the Swing event thread, queued ahead of the
            // per-segment updates below.
            SwingUtilities.invokeLater (
                    new Runnable() {
                        public void run() {
                            owner.calibrationSegment = null;
                            owner.screenMessage = "";
                            owner.clearDots();
                        }});
            try {
                ZipFile zip = new ZipFile(file);
                Segment s = null;
                for( Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    String fileName = entry.getName();
                    if (fileName.endsWith(".wav")) {
                        String segmentName = fileName.substring(0, fileName.length()-".wav".length());
                        Segment segment = owner. new Segment(segmentName);
                        if (DEBUG) System.out.println("-- segmentName: "+segmentName);
                        owner.createAudioInputStream(new BufferedInputStream(zip.getInputStream(entry)), true, segment);
                        // The first line of "<segment>.txt" sets the segment's attributes before
                        // calibration runs, so a name given there decides whether the "cal" format
                        // gets parsed.
                        ZipEntry segmentAttrs = zip.getEntry(segmentName+".txt");
                        if (segmentAttrs != null) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(zip.getInputStream(segmentAttrs)));
                            String attrs = br.readLine();
                            segment.setAttributes(attrs);
                        }
                        // settings.txt is read only once, right after the first segment has been
                        // calibrated.
                        if (s==null) {
                            // the first segment in the archive calibrates the others
                            final Segment s1 = s = segment;
                            owner.screenMessage = "Calibrating... ";
                            owner.calibrate(s1);
                            ZipEntry settingsEntry = zip.getEntry("settings.txt");
                            if (settingsEntry!=null) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(zip.getInputStream(settingsEntry)));
                                String settings = br.readLine();
                                owner.setAttributes(settings);
                            }
                        }
                        // loadline.txt is read again for every wave entry.
                        ZipEntry loadLineEntry = zip.getEntry("loadline.txt");
                        if (loadLineEntry!=null) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(zip.getInputStream(loadLineEntry)));
                            String settings = br.readLine();
                            owner.loadLine.setAttributes(settings);
                        }
                        SwingUtilities.invokeLater(
                                new Runnable() {
                                    public void run() {

                                        owner.segmentsCB.addItem(owner.dummySegment);
                                        owner.segmentsCB.setSelectedIndex(1);
                                        owner.renderer = owner. new Renderer();
                                        owner.scale();
                                    }});
                    }
                }
            } catch (java.lang.SecurityException e) {
                // Security exceptions get their own message, and everything else is reported as a
                // bad zip.
                owner.screenMessage = "Can't open zip file "+file;
                e.printStackTrace();
            } catch (Exception e) {
                owner.screenMessage = "Bad zip file "+file;
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the first line of the history file. If the file is missing, empty or unreadable, it
     * falls back to user.dir, since a null line throws inside the try.
     */
    String findCurrentDirectory() {
        // tempDir is joined without a separator, so it must end with one.
        File historyFile = new File(tempDir+historyFileName);
        if (historyFile.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(historyFile));
                String line = br.readLine();
                return line.trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return System.getProperty("user.dir");
    }
    /**
     * Overwrites the history with a single line, and null is ignored.
     */
    void saveCurrentDirectory(File f) {
        if (f==null) return;
        BufferedWriter writer = null;
        try {
            FileWriter fileWriter = new FileWriter(tempDir+historyFileName);
            writer = new BufferedWriter(fileWriter);
            writer.write(""+f);
            writer.newLine();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
