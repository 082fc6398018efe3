import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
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
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Top-level Panel.  */
public class CurveTracer
     extends Panel 
  implements ActionListener {

  /**
   * Toggled at run time by the Debug button.
   */
  static boolean DEBUG = false;   // debug prints if true.
  static boolean showDetails = false;
  
  /**
   * The frames are built with the instance; init only fills them.
   */
  FormatControls formatControls = new FormatControls(this);
  Frame formatControlsF = makePopupFrame(
    "PCM Controls", 400,400, 200,350);
  
  Frame textDialogF = makePopupFrame(
    "Add Text Info", 300,200, 150,50);
  Frame rigParamsDialogF = makePopupFrame(
    "Setup", 300,180, 450,450);
    
  String screenMessage = null;
  
  static final Font buttonFont10 = defButtonFont(10);
  static final Font buttonFont12 = defButtonFont(12);
  
  Capture capture = new Capture();
  CurvesGraph displayScreen;

  JButton  captB, loadB;  // record button
  JButton  modeXYB, modeSweepB, modeDebugB, detailsB, calibrateB, saveZipB;
  JButton  showCh1B, showCh2B;
  JCheckBox hideSegmentChkBx;
  JSlider  xscaleS, y2scaleS, y1scaleS,
           xoffsetS, xoffsetSfine, y2offsetS, y1offsetS, y2offsetSfine;
  JSlider  timeOffsetS, plotTiltK, ydelayS, positionSlider;
  JTextField amplitudeAC_F, loadR_kOhm_F, Ug_step_F;
  JComboBox timeSweepCP, loadLineCB;
  
  /**
   * Cache of strokes indexed by width, filled lazily by the brush combo box.
   */
  static BasicStroke[] brushStrokes = new BasicStroke[10];
  BasicStroke brushStroke = brushStrokeDefault;

  UpIkUgDot click_dot;
  
  LoadLine loadLine = new LoadLine();
  
  static Color darkDarkGreen = darkGreen.darker();
  static Color darkOrange = Color.orange.darker();

  JComboBox segmentsCB;
  double duration, seconds;

  File signalFile;

  String signalFileName;

  boolean showCh2 = true, showCh1 = true;

  ArrayList segments = new ArrayList(12);

  /**
   * Multiplying before the integer division keeps the result from truncating early.
   */
  static int SAMPLE_LENGTH = CYCLES*RATE/BASE_FREQUENCY;

  boolean sweepModeXY = false;
  /**
   * Overwritten in init by the sweep box's selection.
   */
  int sweepTime_mS = BASE_FREQUENCY*CYCLES;
  double ampl_Bplus_V = 300;
  double loadR_kOhm = 0;
  double Ug_step = 1.0;
  
  /**
   * Placeholder entry shown in the segment box before any segment exists.
   */
  Segment dummySegment = new Segment("- - -");
  
  JPanel p1,scopeControlsPanel;  // top-level container panel

  TextArea textInfoTA = new TextArea(5,30); // Text dialog

  void init() {
    setLayout(new BorderLayout());
    Border emptyBorder5 = new EmptyBorder(5,5,5,5);
    
    SoftBevelBorder bv = new SoftBevelBorder(SoftBevelBorder.LOWERED);

    p1 = makePanel(BoxLayout.X_AXIS, null);  // top container

    formatControlsF.add(formatControls); // its dialog frame

    JPanel mainPanel = makePanel(BoxLayout.Y_AXIS, null);
    mainPanel.setBorder(bv);
    
    scopeControlsPanel = makePanel(BoxLayout.X_AXIS, "Scope");
    scopeControlsPanel.setMaximumSize(new Dimension(500,300));
    GridLayout glayout = new GridLayout(6, 2);
    glayout.setVgap(2);
    
    JPanel controlsPanel = new JPanel(glayout);
    forceSize(controlsPanel, 100,150);
    
    Container topButtons = makePanel(BoxLayout.X_AXIS, null, 500,60);

    JPanel p11 = makePanel(BoxLayout.X_AXIS, "signal files");
    topButtons.add(p11);
    
    JPanel jp7 = makePanel(BoxLayout.X_AXIS, "audio card");
    topButtons.add(jp7);

    captB =  // Record/Stop button
    addButton("Record", jp7, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent event) {
        // The button text is the only record of capture state: "Record" means idle, " Stop " means
        // capturing.
        if (captB.getText( ).startsWith("Record")) {
          signalFile = null;
          capture.start();
          signalFileName = "untitled";
          displayScreen.start( );
          // Load and Save stay disabled while capturing and are re-enabled only in the stop
          // branch.
          loadB.setEnabled(false);
          saveZipB.setEnabled(false);
          captB.setText(" Stop ");
        }
        else {
          // The segment is named from the count of segments so far, e.g. "Line2" when two exist in
          // XY mode. It is attached to capture before stop() is called.
          String lineName = (sweepModeXY?"Line":"Signals")
                + segments.size();
          Segment seg = new Segment(lineName);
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
          // Extension checks are case-insensitive, so "A.WAV" loads as wave. Everything that is
          // not .wav or .zip is rejected.
          if (zfileName.toLowerCase().endsWith(".wav")) {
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
        // calibrate()'s result decides how the button is shown.
        updateToggleButton(calibrateB, calibrate());
        displayScreen.repaintGraphMaybe(calibrateB.hasFocus());
       }
    });

    addButton("U,I,R", jp12, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent ae) {
        rigParamsDialogF.show();
        }
    });

    showCh1B =
    addButton("Chan1", controlsPanel, true, new ActionListener( ){
      public void actionPerformed(ActionEvent ae) {
        showCh1 = !showCh1;
        updateToggleButton(showCh1B, showCh1);
        displayScreen.repaintGraphMaybe(showCh1B.hasFocus());
       }
    });
    // Brings the button's look in line with the field's starting value.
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
    // Time and XY both show sweepModeXY, one inverted, so only one looks active.
    updateToggleButton(modeSweepB, !sweepModeXY);

    modeXYB =
    addButton("XY", controlsPanel, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent ae) {
        setXYMode();
        displayScreen.repaintGraphMaybe(modeXYB.hasFocus());
       }
    });
    updateToggleButton(modeXYB, sweepModeXY);
  
    JButton scaleltB = // Scale to fit view area
    addButton("Scale", controlsPanel, true, new ActionListener( ) {
      public void actionPerformed(ActionEvent ae) {
        if (DEBUG) { System.out.println("-- Scale actionPerformed: " + ae);}
        scale();
        displayScreen.repaintGraphMaybe(ae);
    }});
  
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
          // All items are Integers, so the unboxing cast cannot fail.
          sweepTime_mS = (Integer) ((JComboBox)ae.getSource()).getSelectedItem();
          displayScreen.repaintGraph( );

        }
      });
    // Replaces the BASE_FREQUENCY*CYCLES default with the box's initial selection so the field and
    // the display agree.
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
              // Items are widths 1..5 and the width doubles as the index into brushStrokes, which
              // has 10 slots. Strokes are made on first use and reused after that.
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
        // With no clicked point, the button either asks for a click or turns an active line off.
        // With a point, it re-centres the line there and clears first.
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
          loadLine.setLoadR(loadLineCB.getSelectedItem( ));
        }
        displayScreen.repaintGraphMaybe(ae);
      }
    });
    loadLineB.setFont(buttonFont10);
   
    // The first entry is the String "points" and the rest are Integers, so listeners pass the item
    // on as an Object and never cast it.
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
      public void stateChanged(ChangeEvent ce) { displayScreen.repaintGraph( ); }
    };
    
    JPanel graphWrap = // contains everything in graph area 
      new JPanel(new BorderLayout( ));
    Border paddingBorder = new EmptyBorder(10,20,20,20);
    Border border = new CompoundBorder(paddingBorder, bv);
    graphWrap.setBorder(border);

    // Listeners registered above dereference displayScreen only when they fire, so it has to exist
    // before the first event arrives.
    displayScreen = new CurvesGraph(this);
    // The graph handles its own mouse and motion events.
    displayScreen.addMouseMotionListener(displayScreen);
    displayScreen.addMouseListener(displayScreen);

    GridBagLayout gridbag = new GridBagLayout();
    JPanel graphComp = new JPanel(gridbag);
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    // The graph spans two columns and two rows at (0,0). The scale and offset sliders sit in
    // columns 2 and 3, the X sliders in row 3, and time offset in row 4.
    c.gridwidth = 2;
    c.gridheight = 2;
    c.gridx = 0;       c.gridy = 0;
    gridbag.setConstraints(displayScreen, c);
    graphComp.add(displayScreen);
    // Reset to single cells so the sliders after the graph do not inherit its span.
    c.gridwidth = 1;
    c.gridheight = 1;
    
    c.gridx = 2; c.gridy = 0; c.fill = c.VERTICAL;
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
    
    // A null parent keeps this slider out of the layout. It still exists, so code such as Unzoom
    // can set its value.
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
    xscaleS = makeSlider(0, null, graphComp,
      0, 1<<16,
      (1<<15)-1, scaleSliderCL);  // max look
    gridbag.setConstraints(xscaleS, c);
    
    c.gridx = 1; c.gridy = 3;
    xoffsetS = makeSlider(0, null, graphComp,
      -16380, 16380, 0, scaleSliderCL); // offset
    gridbag.setConstraints(xoffsetS, c);
    // The X sliders are created disabled.
    xscaleS.setEnabled(false); // for while max look = 1
    xoffsetS.setEnabled(false);

    c.gridx = 0; c.gridy = 4; c.gridwidth = 2;
    // 4410 samples is 0.1 s at the 44100 rate used for segment timing.
    timeOffsetS = makeSlider(0, null, graphComp,
      0, 4410, 0, scaleSliderCL);
    gridbag.setConstraints(timeOffsetS, c);
    
    xoffsetSfine = makeSlider(0, null, null, // not in the grid
      -100, 100, 0, // max look is minimal, to start
       scaleSliderCL);
    
    graphWrap.add(graphComp);
    p1.add(graphWrap);

    // Replaces the bevel-only border set earlier with padding plus bevel.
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
    plotTiltK = makeSlider("Tilt", p7f,
      -30000, 30000, 0, scaleSliderCL);

    /////////////////////////// Phi //////////////
    ydelayS = makeSlider("Phi", p7f,
      -100, 100, 0, scaleSliderCL);

    // Save starts disabled and is enabled only when a recording stops.
    saveZipB = addButton("Save", p11, false, new ActionListener() {
      public void actionPerformed(ActionEvent event) {

        signalFile = selectZipToSave();
        if (signalFile == null) {
          screenMessage = "no file to save was selected";
        }
        else {
          signalFileName = signalFile.getPath( );
          new ZipFileSaver(addExtensionOpt(signalFileName, "zip"));
          screenMessage = "Saved!  File: " + signalFileName;
        }
        displayScreen.repaintGraphAfterMouseClick( );
      }
    });
    saveZipB.setForeground(darkDarkGreen);

   /// Debug button
    modeDebugB =
    addButton("Debug", p7a, true, new ActionListener( ) {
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
         // The date is stamped only into an empty text area, so reopening the dialog does not add
         // another.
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
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          // A placeholder or unrecorded segment has no samples and is ignored.
          if (p==null || p.samplesCh1 == null) return;
          double start = p.start;
          int length = p.samplesCh1.length;
          // The maximum must be set before the value, or a start beyond the old maximum would be
          // clamped.
          positionSlider.setMaximum(length);
          // setValue fires this slider's ChangeListener when the value changes, and that listener
          // recomputes p.start from the position. Because the maximum was just set to the sample
          // count, start comes back unchanged apart from rounding.
          positionSlider.setValue((int)Math.round(start));
          // Samples per second is taken as 44100, so 88200 samples give a duration of 2.0 s.
          duration = length/44100.0;  // seconds
          seconds = p.start/44100.0;  // seconds now
          // setSelected on a check box fires no ActionEvent, so mirroring the flag here does not
          // re-enter the hide listener.
          hideSegmentChkBx.setSelected(!p.show);
          
          displayScreen.repaintGraphMaybe(ae);

        }
      });
    segmentsCB.setPreferredSize(new Dimension(130, 30));
    segmentsCB.setMaximumSize(new Dimension(130, 30));

    positionSlider = // Segment position slider
    makeSlider(0, "", p7d,
      0, SAMPLE_LENGTH, 0,
      new ChangeListener( ) {
        public void stateChanged(ChangeEvent ce) {
          Segment p = getSelectedSegement();
          if (p==null) return;
          int pos = positionSlider.getValue();
          // The float cast makes the product and division floating point, so a long segment times
          // a large position cannot overflow int. When the maximum equals the sample count the
          // position maps 1:1, e.g. 44100*100/44100 = 100. When the maximum is still SAMPLE_LENGTH
          // it rescales, e.g. position 50 of 100 puts start at half the segment.
          p.start = Math.round((float)p.samplesCh1.length*pos
            /positionSlider.getMaximum());
          duration = p.samplesCh1.length/44100.0;  // seconds now
          seconds = p.start/44100.0;  
          displayScreen.repaintGraphMaybe(positionSlider.hasFocus());
        }
      }
    );

    ActionListener nextPhaseZero = new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          if (p!=null) {
            p.forwardToNextCh1PhazeZero(positionSlider);
            displayScreen.repaintGraph( );
          }
        }
     };
  
    ActionListener prevPhaseZero = new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          if (p!=null) {
            p.backwardToPrevCh1PhazeZero(positionSlider);
            displayScreen.repaintGraph( );
          }
        }
    };

    ActionListener toggleHide = new ActionListener( ) {
        public void actionPerformed(ActionEvent ae) {
          Segment p = getSelectedSegement();
          if (p!=null) {
            p.show = !p.show;
            // The box shows hidden as checked, the inverse of p.show.
            hideSegmentChkBx.setSelected(!p.show);
            p7d.repaint();
            displayScreen.repaintGraph( );
          }
        }
    };

    // These bindings act only while the segment box has focus. Right/Left jump between Ch1 phase
    // zeros, Space toggles hide, and Ctrl+Right/Left step one sample.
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
            // Stepping is bounded to 0..maximum. setValue then runs the slider listener, which
            // updates p.start.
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

    // On the slider itself Up/Down jump between phase zeros, because Left/Right already move the
    // slider.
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
            // A checked box means hidden, so show is the negation.
            p.show = !((JCheckBox)ae.getSource()).isSelected();
          }
          displayScreen.repaintGraphMaybe(ae);
        }
      });
    

    // The group makes the three FIR choices exclusive, with fir0 selected at start. They map to
    // fir(0), fir(1) and fir(2).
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
      
    addButton("Next Cycle", p7e, true, nextPhaseZero);

    p1.add(mainPanel);
    
    this.add(p1);

    textDialogF.add(textInfoTA);
    JPanel rigParams = new JPanel();

    rigParamsDialogF.add(rigParams);
    // 5 rows by 2 columns hold label/field pairs; three pairs are added here.
    rigParams.setLayout(new GridLayout(5,2));  // 5 rows 2 columns
    amplitudeAC_F = makeTextField(rigParams,
      "B+ ampl, V:",""+ampl_Bplus_V, 6, new ActionListener( ) {
         public void actionPerformed(ActionEvent ae) {
           // Text that does not parse is ignored and the previous value is kept. The value is
           // parsed as float and stored in a double.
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


} // CurveTracer
