import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel owns every control, the segment list, the calibration values and the mouse state; the
 * nested classes reach these fields directly or through an owner reference, so they depend on init
 * having built the controls first.
 */
public class CurveTracer extends Panel
implements ActionListener {
  /**
   * Rig values from the U,I,R dialog, the -bplus and -load options or settings.txt. ampl_Bplus_V
   * and loadR_kOhm feed the estimate in calibrate and the status line, and Ug_step is the step
   * assumed between neighbouring curves when paint derives values from crossings.
   */
  double
    ampl_Bplus_V = 300,
    loadR_kOhm = 0,
    Ug_step = 1
  ;
  /**
   * The Debug button also flips this, which makes paint draw single dots instead of lines and
   * keeps the signs of negative harmonic values in Harmonics.
   */
  static boolean DEBUG = false;   // debug prints if true.
  /**
   * When true, paint adds the load-line crossings, the interpolated grid of points and the extra
   * text lines; it is toggled by the Details button and restored from settings.txt.
   */
  static boolean showDetails = false;

  static final int
    bufSize = 16384
  ;
  /**
   * The history path is built as tempDir + historyFileName with no separator in between, so
   * tempDir has to end with a path separator.
   */
  static String tempDir = "c:\\";
  static String historyFileName = "curvetracer_history.txt";
  /**
   * Shared number formats for on-screen labels and the CSV traces; for example 12.345 prints as
   * "12.3", "12.35" and "12.345" with one, two and three places.
   */
  static final DecimalFormat onePlaceDF  = new DecimalFormat("0.0");
  static final DecimalFormat twoPlaceDF  = new DecimalFormat("0.00");
  static final DecimalFormat threePlaceDF  = new DecimalFormat("0.000");
  
  /**
   * The same panel picks the recording format for Capture, is synced to each loaded file by
   * processNewAudioStream, and supplies the sample rate and byte order for saved WAVE entries.
   */
  FormatControls formatControls = new FormatControls(this);
  Frame frame;
  /**
   * Popup frames are created as fields, before init runs. The arguments are width, height, x and
   * y, so "PCM Controls" is 400 by 400 at (200, 350).
   */
  Frame
    formatControlsF = makePopupFrame("PCM Controls", 400, 400, 200, 350),
    textDialogF = makePopupFrame("Add Text Info", 300, 200, 150, 50),
    rigParamsDialogF = makePopupFrame("Setup", 300, 180, 450, 450)
  ;
  /**
   * paint draws it once in the status line and then sets it back to null, so each message appears
   * on a single repaint only.
   */
  String screenMessage = null; // displayed on next repaint

  /**
   * Every button font is built through this helper, so all of them share one face and differ only
   * in size.
   */
  static Font defButtonFont(int fontSize) {
    return new Font("Impact", Font.PLAIN, fontSize);
  }
  static final Font
    buttonFont10 = defButtonFont(10),
    buttonFont12 = defButtonFont(12),
    buttonFont14 = defButtonFont(14),
    buttonFont24 = defButtonFont(24)
  ;

  /**
   * One Capture object is reused for every recording; its thread field is non-null only while
   * recording, and paint checks it to show the recording status instead of the plot.
   */
  Capture capture = new Capture();
  /**
   * Written by createAudioInputStream or Capture.run and read by processNewAudioStream and
   * createWaveForm, so each new stream must be decoded before the next one replaces it.
   */
  AudioInputStream audioInputStream;
  /**
   * Drawing surface and mouse handler, created in init before the sliders whose listeners call it.
   */
  CurvesGraph displayScreen;

  JButton captB;
  JButton loadB;
  JButton modeXYB;
  JButton modeSweepB;
  JButton modeDebugB;
  JButton detailsB;
  JButton calibrateB;
  JButton saveZipB;
  JButton showCh1B;
  JButton showCh2B;
  JCheckBox hideSegmentChkBx;
  JSlider xscaleS;
  JSlider y2scaleS;
  JSlider y1scaleS;
  JSlider xoffsetS;
  JSlider xoffsetSfine;
  JSlider y2offsetS;
  JSlider y1offsetS;
  JSlider y2offsetSfine;
  JSlider timeOffsetS;
  JSlider plotTiltK;
  JSlider ydelayS;
  JSlider positionSlider;
  JTextField amplitudeAC_F;
  JTextField loadR_kOhm_F;
  JTextField Ug_step_F;
  JComboBox timeSweepCP;
  JComboBox loadLineCB;
  /**
   * Cache of strokes indexed by brush width, filled on first use by the brush combo box; index 0
   * stays empty because the combo offers widths 1 to 5.
   */
  static BasicStroke[] brushStrokes = new BasicStroke[10];
  /**
   * paint switches back to this thin stroke after the curves, so the zoom box and text are drawn
   * one pixel wide whatever brush was chosen.
   */
  BasicStroke brushStrokeDefault = new BasicStroke(1.0f);
  BasicStroke brushStroke = brushStrokeDefault;

  /**
   * Rebuilt by repaintGraphAfterMouseClick for the current panel size; clearDots sets it to null,
   * and paint or computeSortUpIkPairs build a fresh one when they find it missing.
   */
  Renderer renderer;

  /**
   * Created or updated by paint from click_x and click_y; the LoadLine button takes this same
   * object as the load line center, so later edits to the dot also move the center.
   */
  UpIkUgDot click_dot;

  /**
   * Holds one load line: a center dot, either a fixed resistance or a draggable first point, and
   * the points where renderXY found the averaged curves crossing the line. paint reads all of it
   * to draw the line and the output figures.
   */
  class LoadLine {
    boolean on = false;
    double loadRkom; // resistance in circuit
    /**
     * Set when the load combo selects the "points" entry; paint then places the ends from the
     * first dot and the center instead of using the sorted crossings as they are.
     */
    boolean twoDotsMode = false;
    UpIkUgDot center; // if first == null, it is center of load line, else first dot of ll
    UpIkDot first;
    UpIkDot last;
    /**
     * Recomputed in renderDots from the current renderer, so it always matches the screen scale of
     * the last render.
     */
    double slope_hw; // horizontal width in pixels for 45 degrees line = local R in kOhm
    /**
     * PairD screen points; renderXY adds at most one per shown segment, where the averaged
     * channel-2 curve crosses the line through center with slope slope_hw.
     */
    ArrayList dots = new ArrayList();
    /**
     * Set in paint in two-dots mode as the difference between the values interpolated at the first
     * dot and at the center; the right end lies twice this far from the first.
     */
    double halfSwing;

    /**
     * Writes the fields as "key = value" pairs joined by commas, which setAttributes reads back;
     * first, last and the dots are not saved, so a reloaded line restarts from its center.
     */
    String getAttributes() {
      return "on = "+on
        +", twoDotsMode = "+twoDotsMode
        +", loadRkom = "+loadRkom
        +(center == null ? "" : ", center_Up = "+center._Up
          +", center_Ik = "+center._Ik)
        +"";
    }
    /**
     * Reads the text written by getAttributes, for example "on = true, twoDotsMode = false,
     * loadRkom = 4.0".
     */
    void setAttributes(String attr) {
      if (DEBUG) System.out.println("-- attr: "+attr);
      // Space, comma, colon, semicolon, bar, slash and equals are all delimiters, so "on = true"
      // splits into the tokens "on" and "true" and the pairs can be read in order.
      StringTokenizer st = new StringTokenizer(attr, " ,:;|/=");
      // Tokens are taken two at a time, so an odd token left at the end is dropped; unknown keys
      // are skipped and a value that fails to parse is ignored without stopping the loop.
      while (st.countTokens() >= 2) {
        String key = st.nextToken();
        String val = st.nextToken();
        try {
          if (key.equals("loadRkom")) {
            loadRkom = Double.parseDouble(val);
          }
          else if (key.equals("on")) on = !val.equals("false");
          else if (key.equals("twoDotsMode")) {
            twoDotsMode = !val.equals("false");
          }
          else if (key.equals("center_Up")) { // auto creates LoadLine.center
            // The center is created on demand with zero values, so center_Up and center_Ik may
            // arrive in either order.
            if (center == null) center = new UpIkUgDot(0,0,0.0,0.0);
            center._Up = Double.parseDouble(val);
          }
          else if (key.equals("center_Ik")) {
            if (center == null) center = new UpIkUgDot(0,0,0.0,0.0);
            center._Ik = Double.parseDouble(val);
          }
        }
        catch (Exception e) {
          if (DEBUG) System.out.println("-- when parsed key: "+key+" val: "+val+"   "+e); 
        }
      }
    }
    /**
     * Moves each stored dot to the screen position of its _Up and _Ik for the renderer passed in;
     * it must run after a new renderer is built, and repaintGraphAfterMouseClick calls it before
     * renderXY reads slope_hw.
     */
    void renderDots(Renderer rndr) {
      if (center != null) {
        center.render(rndr);
      }
      if (first != null) {
        first.render(rndr);
      }
      if (last != null) {
        last.render(rndr);
      }
      // Uses the outer renderer field for the slope, which is the same object the caller passes
      // in.
      slope_hw = renderer.resistanceToSlope(loadRkom);
    }
    void newCenter(UpIkUgDot centerDot) {
      center = centerDot;
    }
    /**
     * Moves the center on screen and converts the pixel back to volts and milliamps so that the
     * next render places it correctly at any zoom.
     */
    void moveCenterTo(int x1, int y1) {
      center.x = x1;
      center.y = y1;
      // recalculate meaningful values
      center._Up = renderer.x2u(x1);
      center._Ik = renderer.y2i(y1);
      // Dropping first makes paint take the left end again from the leftmost sorted crossing.
      first = null; // need to take new slope
    }
    /**
     * Called while the first dot is dragged; first must not be null, which holds because
     * mouseDragged calls it only when the dragged dot is first.
     */
    void moveFirstTo(int x1, int y1) {
      // Accepted only when the new position is left of and above the center on screen; other
      // positions leave the dot where it was.
      if (y1 < center.y && x1 < center.x) {
        first.x = x1;
        first.y = y1;
        // recalculate meaningful values
        first._Up = renderer.x2u(x1);
        first._Ik = renderer.y2i(y1);
        last = null; // need to be calculated
        // Resistance is the voltage drop over the current rise between the two points, volts over
        // milliamps giving kOhm; for example center 200 V, 20 mA and first 100 V, 40 mA give (200
        // - 100) / (40 - 20) = 5 kOhm.
        loadRkom = (center._Up - first._Up) / (first._Ik - center._Ik);
      }
    }
    /**
     * Acts on the outer loadLine field rather than on this object. Any non-String item is cast to
     * Integer and taken as kOhm.
     */
    void setLoadR(Object rObj) { // String or Integer
      if (rObj instanceof String) {
        loadLine.twoDotsMode = true;
        loadLine.first = null; // need to set two new points
      }
      else {
        loadLine.first = null; // reset previous 2pt or from dot in center
        loadLine.twoDotsMode = false;
        loadLine.loadRkom = ((Integer)rObj).intValue();
      }
    }
  } // end of LoadLine

  /**
   * Point with a short line of slope z: the line runs from 10 px left and 10*z px down to 10 px
   * right and 10*z px up.
   */
  class UpIkRk extends TripleD {
    UpIkRk(double x1, double y1, double rk) {
      super(x1, y1, rk);
    }
    void draw(Graphics g) {
      g.drawOval(
        (int)Math.round(x - 1), (int)Math.round(y - 1), 2, 2
      );
      // Screen y grows downward, so a positive z draws a line rising to the right.
      g.drawLine(
        (int)Math.round(x - 10), (int)Math.round(y + 10*z),
        (int)Math.round(x + 10), (int)Math.round(y - 10*z)
      );
    }
  }
  
  /**
   * Draws exactly as UpIkRk does; z is used as a screen slope.
   */
  class UpIkSlope extends TripleD {
    UpIkSlope(double x1, double y1, double slope) {
      super(x1, y1, slope);
    }
    void draw(Graphics g) {
      g.drawOval(
        (int)Math.round(x - 1), (int)Math.round(y - 1), 2, 2
      );
      g.drawLine(
        (int)Math.round(x - 10), (int)Math.round(y + 10*z),
        (int)Math.round(x + 10), (int)Math.round(y - 10*z)
      );
    }
  }

  /**
   * Single load line shared by renderXY, paint, the mouse handlers, the LoadLine controls and the
   * zip files.
   */
  LoadLine loadLine = new LoadLine();

  /**
   * PCM midpoints of the calibration segment's channels, set by calibrate; phase searches use
   * calibrZeroX once a calibration segment exists, and renderXY subtracts calibrZeroY when
   * removing the calibration trace from other segments.
   */
  int
    calibrZeroX = 0,
    calibrZeroY = 0
  ;
  // full scale range:
  double
    fullScaleXmaxV = 500,
    fullScaleXminV = -500,
    fullScaleYmax_mA = 200,
    fullScaleYmin_mA = -200
  ;

  // COLORS FOR VARIOUS ELEMENTS:
  static Color
    backgroundColor = new Color(20, 20, 20), // dark gray, not black
    jfcRed = Color.red,
    darkGreen = (Color.green).darker(),
    darkDarkGreen = darkGreen.darker(),
    darkOrange = (Color.orange).darker(),
    darkYellow = (Color.yellow).darker(),
    darkDarkYellow = darkYellow.darker(),
    darkDarkOrange = darkOrange.darker(),
    darkDarkGray = (Color.gray).darker().darker(),
    lightBlue = Color.blue.brighter().brighter().brighter()
  ;

  /**
   * Its first item is dummySegment, which getSelectedSegement turns into null; the real segments
   * follow in load order.
   */
  JComboBox segmentsCB;

  /**
   * While non-null, paint shows only the error text; Capture.start and both createAudioInputStream
   * methods clear it.
   */
  String errStr;
  /**
   * Both are in seconds: duration is the length of the current data and seconds the recording or
   * view position, shown in milliseconds in the status line.
   */
  double duration, seconds;
  /**
   * Grid steps chosen by computeAxis and shown in the status line as volts and milliamps per grid
   * line.
   */
  int ticksStepX;
  int ticksStepY;

  /**
   * Set to the loaded wave file or the chosen save target; a zip entry stream or a capture sets it
   * to null.
   */
  File signalFile;
  String signalFileName;

  File selectZipToOpen() {
    return chooseFile("Load zip with signal files", FileDialog.LOAD);
  }
  File selectZipToSave() {
    return chooseFile("Save zip with signal files", FileDialog.SAVE);
  }

  /**
   * Shows a modal AWT file dialog and returns null when nothing is chosen; frame is only set at
   * the end of main, so a dialog opened before that has no parent.
   */
  File chooseFile (String dialogHeader, int mode) {
    FileDialog fd = new FileDialog(frame, dialogHeader, mode);
    fd.pack();
    // show blocks until the dialog closes, so getFile below already holds the user's choice.
    fd.show();

    File file = null;
    String filename = fd.getFile();
    // A cancelled dialog leaves getFile null, and the method then returns null.
    if (filename != null)
      file = new File(fd.getDirectory(), filename);

    return file;
  }

  boolean showCh1 = true;
  boolean showCh2 = true;

  /**
   * dotsCh1 and dotsCh2 hold polylines in which Dot(-1,-1) entries separate segments; coordinates
   * and positionBars hold CoordinateLine objects, intersections holds UpIkRp points and segments
   * holds Segment objects. The numbers are only starting capacities.
   */
  ArrayList
    dotsCh1 = new ArrayList(1000),
    dotsCh2 = new ArrayList(1000),
    coordinates = new ArrayList(20),
    positionBars = new ArrayList(11),
    intersections = new ArrayList(11),
    segments = new ArrayList(12)
  ;
  /**
   * Pixel positions of the zero grid lines in XY mode, or -1 when none is visible; the
   * CoordinateLine subclasses read them to keep labels next to the axes.
   */
  static int
    ch1ZeroCoordLine = -1,
    ch2ZeroCoordLine = -1
  ;

  /**
   * With the defaults SAMPLE_LENGTH is 12 * 44100 / 60 = 8820 samples per channel kept from each
   * take, and 441 samples (10 ms) are skipped at the start of a recording; readOptions recomputes
   * both.
   */
  static int
    BASE_FREQUENCY = 60,
    CYCLES = 12,
    RATE = 44100,
    SAMPLE_LENGTH = (CYCLES * RATE/BASE_FREQUENCY), // samples in CYCLES periods
    DISCARD_INITIAL_SAMPLES_LENGTH = RATE/100
  ;
  /**
   * When true, collectStereo negates channel 2 as it reads samples and ZipFileSaver negates it
   * again on writing, so saved files keep the sign that was recorded.
   */
  static boolean
    INVERTED_CURRENT = true
  ;

  /**
   * false plots the channels against time, true plots channel 2 over channel 1.
   */
  boolean sweepModeXY = false;    // default sweep at startup or mode XY

  /**
   * Starts as 60 * 12 = 720, but init replaces it with the sweep combo's selected value before
   * anything is drawn.
   */
  int sweepTime_mS = BASE_FREQUENCY*CYCLES;

  /**
   * Text stored in settings.txt; setAttributes also accepts the rig values and showDetails, which
   * this method does not write.
   */
  String getAttributes () {
    return
      "xscaleS = "+xscaleS.getValue()
      +", y1scaleS = "+y1scaleS.getValue()
      +", y2scaleS = "+y2scaleS.getValue()
      +", xoffsetS = "+xoffsetS.getValue()
      +", y1offsetS = "+y1offsetS.getValue()
      +", y2offsetS = "+y2offsetS.getValue()
      +", sweepModeXY = "+sweepModeXY
      +", showCh1 = "+showCh1
      +", showCh2 = "+showCh2
      +"";
  }

  /**
   * Same pair parsing as LoadLine.setAttributes; each slider setValue fires its change listener,
   * so applying saved settings also triggers repaints.
   */
  void setAttributes (String attr) {
    if (DEBUG) System.out.println("-- attr: "+attr);
    StringTokenizer st = new StringTokenizer(attr, " ,:;|/=");
    while (st.countTokens() >= 2) {
      String key = st.nextToken();
      String val = st.nextToken();
      try {
        if (key.equals("xscaleS")) xscaleS.setValue(Integer.parseInt(val));
        else if (key.equals("y1scaleS")) y1scaleS.setValue(Integer.parseInt(val));
        else if (key.equals("y2scaleS")) y2scaleS.setValue(Integer.parseInt(val));
        else if (key.equals("xoffsetS")) xoffsetS.setValue(Integer.parseInt(val));
        else if (key.equals("y1offsetS")) y1offsetS.setValue(Integer.parseInt(val));
        else if (key.equals("y2offsetS")) y2offsetS.setValue(Integer.parseInt(val));
        else if (key.equals("sweepModeXY")) {
          // Any value other than "false" selects XY mode.
          if (val.equals("false")) setSweepMode();
          else setXYMode();
        }
        else if (key.equals("ampl_Bplus_V")) {
          // The value is parsed as a float and the text field shows the string exactly as saved.
          ampl_Bplus_V = Float.parseFloat(val);
          amplitudeAC_F.setText(val);
        }
        else if (key.equals("loadR_kOhm")) {
          loadR_kOhm = Float.parseFloat(val);
          loadR_kOhm_F.setText(val);
        }
        else if (key.equals("Ug_step")) {
          Ug_step = Float.parseFloat(val);
          Ug_step_F.setText(val);
        }
        else if (key.equals("showDetails")) {
          // Toggle buttons are restyled to match so their colours agree with the restored flags.
          showDetails = !val.equals("false");
          updateToggleButton(detailsB, showDetails);
        }
        else if (key.equals("showCh1")) {
          showCh1 = !val.equals("false");
          updateToggleButton(showCh1B, showCh1);
        }
        else if (key.equals("showCh2")) {
          showCh2 = !val.equals("false");
          updateToggleButton(showCh2B, showCh2);
        }
      }
      catch (Exception e) {
        if (DEBUG) System.out.println("-- when parsed key: "+key+" val: "+val+"   "+e); 
      }
    }
  }

  /**
   * Time mode: channel 1 uses the y1 sliders and time offset, so the X sliders are disabled.
   */
  void setSweepMode() {
    // set toggles state
    sweepModeXY = false;
    updateToggleButton(modeSweepB, !sweepModeXY);
    updateToggleButton(modeXYB,     sweepModeXY);
    // set button labels and enable/disable sliders
    showCh1B.setText("Chan1");
    showCh2B.setText("Chan2");
    y1scaleS.setEnabled(true);
    y1offsetS.setEnabled(true);
    xscaleS.setEnabled(false);
    xoffsetS.setEnabled(false);
    timeOffsetS.setEnabled(true);
    timeSweepCP.setEnabled(true);
  }

  /**
   * XY mode: channel 1 drives the X axis, so the X sliders are enabled and the y1 and time
   * controls are disabled.
   */
  void setXYMode() {
    // set toggles state
    sweepModeXY = true;
    updateToggleButton(modeSweepB, !sweepModeXY);
    updateToggleButton(modeXYB,     sweepModeXY);
    // set button labels and enable/disable sliders
    showCh1B.setText("Plot1");
    showCh2B.setText("Plot2");
    timeSweepCP.setEnabled(false);
    xscaleS.setEnabled(true);
    xoffsetS.setEnabled(true);
    y1scaleS.setEnabled(false);
    y1offsetS.setEnabled(false);
    timeOffsetS.setEnabled(false);
  }

  /**
   * Integer screen point; constructors with double arguments round them. Dot(-1,-1) is the break
   * marker in the dot lists, and drawMultiline draws no line into or out of a negative coordinate.
   */
  class Dot implements Comparable {
    int x, y;

    Dot(int x1, int y1) {
      x = x1;
      y = y1;
    }
    Dot(int x1, double y1) {
      x = x1;
      y = (int)Math.round(y1);
    }
    Dot(double x1, double y1) {
      x = (int)Math.round(x1);
      y = (int)Math.round(y1);
    }
    Dot(double x1, int y1) {
      x = (int)Math.round(x1);
      y = y1;
    }

    /**
     * Circle of diameter 2*radius centred on the dot.
     */
    void draw(Graphics g, int radius) {
      g.drawOval(Math.round(x - radius), Math.round(y - radius),
        2*radius, 2*radius
      );
    }

    void drawSquare(Graphics g, int radius) {
      g.drawRect(Math.round(x - radius), Math.round(y - radius),
        2*radius, 2*radius
      );
    }
    void drawSquare(Graphics g, int radius, int x1, int y1) {
      g.drawRect(Math.round(x1 - radius), Math.round(y1 - radius),
        2*radius, 2*radius
      );
    }
    /**
     * Square with the value printed one decimal place, 35 px to the left of the given center on
     * its baseline.
     */
    void drawSquareAttr(Graphics g, int radius, int x1, int y1, double attr) {
      drawSquare(g, radius, x1, y1);
      g.drawString(onePlaceDF.format(attr), x1-35, y1);
    }

    /**
     * Orders dots by x only, so Arrays.sort in computeSortUpIkPairs arranges points left to right
     * and dots with equal x compare as equal.
     */
    public int compareTo(Object anotherDot) { // called as current.compareTo(another)
      return x - ((Dot)anotherDot).x;
    }
    public String toString() {
      return "<Dot x="+x+" y="+y+">";
    }
  }

  /**
   * Screen dot that also carries values in volts and milliamps, so it can be placed again for any
   * zoom with render.
   */
  class UpIkDot extends Dot {
    double _Up, _Ik; // for arbitrary voltage and current values
    UpIkDot(int x1, int y1, double Up, double Ik) {
      super(x1, y1); // pure screen X, Y dot coordinates
      _Up = Up;
      _Ik = Ik;
    }
    UpIkDot(double x1, double y1, double Up, double Ik) {
      this((int)Math.round(x1), (int)Math.round(y1), Up, Ik); // redispatch
    }
    
    /**
     * Draws the square with a "volts/milliamps" label placed above and to the right of it.
     */
    void drawSquareUpIk(Graphics g, int radius) {
      drawSquare(g, radius);
      g.drawString(
       onePlaceDF.format(_Up) + "/" + onePlaceDF.format(_Ik),
       x + radius + 3, y - radius - 3
      );
    }
    
    /**
     * Inverse of the click conversion: screen position from the stored values through the
     * renderer's u2x and i2y.
     */
    void render(Renderer r) {
      this.x = r.u2x(this._Up);
      this.y = r.i2y(this._Ik);
    }
  }


  /**
   * Point with an extra value z; intersections store the measured slope here.
   */
  class TripleD extends PairD {
    double z; // extra double value, e.g. slope

    TripleD(double x1, double y1, double z1) {
      super(x1, y1);
      z = z1;
    }

    /**
     * Small circle with z printed 2 px to the right and below the point.
     */
    void draw(Graphics g, DecimalFormat form) {
      g.drawOval((int)Math.round(x - 1), (int)Math.round(y - 1), 2, 2);
      g.drawString(form.format(z), (int)Math.round(x + 2), (int)Math.round(y + 2));
    }
    void draw(Graphics g) {
      draw(g, threePlaceDF);
    }
    /**
     * The text is labelled PairD but also prints z.
     */
    public String toString() {
      return "<PairD x="+x+" y="+y+" z="+z+" >";
    }
  }


    /**
     * The clicked point with its derived values and their display strings. str_Mu doubles as the
     * "computed" flag: clear and the constructor leave it null, and paint recomputes every value
     * while it is null.
     */
    class UpIkUgDot extends UpIkDot {
        double _Ug, _Mu, _Rp, _Rk, _Gm;
        String str_Up, str_Ik, str_Ug, str_Mu, str_Rp, str_Rk, str_Gm, str_Pp, str_Prk;

        UpIkUgDot(int x, int y, double Up, double Ik) {
            super(x, y, Up, Ik);
        }

        /**
         * Called while the dot is dragged; nulling str_Mu makes paint recompute the values at the
         * new position.
         */
        void clear() {
            x=y=0;
            str_Mu=null;
        }

        boolean needRecompute() {
            return (str_Mu==null);
        }

        final void set_Mu(double Mu) {
            _Mu = Mu;
            // Values above 9.99 get one decimal place and smaller ones two, for example 12.345
            // becomes "12.3" and 5.678 becomes "5.68".
            str_Mu = (Mu > 9.99) ? onePlaceDF.format(Mu) : twoPlaceDF.format(Mu);
        }

        final void set_Ug(double Ug) {
            _Ug = Ug;
            // Above -1 three decimals, from -1 down to above -10 two, otherwise one: -0.5 gives
            // "-0.500 V", -2.25 gives "-2.25 V" and -12.3 gives "-12.3 V".
            str_Ug = (Ug > -10.) ? ((Ug > -1.) ? threePlaceDF.format(Ug) : twoPlaceDF.format(Ug)) + " V"
                    : onePlaceDF.format(Ug) + " V";
        }

        final void set_Rk(double Rk) {
            _Rk = Rk;
            str_Rk = printResistance(Rk);
        }

        final void set_Rp(double Rp) {
            // The numeric value is stored only strictly between 0.01 and 1000; outside that range
            // the previous _Rp stays, while the text below always shows the new value.
            if(Rp>0.01 && Rp<1000.)  _Rp=Rp;
            str_Rp = printResistance(Rp);
        }

        final void draw(Graphics g, Color col, Font font, int x, int y) {
            // Draws the square at the dot's own position, then a column of text lines at x = 20
            // starting at y, each step being the font size plus 3 px.
            g.setColor(col);
            super.drawSquare(g, 3);

            g.setFont(font);
            int yy = y;
            int step = font.getSize()+3;

            // The x argument is not used for the text; the column is fixed at 20 px.
            int NAME_X=20;
            if(str_Up!=null) drawString(g, str_Up, NAME_X, yy);

            yy+=step;
            if(str_Ik!=null) drawString(g, str_Ik, NAME_X, yy);

            yy+=step;
            // Power text is built on first draw and kept: volts times milliamps over 1000 gives
            // watts, so 250 V at 10 mA shows "2.5 W".
            if(str_Pp==null) str_Pp = onePlaceDF.format(_Up*_Ik/1000.)+" W";
            drawString(g, "Pp "+str_Pp, NAME_X, yy);

            yy+=step;
            if(str_Ug!=null) drawString(g, "Ug "+str_Ug, NAME_X, yy);

            yy+=step;
            if(str_Rk!=null) {
                drawString(g, "Rk "+str_Rk, NAME_X, yy);
                yy+=step;
                // Milliamps squared times kOhm gives milliwatts: 10 mA through 1.5 kOhm shows "150
                // mW". Like the power text it is built once and reused.
                if(str_Prk==null) str_Prk = ""+(int)Math.round(_Ik*_Ik*_Rk)+" mW";
                drawString(g, "Prk " + str_Prk, NAME_X, yy);
                yy+=step;
            }

            if(str_Mu!=null) drawString(g, "Mu "+str_Mu, NAME_X, yy);

            yy+=step;
            if(_Rp>0.0 && str_Rp!=null) drawString(g, "Rp "+str_Rp, NAME_X, yy);

            yy+=step;
            if(_Gm>0.0 && str_Gm!=null) drawString(g, "Gm "+str_Gm, NAME_X, yy);
        }

        final void drawString(Graphics g, String str, int x,int y) {
            // Blanks a box about 7 px per character wide and 13 px high behind the text so that it
            // reads over the curves.
            g.clearRect(x, y-10, 7*str.length(), 13);
            g.drawString(str, x, y);
        }
    }

    /**
     * Double-precision screen point used for crossings and load-line points.
     */
    class PairD implements Comparable{
        double x, y;
        PairD(double x, double y){
            this.x = x;
            this.y = y;
        }
        void draw(  Graphics g, int dotSize){
            g.drawOval( (int) Math.round( x - dotSize), (int) Math.round( y - dotSize), 2*dotSize, 2*dotSize);  
        }
        void drawSquare( Graphics g, int dotSize){
            g.drawRect( (int) Math.round( x - dotSize), (int) Math.round( y - dotSize), 2*dotSize, 2*dotSize);  
        }
        void draw(  Graphics g){
            draw( g, 3);  
        }
        public int compareTo(Object o) {
          // The x difference is truncated to int, so points less than 1 px apart compare as equal;
          // for example 10.2 against 10.9 gives (int)(-0.7) = 0.
          return (int) (this.x-((PairD)o).x);
        }
        public String toString(){
            return "<PairD x="+x+" y="+y+" >";
        }

    }

    class UpIkRp extends TripleD {
        UpIkRp(double x, double y, double z) {
            super(x, y, z);
        }

        void draw(Graphics g) {
            g.drawOval((int) Math.round(x - 1), (int) Math.round(y - 1), 2, 2);

            // short line through the point with slope z
            int ax = 10;
            // z is stored as the negated averaged slope from renderXY, so the drawn line matches
            // the curve's direction on screen.
            g.drawLine((int)Math.round(x-ax), (int)Math.round(y-ax*z), (int)Math.round(x+ax), (int)Math.round(y+ax*z));
        }

    }


    /**
     * Converts between screen pixels and volts or milliamps. Every field is computed once from the
     * sliders and full-scale values when the object is built, so it has to be rebuilt after any of
     * those change.
     */
    class Renderer {
        // compute for axis X:
        double x_rangePCM = xscaleS.getValue();
        /**
         * The scale slider spans 0 to 65536, the whole PCM range, so half the slider value is half
         * the visible PCM width.
         */
        double x_halfRangePCM = 0.5*x_rangePCM;
        /**
         * Coarse and fine offsets add, so the fine slider shifts the view by up to 100 PCM counts
         * either way.
         */
        double x_offsetPCM = (double)xoffsetS.getValue() + xoffsetSfine.getValue();
        int w, h; // width & height of screen 

        /**
         * Fraction of the full PCM range that is visible, for example 32767 / 65536 ≈ 0.5.
         */
        double xScalePCM = x_rangePCM/65536.;
        double x_minVisiblePCM = x_offsetPCM - x_halfRangePCM;
        /**
         * With the default ±500 V the full range is 1000 V and its midpoint 0 V.
         */
        double x_fullRange = fullScaleXmaxV - fullScaleXminV;
        double x_median = 0.5*(fullScaleXmaxV + fullScaleXminV);

        double x_range = x_fullRange * xScalePCM;
        /**
         * With the starting sliders (scale 32767, offset 0) and the default full scale, x_range ≈
         * 500 V and x_minVisible ≈ -250 V.
         */
        double x_minVisible = x_median + x_fullRange * x_minVisiblePCM/65536.;

        /**
         * The vertical axis uses the channel-2 sliders in both modes.
         */
        double y_rangePCM = y2scaleS.getValue();
        double y_halfRangePCM = 0.5*y_rangePCM;
        double yScalePCM = y_rangePCM/65536.;
        double y_offsetPCM = (double)y2offsetS.getValue()+ y2offsetSfine.getValue();
        double y_minVisiblePCM = y_offsetPCM - y_halfRangePCM;
        double y_fullRange = fullScaleYmax_mA - fullScaleYmin_mA;
        double y_median =  0.5*(fullScaleYmax_mA + fullScaleYmin_mA);

        double y_range = y_fullRange * yScalePCM;
        /**
         * Defaults give y_range ≈ 200 mA starting from about -100 mA with the starting sliders.
         */
        double y_minVisible = y_median + y_fullRange * y_minVisiblePCM/65536.;


        /**
         * Height is the drawing height, which callers pass without the status strip.
         */
        Renderer(int width, int height) { h = height; w = width; }

        int u2x(double U) {
            // Volts to pixels: with w = 800, x_range = 1000 and x_minVisible = -500, 0 V maps to
            // 800 * 500 / 1000 = 400.
            return (int) Math.round(w * (U - x_minVisible)/x_range);
        }

        int i2y(double I) {
            // Milliamps to pixels with y flipped: with h = 400, y_range = 400 and y_minVisible =
            // -200, 0 mA maps to 400 - 400 * 200 / 400 = 200.
            return (int) Math.round(h - h * (I - y_minVisible)/y_range); // Y max at the top of the screen
        }

        double x2u(double x) {
            // Exact inverse of u2x without rounding, so a clicked pixel maps to the volt value at
            // its left edge.
            double dx = x/w * x_range;
            return x_minVisible + dx;
        }

        double y2i(double y) {
            // Inverse of i2y; (h - y) undoes the flip.
            double dy = (h-y)/h * y_range;
            return y_minVisible + dy;
        }

        double s2u(int currentSample) {
            // PCM sample to volts measured from the left edge of the view, using the full range
            // per 65536 counts.
            return x_fullRange * (currentSample - x_minVisiblePCM) / 65536.;
        }

        double s2i(int currentSample) {
            return y_fullRange * (currentSample - y_minVisiblePCM) / 65536.;
        }

        double resistanceToSlope(double R) {
            // Slope in pixel units of a line whose voltage over current equals R kOhm: (h/w) *
            // (x_range/y_range) / R. For a square view, x_range = 1000 V, y_range = 400 mA and R =
            // 5, the slope is 0.5.
            return (((double)h)/((double)w)) * x_range/y_range/R;
        }
    }


    /**
     * Computes harmonic percentages and a mean current from the _Ik values of evenly spaced points
     * along the load line. Seven or more points give H2 to H5 (success = 5), five or six give H2
     * to H4 (success = 4), and anything fewer leaves success at 0 so draw shows nothing.
     */
    class Harmonics {
        double _I, _Po, _H2, _H3, _H4, _H5, _H6;
        int success=0;

        Harmonics(UpIkDot[] ud) {
            // A null or too short array returns with all values at zero.
            if(ud==null||ud.length<5) return;
            if(ud.length>=7) {
                // Weighted difference of the outer currents, with the middle point not used; every
                // harmonic below is divided by it, so equal currents at both ends make it zero and
                // the results infinite or NaN.
                double DIV = 167d*ud[0]._Ik + 252*ud[1]._Ik - 45*ud[2]._Ik + 45*ud[4]._Ik - 252*ud[5]._Ik - 167*ud[6]._Ik;

                _I = DIV/905.02;

                // Each harmonic is a weighted sum of all seven currents divided by DIV, so its
                // sign depends on the ordering of the points.
                _H2 = 25 * (559*ud[0]._Ik + 486*ud[1]._Ik - 1215*ud[2]._Ik + 340*ud[3]._Ik - 1215*ud[4]._Ik + 486*ud[5]._Ik + 559*ud[6]._Ik) /DIV;
                _H3 = 250 *(45*ud[0]._Ik - 36*ud[1]._Ik - 63*ud[2]._Ik + 63*ud[4]._Ik + 36*ud[5]._Ik - 45*ud[6]._Ik) /DIV;
                _H4 = 450 * (17*ud[0]._Ik - 42*ud[1]._Ik + 15*ud[2]._Ik + 20*ud[3]._Ik + 15*ud[4]._Ik - 42*ud[5]._Ik + 17*ud[6]._Ik)/DIV;
                _H5 = 4050 * (ud[0]._Ik - 4*ud[1]._Ik + 5*ud[2]._Ik - 5*ud[4]._Ik + 4*ud[5]._Ik - 1*ud[6]._Ik) /DIV;

                // Outside debug mode negative results are shown as magnitudes; in debug mode the
                // signs stay visible.
                if(!DEBUG) {
                    if(_H2<0.) _H2 = Math.abs(_H2);
                    if(_H3<0.) _H3 = Math.abs(_H3);
                    if(_H4<0.) _H4 = Math.abs(_H4);
                    if(_H5<0.) _H5 = Math.abs(_H5);
                }

                success=5;
            } else if(ud.length>=5) {
                // Five-point method; computes only H2..H4

                _I = (ud[0]._Ik + 2*ud[1]._Ik + 2*ud[3]._Ik + ud[4]._Ik)/6;
                // The five-point formulas share the denominator ud0 + ud1 - ud3 - ud4, so they
                // become infinite or NaN when the two ends carry the same current.
                _H2 = 300* (ud[0]._Ik - 2*ud[2]._Ik + ud[4]._Ik)/(4*(ud[0]._Ik + ud[1]._Ik - ud[3]._Ik - ud[4]._Ik));
                _H3 = 100* (ud[0]._Ik - 2*ud[1]._Ik + 2*ud[3]._Ik - ud[4]._Ik)/(2*(ud[0]._Ik + ud[1]._Ik - ud[3]._Ik - ud[4]._Ik));
                _H4 = 100* (ud[0]._Ik - 4*ud[1]._Ik + 6*ud[2]._Ik - 4*ud[3]._Ik + ud[4]._Ik)/(4*(ud[0]._Ik + ud[1]._Ik - ud[3]._Ik - ud[4]._Ik));

                // Only H2 to H4 are set here, so H5 stays zero and draw skips it.
                success=4;
            }
        }

        final void draw(Graphics g, int x, int y, boolean displayIo) {
            // Each text line is 15 px below the previous one; the I_0 line appears only when
            // displayIo is set.
            if(success<1) return;
            if(success>=4) {
                g.drawString("H2 "+twoPlaceDF.format(_H2)+" %", x, y);
                y += 15;
                g.drawString("H3 "+twoPlaceDF.format(_H3)+" %", x, y);
                y += 15;
                g.drawString("H4 "+twoPlaceDF.format(_H4)+" %", x, y);
                y += 15;
            }
            if(success>=5) {
                g.drawString("H5 "+threePlaceDF.format(_H5)+" %", x, y);
            }
            // The y step happens even without an H5 line, so I_0 always sits two steps below H4.
            y += 15;
            if(displayIo)  g.drawString("I_0 "+twoPlaceDF.format(_I)+" mA", x, y);
            y += 15;
        }
    }


    /**
     * Grid line with a label that is the prefix plus the tick value, drawn at an offset from the
     * line's first end.
     */
    class CoordinateLine {
        String mark;
        int tick;
        int mark_x=1, mark_y=12;
        int x1, y1, x2, y2;

        CoordinateLine(String mark_s, int tick, int x1, int y1, int x2, int y2) {
            mark = mark_s + tick; this.tick=tick;
            this.x1=x1; this.y1=y1; this.x2=x2; this.y2=y2;
        }

        CoordinateLine(String mark_s, int tick, int x1, int y1, int x2, int y2, int mark_x, int mark_y) {
            mark = mark_s + tick; this.tick=tick;
            this.x1=x1; this.y1=y1; this.x2=x2; this.y2=y2;
            this.mark_x=mark_x; this.mark_y=mark_y;
        }

        void draw(Graphics g) {
            g.drawLine(x1, y1, x2, y2);
            g.drawString(mark, x1+mark_x, y1+mark_y);
        }

    }

    /**
     * Vertical grid line whose label sits at ch2ZeroCoordLine when that is positive, otherwise at
     * y2.
     */
    class CoordinateLineV extends CoordinateLine {

        CoordinateLineV(String mark_s, int tick, int x, int y1, int y2) {
            super(mark_s, tick, x, y1, x, y2);
        }

        CoordinateLineV(String mark_s, int tick, int x, int y1, int y2, int mark_x, int mark_y) {
            super(mark_s, tick, x, y1, x, y2, mark_x, mark_y);
        }

        void draw(Graphics g) {
            g.drawLine(x1, y1, x2, y2);
            g.drawString(mark, x1 + mark_x, (ch2ZeroCoordLine>0)? ch2ZeroCoordLine : y2);
        }
    }

    /**
     * Horizontal grid line whose label is right-aligned against the vertical zero line when there
     * is room for it.
     */
    class CoordinateLineH extends CoordinateLine {
        final static int FONT_12FIX_WIDTH = 8;
        int markOffset;

        CoordinateLineH(String mark_s, int tick, int x1, int x2, int y) {
            super(mark_s, tick, x1, y, x2, y);
            // Label width is estimated at 8 px per character, for example 24 px for "-50"; with
            // the zero line at x = 300 the label starts at 276.
            markOffset = mark.length()*FONT_12FIX_WIDTH;
        }

        CoordinateLineH(String mark_s, int tick, int x1, int x2, int y, int mark_x, int mark_y) {
            super(mark_s, tick, x1, y, x2, y, mark_x, mark_y);
            markOffset = mark.length()*FONT_12FIX_WIDTH;
        }

        void draw(Graphics g) {
            g.drawLine(x1, y1, x2, y2);
            g.drawString(mark, (ch1ZeroCoordLine>markOffset)? ch1ZeroCoordLine-markOffset : x1+mark_x, y1+mark_y);
        }
    }

    /**
     * The zero line of the vertical axis; its label is "0" from the empty prefix and the tick 0.
     */
    class CoordinateLineHAxis extends CoordinateLineH {

        CoordinateLineHAxis(int x1, int x2, int y) { super("", 0, x1, x2, y); }

        CoordinateLineHAxis(int x1, int x2, int y, int mark_x, int mark_y) { super("", 0, x1, x2, y, mark_x, mark_y); }

        void draw(Graphics g) {
            g.drawLine(x1, y1, x2, y2);
            // When a vertical zero line is visible, the crossing axes already mark zero, so the
            // label is skipped.
            if(ch1ZeroCoordLine>0) return;

            g.drawString(mark, (ch1ZeroCoordLine>markOffset)? ch1ZeroCoordLine-markOffset : x1+mark_x, y1+mark_y);
        }
    }

    /**
     * One take: the two channel arrays, the raw bytes, a name, a show flag and the viewing window
     * (start and window in samples) used by renderXY and the position slider.
     */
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

        /**
         * Extremes of each channel in PCM counts, set by collectStereo; scale, calibrate and the
         * phase searches rely on them.
         */
        int ch1max=0, ch2max=0, ch1min=0, ch2min=0;

        /**
         * Text shown in the combo box: the placeholder shows its name alone, real segments are
         * prefixed with their show state.
         */
        public String toString() {
            if (this==dummySegment) return name;
            return ""+(show ? "show   ": "hide ")+ name;
        }

        // scrolling:
        void forward() {
            // Moves one sample later unless the window would then run past the end.
            if (start+window+1 > samplesCh1.length) return;
            start++;
        }
        void forwardToNextCh1Peak() {
            // The running peak starts at 100, so only samples above 100 count; the start stops on
            // the first sample that falls below a peak over 100 and can end at the array length
            // when none is found.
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

        void forwardToNextCh1PhazeZero(JSlider s) {
            // Midpoint of the channel's extremes, or calibrZeroX once a calibration segment
            // exists.
            int zero = calibrationSegment==null ? (ch1max+ch1min)/2 : calibrZeroX;
            // Halfway between zero and the minimum; for example min -1000 and max 1000 give zero 0
            // and lo -500.
            int lo = (zero+ch1min)/2;
            int idx = 0;
            int i;
            // Scans forward from start, wrapping around, for a sample below lo; the next loop
            // continues to the first sample at or above zero, which is a rising crossing.
            for (i=0; i<samplesCh1.length; i++) {
                idx = (start + i) % samplesCh1.length;
                if (samplesCh1[idx]<lo) break;
            }
            for (; i<samplesCh1.length; i++) {
                idx = (start + i) % samplesCh1.length;
                if (samplesCh1[idx]>=zero) break;
            }
            // If no crossing is found, idx is the last index examined, one sample before the old
            // start.
            start = idx;
            // The slider is set to the same fraction of its maximum, for example start 4410 of
            // 8820 samples puts a slider with maximum 8820 at 4410.
            if (s!=null) s.setValue(Math.round((float)start/samplesCh1.length*s.getMaximum()));
        }
        void backwardToPrevCh1PhazeZero(JSlider s) {
            // Mirror of the forward search, using the point halfway between zero and the maximum.
            int zero = calibrationSegment==null ? (ch1max+ch1min)/2 : calibrZeroX;
            int hi = (zero+ch1max)/2;
            int idx = 0;
            int i;
            // Scans backward from start - 1, wrapping around, for a sample above hi, then on to
            // the first sample at or below zero, which is the sample just before a rising
            // crossing.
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
         * Indexes of every rising crossing of the extremes' midpoint, each after the signal has
         * dropped below the lower quarter point; unlike the phase searches it does not wrap and
         * does not use calibrZeroX.
         */
        Vector findAllZeroCrossings() {
            // find the constant phase
            int zero = (ch1max+ch1min)/2;
            // Requiring a dip below lo before each crossing keeps noise around zero from producing
            // extra crossings.
            int lo = (zero+ch1min)/2;
            Vector zeros = new Vector();
            // The inner loops advance i themselves, so the outer i++ also skips the sample right
            // after each stored crossing.
            for (int i=0; i<samplesCh1.length; i++) {
                // find a negative
                int s = Integer.MIN_VALUE;
                for (;i<samplesCh1.length; i++) {
                    s = samplesCh1[i];
                    if (s<lo) break;
                }
                // Reaching the end without a low sample stops the search; continue then exits
                // because i is at the length.
                if (s>=lo)
                    continue;
                // find the next zero, store it
                for (;i<samplesCh1.length;i++) {
                    s = samplesCh1[i];
                    if (s>=zero) break;
                }
                if (s<zero) continue;
                // Stores the index of the first sample at or above zero.
                zeros.addElement(new Integer(i));
            }
            return zeros;
        }
        void fir(int radius) {
            // The first call keeps the unfiltered arrays; only radius 0 returns to them, while
            // each other call filters the arrays as they are at that moment.
            if (samplesCh2_backup==null) {
                samplesCh1_backup = samplesCh1;
                samplesCh2_backup = samplesCh2;
            }
            if (radius==0) {
                samplesCh1 = samplesCh1_backup;
                samplesCh2 = samplesCh2_backup;
                return;
            }
            // Moving average over 2*radius + 1 samples; the result is 2*radius samples shorter
            // because only full windows are used.
            int shift = radius;
            int[] ch1fir = new int[samplesCh1.length-2*shift];
            int[] ch2fir = new int[samplesCh2.length-2*shift];
            for (int i=0; i<ch1fir.length; i++) {
                float s1 = 0;
                float s2 = 0;
                // For radius 1 each output is the rounded mean of three samples, for example 10,
                // 20 and 31 give 20.
                for (int j=i; j<=i+2*shift; j++) {
                    s1 += samplesCh1[j];
                    s2 += samplesCh2[j];
                }
                ch1fir[i] = Math.round(s1/(2*shift+1));
                ch2fir[i] = Math.round(s2/(2*shift+1));
            }
            samplesCh1=ch1fir;
            samplesCh2=ch2fir;
            // start moves back by the radius to stay on the same waveform position in the shorter
            // array.
            if (start>shift) start -= shift; else start = 0;
        }
        void averageAllPeriods() {
            // One fewer average pointer than crossings is used, so the last crossing only ends a
            // period.
            Vector zeros = findAllZeroCrossings();
            int [] averagePointer = new int[zeros.size()-1];
            for (int i=0; i<averagePointer.length; i++) {
                averagePointer[i] = ((Integer)zeros.elementAt(i)).intValue();
            }
            // The result is one window long; each output sample is the mean of the samples at the
            // same offset after every crossing.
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
        void fastForward() {
            // Moves a whole window forward only when another full window fits after it.
            if (start+window+window > samplesCh1.length) return;
            start += window;
        }
        void setAttributes(String attr) {
            if (DEBUG) System.out.println("-- attr: "+attr);
            StringTokenizer t = new StringTokenizer(attr, " ,:;|/=");
            // Key and value are lower-cased, so segment names read from a zip are stored in lower
            // case.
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
         * Written as SegmentN.txt in the zip and read back by setAttributes.
         */
        String getAttributes() {
            return "name = "+name+", start = "+start +", show = "+show;
        }
    } /* End of Segment */

    /**
     * Fits the view to all shown segments: the scale sliders get each channel's span and the
     * offset sliders its midpoint.
     */
    void scale() {
        // Maxima start at 0 and minima at 32767, so with no shown segment the check below returns
        // and the sliders stay as they are.
        double ch1max = 0, ch2max=0, ch1min=32767, ch2min=32767;
        for (int i=0; i<segments.size(); i++) {
            Segment segment = (Segment) segments.get(i);
            if (!segment.show) continue;
            if (segment.ch1max > ch1max) ch1max = segment.ch1max;
            if (segment.ch2max > ch2max) ch2max = segment.ch2max;
            if (segment.ch1min < ch1min) ch1min = segment.ch1min;
            if (segment.ch2min < ch2min) ch2min = segment.ch2min;
        }
        // For example channel 1 from -3000 to 5000 gives scale 8000 and offset 1000; each setValue
        // fires the slider listeners, which repaint.
        if (ch1max<=ch1min) return;
        (sweepModeXY ? xscaleS : y1scaleS).setValue((int)(1.0*(ch1max-ch1min)));
        // Channel 2 always sets the vertical sliders; channel 1 sets X in XY mode and y1 in time
        // mode.
        y2scaleS.setValue((int)(1.0*(ch2max-ch2min)));
        (sweepModeXY ? xoffsetS : y1offsetS).setValue((int)((ch1max+ch1min)/2.));
        y2offsetS.setValue((int)((ch2max+ch2min)/2.));
        y2offsetSfine.setValue(0);
        xoffsetSfine.setValue(0);
    }

    /**
     * The segment chosen in the combo box wins; otherwise the first segment whose name starts with
     * "cal" is used.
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

    double divider_Up_R_kOhm = 97.1, divider_Up_ratio = 1000.;

    /**
     * Sets a screen message and returns false when no segment qualifies.
     */
    boolean calibrate() {
        Segment s = findCalibrationSignal();
        if (s==null) {
            screenMessage = "No calibration segment";
            return false;
        } else
            return calibrate(s);
    }

    /**
     * Sets the full-scale and zero values from a segment; both channels need a swing of at least
     * 100 PCM counts or nothing is changed.
     */
    boolean calibrate(Segment s) {
        if (s.ch1max - s.ch1min < 100 || s.ch2max - s.ch2min < 100) {
            screenMessage = "calibration signal too weak";
            if (s.ch1max - s.ch1min < 100)
                screenMessage += " ch1="+(s.ch1max-s.ch1min);
            if (s.ch2max - s.ch2min < 100)
                screenMessage += " ch2="+(s.ch2max-s.ch2min);
            return false;
        }
        // The segment is kept as the calibration reference even if parsing below fails.
        calibrationSegment = s;
        if (s.name.startsWith("cal")) {
            // parse name and deduce calibration voltages and currents
            String calibrSignal = s.name.substring("cal".length());
            // A name such as "cal100v50ma" leaves "100v50ma": the text before the first "v" is
            // volts and the number before "ma" is milliamps.
            try {
                // "<voltageX>v" + "<currentY>ma"
                int vPos = calibrSignal.indexOf("v");
                // Missing "v" or "ma", or a non-number, throws and makes the method return false.
                int voltageV = Integer.parseInt(calibrSignal.substring(0, vPos));
                String currentMa = calibrSignal.substring(vPos+1);
                // Zero is the channel's midpoint; the full-scale values scale the known amplitude
                // to the PCM extreme 32767.
                calibrZeroX = (s.ch1max + s.ch1min)/2;
                // This is integer arithmetic: voltage 100 with ch1 min -10000 around zero 0 gives
                // 3276700 / -10000 = -327, the fraction being dropped.
                fullScaleXminV = (voltageV*32767/(s.ch1min-calibrZeroX));
                fullScaleXmaxV = (voltageV*32767/(s.ch1max-calibrZeroX));
                int maPos = currentMa.indexOf("ma");
                int currentY = Integer.parseInt(currentMa.substring(0,maPos));
                calibrZeroY = (s.ch2max + s.ch2min)/2;
                // The current channel is scaled the same way; with 50 mA and a channel max of
                // 10000 above zero, fullScaleYmax_mA becomes 163.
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
            // Without a parseable name the amplitude is estimated from the rig values: with B+ 300
            // V and load 0 the divider ratio is 1, giving 300 V.
            calibrZeroX = (s.ch1max + s.ch1min)/2;
            // Volts per PCM count: 2 * 300 / 20000 = 0.03 for a 20000-count swing.
            double fullScaleXV2 = 2*Ug_V/(s.ch1max - s.ch1min);
            // The full scale reaches from the midpoint to -32768 and to 32767; with zero at 0 that
            // is about -983 V to +983 V.
            fullScaleXminV = -(fullScaleXV2*(calibrZeroX + 32768));
            fullScaleXmaxV = fullScaleXV2*(32767-calibrZeroX);
            // The current amplitude comes from the same estimated voltage divided by the divider
            // resistance scaled by divider_Up_ratio.
            double Id_A = (Ug_V/(divider_Up_R_kOhm*1000/divider_Up_ratio));
            calibrZeroY = (s.ch2max + s.ch2min)/2;
            double fullScaleYmA2 = 2*Id_A/(s.ch2max - s.ch2min);
            fullScaleYmin_mA = -(fullScaleYmA2*(calibrZeroY + 32768));
            fullScaleYmax_mA = fullScaleYmA2*(32767-calibrZeroY);
            return true;
        }
    }

    /**
     * Above 1 kOhm the value is shown in kOhm, with one decimal above 10: 47.3 gives "47.3 kOhm"
     * and 2.2 gives "2.20 kOhm"; 0.47 gives "470.0 Ohm".
     */
    final String printResistance(double d) {
        if (d>1) {
            return (d>10 ? onePlaceDF.format(d) : twoPlaceDF.format(d)) + " kOhm";
        } else {
            return onePlaceDF.format(1000*d) + " Ohm";
        }
    }

    /**
     * Empties the segment list and leaves only the placeholder in the combo box.
     */
    void clearSamplesCache() {
        segmentsCB.removeAllItems();
        segmentsCB.addItem(dummySegment);
        segments.clear();
    }

    /**
     * Empties every render output and drops the renderer, so the next render or paint starts from
     * a fresh Renderer.
     */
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
    /**
     * Fixes minimum, maximum and preferred size together only when both sizes are positive; zero
     * or negative sizes leave the component's sizing alone.
     */
    JComponent forceSize(JComponent jc, int w, int h) {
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
    /**
     * Adds a label and a 100 by 25 field to the panel; a null listener falls back to this panel.
     */
    JTextField makeTextField (JPanel p, String label, String defaultValue, int width, ActionListener l) {
        p.add(new JLabel(label));
        JTextField t = new JTextField(defaultValue, width);
        t.setPreferredSize(new Dimension(100,25));
        t.setMaximumSize(new Dimension(100,25));
        p.add(t);
        t.addActionListener(l!=null?l:this);
        return t;
    }
    /**
     * Selected buttons are drawn gray with yellow text, unselected ones light gray with black.
     */
    void updateToggleButton(JButton button, boolean on) {
        button.setBackground(on ? Color.gray : Color.lightGray);
        button.setForeground(on ? Color.yellow : Color.black);
        button.setSelected(on);
    }
    /**
     * Arguments are width, height, x and y; the frame is not shown until a button calls show.
     */
    Frame makePopupFrame(String name, int x, int y, int dx, int dy) {
        Frame f = new Frame(name);
        f.setSize(x, y);
        f.setLocation(dx, dy);
        f.addWindowListener(new FrameCloseAdapter(this, f));
        return f;
    }

    /**
     * Options are read first because init sizes the position slider from SAMPLE_LENGTH, which
     * -freq and -cycles change.
     */
    public CurveTracer(String[] args) {
        readOptions(args);
        init();
    }

    /**
     * Loads one wave file on a HeavyWorker thread and repaints once finished runs on the event
     * thread.
     */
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
            // A file loaded after a zip bundle replaces its segments, while several wave files
            // loaded one after another are kept together.
            if (owner.signalFileName!=null && owner.signalFileName.endsWith(".zip"))
            {
                owner.clearSamplesCache();
            }
            owner.signalFileName = name;
            owner.screenMessage = "Loading wave file "+file;
            owner.displayScreen.repaintGraph();
            Segment s = owner. new Segment(name);
            // Segments named "cal..." are hidden at once so the calibration take does not show
            // among the curves.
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
    /**
     * Loads every .wav entry of a zip as a segment, applying its SegmentN.txt attributes, then
     * calibration, settings.txt and loadline.txt.
     */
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
            // Queued to the event thread, so the reset may run after this worker has already
            // started reading.
            SwingUtilities.invokeLater (
                    new Runnable() {
                        public void run() {
                            owner.calibrationSegment = null;
                            owner.screenMessage = "";
                            owner.clearDots();
                        }});
            owner.signalFileName = name;
            try {
                SwingUtilities.invokeAndWait(new LoadBundleMessageTask(this));
                ZipFile zip = new ZipFile(file);
                Segment s = null;
                // Entries are visited in the zip's stored order, which decides the first segment
                // and therefore the calibration.
                for( Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    String fileName = entry.getName();
                    if (fileName.endsWith(".wav")) {
                        // The segment name is the entry name without ".wav", and the matching
                        // attribute entry is that name plus ".txt".
                        String segmentName = fileName.substring(0, fileName.length()-".wav".length());
                        Segment segment = owner. new Segment(segmentName);
                        if (DEBUG) System.out.println("-- segmentName: "+segmentName);
                        // Decoding through createAudioInputStream appends the segment to segments
                        // and to the combo box.
                        owner.createAudioInputStream(new BufferedInputStream(zip.getInputStream(entry)), true, segment);
                        ZipEntry segmentAttrs = zip.getEntry(segmentName+".txt");
                        if (segmentAttrs != null) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(zip.getInputStream(segmentAttrs)));
                            String attrs = br.readLine();
                            // Attributes are applied after decoding, so a saved start or show flag
                            // overrides what createWaveForm set.
                            segment.setAttributes(attrs);
                        }
                        if (s==null) {
                            // the first segment in the archive calibrates the others
                            s = segment;
                            owner.screenMessage = "Calibrating... ";
                            // Calibration runs before settings.txt, whose slider values then set
                            // the view on top of the new full scale.
                            owner.calibrate(s);
                            ZipEntry settingsEntry = zip.getEntry("settings.txt");
                            if (settingsEntry!=null) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(zip.getInputStream(settingsEntry)));
                                String settings = br.readLine();
                                owner.setAttributes(settings);
                            }
                        }
                        // The load line file is read again for each wave entry, so the last
                        // application wins with the same text each time.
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
                                        // A renderer is built for the panel size less the status
                                        // strip so that scale and later renders have one
                                        // available.
                                        owner.renderer = owner. new Renderer(owner.displayScreen.getWidth(), owner.displayScreen.getHeight() - CurvesGraph.INFOPAD);
                                        owner.scale();
                                    }});
                    }
                }
                // The archive is closed before the selection task is queued, so that task runs
                // with every segment already added.
                zip.close();
                SwingUtilities.invokeLater(new SegmentSelectionTask(this));
            } catch (java.lang.SecurityException e) {
                owner.screenMessage = "Can't open zip file "+file;
                e.printStackTrace();
            } catch (Exception e) {
                owner.screenMessage = "Bad zip file "+file;
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the first line of the history file, trimmed, or the working directory when the file
     * is missing; an empty file makes readLine return null, and the exception is caught before
     * falling back.
     */
    String findCurrentDirectory() {
        File historyFile = new File(tempDir+historyFileName);
        if (historyFile.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(historyFile));
                String line = br.readLine();
                br.close();
                return line.trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return System.getProperty("user.dir");
    }
    /**
     * Overwrites the history file with the path and a line break; a null file writes nothing.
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

    JSlider makeSlider(String title, JPanel jp, int min, int max, int current, ChangeListener cl )
    {
        return makeSlider(JSlider.VERTICAL , title, jp, min, max, current, cl );
    }    
    
    /**
     * Any orientation other than VERTICAL becomes HORIZONTAL; vertical sliders are fixed at 28 by
     * 180 px and horizontal ones at 180 by 28.
     */
    JSlider makeSlider( int orientation,  String title, JPanel jp,
                        int min, int max, int current, ChangeListener cl )
    {
        JSlider s = new JSlider( orientation == JSlider.VERTICAL ?
                                 JSlider.VERTICAL : JSlider.HORIZONTAL, min, max,  current);
        
        if( orientation == JSlider.VERTICAL ) forceSize( s, 28, 180 );
        else
            if( orientation == JSlider.HORIZONTAL ) forceSize( s, 180, 28 );
        
        if( jp != null ) jp.add( s );
        if( title != null )
            s.setBorder(BorderFactory.createTitledBorder(title));
        
        // Tick spacing scales with the range: 0 to 65536 gives nTicks 655, major 13100 and minor
        // 3275; ranges under 100 give 0. Ticks are not painted.
        final int nTicks = ( max - min ) / 100;

        s.setMajorTickSpacing(20 * nTicks );
        s.setMinorTickSpacing( 5 * nTicks);

        s.setPaintTicks(false);
        s.addChangeListener(cl);
        return s;
    }    

    /**
     * While a recording runs, clicks the Record/Stop button so the usual stop path runs.
     */
    public void close()
    {
        if( capture.thread != null ) captB.doClick(0);
    }
    
    
    private JButton addButton(String name, JPanel p, boolean state, ActionListener al)
    {
        JButton b = new JButton(name);
        b.setMargin(new Insets(1,1,1,1));
        b.setEnabled(state);
        p.add(b);
        // A null listener falls back to this panel.
        b.addActionListener(al != null ? al : this);
        b.setFont( buttonFont14 );
        return b;
    }
    
    
    private JRadioButton addRadioButton(String name, ButtonGroup bg, boolean state, ActionListener al )
    {
        JRadioButton rb = new JRadioButton( name, state);
        bg.add(rb);
        rb.addActionListener(al != null ? al : this);
        return rb;
    }
    
    
    private JCheckBox addCheckBox(String name, JPanel p, boolean state, ActionListener al )
    {
        JCheckBox cb = new JCheckBox(name);
        p.add(cb);
        cb.addActionListener(al != null ? al : this);
        return cb;
    }

    /**
     * The selection is applied only for a non-negative index that is not the last; for example the
     * sweep combo's index 4 selects 20 ms.
     */
    JComboBox addComboBox( JPanel p, Object [] options, int maxRow, int selIndex, ActionListener al )
    {
        JComboBox c = new JComboBox( options );
        c.setMaximumRowCount(maxRow);
        
        if( selIndex >= 0 && selIndex != options.length -1 ) c.setSelectedIndex(selIndex);
        c.addActionListener( al );
        p.add(c);
        return c;
    }
    
    /**
     * Any dot in the string counts as an extension, including one in a directory name: "trace"
     * becomes "trace.zip" and "trace.zip" stays as it is.
     */
    String addExtensionOpt( String f, String desirableExtension )
    {
        final int extensionIndex = f.indexOf('.');
        if( extensionIndex > -1 ) return f;
        return new StringBuffer(f).append(".").append(desirableExtension).toString();
    }    

    /**
     * Returns 0 for text that does not parse, including null.
     */
    static double textToDouble( String txt )
    {
        double result = 0;
        try
        {
            result = Double.parseDouble( txt );
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Controls built without their own listener report here, so their events have no effect.
     */
    public void actionPerformed(ActionEvent e) {

	}
    
    
    /**
     * The placeholder item counts as no selection and gives null.
     */
    Segment getSelectedSegement()
    {
        Segment result = (Segment) segmentsCB.getSelectedItem();
        if( result == dummySegment) result = null;
        return result;
    }

    
    /**
     * Finishes loading a stream: sets duration, enables Save, renames the placeholder and, when
     * scanForDots is true, decodes the whole stream into addSeg.
     */
    void processNewAudioStream( String streamName, Segment addSeg, boolean scanForDots )
    {
        AudioFormat format = audioInputStream.getFormat();
        
        // Frames times 1000 over the frame rate gives milliseconds: 88200 frames at 44100 Hz give
        // 2000 ms, or duration 2.0.
        final long millies = (long)( (audioInputStream.getFrameLength() * 1000) / format.getFrameRate() );
        if( DEBUG ) System.out.println("-- milliseconds: " + millies );
        duration = millies / 1000.0;
        if( DEBUG ) System.out.println("-- duration: " + duration );
        saveZipB.setEnabled(true);
        dummySegment.name = "- select segment -";
        
        if( scanForDots )
        {
            // The format panel is set to the file's format so that a later Save writes with the
            // same rate and byte order.
            formatControls.setFormat( audioInputStream.getFormat() );
            // A null byte array makes createWaveForm read the whole stream, and start 0 keeps
            // every sample.
            displayScreen.createWaveForm(null, addSeg, 0 );
        }                
    }

    /**
     * Opens a wave file and decodes it into addSeg; a missing file or a read error becomes the
     * screen error through reportStatus.
     */
    public void createAudioInputStream( File f, boolean updateComponents, Segment addSeg)
    {
        if ( f == null || !f.isFile() )
        {
            reportStatus("Audio file required.");
        }
        else
        {
            try
            {
                signalFile = f;
                errStr = null;                
                audioInputStream = AudioSystem.getAudioInputStream( f );
                processNewAudioStream( f.getName(), addSeg, updateComponents );
            }
            catch ( Exception ex )
            {
                if( DEBUG ) System.out.println("-- ex: " + ex );
                ex.printStackTrace( System.out );
                reportStatus( ex.toString() );
            }
        }
    }

    /**
     * Same as the file variant for a stream such as a zip entry; addSeg must not be null because
     * its name is used.
     */
    public void createAudioInputStream( InputStream is, boolean updateComponents, Segment addSeg)
    {
        if ( is == null  )
        {
            reportStatus("Audio input stream required.");
        }
        else
        {
            try
            {
                signalFile = null;
                errStr = null;
                audioInputStream = AudioSystem.getAudioInputStream( is );
                processNewAudioStream( addSeg.name, addSeg, updateComponents );
            }
            catch ( Exception ex )
            {
                if( DEBUG ) System.out.println("-- ex: " + ex );
                ex.printStackTrace( System.out );
                reportStatus( ex.toString() );
            }
        }        
    }    
    
    
    
    /**
     * The whole archive is written by the constructor. It contains settings.txt, loadline.txt,
     * SegmentN.wav and SegmentN.txt for each segment, then the trace at 1x, 2x and 4x resolution.
     * A failure replaces the screen message with "Can't save", and the stream is closed.
     */
    class ZipFileSaver
    {
        ZipOutputStream out  = null;
        
        ZipFileSaver( String sFile )
        {
            try 
            {
                out = new ZipOutputStream(new FileOutputStream(sFile));      
                    
                // settings
                
                createZipEntry( "settings.txt", getAttributes().getBytes() );
                
                // loadline
                createZipEntry( "loadline.txt", loadLine.getAttributes().getBytes() );
                
                // The WAVE entries use the rate and byte order now selected in the controls, not
                // necessarily the ones the segments were recorded with, as 16-bit signed stereo.
                AudioFormat af = formatControls.getFormat();
                // Channel 2 is written as negated channel 2 when INVERTED_CURRENT is set, matching
                // the negation applied on load.
                af = new AudioFormat( af.getSampleRate(), 16, 2, true, af.isBigEndian() );
                boolean bigEndian = af.isBigEndian();
                
                // segments     
                for ( int segIx = 0;  segIx < segments.size(); segIx++ )
                {
                    Segment s = (Segment) segments.get(segIx);
                    
                    // Both channels are written up to the shorter array's length.
                    final int [] bCh1 = s.samplesCh1, bCh2 = s.samplesCh2;

                    int length = Math.min( bCh1.length, bCh2.length );
                    // Four bytes per sample pair: two channels of two bytes each, one frame of af.
                    byte [] streamContent = new byte[ length*4 ];
                    int ix = 0;
                    
                    for( int b = 0; b < length; b++ )
                    {
                        final int i1 = bCh1[b];
                        int i2 = bCh2[b];
                        
                        // current channel is stored with its sign restored
                        if( INVERTED_CURRENT ) i2 = -i2;
                        
                        // channel 1
                        
                        if( bigEndian )
                        {
                            // Only the low 16 bits are written: 300 becomes the bytes 0x01 then
                            // 0x2C in big-endian order and 0x2C then 0x01 in little-endian order.
                            streamContent[ix++] = (byte)( i1 >> 8 );
                            streamContent[ix++] = (byte)( i1 & 0xFF);
                            
                            // channel 2

                            streamContent[ix++] = (byte)( i2 >> 8 );
                            streamContent[ix++] = (byte)( i2 & 0xFF);
                        }
                        else
                        {
                            streamContent[ix++] = (byte)( i1 & 0xFF);
                            streamContent[ix++] = (byte)( i1 >> 8 );
                        
                            // channel 2

                            streamContent[ix++] = (byte)( i2 & 0xFF);
                            streamContent[ix++] = (byte)( i2 >> 8  );
                        }
                      }
                    
                    // Entries are named by list position, so a reload gets names Segment0,
                    // Segment1 and so on unless SegmentN.txt gives another name.
                    out.putNextEntry( new ZipEntry("Segment" + segIx + ".wav" ) );                   
                
                    ByteArrayInputStream bais = new ByteArrayInputStream( streamContent );
                    // The frame count is the byte length over af's frame size of 4, for example
                    // 8820 frames for 35280 bytes.
                    AudioInputStream in2  = new AudioInputStream( bais, af, streamContent.length/af.getFrameSize() );

                    try
                    {  
                        // The frame length is known from the byte array, which the WAVE writer
                        // needs when it writes to a plain stream such as a zip entry. A failure is
                        // shown as the screen message, and the entry is still closed so the loop
                        // can continue.
                        int i = AudioSystem.write( in2, AudioFileFormat.Type.WAVE, out );
                    
                        if( DEBUG ) System.out.println("Written bytes: " + i );
                    }
                    catch (Exception e) {
                        if( DEBUG )  System.out.println("-- Got e: " + e );
                        screenMessage = "Can't save " + sFile + ": " + e;
                    }
                    
                    // The entry is closed even after a write failure, so the loop can go on with
                    // the next segment.
                    out.closeEntry();                    
                    
                    createZipEntry("Segment" + segIx + ".txt", s.getAttributes().getBytes() );
                }             
               
                // The sizes of the last on-screen render are used, so a render must have happened
                // before saving.
                final int w = renderer.w, h = renderer.h;
                
                // Each CSV re-renders the XY curve at a larger size and so replaces the shared dot
                // lists; the Save button repaints afterwards to restore the screen.
                createZipEntry("trace.csv"   , buildCsvContent(new Renderer( w, h ) ) );
                createZipEntry("trace_2x.csv", buildCsvContent(new Renderer(2*w, 2*h) ) );
                createZipEntry("trace_4x.csv", buildCsvContent(new Renderer(4*w, 4*h) ) );
                
                out.close();
            }
            catch( Exception e )
            {
                if( DEBUG )  System.out.println("-- Got e: " + e );
                screenMessage = "Can't save " + sFile + ": " + e;
                if( out != null ) try { out.close(); } catch( IOException ignored ) { }
            }            
        }            
            
        
        /**
         * Clears the shared dots and renders in XY mode with the given renderer whatever mode is
         * showing, then writes each averaged channel-2 point back in volts and milliamps.
         */
        byte [] buildCsvContent( Renderer locaRenderer )
        {
            // clearDots also sets the shared renderer to null; the screen gets a new one on the
            // next repaint.
            clearDots();
            displayScreen.renderXY( locaRenderer.w, locaRenderer.h, locaRenderer );

            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            PrintStream writer = new PrintStream(baos);
            

            final int nDots = dotsCh2.size();          
            // Index 0 is the starting marker dot of the first segment, so the loop starts at 1.
            for( int d = 1; d < nDots; d++ )
            {
                Dot dot = (Dot) dotsCh2.get( d  );
                
                // Marker dots have negative coordinates and are skipped, so the CSV contains only
                // real points.
                if( dot.x >= 0 && dot.y >= 0 )
                {
                
                    final double x = locaRenderer.x2u( dot.x ), y = locaRenderer.y2i( dot.y );

                    // One "volts , milliamps" line per point with two decimals, for example
                    // "150.25 , 12.50".
                    writer.println( twoPlaceDF.format(x) + " , " + twoPlaceDF.format(y) );
                }                
            }

            return baos.toByteArray();
        }
        

        /**
         * Writes a whole byte array as one closed zip entry; callers must have opened out.
         */
        void  createZipEntry( String ename, byte [] content )  throws IOException
        {
            out.putNextEntry( new ZipEntry(ename) );
            out.write( content, 0, content.length );
            out.closeEntry();              
        }
    }
    
    /**
     * The error stays set until the next load or capture clears errStr, and paint shows only the
     * error until then.
     */
    private void reportStatus(String msg)
    {
        errStr = msg;
        if( errStr != null )
        {
            System.out.println("*** " + errStr);
            displayScreen.repaint();
        }
    }
                
           
    /**
     * Records from the sound card on its own thread. The thread field doubles as the run flag:
     * stop sets it to null, and the read loop ends after its current read. The Stop button sets
     * segment before calling stop, so run hands that segment to createWaveForm.
     */
    class Capture implements Runnable
    {
        TargetDataLine line;
        Thread thread;
        Segment segment;
        
        public void start()
        {
            errStr = null;            
            thread = new Thread(this);
            thread.setName("Capture");
            thread.start();
        }

        public void stop()
        {
            thread = null;
        }
 
        /**
         * The interface is reset only when there is a message and the capture is still marked
         * running.
         */
        private void shutDown( String message )
        {
            errStr = message;
            
            if ((message != null) && (thread != null))
            {
                thread = null;
                displayScreen.stop();
                loadB.setEnabled(true);
                saveZipB.setEnabled(true);
                captB.setText("Record");
                System.err.println(errStr);
                displayScreen.repaint();
            }
        }
        
        /**
         * Opens a line in the format chosen in the PCM panel, reads into memory until stopped,
         * then decodes the bytes into a new segment.
         */
        public void run()
        {
            duration = 0;
            audioInputStream = null;

            // Define a line
            
            AudioFormat format = formatControls.getFormat();
            
            // Unsupported formats end through shutDown with a message, without opening a line.
            DataLine.Info info = new DataLine.Info( TargetDataLine.class, format );
            
            // Checking for line support
            
            if (!AudioSystem.isLineSupported(info)) shutDown( "Line matching " + info + " not supported." );
            else
            {                 
                try
                {
                    line = (TargetDataLine) AudioSystem.getLine(info);
                    line.open(format, line.getBufferSize() );
                }
                catch (LineUnavailableException ex) { shutDown( "Unable to open the line: " + ex ); return; }
                catch (SecurityException ex) { shutDown( ex.toString() ); return; }
                catch (Exception ex) { shutDown(ex.toString()); return; }

                // Obtaining input and output streams
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                final int bytesPerFrame = format.getFrameSize();
                // One eighth of the line buffer, rounded down to whole frames: a 88200-byte buffer
                // with 4-byte frames gives 11025 * 4 = 44100 bytes per read.
                final int numBytes = (line.getBufferSize() / 8) * bytesPerFrame;
                
                byte buffer[] = new byte[numBytes];
                
                line.start();

                for (int count; thread != null;)
                {
                    count = line.read(buffer, 0, buffer.length);
                    // A return of -1 ends recording even while still marked running.
                    if ( count == -1 )  break;
                    baos.write(buffer, 0, count);
                }
                line.stop();
                line.close();
                line = null;
                
                try
                {
                    baos.flush();
                    baos.close();
                }
                catch (IOException ex) { ex.printStackTrace(); }
                
                byte audio[] = baos.toByteArray();
                InputStream input = new ByteArrayInputStream(audio);
                
                // The frame count is the byte total over the frame size, so a trailing part frame
                // is not counted.
                audioInputStream = new AudioInputStream( input, format, audio.length / bytesPerFrame );
                
                final long millies = (long)( (audioInputStream.getFrameLength() * 1000) / format.getFrameRate() );
                duration = millies / 1000.0;
                
                // The data was never read, so reset just confirms the stream is at its start; a
                // failure stops before any segment is made.
                try { audioInputStream.reset(); }
                catch (Exception ex)
                { ex.printStackTrace(); return; }

                // The first DISCARD_INITIAL_SAMPLES_LENGTH frames are dropped, and since start is
                // non-zero the new segment is also moved to its first rising crossing.
                displayScreen.createWaveForm( audio, segment, DISCARD_INITIAL_SAMPLES_LENGTH);
            }
        }
    }
    
    /**
     * Six exclusive button groups selecting encoding, rate, sample size, sign, byte order and
     * channels; getFormat reads them back by their position in groups.
     */
    static class FormatControls extends JPanel {

        ArrayList groups;
        JToggleButton linrB, ulawB, alawB;
        JToggleButton rate8B, rate11B, rate16B, rate22B, rate44B;
        JToggleButton size8B, size16B;
        JToggleButton signB, unsignB;
        JToggleButton litB, bigB;
        JToggleButton monoB, sterB;
        
        private final CurveTracer ct;

        public FormatControls( CurveTracer ct) {
            this.ct = ct;
            setLayout(new GridLayout(0, 1));
            groups = new ArrayList();
            
            EmptyBorder eb = new EmptyBorder(0, 0, 0, 5);
            BevelBorder bb = new BevelBorder(BevelBorder.LOWERED);
            CompoundBorder cb = new CompoundBorder(eb, bb);
            setBorder(new CompoundBorder(cb, new EmptyBorder(8, 5, 5, 5)));

            JPanel p1 = new JPanel();
            ButtonGroup bg;

            
            bg = new ButtonGroup();
            // Each group starts with one button selected, so getFormat always finds one label per
            // group: linear, 44100, 16, signed, big endian and stereo.
            linrB = addToggleButton( p1, bg, "linear", true);
            ulawB = addToggleButton( p1, bg, "ulaw", false);
            alawB = addToggleButton( p1, bg, "alaw", false );
            add(p1);
            groups.add(bg);

            p1 = new JPanel();
            JPanel p2 = new JPanel();
            bg = new ButtonGroup();
            rate8B = addToggleButton( p1, bg, "8000", false);
            rate11B = addToggleButton( p1, bg, "11025", false);
            rate16B = addToggleButton( p2, bg, "16000", false);
            rate22B = addToggleButton( p2, bg, "22050", false);
            rate44B = addToggleButton( p2, bg, "44100", true);
            add(p1);
            add(p2);
            groups.add(bg);

            p1 = new JPanel();
            bg = new ButtonGroup();
            size8B = addToggleButton( p1, bg, "8", false);
            size16B = addToggleButton( p1, bg, "16", true);
            add(p1);
            groups.add(bg);

            p1 = new JPanel();
            bg = new ButtonGroup();
            signB = addToggleButton( p1, bg, "signed", true);
            unsignB = addToggleButton( p1, bg, "unsigned", false);
            add(p1);
            groups.add(bg);

            p1 = new JPanel();
            bg = new ButtonGroup();
            litB = addToggleButton( p1, bg, "little endian", false);
            bigB = addToggleButton( p1, bg, "big endian", true);
            add(p1);
            groups.add(bg);

            p1 = new JPanel();
            bg = new ButtonGroup();
            monoB = addToggleButton( p1, bg, "mono", false);
            sterB = addToggleButton( p1, bg, "stereo", true);
            add(p1);
            groups.add(bg);
        }
        
        private JToggleButton addToggleButton(JPanel panel, ButtonGroup buttonGroup, String label, boolean state) {
            JToggleButton tb = new JToggleButton(label, state);
            panel.add(tb);
            buttonGroup.add(tb);
            return tb;
        }
        
        /**
         * Builds an AudioFormat from the selected labels, taken in the order the groups were
         * added.
         */
        public AudioFormat getFormat() {
            ArrayList list = new ArrayList(groups.size());

            for (int i = 0; i < groups.size(); i++) {
                ButtonGroup bg = (ButtonGroup) groups.get(i);

                Enumeration enm = bg.getElements();

                while (enm.hasMoreElements()) {
                    AbstractButton button = (AbstractButton) enm.nextElement();

                    if (button.isSelected()) {
                        list.add(button.getText());
                        break;
                    }
                }
            }
            
            // u-law stays unless the encoding label is "linear" or "alaw".
            AudioFormat.Encoding encoding = AudioFormat.Encoding.ULAW;
            String encString  = (String) list.get(0);
            float rate  =  Float.valueOf( (String) list.get(1) ).floatValue();
            int sampleSize  = Integer.valueOf( (String) list.get(2) ).intValue();
            String signedString   = (String) list.get(3);
            boolean bigEndian  = ( (String) list.get(4) ).startsWith("big");
            int channels = ( (String) list.get(5) ).equals("mono") ? 1 : 2;
            
            if( encString.equals("linear") )
            {
                if( signedString.equals("signed") )
                     encoding = AudioFormat.Encoding.PCM_SIGNED;
                else encoding = AudioFormat.Encoding.PCM_UNSIGNED;
            }
            else
            if( encString.equals("alaw") )
            {
                encoding = AudioFormat.Encoding.ALAW;
            }

            // Frame size is bytes per sample times channels, for example 16 / 8 * 2 = 4, and frame
            // rate equals the sample rate.
            return new AudioFormat( encoding,  rate, sampleSize, channels, (sampleSize / 8) * channels, rate, bigEndian );
        }
        
        /**
         * Selects the buttons that match a format; rates or sizes with no matching button leave
         * the current choice.
         */
        public void setFormat( AudioFormat af )
        {
            final AudioFormat.Encoding enc = af.getEncoding();
            if( enc ==      AudioFormat.Encoding.ULAW)
            {
                ulawB.doClick();
            }
            else
            if( enc == AudioFormat.Encoding.ALAW)
            {
                alawB.doClick();
            }
            else
            if( enc ==      AudioFormat.Encoding.PCM_SIGNED   )
            {
                linrB.doClick();
                signB.doClick();
            }
            else
            if( enc ==      AudioFormat.Encoding.PCM_UNSIGNED   )
            {
                linrB.doClick();
                unsignB.doClick();
            }
            
            final float rate = af.getFrameRate();
            if( rate == 8000.0F)
                rate8B.doClick();
            else
            if( rate == 11025.0F)
                rate11B.doClick();
            else
            if( rate == 16000.0F)
                rate16B.doClick();
            else
            if( rate == 22050.0F)
                rate22B.doClick();
            else
            if( rate == 44100.0F)
                rate44B.doClick();

            switch( af.getSampleSizeInBits() )
            {
                case  8: size8B.doClick();
                            break;

                case 16: size16B.doClick();
                            break;
            }
            
            if( af.isBigEndian() ) bigB.doClick();
            else litB.doClick();
            
            if( af.getChannels() == 1 ) monoB.doClick();
            else sterB.doClick();
        }
    }

    /**
     * Plot surface and mouse handler; it turns segments into dot lists, draws them with the grid
     * and measurements, and runs a thread that repaints while recording.
     */
    static class CurvesGraph extends JPanel
        implements
          Runnable,
            MouseListener,
              MouseMotionListener {

        private  Thread thread;
        private Font font12fix;
        private Font font12;
        private Font font14;
        private Font font24;
        private final CurveTracer tracer;
        private final CurveTracer owner;

        
        
        /**
         * As an int this is -32768, the same value drawMultiline treats as its gray marker, so
         * storing it in a segment's first marker dot draws that segment gray.
         */
        static final int HIGHLIGHT = 0xFFFF8000;
        int[] audioData;
        public CurvesGraph(CurveTracer tracer) {
          this.tracer = tracer;
          this.owner = tracer;
          this.font12fix = new Font("Courier New", Font.PLAIN, 12);
          this.font12 = new Font("Serif", Font.PLAIN, 12);
          this.font14 = new Font("Serif", Font.PLAIN, 14);
          this.font24 = new Font("Serif", Font.PLAIN, 24);
          audioData = null;
          setBackground(backgroundColor);
        }


        /**
         * Decodes bytes (or the whole current stream when audioBytes is null) into signed samples,
         * splits them into channels in the segment and adds it to the list and combo box; start is
         * the number of leading frames to drop.
         */
        public void createWaveForm(byte[] audioBytes, 
                                    Segment segment,
                                    int start) {
          if ( tracer.DEBUG) System.out.println( "-- start createWaveForm audioBytes.len: "+(audioBytes ==  null ? 0 : audioBytes.length ) );
          AudioFormat audioFormat = tracer.audioInputStream.getFormat();

          if (audioBytes == null) {
            try {
              audioBytes = new byte[
                (int) (tracer.audioInputStream.getFrameLength() * 
                audioFormat.getFrameSize())];
              // The whole stream is read into one array sized as frames times frame size.
              tracer.audioInputStream.readNBytes(audioBytes, 0, audioBytes.length);
            } catch (Exception ex) { 
                tracer.reportStatus(ex.toString());
                return;
            }
          } 
          // Only 16- and 8-bit samples are decoded; any other size leaves no data to store.
          audioData = null;
          if (audioFormat.getSampleSizeInBits() == 16) {
              int nlengthInSamples = audioBytes.length / 2;
              audioData = new int[nlengthInSamples];
              boolean bigEndian = audioFormat.isBigEndian();
              if ( tracer.DEBUG) System.out.println( "-- bigEndian: "+bigEndian);
              if (bigEndian) {
                  for (int i = 0; i < nlengthInSamples; i++) {
                      /* First byte is MSB (high order) */
                      int MSB = (int) audioBytes[2*i];
                      /* Second byte is LSB (low order) */
                      int LSB = (int) audioBytes[2*i+1];
                      // The high byte keeps its sign and the low byte is masked: bytes 0xFF and
                      // 0x38 give -256 | 56 = -200.
                      audioData[i] = MSB << 8 | (255 & LSB);
                  }
              } else {
                  for (int i = 0; i < nlengthInSamples; i++) {
                      /* First byte is LSB (low order) */
                      int LSB = (int) audioBytes[2*i];
                      /* Second byte is MSB (high order) */
                      int MSB = (int) audioBytes[2*i+1];
                      audioData[i] = MSB << 8 | (255 & LSB);
                  }
              }
          } else if (audioFormat.getSampleSizeInBits() == 8) {
              int nlengthInSamples = audioBytes.length;
              audioData = new int[nlengthInSamples];
              // Signed 8-bit bytes are used as they are; other 8-bit encodings are shifted by 128
              // so that 128 becomes 0.
              if (audioFormat.getEncoding().toString().startsWith("PCM_SIGN")) {
                  for (int i = 0; i < audioBytes.length; i++) {
                      audioData[i] = audioBytes[i];
                  }
              } else {
                  for (int i = 0; i < audioBytes.length; i++) {
                      audioData[i] = (audioBytes[i] & 0xFF) - 128;
                  }
              }
          }
          
          int numChannels = audioFormat.getChannels();  
          if ( tracer.DEBUG) System.out.println( "-- numChannels: "+numChannels);
          if (audioData != null) {
            if( segment == null) { // new segment is coming
                // A capture passes no segment when Stop has not set one, so a default-named one is
                // made here.
                segment = tracer.new Segment(  "Audio Card");
            }
            if( numChannels  > 1){
                collectStereo( audioData, audioBytes, segment,start);
            }else {
                collectMono( audioData, segment);
            } 

            tracer.segments.add( segment);
            tracer.segmentsCB.addItem( segment);
            // The time slider's maximum only grows, so it always reaches the longest segment
            // loaded.
            tracer.timeOffsetS.setMaximum( Math.max( tracer.timeOffsetS.getMaximum(), segment.samplesCh1.length));
            if( start != 0){
                segment.forwardToNextCh1PhazeZero( tracer.positionSlider);
            }
            // Selecting the segment fires the combo box listener, which moves the position slider
            // and updates duration and seconds.
            tracer.segmentsCB.setSelectedItem( segment);
          }
        }


        /**
         * Callers pass their control's hasFocus, so changes made by code to a control without
         * focus do not trigger a render.
         */
        final void repaintGraphMaybe( boolean doit) {
            if( doit) repaintGraph();        
        }
        /**
         * Same rule as above, taking the focus from the event's source component.
         */
        final void repaintGraphMaybe( ActionEvent e) {
            if( ((javax.swing.JComponent)e.getSource()).hasFocus() ) {
                if ( tracer.DEBUG) System.out.println( "-- hasFocus "+e.getSource());
                repaintGraph();
            } else {
                if ( tracer.DEBUG) System.out.println( "-- no Focus "+e.getSource());
            }
        }
        /**
         * Drops the click point, the click dot and the load line's first dot before rendering, so
         * every slider or mode change clears the measurements; the load line center still refers
         * to the old dot.
         */
        final void repaintGraph() {
            if ( tracer.DEBUG) System.out.println( "-- start repaintGraph.. ");
            // click invalidated
            tracer.click_x = -1;
            tracer.click_y = -1;
            tracer.click_dot = null;
    		tracer.loadLine.first = null;
            repaintGraphAfterMouseClick();
            if ( tracer.DEBUG) System.out.println( "-- end repaintGraph ");
        }


        /**
         * Rebuilds the render outputs without touching the click, so renderXY can use click_x and
         * click_y to collect crossings.
         */
        void repaintGraphAfterMouseClick() {
            Dimension jpanD = this.getSize();
            int width = jpanD.width;
            int height = jpanD.height - INFOPAD; // keep the info pad at the bottom free
            tracer.clearDots();
            tracer.renderer = tracer.new Renderer( width, height);

    		if(tracer.loadLine.on) {
    		    // The load line dots are placed first because renderXY reads center and slope_hw
    		    // from them.
    		    tracer.loadLine.renderDots( tracer.renderer);
    		}

            if( tracer.sweepModeXY) renderXY( width, height, tracer.renderer);
            else                    renderSweep( width, height, tracer.renderer);
            this.repaint();
        }

        /**
         * Height in pixels kept free at the bottom of the panel for the status line.
         */
        static final int INFOPAD = 15;
        /**
         * Samples are interleaved, even indexes channel 1 and odd indexes channel 2. At most
         * SAMPLE_LENGTH frames are kept after the first offsetLeft frames; a 30000-frame capture
         * with 441 dropped keeps frames 441 to 9260, 8820 per channel.
         */
        void collectStereo( int[] audioData, byte[] audioBytes, 
                            Segment segment, int offsetLeft){
            int length = audioData.length / 2; // for stereo
            if( tracer.DEBUG) System.out.println( "-- collectStereo audioData length: "+length );
            if( length > SAMPLE_LENGTH+offsetLeft) length = SAMPLE_LENGTH+offsetLeft;
            int CH1maxPCM = -32767;
            int CH2maxPCM = -32767;
            int CH1minPCM = 32767;
            int CH2minPCM = 32767;
            segment.audioBytes = audioBytes; 
            int[] channel1 = new int[length - offsetLeft];
            int[] channel2 = new int[length - offsetLeft];
            for( int i=offsetLeft; i<length; i++){
                int val = audioData[ 2*i];
                if( val > CH1maxPCM  ) {  // find maximum
                    CH1maxPCM = val;
                }
                if( val < CH1minPCM  ) {  // find minimum
                    CH1minPCM = val;
                }
                channel1[i-offsetLeft] = val;
                val = audioData[ 2*i+1];
                
                // Channel 2 is negated before its extremes are taken, so ch2max and ch2min
                // describe the stored values.
                if ( INVERTED_CURRENT) val = 0-val;
                
                
                if( val > CH2maxPCM  ) {  // find maximum
                    CH2maxPCM = val;
                }
                if( val < CH2minPCM  ) {  // find minimum
                    CH2minPCM = val;
                }
                channel2[i-offsetLeft] = val;
            }
            segment.samplesCh1 = channel1;
            segment.samplesCh2 = channel2;
            segment.ch1max = CH1maxPCM;
            segment.ch2max = CH2maxPCM;
            segment.ch1min = CH1minPCM;
            segment.ch2min = CH2minPCM;
        }

        /**
         * Fills only channel 1; samplesCh2 and the extremes are left as they were.
         */
        void collectMono( int[] audioData, Segment segment){
            int length = audioData.length;
            if( tracer.DEBUG) System.out.println( "-- collectMono audioData length: "+length );
            if( length > SAMPLE_LENGTH) length = SAMPLE_LENGTH;
            int[] channel1 = new int[length];
            for( int i=0; i<length; i++){
                channel1[i] = audioData[ i];
            }
            segment.samplesCh1 = channel1;
        }
        
        /**
         * Draws both channels against time for every shown segment, from the last in the list to
         * the first; each segment's points are bracketed by marker dots in both lists.
         */
        void renderSweep( int width, int height, Renderer renderer) 
        {
            double y1scale = tracer.y1scaleS.getValue();
            double y1offset = tracer.y1offsetS.getValue() + tracer.xoffsetSfine.getValue();
            int delay = tracer.ydelayS.getValue();
            for( int segmentIndex=tracer.segments.size()-1; segmentIndex>=0; segmentIndex--) 
            {
                Segment segment = (Segment)tracer.segments.get( segmentIndex);
                if( !segment.show) continue;
                int[] ch1_raw = segment.samplesCh1;
                int[] ch2_raw = segment.samplesCh2;
                int ch1_len = ch1_raw.length;
                Dot click_dot_ch1 = tracer.new Dot( -1,-1);
                Dot click_dot_ch2 = tracer.new Dot( -1,-1);
                // Samples per screen width at 44100 Hz: a 20 ms sweep covers 882 samples.
                int window = Math.round((float)( tracer.sweepTime_mS * 44100f / 1000f));
                int offset = tracer.timeOffsetS.getValue();
                // The delay is clamped so the first channel-2 index, offset + delay, is never
                // negative.
                if( offset+delay < 0) delay = -offset;
                int ch1_maxIndex = ch1_len - delay;

                boolean previousSampleOffrange1 = false;
                boolean previousSampleOffrange2 = false;
                Dot dotPrevious1 = null;
                Dot dotPrevious2 = null;
                if( tracer.showCh1) tracer.dotsCh1.add( click_dot_ch1);
                if( tracer.showCh2) tracer.dotsCh2.add( click_dot_ch2);

                for( int i = 0; i < width ; i++) {
                    // Pixel column i maps to a sample at the same fraction of the window, starting
                    // at the time offset.
                    int sampleX = Math.round( (float)offset + (float)window * ( (float)i / (float)width ) );
                    if( sampleX >= ch1_len) break;

                    // Channel 1 is scaled with the y1 sliders rather than the renderer, so it has
                    // its own vertical zoom in time mode.
                    double pixelY1 = 
                        ( height - height * ( ch1_raw[sampleX] - (y1offset - 0.5d*y1scale)) / y1scale);
                    pixelY1 = (int)pixelY1;
                    if( tracer.showCh1){
                        // Points off screen are not stored, except the last one before the curve
                        // comes back, so the drawn line re-enters from the edge.
                        boolean offrange1 = isOffrange( pixelY1, 0, height+2); // out of visible screen - safer not to paint at all
                        Dot dot = tracer.new Dot( i, pixelY1);

                        if( !previousSampleOffrange1 || !offrange1) { // in visible range
                            if( previousSampleOffrange1) {
                                tracer.dotsCh1.add( dotPrevious1);
                            }
                            tracer.dotsCh1.add( dot);
                            if( tracer.click_x > 0) {
                                if( tracer.clickedSegment == null) { // not found yet
                                    trackClickedSegment( segment, i, pixelY1, click_dot_ch1);
                                }
                            }
                        } 
                        if( offrange1) { // out of visible screen - remembered to draw the line back into range
                            dotPrevious1 = dot;
                        }
                        previousSampleOffrange1 = offrange1;

                    }

                    if( sampleX < ch1_maxIndex) {
                        // Channel 2 uses the renderer's vertical scale and is read delay samples
                        // later, which shifts it against channel 1.
                        double pixelY2 = (int)
                            ( height - height * (ch2_raw[sampleX+delay] - renderer.y_minVisiblePCM) / renderer.y_rangePCM);
                        if( tracer.showCh2){
                            boolean offrange2 = isOffrange( pixelY2, 0, height); // out of visible screen - safer not to paint at all
                            Dot dot = tracer.new Dot( i, pixelY2);
                            
                            if( !previousSampleOffrange2 || !offrange2) { // in visible range
                                if( previousSampleOffrange2) {
                                    tracer.dotsCh2.add( dotPrevious2);
                                }
                                tracer.dotsCh2.add( dot);
                                if( tracer.click_x > 0) {
                                    if( tracer.clickedSegment == null) { // not found yet
                                        trackClickedSegment( segment, i, pixelY2, click_dot_ch2);
                                    }
                                }
                            } 
                            if( offrange2) { // out of visible screen - remembered to draw the line back into range
                                dotPrevious2 = dot;
                            }
                            previousSampleOffrange2 = offrange2;
                        
                        }
                    }
                }

                if( tracer.showCh1) tracer.dotsCh1.add( tracer.new Dot( -1,-1));
                if( tracer.showCh2) tracer.dotsCh2.add( tracer.new Dot( -1,-1));
            
                // A short bar marks where the segment's start falls inside the visible time
                // window; its tick is the segment index.
                if( segment.start > offset &&
                    segment.start < offset + window){
                    int x = Math.round((float)width * (float)(segment.start - offset) / (float)window);
                    tracer.positionBars.add( tracer.new CoordinateLineV( "", segmentIndex, x, height-14, 2));
                }
            }
        }
        /**
         * Half-open range: low counts as inside and max as outside.
         */
        private final boolean isOffrange( double pixelY, int low, int max){
            return pixelY<low || pixelY >= max;
        }

        /**
         * Records the first segment whose point lies within 4 px of the click in both directions;
         * if it is not the selected one, its marker dot gets HIGHLIGHT so the segment draws gray
         * until paint selects it.
         */
        private final void trackClickedSegment( Segment segment, double pixelX, double pixelY, Dot click_dot) {
            if( pixelX - tracer.click_x < 5 && pixelX - tracer.click_x > -5 && 
                pixelY - tracer.click_y < 5 && pixelY - tracer.click_y > -5){
                tracer.clickedSegment = segment;
                if( tracer.getSelectedSegement() != tracer.clickedSegment){
                    click_dot.y = HIGHLIGHT;
                }
            }
        }
            
        /**
         * Plots channel 2 over channel 1 for every shown segment's window; channel 1 points go to
         * dotsCh1, while channel 2 is averaged per pixel column before its points go to dotsCh2.
         */
        void renderXY(  int width, int height, Renderer renderer) {
            double zoom = (double)tracer.plotTiltK.getValue() / 80000d;
            int delay = tracer.ydelayS.getValue();

            for( int segmentIndex=tracer.segments.size()-1; segmentIndex>=0; segmentIndex--)
            {
                Segment segment = (Segment)tracer.segments.get( segmentIndex);
                if( !segment.show) continue;
                int[] samplesCh1raw = segment.samplesCh1;
                int[] samplesCh2raw = segment.samplesCh2;
                int pcmXmax = segment.start + segment.window;
                // The end is clamped so the delayed channel-2 index stays inside the array.
                if( pcmXmax + delay > samplesCh1raw.length) pcmXmax = samplesCh1raw.length - delay;
                int pixelX = 0, pixelY = 0, lastX=0, lastY=0, lastXch1=0, lastYch1=0;
                int start = segment.start;
                // The start is raised so that start + delay is never negative.
                if( start+delay < 0) start = -delay;
                double[] weightSum = new double[width];
                int[] sampleCount = new int[width];
                Dot dot_click = tracer.new Dot( -1,-1);
                Dot dotCh2initial = tracer.new Dot( -1,-1);
                if( tracer.showCh1) tracer.dotsCh1.add( dot_click);
                if( tracer.showCh2) tracer.dotsCh2.add( dotCh2initial);
                boolean firstInRange = true;
                for(int i = start; i < pcmXmax; i++) {
                    pixelX = 
                            (int) Math.round(width * (samplesCh1raw[i] - renderer.x_minVisiblePCM) / renderer.x_rangePCM);
                    double min = 0;
                    // For segments other than the calibration one, the calibration segment's
                    // channel 2 at the same offset from its own start, less calibrZeroY, is
                    // subtracted from the current.
                    if( segment != tracer.calibrationSegment && tracer.calibrationSegment != null) {
                        min = tracer.calibrationSegment.samplesCh2[tracer.calibrationSegment.start + i - segment.start] - tracer.calibrZeroY;
                    }
                    // Screen y grows downward, so a higher current gives a smaller y.
                    double y_Pixel = (double)height - 
                            ((height * ( samplesCh2raw[i + delay] 
                                    - renderer.y_minVisiblePCM - min  )) / renderer.y_rangePCM);
                    pixelY = (int) Math.round(y_Pixel);

                    if( pixelX >= 0 && pixelY >= 0 
                     && pixelX < width && pixelY < height){
                        if( tracer.showCh1){
                            if ( firstInRange) {   // start
                                tracer.dotsCh1.add( tracer.new Dot( pixelX, pixelY));
                                lastXch1 = pixelX;
                                lastYch1 = pixelY;
                            } else if( addDot( tracer.dotsCh1, pixelX, pixelY, lastXch1, lastYch1)) {
                                if( tracer.click_x > 0) {
                                    if( tracer.clickedSegment == null) {
                                        trackClickedSegment( segment, pixelX, y_Pixel, dot_click);
                                    }
                                }
                                lastXch1 = pixelX;
                                lastYch1 = pixelY;
                            }
                        }
                        if( tracer.showCh2){
                            // When the column jumps by 2 or more, the columns between get
                            // interpolated values; the new column itself is then not added.
                            if( !firstInRange && ( (pixelX - lastX) >= 2 || (pixelX - lastX) <= -2)) { // gap between columns - interpolate
                                interpolateIntervalWithWeightAveraging( weightSum, sampleCount, pixelX, y_Pixel, lastX, lastY);
                            } else {
                                // Consecutive samples in the same or the next column add to that
                                // column's sum and count.
                                weightSum[pixelX] += y_Pixel;
                                sampleCount[pixelX] += 1;
                            }
                            lastX = pixelX;
                            lastY = pixelY;
                        }
                        firstInRange = false;
                    }
                }
                
                if( tracer.showCh1) tracer.dotsCh1.add( tracer.new Dot( -1,-1));

                if( tracer.showCh2){
                    boolean ch2first = true;
                    boolean localAvgFound = false, avgPointOnLoadCurveFound = false;
                    double averageY = 0, averageYprevious = 0;
                    for(int i = 0; i < width; i++) {
                        // Only columns with more than one contribution are used, which leaves out
                        // columns touched by a single sample.
                        if( sampleCount[i]>1) {
                            pixelX = i;
                            averageY = weightSum[i] / sampleCount[i];
                            pixelY = (int) Math.round(averageY);
                            if( ch2first ) {
                                ch2first = false;
                                tracer.dotsCh2.add( tracer.new Dot( pixelX, pixelY));
                                lastX = pixelX;
                                lastY = pixelY;
                            } else {

                                if( tracer.click_x > 0){
                                    // track clicked segment
                                    if( tracer.clickedSegment == null) {
                                        trackClickedSegment( segment, pixelX, pixelY, dotCh2initial);
                                    }
                                    if( !localAvgFound) { 
                                        // The first averaged column at or above the click height
                                        // (smaller y) gives this segment's crossing; only one is
                                        // recorded per segment.
                                        if( pixelY <= tracer.click_y) { // the averaged curve reached the click level
                                            double averageSlope = computeAverageSlope( weightSum, sampleCount, pixelX, 20);

                                            // x where the line from the last drawn point to this
                                            // column reaches the click height.
                                            double x_line = xCrossOfLine2DotsLineHoriz( lastX, averageYprevious,
                                                                                        pixelX, pixelY, tracer.click_y);

                                            // The slope is negated because screen y grows
                                            // downward; computeSortRpValues and
                                            // computeSortMuValues read these points later.
                                            tracer.intersections.add( tracer.new UpIkRp( x_line, tracer.click_y, -averageSlope));
                                            localAvgFound = true;
                                        }
                                    }
                                }
                                if( tracer.loadLine.on) {
                                    if( tracer.loadLine.center != null) {
                                        if( !avgPointOnLoadCurveFound) {
                                            // Crossing of the averaged curve with the load line
                                            // through center at slope slope_hw.
                                            double x_line = xCrossOfLine2DotsLineDotSlope( lastX, averageYprevious,
                                                                                        pixelX, pixelY, 
                                                                                        tracer.loadLine.center.x, tracer.loadLine.center.y, 
                                                                                        tracer.loadLine.slope_hw);
                                            // Accepted only when the crossing lies between the two
                                            // points, with 0.1 px of tolerance, so one crossing
                                            // per segment is kept.
                                            if( x_line >= ((double)lastX-0.1d) && x_line <= ((double)pixelX+0.1d)) { // intersection is inbetween the last and the current average point
                                                // y follows from the load line itself at that x.
                                                double y_line = (x_line-tracer.loadLine.center.x) * tracer.loadLine.slope_hw + tracer.loadLine.center.y;
                                                tracer.loadLine.dots.add( tracer.new PairD( x_line, y_line));
                                                avgPointOnLoadCurveFound = true;
                                            }
                                        }
                                    }
                                }

                                if( addDot( tracer.dotsCh2, pixelX, pixelY, lastX, lastY)) {
                                    lastX = pixelX;
                                    lastY = pixelY;
                                }
                            }
                            averageYprevious = averageY;
                        }
                    }
                    tracer.dotsCh2.add( tracer.new Dot( -1,-1));
                }
         
            }
        }

        // adds the dot only when it is more than 3 pixels away from the last one
        private final boolean addDot(java.util.ArrayList dots, int pixelX, int pixelY, int lastX, int lastY) 
        {
            // The test is per axis: a dot 4 px away horizontally counts even with no vertical
            // change.
            if( ( pixelX > lastX ? pixelX - lastX : lastX - pixelX) > 3 ||
                ( pixelY > lastY ? pixelY - lastY : lastY - pixelY) > 3) 
            { 
                dots.add( tracer.new Dot( pixelX, pixelY));
                return true;
            }
            return false;
        }


        double computeAverageSlope( double[] weightSum, int[] sampleCount, int i, int aroundSize) 
        {
            // The window is 20 columns either side, clipped to the panel: column 100 gives 80 to
            // 120 and a shift of 20.
            int start = Math.max( i - aroundSize, 0);
            int end = Math.min( i + aroundSize, weightSum.length);
            int avgShift = (end - start) / 2;
            double slope = 0d;
            int count = 0;
            int avgC1, avgC2;
            
            for(int a=start; a<start+avgShift; a++){
                avgC1 = sampleCount[a];
                avgC2 = sampleCount[a+avgShift]; 
                if( avgC1 <1  || avgC2 < 1){
                    continue;
                }
                // Each term is the drop in averaged y over shift columns; only pairs where both
                // columns have samples count.
                slope += ((weightSum[a] / avgC1) - (weightSum[a+avgShift] / avgC2)) / (double) avgShift;
                count++;
            }
            // Positive means the curve rises to the right on screen; with no usable pair count is
            // 0 and the result is NaN.
            return slope / (double)count;
        }

	private final void interpolateIntervalWithWeightAveraging(double[] dd,  // sum
	                                                    int[] ii,  // count for weights
 	                                                    int i1x, double y1c,
	                                                    int i1s, int y1s) {
		// Adds linearly interpolated y values to the columns strictly between the two ends, each
		// with a count of 1.
		if (i1x > i1s) {
			int wd = i1x - i1s;
			// From column 10 at y 100 to column 14 at y 120, dy is 5 and columns 11 to 13 get 105,
			// 110 and 115.
			float dy = (float)(y1c - y1s) / wd;
			for (int w = 1; w < wd; w++) {
				dd[i1s + w] += y1s + Math.round(dy * w); 
				ii[i1s + w] += 1; 
			}
		} else {
			int wd = i1s - i1x;
			float dy = (float)(y1s - y1c) / wd;
			for (int w = 1; w < wd; w++) {
				dd[i1s - w] += y1s - Math.round(dy * w); 
				ii[i1s - w] += 1; 
			}
		}
	}
	
	void drawTextInfo(Graphics g, int dispWidth, int dispHeight) {
		// The text from the Text dialog is drawn as a single line inside a fixed 50 by 50 box.
		String info = tracer.textInfoTA.getText();
		if (info.length() > 0) {
			g.setColor(Color.lightGray);
			g.drawRect(10, 30, 50, 50);
			g.drawString(info, 12, 36);
		}
	}

	/**
	 * The grid is computed only when the list is empty, which happens after each clearDots; the
	 * zero-line positions are reset first because computeAxis sets them again.
	 */
	void drawCoordinates(Graphics g, int dispWidth, int dispHeight) {
		if (tracer.coordinates.size() == 0) {
			ch1ZeroCoordLine = ch2ZeroCoordLine = -1;
			if (tracer.sweepModeXY) {
				computeCoordinatesXY(dispWidth, dispHeight, tracer.renderer);
			}
			else {
				computeCoordinatesTimeSweep(dispWidth, dispHeight, tracer.renderer);
			}
		}
		g.setColor(darkDarkYellow);
		g.setFont(font12fix);
		for (int t = 0, n = tracer.coordinates.size(); t < n; t++) {
			((CoordinateLine)tracer.coordinates.get(t)).draw(g);
		}
	}

	void drawPositionBars(Graphics g, int dispWidth, int dispHeight) {
		for (int t = 0, n = tracer.positionBars.size(); t < n; t++) {
			((CoordinateLine)tracer.positionBars.get(t)).draw(g);
		}
	}

	/**
	 * The vertical axis is computed first, then the horizontal one, each setting its own zero
	 * line.
	 */
	void computeCoordinatesXY(int dispWidth, int dispHeight, Renderer renderer) {
		computeAxis(renderer.y_rangePCM, renderer.y_offsetPCM,
			tracer.fullScaleYmin_mA, tracer.fullScaleYmax_mA, tracer.calibrZeroY, dispWidth, dispHeight,
			true, "", 1, 12);
		computeAxis(renderer.x_rangePCM, renderer.x_offsetPCM,
			tracer.fullScaleXminV,   tracer.fullScaleXmaxV,   tracer.calibrZeroX, dispWidth, dispHeight,
			false, "", 1, 12);
	}

	/**
	 * The channel-2 scale is labelled at the left, and channel 1 at 35 px from the right edge
	 * using the y1 sliders and the voltage full scale.
	 */
	void computeCoordinatesTimeSweep(int dispWidth, int dispHeight, Renderer renderer) {
		if (tracer.showCh2) {
			computeAxis(renderer.y_rangePCM, renderer.y_offsetPCM,
				tracer.fullScaleYmin_mA, tracer.fullScaleYmax_mA, tracer.calibrZeroY, dispWidth, dispHeight,
				true, "", 1, 12);
		}
		if (tracer.showCh1) {
			computeAxis(tracer.y1scaleS.getValue(), tracer.y1offsetS.getValue() + tracer.xoffsetSfine.getValue(),
				tracer.fullScaleXminV, tracer.fullScaleXmaxV, tracer.calibrZeroX, dispWidth, dispHeight,
				true, "   ", dispWidth - 35, 12);
		}
		computeTimeAxis(dispWidth, dispHeight);
	}

	void computeAxis(double u_range, double u_offset, double fs_minV, double fs_maxV,
	                 int zeroCoordPXL, int dispWidth, int dispHeight,
	                 boolean markersV, String mark0, int mark_x, int mark_y) {
		// Visible fraction of the full range; for example 32767 / 65536 ≈ 0.5 of 1000 V gives
		// fs_vSpan ≈ 500 V.
		double u_pcm = u_range / 65536;
		double fs_uSpan = fs_maxV - fs_minV;
		double fs_uSpan2 = (fs_maxV + fs_minV) / 2;
		double fs_vSpan = fs_uSpan * u_pcm;
		int coordstep = 100;
		// The step grows with the span: 1, 2, 5, 10, 20 or 50 up to 600, otherwise 100; a 500 V
		// span gives 50.
		if (fs_vSpan <= 10) {
			coordstep = 1;
		} else if (fs_vSpan <= 20) {
				coordstep = 2;
			} else if (fs_vSpan <= 50) {
					coordstep = 5;
				} else if (fs_vSpan <= 100) {
						coordstep = 10;
					} else if (fs_vSpan <= 300) {
							coordstep = 20;
						} else if (fs_vSpan <= 600) {
								coordstep = 50;
							}
		// Value shown at the low edge, from the offset less half the scale, in the same units as
		// the full scale.
		double y_min = fs_uSpan2 + fs_uSpan * (u_offset - 0.5 * u_range)/65536;
		double y_max = fs_uSpan2 + fs_uSpan * (u_offset + 0.5 * u_range) / 65536;
		/*  vertical axis Y: */
		if (markersV) {
			tracer.ticksStepY = coordstep;  // markersV
			int d = dispWidth;
			// Ticks start at the multiple of the step nearest y_min and stop after y_max.
			for (int t = coordstep * (int)Math.round(y_min/coordstep); t <= y_max; t += coordstep) {
				// A tick's height is measured up from the bottom: y_min -100, span 200 and height
				// 400 put tick 0 at 200.
				int pz = (int)Math.round(dispHeight - dispHeight * (t-y_min) / fs_vSpan);
				if (pz > dispHeight) {
					continue;
				} else if (pz < 0) {
						break;
					} else {
						// The vertical line labels go 12 px below the horizontal zero line, and
						// only when that still fits on screen.
						if (tracer.sweepModeXY && t == 0 && pz < dispHeight - 12) {  // 12 pix: height of the font
							ch2ZeroCoordLine = pz + 12;
						}
						// The zero line becomes an axis line, whose own label yields to the
						// crossing axes.
						tracer.coordinates.add(t == 0 ? 
							tracer.new CoordinateLineHAxis(0, d, pz, mark_x, mark_y) : 
							tracer.new CoordinateLineH(mark0, t, 0, d, pz, mark_x, mark_y));
					  }
			}
		}
		else {
			/*  horizontal axis Xi: */
			tracer.ticksStepX = coordstep;  // !markersV
			int d = dispHeight;
			for (int t = coordstep * (int)Math.round(y_min/coordstep); t <= y_max; t += coordstep) {
				// x position of the tick measured from the left edge.
				int pz = (int)Math.round(dispWidth * (t-y_min) / fs_vSpan);
				if (pz < 0) {
					continue;
				} else if (pz > dispWidth) {
						break;
					} else {
						// In XY mode the vertical zero line's x is kept for the horizontal labels.
						if (tracer.sweepModeXY && t == 0) {
							ch1ZeroCoordLine = pz;
						}
						tracer.coordinates.add(tracer.new CoordinateLineV(mark0, t, pz, 0, d));
					  }
			}
		  }
	}

	void computeTimeAxis(int dispWidth, int dispHeight) {
		// Ten steps per sweep, at least 1 ms: a 20 ms sweep gives 2 ms steps.
		int coordstep = Math.max(1, tracer.sweepTime_mS / 10);
		// The time slider counts samples at 44100 Hz, so 441 samples start the axis at 10 ms.
		double y_min = 1000d * tracer.timeOffsetS.getValue() / 44100;
		double y_max = y_min + tracer.sweepTime_mS;
		double fs_vSpan = y_max - y_min;
		/*  horizontal (time) axis X: */
		int d = dispHeight;
		// With that example, ticks run from 10 ms to 30 ms.
		for (int t = coordstep * (int)Math.round(y_min/coordstep); t <= y_max; t += coordstep) {
			int pz = (int)Math.round(dispWidth * (t-y_min) / fs_vSpan);
			if (pz < 0) {
				continue;
			} else if (pz > dispWidth) {
					break;
				} else {
					tracer.coordinates.add(tracer.new CoordinateLineV("", t, pz, 0, d));
				}
		}
	}

	public void drawMultiline(Graphics g, ArrayList mline) {
		if (mline.size() > 0) {
			ArrayList data = mline;
			Dot dd0 = (Dot)data.get(0);
			int a = dd0.x;
			int b = dd0.y;
			int n = data.size();
			int a1, b1;
			int ba = -32768;
			Color savecolor = null;
			for (int t = 1; t < n; t++) {
				Dot dd = (Dot)data.get(t);
				a1 = dd.x;
				b1 = dd.y;
				// if not broken:
				if (a1 >= 0 && b >= 0) {
				    	// A line is drawn only when the new x and the previous y are non-negative,
				    	// so a Dot(-1,-1) breaks the line on both sides.
				    	g.drawLine(a, b, a1, b1);
				} else {
					// A previous y of -32768, the HIGHLIGHT marker, turns the colour gray until
					// the next marker restores the saved colour.
					if (b == ba) {  // break marker
					    	savecolor = g.getColor();
					    	g.setColor(Color.gray);
					} else if (savecolor != null) {
						    g.setColor(savecolor);  savecolor = null;
						}
					  }
				a = a1;
				b = b1;
			}
		}
	}

	public void drawDots(Graphics g, ArrayList dots) {
		for (int t = 0, n = dots.size(); t < n; t++) {
			Dot dd = (Dot)dots.get(t);
			// Markers and points in column 0 are skipped.
			if (dd.x > 0) {
				dd.draw(g, 1);
			}
		}
	}

	public void drawPairs(Graphics g, ArrayList dots, int r) {
		for (int t = 0, n = dots.size(); t < n; t++) {
			PairD dd = (PairD)dots.get(t);
			if (dd.x > 0) {
				dd.draw(g, r);
			}
		}
	}

	PairD[] computeSortRpValues(double Umax_Us, int deltaU, int h_mA) {
		double xscale = tracer.xscaleS.getValue();
		double yscale = tracer.y2scaleS.getValue();
		double xoffs = tracer.xoffsetS.getValue() + tracer.xoffsetSfine.getValue();
		double yoffs = tracer.y2offsetS.getValue() + tracer.y2offsetSfine.getValue();
		// xk and yk are the visible volts and milliamps; divided by the screen size they give
		// volts and milliamps per pixel.
		double xk = (tracer.fullScaleXmaxV - tracer.fullScaleXminV) * xscale / 65536;
		double yk = (tracer.fullScaleYmax_mA - tracer.fullScaleYmin_mA) * yscale / 65536;
		// paint passes the screen width as deltaU, so dd is volts per pixel.
		double dd = xk / deltaU;
		PairD[] pd = new PairD[tracer.intersections.size()];
		for (int t = 0, n = pd.length; t < n; t++) {
			TripleD td = (TripleD)tracer.intersections.get(t);
			// Volts per pixel over milliamps per pixel gives kOhm: 1 V/px over 0.5 mA/px at slope
			// z = -0.5 gives 1 / 0.25 = 4.
			double Rp = dd / (- td.z * yk /h_mA);
			pd[t] = tracer.new PairD(td.x, Rp);
		}
		Arrays.sort(pd);
		return pd;
	}

	PairD[] computeSortMuValues(double deltaUa_mA, int deltaUg_mV) {
                PairD ddPF;
		double xscale = tracer.xscaleS.getValue();
 		double xoffs = tracer.xoffsetS.getValue() + tracer.xoffsetSfine.getValue();
		double u, ux = 0, xPrev = 0;
                int n = tracer.intersections.size();
		if (n < 2) {
			return new PairD[0];
		}
		// n crossings give n - 1 values, one for each neighbouring pair in list order.
		PairD[] pd = new PairD[n - 1];
		for (int t = 0; t < n; t++) {
			ddPF = (PairD)tracer.intersections.get(t);
			// Crossings are converted to volts; renderXY collected them from the last segment to
			// the first.
			u =  tracer.renderer.x2u(ddPF.x);
			if (t > 0) {
				// midpoint between neighbouring intersections
				double xarg = (ddPF.x + xPrev) / 2;
				// Each value is the voltage gap over Ug_step, placed midway: crossings at 150 V
				// and 170 V with step 1 give 20.
				pd[t-1] = tracer.new PairD(xarg, (u - ux) / deltaUa_mA);
			}
			ux = u;
			xPrev = ddPF.x;
		}
		Arrays.sort(pd);
		return pd;
	}

	/**
	 * Converts screen points to dots with volts and milliamps and sorts them by x; a renderer is
	 * built for the given size when none exists.
	 */
	UpIkDot[] computeSortUpIkPairs(ArrayList vv, double Up_maxCalcV, int dispWidth, int dispHeight) {
		if (tracer.renderer == null) {
			tracer.renderer = tracer.new Renderer(dispWidth, dispHeight);  // for x2u() and y2i()
		}
		PairD pp;
		UpIkDot[] fd = new UpIkDot[vv.size()];
		for (int t = 0, n = fd.length; t < n; t++) {
			pp = (PairD)vv.get(t);
			fd[t] = tracer.new UpIkDot(pp.x,      // x
			                    pp.y,      // y
			                    tracer.renderer.x2u(pp.x),   // Up value
			                    tracer.renderer.y2i(pp.y));  // Ik value
		}
		Arrays.sort(fd);
		return fd;
	}

	/**
	 * Evaluates the points in pd, which must be sorted by x, at xd: an empty array gives NaN, a
	 * single point its own y, and values outside the range are extrapolated from the nearest pair.
	 */
	double interpolate(double xd, PairD[] pd) {
		int i = 0;
		PairD pair1 = null, pair2 = null;
		if (pd.length > 1) {
			// Left of the range the first pair is used, and with i = 0 the linear branch
			// extrapolates.
			if (xd < pd[0].x) {
				pair1 = pd[i]; pair2 = pd[i + 1];
			} else if (xd > pd[pd.length - 1].x) {
					// Right of the range the last pair is used, and only two points remain after
					// it, so the linear branch extrapolates.
					i = pd.length - 2;
					pair1 = pd[i]; pair2 = pd[i + 1];
				} else {
				    for (int t = 0; t < pd.length; t++) {
					// An exact hit returns the stored y without interpolating.
					if (xd == pd[t].x) {
						return pd[t].y;
					} else if (xd < pd[t].x) {
						pair1 = pd[t - 1]; pair2 = pd[t];
						i = t - 1;
						break;
					}
				}
			}
			// Number of points from pair1 to the end; the higher-order formula needs one point
			// before pair1 and two after it.
			int ki = pd.length - i;
			if (i >= 1 && ki >= 3) {
				/*	Newton interpolation algorithm:	*/
				/*  long-distance:  */
				double U = (xd - pd[i].x) / (pd[i + 1].x - pd[i].x);
				// Differences of one, two and three orders are built from the four points around
				// xd.
				double dy112 = pair1.y - pd[i-1].y;
				double dy12  = pair2.y - pair1.y;
				double dy121 = pd[i+2].y - pair2.y;
				double ddy2_1  = dy12 - dy112;
				double ddy2_12 = dy121 - dy12;
				double ddy3    = ddy2_12 - ddy2_1;
				// Newton form: with U = 0.5 between pair1 and pair2, the last term drops out and
				// the second-order terms take the mean curvature of both sides.
				double y_i =
					pair1.y
					 +   U * dy12
					 + 0.25 * U * (U-1) * (ddy2_1 + ddy2_12)
					 + U * (U-1) * (U-0.5) * ddy3 / 6;
				/*  extra long-distance: */
				if (i >= 2 && ki >= 4) {
					// With two points before and three after, a fourth-difference term is added
					// using the outer points.
					double dy1121 = pd[i+3].y - pd[i+2].y - dy121;
					double ddy1121 = dy1121 - ddy2_12;
					double dddy1121_12 = ddy1121 - ddy3;
					double dy0112 = pd[i-1].y - pd[i-2].y;
					double ddy0112 = dy112 - dy0112;
					double dddy1_121 = ddy3 - (ddy2_1 - ddy0112);
					double ddddy3 = dddy1121_12 - dddy1_121;
					y_i += (U+1) * (U) * (U-1) * (U-2) * ddddy3 / 48;
				}
				return y_i;
			} else {
				/*	linear interpolation between the two neighbours:	*/
				return pair1.y + (xd - pair1.x) * (pair2.y - pair1.y) / (pair2.x - pair1.x);
			  }
		} else if (pd.length == 1) {
				// A single point is taken as a constant.
				return pd[0].y;
		}
		return Double.NaN;
	}

	final double distanceSquared(double x1, double y1, double x2, double y2) {
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}

	final double xCrossOfLine2DotsLineHoriz(double x1, double y1, double x2, double y2, double y0) {
		// Line through two points reaches y0 at x = (y0 - y1 + a*x1) / a: (0, 0) and (10, 20)
		// reach y 10 at x 5; a horizontal segment divides by zero.
		double a = (y2 - y1) / (x2 - x1);
		return (y0 - y1 + a*x1) / a;
	}

	final double xCrossOfLine1x2yLineHoriz(double x1, double y1, double y2, double y0) {
		double a = y2 - y1;
		return (y0 - y1 + a*x1) / a;
	}

	final double xCrossOfLine2DotsLineDotSlope(double x1, double y1, double x2, double y2, double x0, double y0, double tga_deg) {
		double t0x = tga_deg * x0;
		// Exact hits at either end return that end without dividing.
		if (y1 - tga_deg * x1 == y0 - t0x) {
			return x1;
		} else if (y2 - tga_deg * x2 == y0 - t0x) {
				return x2;
			} else {
				// Meeting point of the two lines: y = x from (0, 0) to (10, 10) and the line
				// through (0, 10) with slope -1 meet at x = 5.
				double a = (y2 - y1) / (x2 - x1);
				return (y0 - y1 + a*x1 - t0x) / (a - tga_deg);
			  }
	}

        public void paint(Graphics g) {
            if (DEBUG) {
                System.out.print('.');
            }
            Dimension d = getSize();
            int maxWidth = d.width;
            int maxHeight = d.height;

            Graphics2D g2 = (Graphics2D) g;
            // The whole panel is cleared each time, so everything below is drawn again in every
            // paint.
            g2.setBackground(this.getBackground());
            g2.clearRect(0, 0, maxWidth, maxHeight);
            g2.setColor(Color.gray);
            // The bottom INFOPAD pixels are kept for the status line.
            maxHeight -= INFOPAD;        // leave room for the status line
            // A renderer is made here when a render has not happened yet or clearDots dropped it.
            if (owner.renderer == null) {
                owner.renderer = owner.new Renderer(maxWidth, maxHeight);
            }
            Renderer renderer = owner.renderer;

            // An error hides the plot until errStr is cleared.
            if (owner.errStr != null) {
                // Draw error message
                g2.setColor(Color.red);
                g2.setFont(new Font("serif", Font.BOLD, 18));
                g2.drawString("ERROR", 5, 20);

                AttributedString as = new AttributedString(owner.errStr);
                as.addAttribute(TextAttribute.FONT, font12, 0, owner.errStr.length());
                AttributedCharacterIterator aci = as.getIterator();
                FontRenderContext frc = g2.getFontRenderContext();
                LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);

                float x = 5, y = 25;
                lbm.setPosition(0);
                // Lines are broken to fit the panel width; right-to-left layouts are aligned to
                // the right edge.
                while (lbm.getPosition() < owner.errStr.length()) {
                    TextLayout tl = lbm.nextLayout(maxWidth - x - 5);
                    if (!tl.isLeftToRight()) {
                        x = maxWidth - tl.getAdvance();
                    }
                    tl.draw(g2, x, y += tl.getAscent());
                    y += tl.getDescent() + tl.getLeading();
                }
            } else if (owner.capture.thread != null) {
                // Draw recording status
                g2.setColor(Color.yellow);
                // While recording, only the elapsed seconds are shown, updated by the run loop.
                g2.setFont(font24);
                g2.drawString("Recording " + String.valueOf(owner.seconds) + " sec.", Math.min(20, maxWidth / 2 - 100), maxHeight / 2);
            } else {
                try {
                    // The grid is drawn under the curves.
                    drawCoordinates(g2, maxWidth, maxHeight);
                    if (!owner.sweepModeXY) {
                        g2.setColor(Color.pink);
                        g2.setFont(font12);

                        drawPositionBars(g2, maxWidth, maxHeight);
                    }

                    // selected brushes
                    g2.setStroke(owner.brushStroke);

                    // Draw CH1
                    if (DEBUG) {
                        g2.setColor(Color.orange);
                        drawDots(g2, owner.dotsCh1);
                    } else {
                        g2.setColor(Color.orange);
                        // Channel 1 is drawn before channel 2, so channel 2 is on top.
                        drawMultiline(g2, owner.dotsCh1);
                    }

                    // Draw CH2
                    g2.setColor(jfcRed);
                    if (DEBUG) {
                        drawDots(g2, owner.dotsCh2);
                    } else {
                        drawMultiline(g2, owner.dotsCh2);
                    }

                    // Process rubber band zoom by mouse
                    if (owner.justRelesed) {
                        // The zoom box from mouseReleased is applied once here and then cleared.
                        owner.justRelesed = false;
                        if (owner.sweepModeXY) {
                            double oldXscale = owner.xscaleS.getValue();
                            double oldYscale = owner.y2scaleS.getValue();
                            // New scale is the old scale times the box size over the screen size:
                            // a 200 px box on an 800 px screen with scale 32000 gives 8000.
                            owner.xscaleS.setValue((int)(oldXscale * owner.X_SIZE / maxWidth));
                            owner.y2scaleS.setValue((int)(oldYscale * owner.Y_SIZE / maxHeight));
                            // The offset moves by the distance of the box center from the screen
                            // center in slider units: center 200 on an 800 px screen with scale
                            // 32000 moves it by 40 * 200 = 8000 to the left.
                            owner.xoffsetS.setValue((int)(owner.xoffsetS.getValue() - oldXscale / maxWidth * (maxWidth / 2 - (owner.X_START + owner.X_SIZE / 2))));
                            owner.y2offsetS.setValue((int)(owner.y2offsetS.getValue() - oldYscale / maxHeight * (owner.Y_START + owner.Y_SIZE / 2 - maxHeight / 2)));
                        } else {
                            if (owner.showCh1) {
                                double oldYscale = owner.y1scaleS.getValue();
                                // The y1 scale uses integer arithmetic, so the product is
                                // truncated.
                                owner.y1scaleS.setValue(owner.y1scaleS.getValue() * owner.Y_SIZE / maxHeight);
                                owner.y1offsetS.setValue((int)(owner.y1offsetS.getValue() - oldYscale / maxHeight * (owner.Y_START + owner.Y_SIZE / 2 - maxHeight / 2)));
                            }
                            if (owner.showCh2) {
                                double oldYscale = owner.y2scaleS.getValue();
                                owner.y2scaleS.setValue((int)(oldYscale * owner.Y_SIZE / maxHeight));
                                owner.y2offsetS.setValue((int)(owner.y2offsetS.getValue() - oldYscale / maxHeight * (owner.Y_START + owner.Y_SIZE / 2 - maxHeight / 2)));
                            }
                        }
                        // Fine offsets are reset because the coarse ones now hold the whole shift.
                        owner.y2offsetSfine.setValue(0);
                        owner.xoffsetSfine.setValue(0);
                        owner.X_START=owner.Y_START=owner.X_END=owner.Y_END=-1;
                    }
                    g2.setStroke(owner.brushStrokeDefault);
                    // Draw zoom rectangle by mouse
                    if (owner.X_START >= 0) {
                        // The box is drawn while dragging, until release clears X_START.
                        g2.setColor(Color.gray);
                        g2.drawRect(owner.X_START, owner.Y_START, owner.X_SIZE, owner.Y_SIZE);
                        g2.drawLine(owner.X_START, owner.Y_START, owner.X_END, owner.Y_START);
                        g2.drawLine(owner.X_START, owner.Y_END, owner.X_END, owner.Y_END);
                        g2.drawLine(owner.X_START, owner.Y_START, owner.X_START, owner.Y_END);
                        g2.drawLine(owner.X_END, owner.Y_START, owner.X_END, owner.Y_END);
                    }

                    // A click at x 0 counts as none, because only positive click_x is used.
                    if (owner.click_x > 0) {
                        double _Up = renderer.x2u(owner.click_x);
                        double _Ik = renderer.y2i(owner.click_y);
                        // The dot object is reused so that a load line that took it as its center
                        // follows it.
                        if (owner.click_dot == null) {
                            owner.click_dot = owner.new UpIkUgDot(owner.click_x, owner.click_y, _Up, _Ik);
                        } else {
                            owner.click_dot.x = owner.click_x;
                            owner.click_dot.y = owner.click_y;
                            owner.click_dot._Up = _Up;
                            owner.click_dot._Ik = _Ik;
                        }
                        owner.click_dot.str_Up = "Up " + Math.round(_Up)+ " V";
                        owner.click_dot.str_Ik = "Ik " + onePlaceDF.format(_Ik)+ " mA";
                        // Values are derived only when crossings exist, and only once per click
                        // because needRecompute turns false after set_Mu.
                        if (owner.intersections.size() > 0) {
                            // compute parameters
                            if ((owner.click_dot != null) && owner.click_dot.needRecompute()) {
                                // paint passes Ug_step, the width and the height as the step and
                                // screen sizes.
                                PairD[] sUpUgPair = computeSortMuValues(owner.Ug_step, maxWidth);
                                PairD[] sRpPair = computeSortRpValues(owner.Ug_step, maxWidth, maxHeight);

                                // Both tables are sorted by x, so the value at the click column is
                                // interpolated between neighbouring crossings.
                                owner.click_dot.set_Mu(interpolate(owner.click_x, sUpUgPair));
                                double _Rp = interpolate(owner.click_x, sRpPair);
                                owner.click_dot.set_Rp(_Rp);
                                // After Rp is read, the Rp table is reused with y set to
                                // -i*Ug_step, turning the sorted crossings into a table of steps
                                // by position.
                                for (int i = 0; i < sRpPair.length; i++) {
                                    sRpPair[i].y = -i * owner.Ug_step;
                                }
                                double _Ug = interpolate(owner.click_x, sRpPair);
                                owner.click_dot.set_Ug(_Ug);
                                // 1000 times Mu over Rp in kOhm: Mu 20 and Rp 10 give 2000, shown
                                // with the "uMho" label.
                                double _Gm = 1000 * owner.click_dot._Mu / _Rp;
                                owner.click_dot._Gm = _Gm;
                                owner.click_dot.str_Gm = ""+ Math.round(_Gm) + " uMho";
                                // Negated step over current: -2 V at 10 mA gives 0.2 kOhm, shown
                                // as "200.0 Ohm".
                                owner.click_dot.set_Rk(-_Ug / _Ik);
                            }
                            if (DEBUG) {
                                g2.setColor(Color.white);
                                for (int i = 0; i < owner.intersections.size(); i++) {
                                    TripleD intersection = (TripleD) owner.intersections.get(i);
                                    intersection.draw(g2);
                                }
                            }
                        }
                    }

                    if (owner.click_dot != null) {
                        owner.click_dot.draw(g2, Color.green, font12fix, 20, 30);
                    }

                    if (owner.loadLine.on) {
                        Color theOldColor = g2.getColor();
                        g2.setColor(Color.cyan);
                        // The center's screen position comes from renderDots in the last render.
                        owner.loadLine.center.draw(g2, 4);
                        if (showDetails) {
                            drawPairs(g2, owner.loadLine.dots, 2);
                        }
                        // Load line crossings sorted left to right, with their volts and
                        // milliamps.
                        UpIkDot[] sortedDots = computeSortUpIkPairs(owner.loadLine.dots, owner.Ug_step, maxWidth, maxHeight);
                        // smoothed line
                        if (showDetails) {
                            for (int i = 1; i < sortedDots.length; i++) {
                                g2.drawLine(renderer.u2x(-10 * owner.Ug_step * (i - 1)), renderer.i2y(sortedDots[i - 1]._Ik), renderer.u2x(-10 * owner.Ug_step * i), renderer.i2y(sortedDots[i]._Ik));
                            }
                        }
                        UpIkDot[] autoDots = null;
                        // Ends, output figures and harmonics need at least two crossings.
                        if (sortedDots.length >= 2) {
                            UpIkDot dotLeft = null, dotRight = null;
                            double dU = 0;
                            // Two-dots mode: the left end is the first dot, the swing is twice its
                            // distance from the center, and seven evenly spaced points are
                            // interpolated.
                            if (owner.loadLine.twoDotsMode) {
                                PairD[] ikDotsByGn = new PairD[sortedDots.length];
                                PairD[] uoutDotsByGn = new PairD[sortedDots.length];
                                PairD[] ugDotsByUp = new PairD[sortedDots.length];
                                for (int i = 0; i < sortedDots.length; i++) {
                                    double _Ik = sortedDots[i]._Ik;
                                    // Negative currents are clipped to zero in the current table.
                                    if (_Ik < 0)
                                        _Ik = 0;
                                    // Tables are indexed by step count times Ug_step, so the
                                    // crossing of the i-th sorted curve sits at i*Ug_step.
                                    ikDotsByGn[i] = owner.new PairD(owner.Ug_step * i, _Ik);
                                    uoutDotsByGn[i] = owner.new PairD(owner.Ug_step * i, sortedDots[i]._Up);
                                    ugDotsByUp[i] = owner.new PairD(sortedDots[i]._Up, -owner.Ug_step * i);
                                }
                                // Without a dragged first dot, the leftmost crossing becomes the
                                // first dot and is kept for later paints.
                                dotLeft = owner.loadLine.first;
                                if (dotLeft == null) {
                                    dotLeft = sortedDots[0];
                                    owner.loadLine.first = dotLeft;
                                }
                                double Ug0 = interpolate(dotLeft._Up, ugDotsByUp);
                                double Ug1 = interpolate(owner.loadLine.center._Up, ugDotsByUp);
                                // With Ug_step 1, Ug0 = -1.5 and the center at -3, halfSwing is
                                // 1.5 and dU is 3.
                                owner.loadLine.halfSwing = Ug0 - Ug1;
                                dU = 2 * owner.loadLine.halfSwing;
                                // The right end lies as far past the center as the left end lies
                                // before it; in the example -4.5, looked up at 4.5 in the step
                                // tables.
                                double dotRightU = Ug0 - dU;
                                dotRight = owner.new UpIkDot(0, 0, interpolate(-dotRightU, uoutDotsByGn), interpolate(-dotRightU, ikDotsByGn));
                                // The right end gets its screen position from its values.
                                dotRight.render(renderer);

                                if (showDetails) {
                                    dotLeft.drawSquareUpIk(g2, 4);
                                    g2.drawString(onePlaceDF.format(Ug0), dotLeft.x + 6, dotLeft.y + 6);
                                    dotRight.drawSquareUpIk(g2, 4);
                                    g2.drawString(onePlaceDF.format(dotRightU), dotRight.x + 6, dotRight.y + 6);
                                } else {
                                    dotLeft.drawSquare(g2, 3);
                                    dotRight.draw(g2, 3);
                                }

                                // Points 0 and 6 are the ends, and points 1 to 5 lie every dU/6
                                // between them.
                                autoDots = new UpIkDot[7];
                                autoDots[0] = dotLeft;
                                // Draw calculated points
                                if (showDetails) {
                                    dotLeft.drawSquareAttr(g2, 4, renderer.u2x(10 * Ug0), dotLeft.y, Ug0);
                                    dotRight.drawSquareAttr(g2, 4, renderer.u2x(10 * dotRightU), dotRight.y, dotRightU);
                                }
                                double dU2 = dU / 6.0;
                                double upV = Ug0;
                                for (int i = 1; i < 6; i++) {
                                    upV -= dU2;
                                    UpIkDot calc = owner.new UpIkDot(0, 0, interpolate(-upV, uoutDotsByGn), interpolate(-upV, ikDotsByGn));
                                    if (showDetails) {
                                        calc.drawSquareAttr(g2, 2, renderer.u2x(10 * upV), renderer.i2y(calc._Ik), upV);
                                    }
                                    autoDots[i] = calc;
                                }
                                autoDots[6] = dotRight;
                            } else {
                                dotLeft = sortedDots[0];
                                dotRight = sortedDots[sortedDots.length - 1];
                                autoDots = sortedDots;
                                // Without two-dots mode the ends are the outer crossings, and the
                                // swing counts Ug_step per step between them.
                                dU = owner.Ug_step * (sortedDots.length - 1);
                            }

                            g2.drawLine(dotLeft.x, dotLeft.y, dotRight.x, dotRight.y);
                            int posLeft, yTextPos;
                            g2.drawString("Rload " + twoPlaceDF.format(owner.loadLine.loadRkom) + " kOhm", posLeft = maxWidth - 110, yTextPos = 30);
                            double Uout_Vpp = Math.abs(dotRight._Up - dotLeft._Up);
                            // 0.3535 turns peak-to-peak into RMS for a sine: 100 Vpp shows 35.4 V.
                            g2.drawString("Uout " + onePlaceDF.format(.3535 * Uout_Vpp) + " V RMS", posLeft, yTextPos += 15);
                            if (showDetails) {
                                g2.drawString("     " + onePlaceDF.format(Uout_Vpp) + " Vpp", posLeft, yTextPos += 15);
                            }
                            double Iout_RMS = .3535 * Math.abs(dotLeft._Ik - dotRight._Ik);
                            g2.drawString("Iout " + onePlaceDF.format(Iout_RMS) + " mA RMS", posLeft, yTextPos += 15);
                            // RMS volts times RMS milliamps gives milliwatts.
                            g2.drawString("Pout " + onePlaceDF.format(.3535 * Uout_Vpp * Iout_RMS) + " mW", posLeft, yTextPos += 15);
                            if (showDetails) {
                                // dU is the grid swing: 2*halfSwing in two-dot mode, otherwise
                                // Ug_step times the steps from the first sorted dot to the last.
                                g2.drawString("Gain " + onePlaceDF.format((dotRight._Up - dotLeft._Up) / dU) + " V", posLeft, yTextPos+=15);
                                g2.drawString("S " + onePlaceDF.format((dotLeft._Ik - dotRight._Ik) / dU) + " ma/V", posLeft, yTextPos+=15);
                            }
                            // Seven points in two-dots mode; otherwise as many as there are
                            // crossings, and fewer than five shows no harmonics.
                            if (autoDots.length >= 5) {
                                Harmonics harmonics = owner.new Harmonics(autoDots);
                                harmonics.draw(g2, posLeft, yTextPos+=15, showDetails);
                            }
                        }
                        g2.setColor(theOldColor);
                    }

                    if (owner.clickedSegment != null) {
                        // Selecting fires the combo box listener, and the focus lets its arrow-key
                        // bindings act on the new segment.
                        if (owner.getSelectedSegement() != owner.clickedSegment) {
                            owner.screenMessage = "Selected " + owner.clickedSegment.name;
                            owner.segmentsCB.setSelectedItem(owner.clickedSegment);
                            owner.segmentsCB.requestFocus();
                        }
                        // Cleared so the selection happens once per click.
                        owner.clickedSegment = null;
                    }
                    // Draw X/Y coordinate cross
                    if (owner.mouseMoveEvent != null) {
                        // The crosshair follows the last mouse move and is drawn once per move
                        // event.
                        g2.setColor(darkDarkGray);
                        g2.drawLine(owner.mouseMoveEvent.getX(), 0, owner.mouseMoveEvent.getX(), maxHeight);
                        g2.drawLine(0, owner.mouseMoveEvent.getY(), maxWidth, owner.mouseMoveEvent.getY());
                        owner.mouseMoveEvent = null;
                    }

                    drawTextInfo(g2, maxWidth, maxHeight);

                    // The status strip is cleared before its text is drawn.
                    g2.setColor(backgroundColor);
                    g2.fillRect(0, maxHeight, maxWidth, maxHeight - 15);

                    if (owner.screenMessage != null) {
                        g2.setColor(Color.orange);
                        g2.setFont(font14);
                        g2.drawString(owner.screenMessage, 30, maxHeight + 12);
                        // A message replaces the status line for this one paint.
                        owner.screenMessage = null;
                    } else {
                        g2.setColor(Color.green);
                        g2.setFont(font12);
                        // Status line: grid steps, rig values, length and position in ms, and the
                        // file name.
                        g2.drawString(
                               owner.ticksStepX + "V "
                                + owner.ticksStepY + "mA"
                                + " B+: " + owner.ampl_Bplus_V + "V"
                                + " load: " + owner.loadR_kOhm + "K  "
                                + " Len " + twoPlaceDF.format(owner.duration * 1000) + "mS"
                                + " Pos "+ twoPlaceDF.format(owner.seconds * 1000) + "mS"
                                + (owner.signalFileName != null? "  File: "+ owner.signalFileName: ""), 32, maxHeight + 12);
                    }
                } catch(IndexOutOfBoundsException e) {
                    // Index errors from lists changed during painting end this paint quietly, and
                    // the next paint draws again.
                    if (DEBUG) {
                        System.out.println(e);
                    }
                }
            }
            if (DEBUG) {
                System.out.print(';');
            }
        }

    /**
     * Starts the repaint loop for a recording and resets the shown seconds.
     */
    public void start() {
      thread=new Thread(this); thread.setName("CurvesGraph"); thread.start();
      owner.seconds=0.0;
    }

    /**
     * Interrupting ends the sleep in run, and setting thread to null ends its loop test.
     */
    public void stop() {
      if (thread != null) {
	thread.interrupt();
      }
      thread = null;
    }

    /**
     * Polls the capture line about every 100 ms and turns its position into seconds. For example,
     * 2,500,000 µs becomes 2500 ms and then 2.5 s. The loop ends once stop() clears thread or
     * start() replaces it, and seconds is reset to 0 on exit.
     */
    public void run() {
      owner.seconds=0.0;
      while (thread == Thread.currentThread()) {
        if (owner.capture.line!=null && owner.capture.line.isActive()) {
          // Microseconds to seconds: 2,500,000 µs give 2500 ms, then 2.5.
          long millis=owner.capture.line.getMicrosecondPosition()/1000L;
          owner.seconds=millis/1000.0;
        }
        System.out.println("-- seconds: "+owner.seconds);
        try {
          Thread.sleep(100);
        } catch (Exception e) {
          break;
        }
        // repaintGraph clears the click on every tick, so measurements are dropped while
        // recording.
        repaintGraph();
        // wait while the capture line is paused
        while (owner.capture.line!=null && !owner.capture.line.isActive()) try {
          // A paused but open line makes the loop wait in 10 ms steps.
          Thread.sleep(10);
        } catch (Exception ignored) {break;}
      }
      // Seconds are reset and the plot is redrawn once recording ends.
      owner.seconds=0.0;
      repaintGraph();
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    boolean detectLockLockedDot(UpIkDot lockedDot, int px, int py, int radius) {
        // Strictly within radius pixels of the dot counts as grabbing it, and the dot is recorded
        // in lockedDot for dragging.
        if (lockedDot!=null) if (distanceSquared(px, py, lockedDot.x, lockedDot.y) < radius*radius) {
          owner.lockedDot=lockedDot; return true;
        }
      return false;
    }

// ..........................................................  MouseListener stuff
    public void mousePressed(MouseEvent event) {
        // The click dot is tested first, then the load line's first dot; pressing elsewhere starts
        // a zoom box.
        int x = event.getX(), y = event.getY();
        if (!detectLockLockedDot(owner.click_dot,x,y,16)) if (!detectLockLockedDot(owner.loadLine.first,x,y,16)) {
          owner.X_START = x; owner.Y_START = y;
        }
    }

    public void mouseDragged(MouseEvent event) {
        // Marks a drag so that mouseReleased knows to render once more.
        owner.DRAG_ON = true;
        int x = event.getX(), y = event.getY();
        if (owner.lockedDot!=null) {
            if (owner.lockedDot==owner.click_dot) {
              // Dragging the click dot moves the click point and clears its values so paint
              // recomputes them there.
              owner.click_x=x; owner.click_y=y; owner.click_dot.clear();
            } else if (owner.lockedDot==owner.loadLine.first) {
                // The load line's first dot moves only to positions left of and above the center.
                owner.loadLine.moveFirstTo(x,y);
            }
            owner.displayScreen.repaintGraphAfterMouseClick();
        } else {
            // The box size may be negative here; mouseReleased swaps the corners into order.
            owner.X_END = x; owner.X_SIZE = owner.X_END - owner.X_START;
            owner.Y_END = y; owner.Y_SIZE = owner.Y_END - owner.Y_START;
            owner.displayScreen.repaint();
          }
    }

    public void mouseReleased(MouseEvent event) {
        int x = event.getX(), y = event.getY();
        if (owner.lockedDot!=null) {
          if (owner.DRAG_ON) { owner.DRAG_ON=false; owner.displayScreen.repaintGraphAfterMouseClick(); }
          owner.lockedDot=null;
        } else {
            // Corners are swapped so that start is the top-left, whichever way the box was drawn.
            if (owner.X_START < x) owner.X_END = x; else { owner.X_END = owner.X_START; owner.X_START = x; }
            if (owner.Y_START < y) owner.Y_END = y; else { owner.Y_END = owner.Y_START; owner.Y_START = y; }
            owner.X_SIZE = owner.X_END - owner.X_START;
            owner.Y_SIZE = owner.Y_END - owner.Y_START;
            // Boxes smaller than 3 px either way are ignored as accidental.
            if (owner.X_SIZE < 3 || owner.Y_SIZE < 3) {
              owner.X_START = owner.X_END = owner.Y_START = owner.Y_END = -1;
              owner.DRAG_ON = false;
              return;
            }
            // paint applies the zoom on its next call.
            owner.justRelesed = true;
            owner.displayScreen.repaint();
          }
        owner.DRAG_ON = false;
    }

// ..........................................................  MouseMotionListener stuff
    public void mouseMoved(MouseEvent mouseMoveEvent) {
      // paint draws a crosshair at this event and then clears it.
      owner.mouseMoveEvent=mouseMoveEvent;
      owner.displayScreen.repaint();
    }

// ..........................................................  MouseListener stuff
    public void mouseEntered(MouseEvent event) {
      owner.displayScreen.repaint();
    }

    public void mouseExited(MouseEvent event) {
      owner.displayScreen.repaint();
    }

    public void mouseClicked(MouseEvent event) {
      // The click is kept so the render can collect crossings and paint can show the values there.
      owner.click_x=event.getX(); owner.click_y=event.getY();
      owner.displayScreen.repaintGraphAfterMouseClick();
    }
    }

    /**
     * -1 means no zoom box is being drawn.
     */
    int X_START = -1;

    int Y_START;

    int X_END;

    int Y_END;

    int X_SIZE;

    int Y_SIZE;

    boolean justRelesed = false;

    /**
     * -1 means no click; code checks for positive values, so x 0 also counts as none.
     */
    int    click_x = -1;

    int    click_y = -1;

    /**
     * Set by trackClickedSegment during a render and cleared by paint after selecting it.
     */
    Segment clickedSegment;  // segment selected with mouse

    MouseEvent mouseMoveEvent;

  boolean DRAG_ON=false;
  /**
   * Dot being dragged, set in mousePressed and cleared in mouseReleased.
   */
  UpIkDot lockedDot=null;

  /**
   * Printed for any unknown option, after which readOptions exits.
   */
  void usage() {
    System.out.println(" CurveTracer line options: ");
    System.out.println("    -help   print this usage note ");
    System.out.println("    -bplus  tester's plate voltage amplitude, V.  default: 300.");
    System.out.println("    -load   tester's plate load resistor, kOhm.   default: 0.");
    System.out.println("    -file   output file name,                     default: none");
    System.out.println("    -freq   input signal frequency, Hz.           default: 60.");
    System.out.println("    -cycles how many cycles to remember.          default: 12.");
    System.out.println("    -skip   how many mS to skip before recording. default: 10.");
    System.out.println("    -invert Ch2 should be inverted? true, false.  default: true.");
  }

  /**
   * Placeholder first item of the segment combo box; getSelectedSegement returns null for it, and
   * processNewAudioStream renames it.
   */
  Segment dummySegment = new Segment("- - -");
  
  JPanel p1,scopeControlsPanel;  // top-level container panel

  /**
   * Text from the Text dialog, drawn on the plot by drawTextInfo.
   */
  TextArea textInfoTA = new TextArea(5,30); // Text dialog

  void init() {
    // Builds all controls, the plot and the popup contents; listeners refer to displayScreen and
    // sliders that are created further down, which is possible because they run only after init
    // completes.
    setLayout(new BorderLayout());
    Border emptyBorder5 = new EmptyBorder(5,5,5,5);
    
    SoftBevelBorder bv = new SoftBevelBorder(SoftBevelBorder.LOWERED);

    p1 = makePanel(BoxLayout.X_AXIS, null);  // top container

    // The format panel goes into its own popup frame.
    formatControlsF.add(formatControls); // its dialog frame

    JPanel mainPanel = makePanel(BoxLayout.Y_AXIS, null);
    mainPanel.setBorder(bv);
    
    scopeControlsPanel = makePanel(BoxLayout.X_AXIS, "Scope");
    scopeControlsPanel.setMaximumSize(new Dimension(500,300));
    // Six rows of two cells hold the scope buttons and combo boxes in order.
    GridLayout glayout = new GridLayout(6, 2);
    glayout.setVgap(2);
    
    JPanel controlsPanel = new JPanel(glayout);
    forceSize(controlsPanel, 100,150);
    
    Container topButtons = makePanel(BoxLayout.X_AXIS, null, 500,60);

    JPanel p11 = makePanel(BoxLayout.X_AXIS, "signal files");
    topButtons.add(p11);
    
    JPanel jp7 = makePanel(BoxLayout.X_AXIS, "audio card");
    topButtons.add(jp7);

    // Record starts the capture and the progress thread and disables Load and Save; Stop hands a
    // new segment to the capture before stopping it.
    captB =  // Record/Stop button
    addButton("Record", jp7, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent event) {
        if (captB.getText( ).startsWith("Record")) {
          // No file backs a recording, so Save will ask for one.
          signalFile = null;
          capture.start();
          signalFileName = "untitled";
          displayScreen.start( );
          loadB.setEnabled(false);
          saveZipB.setEnabled(false);
          captB.setText(" Stop ");
        }
        else {
          // The new segment is named by mode and by how many segments exist, for example "Line2"
          // in XY mode with two segments.
          String lineName = (sweepModeXY?"Line":"Signals")
                + segments.size();
          Segment seg = new Segment(lineName);
          // Set before stop so run, on finishing, passes this segment to createWaveForm.
          capture.segment = seg;
          capture.stop();
          displayScreen.stop( );
          loadB.setEnabled( true);
          saveZipB.setEnabled( true);
          captB.setText("Record");
        }
      }
    });
    captB.setForeground(Color.red.darker());
    captB.setMargin(new Insets(4,10,4,10));

    // Load (from zip file)
    loadB = addButton("Load", p11, true, new ActionListener() {
      // The chosen file is sent by extension, case-insensitive: .wav to WaveLoader, .zip to
      // ZipLoader, anything else gets a message.
      public void actionPerformed(ActionEvent event) {
        File zfile = null;
        try {
          zfile = selectZipToOpen();
          if (zfile == null) {
            screenMessage = "You selected null file";
            displayScreen.repaintGraph( );
            return;
          }
          if (zfile.isDirectory()) {
            screenMessage = ""+zfile+" is a dir, not .zip";
            displayScreen.repaintGraph( );
            return;
          }
          
          String zfileName = zfile.getName( );
          if (zfileName.toLowerCase().endsWith(".wav")) {
            // The wave file loads on a worker thread; the message set here shows on a later
            // repaint.
            runWaveLoader(zfile, zfileName);
            
            screenMessage = "loaded " + " file " + zfile;
            return;
          }
          if (!zfileName.toLowerCase().endsWith(".zip")) {
            screenMessage = "not .zip or .wav: " + zfile;
            displayScreen.repaintGraph( );
            return;
          }
          
          runZipLoader(zfile, zfileName);

        }
        catch (SecurityException ex) {
          screenMessage = "Can't open zip file " + zfile;
        }
        catch (Exception ex) {
          screenMessage = "Bad zip file " + zfile;
        }
      }
    });
    loadB.setForeground(Color.blue.darker());
    
    JPanel jp12 = makePanel(BoxLayout.X_AXIS, "calibration");
    topButtons.add(jp12);
   
    calibrateB =
    addButton("Calibr", jp12, true, new ActionListener( ) { public void actionPerformed(ActionEvent ae) {
        if (DEBUG) { System.out.println("-- calibrate actionPerformed: " + ae);}
        // The button shows as selected only when calibration succeeded.
        updateToggleButton(calibrateB, calibrate());
        displayScreen.repaintGraphMaybe(calibrateB.hasFocus());
       }
    });

    // Opens the rig parameters dialog built at the end of init.
    addButton("U,I,R", jp12, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent ae) {
        rigParamsDialogF.show();
        }
    });

    showCh1B =
    addButton("Chan1", controlsPanel, true, new ActionListener( ){
      public void actionPerformed(ActionEvent ae) {
        // Hiding a channel removes its points from the next render and its scale from the
        // time-sweep grid.
        showCh1 = !showCh1;
        updateToggleButton(showCh1B, showCh1);
        displayScreen.repaintGraphMaybe(showCh1B.hasFocus());
       }
    });
    updateToggleButton(showCh1B, showCh1);
   
    showCh2B =
    addButton("Chan2", controlsPanel, true, new ActionListener( ){
      public void actionPerformed(ActionEvent ae) {
        showCh2 = !showCh2;
        updateToggleButton(showCh2B, showCh2);
        displayScreen.repaintGraphMaybe(showCh2B.hasFocus());
       }
    });
    updateToggleButton(showCh2B, showCh2);

    modeSweepB =
    addButton("Time", controlsPanel, true, new ActionListener( ){
      public void actionPerformed(ActionEvent ae) {
        setSweepMode();
        displayScreen.repaintGraphMaybe(modeSweepB.hasFocus());
       }
    });
    updateToggleButton(modeSweepB, !sweepModeXY);

    modeXYB =
    addButton("XY", controlsPanel, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent ae) {
        setXYMode();
        displayScreen.repaintGraphMaybe(modeXYB.hasFocus());
       }
    });
    updateToggleButton(modeXYB, sweepModeXY);
  
    // Fits the view to the shown segments.
    JButton scaleltB = // Scale to fit view area
    addButton("Scale", controlsPanel, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent ae) {
        if (DEBUG) { System.out.println("-- Scale actionPerformed: " + ae);}
        scale();
        displayScreen.repaintGraphMaybe(ae);
    }});
  
    // Resets the zoom: full-range scale 65536 and zero offsets for the sliders used by the current
    // mode.
    JButton unZoomB = 
    addButton("UnZoom", controlsPanel, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent ae) {
        if (DEBUG) { System.out.println("-- Scale actionPerformed: " + ae);}
        (sweepModeXY?xscaleS:y1scaleS).setValue(1<<16);
        y2scaleS.setValue(1<<16);
        (sweepModeXY?xoffsetS:y1offsetS).setValue(0);
        y2offsetS.setValue(0);
        y2offsetSfine.setValue(0);
        xoffsetSfine.setValue(0);
        displayScreen.repaintGraphMaybe(ae);
      }});
    unZoomB.setFont(buttonFont12);
    
    controlsPanel.add(new JLabel("sweep:"));
    // Sweep times in milliseconds; index 4 makes 20 ms the starting value.
    timeSweepCP = addComboBox(controlsPanel,
              new Object[]{
              new Integer(2),
              new Integer(5),
              new Integer(10),
              new Integer(20),
              new Integer(50),
              new Integer(100),
              new Integer(200),
              new Integer(500),
              new Integer(1000)
              },
              10, 4,
      new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          // The Integer item is unboxed into the sweep time.
          sweepTime_mS = (Integer) ((JComboBox)ae.getSource()).getSelectedItem();
          displayScreen.repaintGraph( );

        }
      });
    // Reads the starting choice because no event fires for the initial selection.
    sweepTime_mS = (Integer) timeSweepCP.getSelectedItem( );
    forceSize(timeSweepCP, 30,20);
    timeSweepCP.setFont(buttonFont12);
    timeSweepCP.setBackground(Color.pink);

    controlsPanel.add(new JLabel("brush:"));
    JComboBox jc3 = addComboBox(controlsPanel,
                 new Object[]{
                 new Integer(1),
                 new Integer(2),
                 new Integer(3),
                 new Integer(4),
                 new Integer(5)
                 },
                 10, 0,
          new ActionListener( ) {
            public void actionPerformed(ActionEvent ae) {
              // The chosen brush width doubles as the index into the stroke cache.
              int index = (Integer) ((JComboBox)ae.getSource()).getSelectedItem( );
              brushStroke = brushStrokes[index];
              if (brushStroke == null) {
                brushStroke = new BasicStroke(index);
                brushStrokes[index] = brushStroke;
              }
              displayScreen.repaintGraph( ); } });
    forceSize(jc3, 30,20);
    jc3.setFont(buttonFont12);
    jc3.setBackground(Color.green.brighter());
        
    JButton loadLineB = addButton("LoadLine", controlsPanel, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent ae) {
        // With no click, the button only turns an active line off or shows a hint; with a click it
        // centres a new line on the clicked dot.
        if (click_dot == null) {
          if (!loadLine.on) {
            screenMessage = "First click on the plot, then click LoadLine.";
          } else {
            loadLine.on = false;
          }
        } else {
          loadLine.center = click_dot;
          loadLine.first = null;
          loadLine.on = true;
          // The combo's current item decides between a fixed resistance and the two-dots mode.
          loadLine.setLoadR(loadLineCB.getSelectedItem( ));
        }
        displayScreen.repaintGraphMaybe(ae);
      }
    });
    loadLineB.setFont(buttonFont10);
   
    // "points" selects two-dots mode and the numbers are kOhm; index 4 makes 50 kOhm the start.
    loadLineCB = addComboBox(controlsPanel,
                 new Object[]{
                 "points",
                 new Integer(2),
                 new Integer(4),
                 new Integer(10),
                 new Integer(50),
                 new Integer(100),
                 new Integer(200)
                 },
                 5, 4,
      new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          loadLine.setLoadR(loadLineCB.getSelectedItem( ));
          displayScreen.repaintGraph( );

        }
      });
    forceSize(loadLineCB, 30,20);
    loadLineCB.setFont(buttonFont12);
    loadLineCB.setBackground(darkOrange);

    scopeControlsPanel.add(controlsPanel);
    mainPanel.add(scopeControlsPanel);
    mainPanel.add(topButtons);

