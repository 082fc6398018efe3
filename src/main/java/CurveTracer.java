import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import javax.sound.sampled.AudioInputStream;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class CurveTracer extends Panel
implements ActionListener {
  double
    ampl_Bplus_V = 300,
    loadR_kOhm = 0,
    Ug_step = 1
  ;
  static boolean
    DEBUG = false,
    showDetails = false
  ;

  static final int
    bufSize = 16384
  ;
  static String tempDir = "c:\\";
  static String historyFileName = "curvetracer_history.txt";
  static final DecimalFormat onePlaceDF  = new DecimalFormat("0.0");
  static final DecimalFormat twoPlaceDF  = new DecimalFormat("0.00");
  static final DecimalFormat threePlaceDF  = new DecimalFormat("0.000");
  
  FormatControls formatControls = new FormatControls(this);
  Frame frame;
  Frame
    formatControlsF = makePopupFrame("PCM Controls", 400, 400, 200, 350),
    textDialogF = makePopupFrame("Add Text Info", 300, 200, 150, 50),
    rigParamsDialogF = makePopupFrame("Setup", 300, 180, 450, 450)
  ;
  String screenMessage = null;

  static Font defButtonFont(int fontSize) {
    return new Font("Impact", Font.PLAIN, fontSize);
  }
  static final Font
    buttonFont10 = defButtonFont(10),
    buttonFont12 = defButtonFont(12),
    buttonFont14 = defButtonFont(14),
    buttonFont24 = defButtonFont(24)
  ;

  Capture capture = new Capture();
  AudioInputStream audioInputStream;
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
  static BasicStroke brushStrokes[] = new BasicStroke[10];
  BasicStroke brushStrokeDefault = new BasicStroke(1.0f);
  BasicStroke brushStroke = brushStrokeDefault;

  Renderer renderer;

  UpIkUgDot click_dot;

  class LoadLine {
    boolean on = false;
    double loadRkom; // resistance in circuit
    boolean twoDotsMode = false;
    UpIkUgDot center; // if first == null, it is center of load line, else first dot of ll
    UpIkDot first;
    UpIkDot last;
    double slope_hw; // horizontal width in pixels for 45 degrees line = local R in kOhm
    ArrayList dots = new ArrayList();
    double halfSwing;

    /**
     * Produces the text setAttributes reads back. The first and last dots are not written, so a
     * restored line has only its center and resistance.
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
     * Tokens are read in pairs, so "on = true, loadRkom = 5" yields on/true and loadRkom/5. A
     * value containing a delimiter shifts every later pair, and a lone trailing token is dropped.
     * Unknown keys are ignored, and a bad number skips only its own pair.
     */
    void setAttributes(String attr) {
      if (DEBUG) System.out.println("-- attr: "+attr);
      StringTokenizer st = new StringTokenizer(attr, " ,:;|/=");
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
            // If only one center coordinate is stored, the other stays 0.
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
      // Recomputed on every render from loadRkom, using the panel's renderer field.
      slope_hw = renderer.resistanceToSlope(loadRkom);
    }
    void newCenter(UpIkUgDot centerDot) {
      center = centerDot;
    }
    void moveCenterTo(int x1, int y1) {
      center.x = x1;
      center.y = y1;
      // recalculate meaningful values
      center._Up = renderer.x2u(x1);
      center._Ik = renderer.y2i(y1);
      // Moving the center invalidates the slope dot, so the resistance has to be picked again.
      first = null; // need to take new slope
    }
    void moveFirstTo(int x1, int y1) {
      // The dot moves only when the target is strictly left of and above the center on screen; any
      // other drag is silently ignored. Requires center and first to be non-null.
      if (y1 < center.y && x1 < center.x) {
        first.x = x1;
        first.y = y1;
        // recalculate meaningful values
        first._Up = renderer.x2u(x1);
        first._Ik = renderer.y2i(y1);
        last = null; // need to be calculated
        // Kilo-ohms come from volts over milliamps. For example, center 250 V / 10 mA and first
        // 150 V / 30 mA give (250 - 150) / (30 - 10) = 5 kOhm.
        loadRkom = (center._Up - first._Up) / (first._Ik - center._Ik);
      }
    }
    /**
     * A String switches to two-dot mode, and anything other than a String must be an Integer or
     * the cast throws. All changes go to the outer loadLine field, not necessarily this instance.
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

  class UpIkRk extends TripleD {
    UpIkRk(double x1, double y1, double rk) {
      super(x1, y1, rk);
    }
    void draw(Graphics g) {
      g.drawOval(
        (int)Math.round(x - 1), (int)Math.round(y - 1), 2, 2
      );
      // Screen y grows downward, so a positive z draws a line rising to the right. With z = 1 the
      // ends are (x-10, y+10) and (x+10, y-10), a 45 degree line.
      g.drawLine(
        (int)Math.round(x - 10), (int)Math.round(y + 10*z),
        (int)Math.round(x + 10), (int)Math.round(y - 10*z)
      );
    }
  }
  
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

  LoadLine loadLine = new LoadLine();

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

  JComboBox segmentsCB;

  String errStr;
  double duration, seconds;
  int ticksStepX;
  int ticksStepY;

  File signalFile;
  String signalFileName;

  File selectZipToOpen() {
    return chooseFile("Load zip with signal files", FileDialog.LOAD);
  }
  File selectZipToSave() {
    return chooseFile("Save zip with signal files", FileDialog.SAVE);
  }

  /**
   * Returns null when the dialog is cancelled. Otherwise the chosen name is joined with its
   * directory.
   */
  File chooseFile (String dialogHeader, int mode) {
    FileDialog fd = new FileDialog(frame, dialogHeader, mode);
    fd.pack();
    fd.show();

    File file = null;
    String filename = fd.getFile();
    if (filename != null)
      file = new File(fd.getDirectory(), filename);

    return file;
  }

  boolean showCh1 = true;
  boolean showCh2 = true;

  ArrayList
    dotsCh1 = new ArrayList(1000),
    dotsCh2 = new ArrayList(1000),
    coordinates = new ArrayList(20),
    positionBars = new ArrayList(11),
    intersections = new ArrayList(11),
    segments = new ArrayList(12)
  ;
  static int
    ch1ZeroCoordLine = -1,
    ch2ZeroCoordLine = -1
  ;

  /**
   * Initialised in textual order, so SAMPLE_LENGTH uses the values above it: 12 * 44100 / 60 =
   * 8820 samples. The discard length is 44100 / 100 = 441 samples, 10 ms. Neither is recomputed if
   * a base value changes later.
   */
  static int
    BASE_FREQUENCY = 60,
    CYCLES = 12,
    RATE = 44100,
    SAMPLE_LENGTH = (CYCLES * RATE/BASE_FREQUENCY), // samples in CYCLES periods
    DISCARD_INITIAL_SAMPLES_LENGTH = RATE/100
  ;
  static boolean
    INVERTED_CURRENT = true
  ;

  boolean sweepModeXY = false;    // default sweep at startup or mode XY

  int sweepTime_mS = CYCLES * BASE_FREQUENCY;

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
          // Only the exact text "false" selects sweep mode; any other value selects XY mode.
          if (val.equals("false")) setSweepMode();
          else setXYMode();
        }
        else if (key.equals("ampl_Bplus_V")) {
          // The value is parsed before the text field is set, so a bad number leaves both
          // unchanged. Parsing as float first loses precision, so "0.1" becomes slightly more than
          // 0.1.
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
          // Any value other than "false" counts as true.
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
   * The X controls are disabled here and the Y1 controls in setXYMode. The Y2 controls are left as
   * they are in both modes.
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
    /**
     * Double coordinates are rounded to the nearest pixel. For example, 3.5 becomes 4 and -3.5
     * becomes -3.
     */
    Dot(double x1, double y1) {
      x = (int)Math.round(x1);
      y = (int)Math.round(y1);
    }
    Dot(double x1, int y1) {
      x = (int)Math.round(x1);
      y = y1;
    }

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
    void drawSquareAttr(Graphics g, int radius, int x1, int y1, double attr) {
      drawSquare(g, radius, x1, y1);
      // The label is drawn 35 pixels left of the square's center, on its center line.
      g.drawString(onePlaceDF.format(attr), x1-35, y1);
    }

    /**
     * Orders by x only, so dots with equal x compare as equal whatever their y.
     */
    public int compareTo(Object anotherDot) { // called as current.compareTo(another)
      return x - ((Dot)anotherDot).x;
    }
    public String toString() {
      return "<Dot x="+x+" y="+y+">";
    }
  }

  class UpIkDot extends Dot {
    double _Up, _Ik; // for arbitrary voltage and current values
    UpIkDot(int x1, int y1, double Up, double Ik) {
      super(x1, y1); // pure screen X, Y dot coordinates
      _Up = Up;
      _Ik = Ik;
    }
    /**
     * Rounds to the nearest pixel before delegating.
     */
    UpIkDot(double x1, double y1, double Up, double Ik) {
      this((int)Math.round(x1), (int)Math.round(y1), Up, Ik); // redispatch
    }
    
    void drawSquareUpIk(Graphics g, int radius) {
      drawSquare(g, radius);
      g.drawString(
       onePlaceDF.format(_Up) + "/" + onePlaceDF.format(_Ik),
       x + radius + 3, y - radius - 3
      );
    }
    
    /**
     * Screen position is always rebuilt from the stored voltage and current, so dots follow scale
     * and offset changes.
     */
    void render(Renderer r) {
      this.x = r.u2x(this._Up);
      this.y = r.i2y(this._Ik);
    }
  }


  class TripleD extends PairD {
    double z; // extra double value, e.g. slope

    TripleD(double x1, double y1, double z1) {
      super(x1, y1);
      z = z1;
    }

    void draw(Graphics g, DecimalFormat form) {
      g.drawOval((int)Math.round(x - 1), (int)Math.round(y - 1), 2, 2);
      g.drawString(form.format(z), (int)Math.round(x + 2), (int)Math.round(y + 2));
    }
    void draw(Graphics g) {
      draw(g, threePlaceDF);
    }
    public String toString() {
      return "<PairD x="+x+" y="+y+" z="+z+" >";
    }
  }

}
