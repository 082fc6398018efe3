import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.ArrayList;
import javax.sound.sampled.AudioInputStream;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class CurveTracer extends Panel implements ActionListener {

    static boolean DEBUG = false;

    static boolean showDetails = false;

    static final DecimalFormat onePlaceDF = new DecimalFormat("0.0");

    static final DecimalFormat twoPlaceDF = new DecimalFormat("0.00");


    String screenMessage = null;

    Capture capture = new Capture();
    AudioInputStream audioInputStream;

    JSlider xscaleS;
    JSlider y2scaleS;
    JSlider y1scaleS;
    JSlider xoffsetS;
    JSlider xoffsetSfine;
    JSlider y2offsetS;
    JSlider y1offsetS;
    JSlider y2offsetSfine;

    BasicStroke brushStrokeDefault = new BasicStroke(1.0F);
    BasicStroke brushStroke = brushStrokeDefault;

    Renderer renderer;
    UpIkUgDot click_dot;

    LoadLine loadLine = new LoadLine();

    static Color backgroundColor = new Color(20, 20, 20);
    static Color jfcRed          = Color.red;
    static Color darkDarkGray    = Color.gray.darker().darker();

    JComboBox segmentsCB;
    String errStr;
    double duration;
    double seconds;
    int ticksStepX;
    int ticksStepY;
    String signalFileName;

    boolean showCh2 = true;
    boolean showCh1 = true;
    ArrayList dotsCh1 = new ArrayList<>(1000);
    ArrayList dotsCh2 = new ArrayList<>(1000);
    ArrayList intersections = new ArrayList<>(11);
    boolean sweepModeXY = false;

    class UpIkDot extends Dot {
        double _Up;
        double _Ik;

        UpIkDot(int x, int y, double up, double ik) {
            super(x, y);
            _Up = up;
            _Ik = ik;
        }

        UpIkDot(double x, double y, double up, double ik) {
            // Rounds to the nearest pixel before the int constructor stores the screen position.
            this((int) Math.round(x), (int) Math.round(y), up, ik);
        }

        void drawSquareUpIk(Graphics g, int size) {
            drawSquare(g, size);
            g.drawString(onePlaceDF.format(_Up) + "/" + onePlaceDF.format(_Ik), x + size + 3, y - size - 3);
        }

        // Re-compute screen coordinates from the physical values
        void render(Renderer renderer) {
            x = renderer.u2x(_Up);
            y = renderer.i2y(_Ik);
        }
    }

    class PairD implements Comparable {
        double x;
        double y;

        PairD(double x, double y) {
            this.x = x;
            this.y = y;
        }

        void draw(Graphics g, int size) {
            g.drawOval((int) Math.round(x - size), (int) Math.round(y - size), 2 * size, 2 * size);
        }

        void drawSquare(Graphics g, int size) {
            g.drawRect((int) Math.round(x - size), (int) Math.round(y - size), 2 * size, 2 * size);
        }

        void draw(Graphics g) {
            draw(g, 3);
        }

        public int compareTo(Object o) {
            // Orders only by x; y takes no part in the comparison.
            return (int) (x - ((PairD) o).x);
        }

        public String toString() {
            return "<PairD x=" + x + " y=" + y + " >";
        }
    }

    class TripleD extends PairD {
        double z;

        TripleD(double x, double y, double z) {
            super(x, y);
            this.z = z;
        }

        void draw(Graphics g, DecimalFormat format) {
            g.drawOval((int) Math.round(x - 1.0), (int) Math.round(y - 1.0), 2, 2);
            g.drawString(format.format(z), (int) Math.round(x + 2.0), (int) Math.round(y + 2.0));
        }

        void draw(Graphics g) {
            draw(g, threePlaceDF);
        }

        public String toString() {
            return "<PairD x=" + x + " y=" + y + " z=" + z + " >";
        }
    }

    double ampl_Bplus_V    = 300.0;
    double loadR_kOhm      = 0.0;
    double Ug_step         = 1.0;    // grid volts

    /**
     * Negative means no rubber band is being dragged.
     */
    int X_START = -1;

    int Y_START;

    int X_END;

    int Y_END;

    int X_SIZE;

    int Y_SIZE;

    boolean justRelesed = false;

    /**
     * -1 marks that no click has been made yet.
     */
    int    click_x = -1;

    int    click_y = -1;

    Segment clickedSegment;  // segment selected with mouse

    MouseEvent mouseMoveEvent;

    /**
     * Plot panel that draws the curves, zoom, click readout and load line of its owning
     * CurveTracer.
     */
    static class CurvesGraph extends JPanel implements Runnable, MouseListener, MouseMotionListener
    {
        private Thread        thread;

        private Font font12fix;

        private Font font12;

        private Font font14;

        private Font font24;

        private final CurveTracer owner;

        /**
         * Draws in a fixed order: error text, recording status, or the plot. Within the plot,
         * overlays follow the curves and the status line comes last.
         */
        public void paint(Graphics g) {
            if (DEBUG) {
                System.out.print('.');
            }
            Dimension d = getSize();
            int maxWidth = d.width;
            int maxHeight = d.height;

            Graphics2D g2 = (Graphics2D) g;
            g2.setBackground(this.getBackground());
            g2.clearRect(0, 0, maxWidth, maxHeight);
            g2.setColor(Color.gray);
            // The bottom 15 px are reserved for the status line, so the renderer and all plots use
            // the reduced height.
            maxHeight -= 15;        // leave room for the status line
            // The renderer is created only when none exists, so it keeps the size of the paint
            // that first built it.
            if (owner.renderer == null) {
                owner.renderer = owner.new Renderer(maxWidth, maxHeight);
            }
            Renderer renderer = owner.renderer;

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
                while (lbm.getPosition() < owner.errStr.length()) {
                    // Each layout is wrapped to the width left after a 5 px margin on both sides.
                    TextLayout tl = lbm.nextLayout(maxWidth - x - 5);
                    // Right-to-left lines are aligned to the right edge by moving x.
                    if (!tl.isLeftToRight()) {
                        x = maxWidth - tl.getAdvance();
                    }
                    // y advances by the ascent before drawing, and by the descent and leading
                    // after, so lines never overlap.
                    tl.draw(g2, x, y += tl.getAscent());
                    y += tl.getDescent() + tl.getLeading();
                }
            } else if (owner.capture.thread != null) {
                // Draw recording status
                g2.setColor(Color.yellow);
                g2.setFont(font24);
                g2.drawString("Recording " + String.valueOf(owner.seconds) + " sec.", Math.min(20, maxWidth / 2 - 100), maxHeight / 2);
            } else {
                try {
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
                        // Cleared first so a single mouse release applies the zoom exactly once.
                        owner.justRelesed = false;
                        if (owner.sweepModeXY) {
                            double oldXscale = owner.xscaleS.getValue();
                            double oldYscale = owner.y2scaleS.getValue();
                            // The slider scale shrinks by the fraction of the panel the rubber
                            // band covers. A 200 px wide band in an 800 px panel takes a scale of
                            // 100 to 25.
                            owner.xscaleS.setValue((int)(oldXscale * owner.X_SIZE / maxWidth));
                            owner.y2scaleS.setValue((int)(oldYscale * owner.Y_SIZE / maxHeight));
                            // Shifts the offset by the distance between the panel centre and the
                            // band centre, converted to slider units by oldXscale/maxWidth. With
                            // maxWidth 800, X_START 500 and X_SIZE 200 the band centre is 600, and
                            // the offset rises by 100/800*200 = 25.
                            owner.xoffsetS.setValue((int)(owner.xoffsetS.getValue() - oldXscale / maxWidth * (maxWidth / 2 - (owner.X_START + owner.X_SIZE / 2))));
                            // The sign is the reverse of the X case because screen y grows
                            // downward.
                            owner.y2offsetS.setValue((int)(owner.y2offsetS.getValue() - oldYscale / maxHeight * (owner.Y_START + owner.Y_SIZE / 2 - maxHeight / 2)));
                        } else {
                            if (owner.showCh1) {
                                double oldYscale = owner.y1scaleS.getValue();
                                owner.y1scaleS.setValue(owner.y1scaleS.getValue() * owner.Y_SIZE / maxHeight);
                                owner.y1offsetS.setValue((int)(owner.y1offsetS.getValue() - oldYscale / maxHeight * (owner.Y_START + owner.Y_SIZE / 2 - maxHeight / 2)));
                            }
                            if (owner.showCh2) {
                                double oldYscale = owner.y2scaleS.getValue();
                                owner.y2scaleS.setValue((int)(oldYscale * owner.Y_SIZE / maxHeight));
                                owner.y2offsetS.setValue((int)(owner.y2offsetS.getValue() - oldYscale / maxHeight * (owner.Y_START + owner.Y_SIZE / 2 - maxHeight / 2)));
                            }
                        }
                        owner.y2offsetSfine.setValue(0);
                        owner.xoffsetSfine.setValue(0);
                        // Setting -1 hides the rectangle, since it is drawn only while X_START >=
                        // 0.
                        owner.X_START=owner.Y_START=owner.X_END=owner.Y_END=-1;
                    }
                    g2.setStroke(owner.brushStrokeDefault);
                    // Draw zoom rectangle by mouse
                    if (owner.X_START >= 0) {
                        g2.setColor(Color.gray);
                        g2.drawRect(owner.X_START, owner.Y_START, owner.X_SIZE, owner.Y_SIZE);
                        g2.drawLine(owner.X_START, owner.Y_START, owner.X_END, owner.Y_START);
                        g2.drawLine(owner.X_START, owner.Y_END, owner.X_END, owner.Y_END);
                        g2.drawLine(owner.X_START, owner.Y_START, owner.X_START, owner.Y_END);
                        g2.drawLine(owner.X_END, owner.Y_START, owner.X_END, owner.Y_END);
                    }

                    // A positive click_x means a click to evaluate; -1 means none yet.
                    if (owner.click_x > 0) {
                        double _Up = renderer.x2u(owner.click_x);
                        double _Ik = renderer.y2i(owner.click_y);
                        // The dot is reused across frames so its stored values persist between
                        // clicks.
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
                        if (owner.intersections.size() > 0) {
                            // compute parameters
                            if ((owner.click_dot != null) && owner.click_dot.needRecompute()) {
                                PairD[] sUpUgPair = computeSortMuValues(owner.Ug_step, maxWidth);
                                PairD[] sRpPair = computeSortRpValues(owner.Ug_step, maxWidth, maxHeight);

                                owner.click_dot.set_Mu(interpolate(owner.click_x, sUpUgPair));
                                double _Rp = interpolate(owner.click_x, sRpPair);
                                owner.click_dot.set_Rp(_Rp);
                                // Reuses the Rp table's x positions and overwrites each y with
                                // grid volts (0, -Ug_step, -2*Ug_step, ...), so the same
                                // interpolation at click_x now yields Ug instead of Rp. It must
                                // run after _Rp is read, because it destroys the Rp values.
                                for (int i = 0; i < sRpPair.length; i++) {
                                    sRpPair[i].y = -i * owner.Ug_step;
                                }
                                double _Ug = interpolate(owner.click_x, sRpPair);
                                owner.click_dot.set_Ug(_Ug);
                                // With Mu 20 and Rp 10 this gives 2000, shown as uMho.
                                double _Gm = 1000 * owner.click_dot._Mu / _Rp;
                                owner.click_dot._Gm = _Gm;
                                owner.click_dot.str_Gm = ""+ Math.round(_Gm) + " uMho";
                                // Ug is at or below zero, so -Ug/Ik is positive: -2 V at 4 mA
                                // gives 0.5, in kOhm since V/mA is kOhm.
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
                        owner.loadLine.center.draw(g2, 4);
                        if (showDetails) {
                            drawPairs(g2, owner.loadLine.dots, 2);
                        }
                        UpIkDot[] sortedDots = computeSortUpIkPairs(owner.loadLine.dots, owner.Ug_step, maxWidth, maxHeight);
                        // smoothed line
                        if (showDetails) {
                            for (int i = 1; i < sortedDots.length; i++) {
                                g2.drawLine(renderer.u2x(-10 * owner.Ug_step * (i - 1)), renderer.i2y(sortedDots[i - 1]._Ik), renderer.u2x(-10 * owner.Ug_step * i), renderer.i2y(sortedDots[i]._Ik));
                            }
                        }
                        UpIkDot[] autoDots = null;
                        if (sortedDots.length >= 2) {
                            UpIkDot dotLeft = null, dotRight = null;
                            double dU = 0;
                            if (owner.loadLine.twoDotsMode) {
                                PairD[] ikDotsByGn = new PairD[sortedDots.length];
                                PairD[] uoutDotsByGn = new PairD[sortedDots.length];
                                PairD[] ugDotsByUp = new PairD[sortedDots.length];
                                for (int i = 0; i < sortedDots.length; i++) {
                                    double _Ik = sortedDots[i]._Ik;
                                    // Negative currents are clamped to zero so the interpolated
                                    // load-line points never go below zero current.
                                    if (_Ik < 0)
                                        _Ik = 0;
                                    ikDotsByGn[i] = owner.new PairD(owner.Ug_step * i, _Ik);
                                    uoutDotsByGn[i] = owner.new PairD(owner.Ug_step * i, sortedDots[i]._Up);
                                    ugDotsByUp[i] = owner.new PairD(sortedDots[i]._Up, -owner.Ug_step * i);
                                }
                                // The first left end is stored in loadLine and reused, so later
                                // frames keep the same left anchor instead of re-taking
                                // sortedDots[0].
                                dotLeft = owner.loadLine.first;
                                if (dotLeft == null) {
                                    dotLeft = sortedDots[0];
                                    owner.loadLine.first = dotLeft;
                                }
                                double Ug0 = interpolate(dotLeft._Up, ugDotsByUp);
                                double Ug1 = interpolate(owner.loadLine.center._Up, ugDotsByUp);
                                // Ug0 and Ug1 are grid volts at the left end and at the centre.
                                // With Ug0 = -1 and Ug1 = -3, halfSwing is 2, dU is 4 and
                                // dotRightU is -5, so the right end sits as far past the centre as
                                // the left end sits before it.
                                owner.loadLine.halfSwing = Ug0 - Ug1;
                                dU = 2 * owner.loadLine.halfSwing;
                                double dotRightU = Ug0 - dU;
                                // The tables are keyed by the positive step magnitude Ug_step*i,
                                // so the negative grid voltage is negated before lookup: -5 V is
                                // looked up at 5.
                                dotRight = owner.new UpIkDot(0, 0, interpolate(-dotRightU, uoutDotsByGn), interpolate(-dotRightU, ikDotsByGn));
                                // Built at 0,0 from physical values only; render supplies its
                                // screen position before it is drawn.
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

                                // Seven points: both ends plus five evenly spaced between them.
                                // With dU = 6 each step is 1 grid volt.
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
                                dU = owner.Ug_step * sortedDots.length;
                            }

                            g2.drawLine(dotLeft.x, dotLeft.y, dotRight.x, dotRight.y);
                            int posLeft, yTextPos;
                            g2.drawString("Rload " + twoPlaceDF.format(owner.loadLine.loadRkom) + " kOhm", posLeft = maxWidth - 110, yTextPos = 30);
                            double Uout_Vpp = Math.abs(dotRight._Up - dotLeft._Up);
                            // .3535 is 1/(2*sqrt 2), converting peak-to-peak to RMS: 100 Vpp gives
                            // 35.35 V RMS.
                            g2.drawString("Uout " + onePlaceDF.format(.3535 * Uout_Vpp) + " V RMS", posLeft, yTextPos += 15);
                            if (showDetails) {
                                g2.drawString("     " + onePlaceDF.format(Uout_Vpp) + " Vpp", posLeft, yTextPos += 15);
                            }
                            double Iout_RMS = .3535 * Math.abs(dotLeft._Ik - dotRight._Ik);
                            g2.drawString("Iout " + onePlaceDF.format(Iout_RMS) + " mA RMS", posLeft, yTextPos += 15);
                            // The RMS voltage times the RMS current in mA gives mW: 35.35 V at 10
                            // mA RMS gives 353.5 mW.
                            g2.drawString("Pout " + onePlaceDF.format(.3535 * Uout_Vpp * Iout_RMS) + " mW", posLeft, yTextPos += 15);
                            if (showDetails) {
                                // dU is the grid swing: 2*halfSwing in two-dot mode, otherwise
                                // Ug_step times the number of sorted dots.
                                g2.drawString("Gain " + onePlaceDF.format((dotRight._Up - dotLeft._Up) / dU) + " V", posLeft, yTextPos+=15);
                                g2.drawString("S " + onePlaceDF.format((dotLeft._Ik - dotRight._Ik) / dU) + " ma/V", posLeft, yTextPos+=15);
                            }
                            // Harmonics are computed only when at least five points exist. The
                            // two-dot path always supplies seven.
                            if (autoDots.length >= 5) {
                                Harmonics harmonics = owner.new Harmonics(autoDots);
                                harmonics.draw(g2, posLeft, yTextPos+=15, showDetails);
                            }
                        }
                        g2.setColor(theOldColor);
                    }

                    // The mouse-selected segment is consumed once. The combo box is updated only
                    // when it differs, with a message and focus.
                    if (owner.clickedSegment != null) {
                        if (owner.getSelectedSegement() != owner.clickedSegment) {
                            owner.screenMessage = "Selected " + owner.clickedSegment.name;
                            owner.segmentsCB.setSelectedItem(owner.clickedSegment);
                            owner.segmentsCB.requestFocus();
                        }
                        owner.clickedSegment = null;
                    }
                    if (owner.audioInputStream != null) {
                    }
                    // Draw X/Y coordinate cross
                    if (owner.mouseMoveEvent != null) {
                        g2.setColor(darkDarkGray);
                        g2.drawLine(owner.mouseMoveEvent.getX(), 0, owner.mouseMoveEvent.getX(), maxHeight);
                        g2.drawLine(0, owner.mouseMoveEvent.getY(), maxWidth, owner.mouseMoveEvent.getY());
                        owner.mouseMoveEvent = null;
                    }

                    // Paints the reserved status strip below the plot area.
                    g2.setColor(backgroundColor);
                    g2.fillRect(0, maxHeight, maxWidth, maxHeight - 15);

                    // A screen message replaces the status line for one frame only and is then
                    // cleared.
                    if (owner.screenMessage != null) {
                        g2.setColor(Color.orange);
                        g2.setFont(font14);
                        g2.drawString(owner.screenMessage, 30, maxHeight + 12);
                        owner.screenMessage = null;
                    } else {
                        g2.setColor(Color.green);
                        g2.setFont(font12);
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
                    // An index error partway through leaves the rest of this frame undrawn. It is
                    // printed only in debug mode.
                    if (DEBUG) {
                        System.out.println(e);
                    }
                }
            }
            if (DEBUG) {
                System.out.print(';');
            }
        }}}