///////////////// XY field ///////////////////////////

    ChangeListener scaleSliderCL = new ChangeListener ( ) {
      // Any change rebuilds the plot and drops the click.
      public void stateChanged(ChangeEvent ce) { displayScreen.repaintGraph( ); }
    };
    
    JPanel graphWrap = // contains everything in graph area 
      new JPanel(new BorderLayout( ));
    Border paddingBorder = new EmptyBorder(10,20,20,20);
    Border border = new CompoundBorder(paddingBorder, bv);
    graphWrap.setBorder(border);

    displayScreen = new CurvesGraph(this);
    displayScreen.addMouseMotionListener(displayScreen);
    displayScreen.addMouseListener(displayScreen);

    GridBagLayout gridbag = new GridBagLayout();
    JPanel graphComp = new JPanel(gridbag);
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = 2;
    c.gridheight = 2;
    c.gridx = 0;       c.gridy = 0;
    gridbag.setConstraints(displayScreen, c);
    graphComp.add(displayScreen);
    c.gridwidth = 1;
    c.gridheight = 1;
    
    c.gridx = 2; c.gridy = 0; c.fill = c.VERTICAL;
    // Scale sliders span 0 to 65536, the whole PCM range, and start at 32767, about half.
    y2scaleS = makeSlider(null, graphComp,
      0, 1<<16,
      (1<<15)-1, scaleSliderCL);
    gridbag.setConstraints(y2scaleS, c);
                             
    c.gridx = 3; c.gridy = 0;
    y1scaleS = makeSlider(null, graphComp,
      0, 1<<16,
      (1<<15)-1, scaleSliderCL);  // max y, k==max look
    gridbag.setConstraints(y1scaleS, c);
  
    c.gridx = 2; c.gridy = 1;
    // Offset sliders span -16380 to 16380 PCM counts around the middle.
    y2offsetS = makeSlider(null, graphComp,
      -16380, 16380, 0, 
      new ChangeListener ( ) { int lastPos;
        public void stateChanged(ChangeEvent ce) {
          int pos = y2offsetS.getValue( );
          int dp = lastPos - pos;
          if (dp>50 || dp<50) {
            lastPos = pos;
            displayScreen.repaintGraph( );
          }
       }});
    gridbag.setConstraints(y2offsetS, c);
    
    c.gridx = 3; c.gridy = 1;
    y1offsetS = makeSlider(null, graphComp,
      -16380, 16380, 0, scaleSliderCL); // offset
    gridbag.setConstraints(y1offsetS, c);
    
    // The fine sliders are not placed in the layout; scale, UnZoom and zoom boxes set them back to
    // 0.
    y2offsetSfine = makeSlider(null, null, // not in the grid
      -100, 100, 0, // max val is min look
      new ChangeListener ( ) { int lastPos;
        public void stateChanged(ChangeEvent ce) {
            int pos = y2offsetSfine.getValue( );
            int dp = lastPos - pos;
            if (dp>5 || dp<5) {
              lastPos = pos;
              displayScreen.repaintGraph( );
            }
         }
    });

    c.gridx = 0; c.gridy = 3; c.fill = c.HORIZONTAL;
    // Orientation 0 makes a horizontal slider.
    xscaleS = makeSlider(0, null, graphComp,
      0, 1<<16,
      (1<<15)-1, scaleSliderCL);  // max look
    gridbag.setConstraints(xscaleS, c);
    
    c.gridx = 1; c.gridy = 3;
    xoffsetS = makeSlider(0, null, graphComp,
      -16380, 16380, 0, scaleSliderCL); // offset
    gridbag.setConstraints(xoffsetS, c);
    // XY mode enables the X sliders.
    xscaleS.setEnabled(false); // for while max look = 1
    xoffsetS.setEnabled(false);

    c.gridx = 0; c.gridy = 4; c.gridwidth = 2;
    // The time offset counts samples; its starting maximum of 4410 grows as segments load.
    timeOffsetS = makeSlider(0, null, graphComp,
      0, 4410, 0, scaleSliderCL);
    gridbag.setConstraints(timeOffsetS, c);
    
    xoffsetSfine = makeSlider(0, null, null, // not in the grid
      -100, 100, 0, // max look is minimal, to start
       scaleSliderCL);
    
    graphWrap.add(graphComp);
    p1.add(graphWrap);

    mainPanel.setBorder(new CompoundBorder(paddingBorder, bv));
    mainPanel.setMinimumSize(new Dimension(400,400));
    mainPanel.setPreferredSize(new Dimension(400,400));
    mainPanel.setMaximumSize(new Dimension(800,600));
    
    JPanel p7a = makePanel(BoxLayout.X_AXIS, null, 500,30);
    
    // Show PCM controls window
    addButton("PCM dash", p7a, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent ae) {
         formatControlsF.show( );
        }
    });

    JPanel p7d = makePanel(BoxLayout.X_AXIS, null, 500,50);
    mainPanel.add(p7d);
    JPanel p7e = makePanel(BoxLayout.X_AXIS, null, 500,40);
    mainPanel.add(p7e);
 
    JPanel p7f = new JPanel();
    scopeControlsPanel.add(p7f);
   
    // HORIZONTAL plot skewing (tangent)
    Object sliderCL = new ActionListener ( ) {
      public void actionPerformed(ActionEvent ae) { 
        displayScreen.repaintGraph( );
    }};
    // Tilt sets the plotTiltK slider value read by renderXY.
    plotTiltK = makeSlider("Tilt", p7f,
      -30000, 30000, 0, scaleSliderCL);

    /////////////////////////// Phi //////////////
    ydelayS = makeSlider("Phi", p7f,
      -100, 100, 0, scaleSliderCL);

    saveZipB = addButton("Save", p11, false, new ActionListener() {
      public void actionPerformed(ActionEvent event) {

        // The chosen path is also kept as the current file name shown in the status line.
        signalFile = selectZipToSave();
        if (signalFile == null) {
          screenMessage = "no file to save was selected";
        }
        else {
          signalFileName = signalFile.getPath( );
          // Set first, so that the saver's failure message replaces it.
          screenMessage = "Saved!  File: " + signalFileName;
          // The saver writes the whole archive in its constructor and may replace the message with
          // a failure.
          new ZipFileSaver(addExtensionOpt(signalFileName, "zip"));
        }
        // Saving re-renders into the shared dot lists, so the plot is rebuilt afterwards with the
        // click kept.
        displayScreen.repaintGraphAfterMouseClick( );
      }
    });
    saveZipB.setForeground(darkDarkGreen);

   /// Debug button
    modeDebugB =
    addButton("Debug", p7a, true, new ActionListener( ) {
      // Switches debug output and dot drawing, and keeps the button's look in step.
      public void actionPerformed(ActionEvent ae) {
        DEBUG = !DEBUG;
        updateToggleButton(modeDebugB, DEBUG);
        displayScreen.repaintGraph( );
       }
    });
    // set initial state for debug button
    updateToggleButton(modeDebugB, DEBUG);

    ///// Details button
    detailsB =
    addButton("Details", p7a, true, new ActionListener( ) {
      // Rebuilds keeping the click so the detail figures appear for the same point.
      public void actionPerformed(ActionEvent ae) {
        showDetails = !showDetails;
        updateToggleButton(detailsB, showDetails);
        displayScreen.repaintGraphAfterMouseClick( );
       }
    });
    // set initial state for details button
    updateToggleButton(detailsB, showDetails);

    //////// Text button
    addButton("Text", p7a, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent event) {
         // An empty text gets the current date as a starting note.
         if (textInfoTA.getText().length() == 0) {
           textInfoTA.append(""+(new Date()));
         }
         textDialogF.show( );
        }
    });

    mainPanel.add(p7a);

    // Segments in the "eye"
    segmentsCB = addComboBox(p7d, new Object[]{dummySegment}, 12, 0,
      new ActionListener( ) {
        // Moves the position slider to the selected segment's start and updates the length and
        // position, assuming 44100 samples per second.
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          // Also returns for mono-less segments whose channel 1 is not yet filled.
          if (p==null || p.samplesCh1 == null) return;
          double start = p.start;
          int length = p.samplesCh1.length;
          // The slider's maximum becomes the segment length, so slider values equal sample
          // indexes.
          positionSlider.setMaximum(length);
          positionSlider.setValue((int)Math.round(start));
          duration = length/44100.0;  // seconds
          seconds = p.start/44100.0;  // seconds now
          hideSegmentChkBx.setSelected(!p.show);
          
          displayScreen.repaintGraphMaybe(ae);

        }
      });
    segmentsCB.setPreferredSize(new Dimension(130, 30));
    segmentsCB.setMaximumSize(new Dimension(130, 30));

    // Segment position slider; its starting maximum is SAMPLE_LENGTH.
    positionSlider = // Segment position slider
    makeSlider(0, "", p7d,
      0, SAMPLE_LENGTH, 0,
      new ChangeListener( ) {
        public void stateChanged(ChangeEvent ce) {
          Segment p = getSelectedSegement();
          if (p==null) return;
          int pos = positionSlider.getValue();
          // The slider's fraction of its maximum becomes the same fraction of the segment:
          // position 4410 of 8820 on a segment of 8820 samples gives start 4410.
          p.start = Math.round((float)p.samplesCh1.length*pos
            /positionSlider.getMaximum());
          duration = p.samplesCh1.length/44100.0;  // seconds now
          seconds = p.start/44100.0;  
          // The plot is rebuilt only when the slider itself has focus, so setValue calls made by
          // other handlers do not render twice.
          displayScreen.repaintGraphMaybe(positionSlider.hasFocus());
        }
      }
    );

    // Moves the selected segment to its next rising crossing and updates the slider to match.
    ActionListener nextPhaseZero = new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          if (p!=null) {
            p.forwardToNextCh1PhazeZero(positionSlider);
            displayScreen.repaintGraph( );
          }
        }
     };
  
    // Moves the selected segment back to the sample before its previous rising crossing.
    ActionListener prevPhaseZero = new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          if (p!=null) {
            p.backwardToPrevCh1PhazeZero(positionSlider);
            displayScreen.repaintGraph( );
          }
        }
    };

    // Shows or hides the selected segment and keeps the hide box in step.
    ActionListener toggleHide = new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          if (p!=null) {
            p.show = !p.show;
            hideSegmentChkBx.setSelected(!p.show);
            p7d.repaint();
            displayScreen.repaintGraph( );
          }
        }
    };

    // On the segment combo box: arrows step by crossings, Space toggles hiding and Ctrl+arrows
    // move the slider one step.
    segmentsCB.registerKeyboardAction(
      nextPhaseZero, "next",
          KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
          JComponent.WHEN_FOCUSED);
    segmentsCB.registerKeyboardAction(
      prevPhaseZero, "prev",
          KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
          JComponent.WHEN_FOCUSED);
    segmentsCB.registerKeyboardAction(new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          if (p!=null) {
            p.show = !p.show;
            hideSegmentChkBx.setSelected(!p.show);
            p7d.repaint();
            displayScreen.repaintGraph( );
          }
        }
      }, "toggleHide",
          KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
          JComponent.WHEN_FOCUSED);
    segmentsCB.registerKeyboardAction(new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          if (p!=null) {
            int pos = positionSlider.getValue();
            // Stops at the slider's maximum.
            if (pos < positionSlider.getMaximum()) {
               positionSlider.setValue(pos+1);
               p7d.repaint();
               displayScreen.repaintGraph( );
            }
          }
        }
      }, "incPosSlider",
          KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK),
          JComponent.WHEN_FOCUSED);
    segmentsCB.registerKeyboardAction(new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          if (p!=null) {
            int pos = positionSlider.getValue();
            if (pos > 0) {
              positionSlider.setValue(pos-1);
              p7d.repaint();
              displayScreen.repaintGraph( );
            }
          }
        }
      }, "decPosSlider",
          KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK),
          JComponent.WHEN_FOCUSED);

    // On the position slider, Space toggles hiding and Up and Down step by crossings.
    positionSlider.registerKeyboardAction(
      toggleHide, "toggleHide",
          KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
          JComponent.WHEN_FOCUSED);
    positionSlider.registerKeyboardAction(
      nextPhaseZero, "next",
          KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
          JComponent.WHEN_FOCUSED);
    positionSlider.registerKeyboardAction(
      prevPhaseZero, "prev",
          KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
          JComponent.WHEN_FOCUSED);
    
    positionSlider.setMaximumSize(new Dimension(100,40));
    positionSlider.setPreferredSize(new Dimension(100,40));
    
    hideSegmentChkBx = addCheckBox("hide", p7d, false,
      new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          if (p!=null) {
            // The hide box sets show directly rather than toggling it.
            p.show = !((JCheckBox)ae.getSource()).isSelected();
          }
          displayScreen.repaintGraphMaybe(ae);
        }
      });
    

    // fir0 restores the original samples, fir3 averages 3 samples (radius 1) and fir5 averages 5
    // (radius 2).
    ButtonGroup firTypeBG = new ButtonGroup();
    JRadioButton fir0B =
      addRadioButton("fir0", firTypeBG, true,
           new ActionListener( ) {
             public void actionPerformed(ActionEvent ce) {
               Segment p = getSelectedSegement();
               if (p!=null) p.fir(0);
               displayScreen.repaintGraph();
             }});
           
    JRadioButton fir3B =
      addRadioButton("fir3", firTypeBG, false,
           new ActionListener( ) {
             public void actionPerformed(ActionEvent ce) {
               Segment p = getSelectedSegement();
               if (p!=null) p.fir(1);
               displayScreen.repaintGraph();
             }});
    
    JRadioButton fir5B =
      addRadioButton("fir5", firTypeBG, false,
           new ActionListener( ) {
             public void actionPerformed(ActionEvent ce) {
               Segment p = getSelectedSegement();
               if (p!=null) p.fir(2);
               displayScreen.repaintGraph();
             }});

    p7e.add(fir0B);
    p7e.add(fir3B);
    p7e.add(fir5B);
      
    // Same action as the Right key on the segment combo box.
    addButton("Next Cycle", p7e, true, nextPhaseZero);

    p1.add(mainPanel);
    
    this.add(p1);

    textDialogF.add(textInfoTA);
    // Rig parameters dialog; each field applies its value when Enter is pressed in it.
    JPanel rigParams = new JPanel();

    rigParamsDialogF.add(rigParams);
    rigParams.setLayout(new GridLayout(5,2));  // 5 rows 2 columns
    amplitudeAC_F = makeTextField(rigParams,
      "B+ ampl, V:",""+ampl_Bplus_V, 6, new ActionListener( ) {
         public void actionPerformed(ActionEvent ae) {
           // Text that does not parse leaves the previous value, and the plot is redrawn either
           // way.
           try {ampl_Bplus_V =
             Float.parseFloat(amplitudeAC_F.getText( ));
           } catch (Exception e) { };
           displayScreen.repaintGraph( );
         }
    });
    
    loadR_kOhm_F = makeTextField(rigParams,
      "Rload, kOhm:", ""+loadR_kOhm, 6, new ActionListener( ) {
         public void actionPerformed(ActionEvent ae) {
           try { loadR_kOhm =
             Float.parseFloat(loadR_kOhm_F.getText( ));
           } catch (Exception e) { };
           displayScreen.repaintGraph( );
         }
    });    

    Ug_step_F = makeTextField(rigParams,
      "Ug step, V:", ""+(Ug_step), 6, new ActionListener( ) {
         public void actionPerformed(ActionEvent ae) {
           try {Ug_step =
             Float.parseFloat(Ug_step_F.getText( ));
           } catch (Exception e) { };
           displayScreen.repaintGraph( );
         }
    });    
  } // init

	/**
	 * Options are case-insensitive; each value-taking option reads the next argument.
	 */
	void readOptions(String[] args) {
	int ind=0;
		while (ind < args.length) {
			try {
				String opt = args[ind].toLowerCase();
				if (opt.equals("-load")) 
					loadR_kOhm= Float.parseFloat(args[++ind]);
				else if (opt.equals("-bplus"))
					ampl_Bplus_V= Float.parseFloat(args[++ind]);
				else if (opt.equals("-file"))
					signalFile = new File(signalFileName = args[++ind]);
				else if (opt.equals("-freq")) {
					// Changing the frequency or cycles recomputes the kept length: -freq 50 gives
					// 12 * 44100 / 50 = 10584 samples.
					BASE_FREQUENCY = Integer.parseInt(args[++ind]);
					SAMPLE_LENGTH = CYCLES * RATE / BASE_FREQUENCY;
				}
				else if (opt.equals("-cycles")) {
					CYCLES = Integer.parseInt(args[++ind]);
					SAMPLE_LENGTH = CYCLES * RATE / BASE_FREQUENCY;
				}
				else if (opt.equals("-skip")) {
					// Milliseconds to samples at 44100 Hz: -skip 20 gives 882.
					DISCARD_INITIAL_SAMPLES_LENGTH = Math.round(44100.0f * Integer.parseInt(args[++ind])/1000.0f);
				}
				else if (opt.equals("-invert"))
					INVERTED_CURRENT = args[++ind].toLowerCase().equals("true");
				else {
					 // Any unrecognised argument prints the usage and ends the program.
					 usage();
					 System.exit(0);
				}
			}
			catch(Exception e) {
				// A bad value is skipped, and parsing goes on. An option given last without its
				// value leaves ind past the end.
				System.out.println("bad option "+args[Math.min(ind, args.length - 1)]);
			}
			// The index moves on after every option, including after a bad value, so parsing
			// continues with the next argument.
			ind++;
		}
	}
	public static void main(String s[]) {
		// Building the panel reads the options and calls init.
		CurveTracer panel = new CurveTracer(s);
		Frame f = new Frame("AC/PC Curve Tracer");
		f.add("Center", panel);
		f.addWindowListener(new ExitOnCloseAdapter());
		f.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int width = 820;
		int height = 520;
		// The 820 by 520 window is centred on the screen.
		f.setLocation(screenSize.width/2 - width/2, screenSize.height/2 - height/2);
		f.setSize(width, height);
		f.show();
		// Set last, so file dialogs opened from then on have this frame as parent.
		panel.frame = f;
	}

/**
 * Runs performTask on its own thread and then finished on the event thread; the thread is created
 * in the constructor and runs only after start.
 */
static class HeavyWorker {
  /**
   * Holds the worker thread under a lock so interrupt and the finishing code see the same value.
   */
  private static class ThreadVar {
    private Thread thread;
    ThreadVar(Thread t) { thread = t; }
    synchronized Thread get() { return thread; }
    synchronized void clear() { thread = null; }
  }
  public void performTask() { System.out.println("-- performTask called on "+this); }
  public void finished() { }
  /**
   * Interrupts the worker if it still runs and forgets it, so a later start does nothing.
   */
  public void interrupt() {
    Thread t = threadVar.get();
    if (t != null) t.interrupt();
    threadVar.clear();
  }
  private ThreadVar threadVar;

  public HeavyWorker () {
    Runnable doFinished = new Runnable() {
      public void run() { finished(); }
    };
    Runnable doConstruct = new Runnable() {
      public void run() {
        // The thread reference is cleared even when performTask throws; finished is queued only
        // when performTask returns normally.
        try { performTask();
        } finally { threadVar.clear(); }
        SwingUtilities.invokeLater(doFinished);
      }
    };
    Thread t = new Thread(doConstruct);
    threadVar = new ThreadVar(t);
  }
  /**
   * Starts the worker once; after it finished or was interrupted the reference is null and nothing
   * happens.
   */
  public void start() {
    Thread t = threadVar.get();
    if (t != null) t.start();
  }
}
}
