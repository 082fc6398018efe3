import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import javax.swing.JSlider;

public class CurveTracer extends Panel implements ActionListener {
    static boolean DEBUG = false;

    final static DecimalFormat onePlaceDF = new DecimalFormat("0.0");
    final static DecimalFormat twoPlaceDF = new DecimalFormat("0.00");
    final static DecimalFormat threePlaceDF = new DecimalFormat("0.000");

    JSlider xscaleS, y2scaleS;
    JSlider xoffsetS, xoffsetSfine, y2offsetS, y2offsetSfine;

    double fullScaleXmaxV = 500.;
    double fullScaleXminV = -500.;
    double fullScaleYmax_mA = 200.;
    double fullScaleYmin_mA = -200.;

    /**
     * -1 means unset. These are static, so all coordinate lines share them.
     */
    static int ch1ZeroCoordLine = -1, ch2ZeroCoordLine = -1;


    class UpIkDot extends Dot {
        double _Up, _Ik;

        UpIkDot(int x, int y, double Up, double Ik) {
            super(x, y); _Up = Up; _Ik = Ik;
        }

        UpIkDot(double x, double y, double Up, double Ik) {
            this((int)Math.round(x), (int)Math.round(y), Up, Ik);
        }

        void drawSquareUpIk(Graphics g, int radius) {
            super.drawSquare(g, radius);
            g.drawString(onePlaceDF.format(_Up) + "/" + onePlaceDF.format(_Ik), x+radius+3, y-radius-3);
        }

        void render(Renderer rend) {
            // Screen position is recomputed from the stored values, so dots follow scale and
            // offset changes.
            x = rend.u2x(_Up); y = rend.i2y(_Ik);
        }
    }

    class UpIkUgDot extends UpIkDot {
        double _Ug, _Mu, _Rp, _Rk, _Gm;
        String str_Up, str_Ik, str_Ug, str_Mu, str_Rp, str_Rk, str_Gm, str_Pp, str_Prk;

        UpIkUgDot(int x, int y, double Up, double Ik) {
            super(x, y, Up, Ik);
        }

        /**
         * Nulling str_Mu is what makes needRecompute report true.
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
            str_Mu = (Mu > 9.99) ? onePlaceDF.format(Mu) : twoPlaceDF.format(Mu);
        }

        final void set_Ug(double Ug) {
            _Ug = Ug;
            // -0.5 gives "-0.500 V", -5 gives "-5.00 V" and -12.3 gives "-12.3 V".
            str_Ug = (Ug > -10.) ? ((Ug > -1.) ? threePlaceDF.format(Ug) : twoPlaceDF.format(Ug)) + " V"
                    : onePlaceDF.format(Ug) + " V";
        }

        final void set_Rk(double Rk) {
            _Rk = Rk;
            str_Rk = printResistance(Rk);
        }

        final void set_Rp(double Rp) {
            // An out-of-range Rp keeps the previous _Rp but still replaces the text. The row is
            // drawn only once _Rp is positive.
            if(Rp>0.01 && Rp<1000.)  _Rp=Rp;
            str_Rp = printResistance(Rp);
        }

        final void draw(Graphics g, Color col, Font font, int x, int y) {
            g.setColor(col);
            super.drawSquare(g, 3);

            g.setFont(font);
            int yy = y;
            int step = font.getSize()+3;

            int NAME_X=20;
            if(str_Up!=null) drawString(g, str_Up, NAME_X, yy);

            // yy advances even when a row is skipped, so rows keep fixed positions. Only the Rk
            // block adds its two rows conditionally.
            yy+=step;
            if(str_Ik!=null) drawString(g, str_Ik, NAME_X, yy);

            yy+=step;
            // Pp and Prk are cached on first draw and are not refreshed if _Up, _Ik or _Rk change
            // later. Example: 250 V at 40 mA gives "10.0 W".
            if(str_Pp==null) str_Pp = onePlaceDF.format(_Up*_Ik/1000.)+" W";
            drawString(g, "Pp "+str_Pp, NAME_X, yy);

            yy+=step;
            if(str_Ug!=null) drawString(g, "Ug "+str_Ug, NAME_X, yy);

            yy+=step;
            if(str_Rk!=null) {
                drawString(g, "Rk "+str_Rk, NAME_X, yy);
                yy+=step;
                if(str_Prk==null) str_Prk = ""+(int)Math.round(_Rk*_Rk*_Ik)+" mW";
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
            // Erases the old text first, assuming about 7 px per character and a box from 10 px
            // above the baseline to 3 px below it.
            g.clearRect(x, y-10, 7*str.length(), 13);
            g.drawString(str, x, y);
        }
    }


    class PairD implements Comparable {
        double x, y;

        PairD(double x, double y) {
            this.x=x; this.y=y;
        }

        void draw(Graphics g, int radius) {
            g.drawOval((int) Math.round(x-radius), (int) Math.round(y-radius), 2*radius, 2*radius);
        }

        void drawSquare(Graphics g, int radius) {
            g.drawRect((int)Math.round(x-radius), (int)Math.round(y-radius), 2*radius, 2*radius);
        }

        void draw(Graphics g) {
            draw(g, 3);
        }

        /**
         * The difference is truncated to int, so points whose x differ by less than 1 compare as
         * equal.
         */
        public int compareTo(Object o) { return (int)(this.x - ((PairD)o).x); }

        public String toString() {
            return "<PairD x=" + x + " y=" + y + " >";
        }
    }


    class TripleD extends PairD {
        double z;

        TripleD(double x, double y, double z) {
            super(x, y); this.z=z;
        }

        void draw(Graphics g, DecimalFormat df) {
            g.drawOval((int) Math.round(x - 1), (int) Math.round(y - 1), 2, 2);
            g.drawString(df.format(z), (int)Math.round(x + 2), (int)Math.round(y + 2));
        }

        void draw(Graphics g) {
            draw(g, threePlaceDF);
        }

        public String toString() {
            return "<PairD x=" + x + " y=" + y + " z=" + z + " >";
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
            // Spans ±10 px horizontally. The screen Y grows downward, so a positive z draws the
            // line falling to the right.
            g.drawLine((int)Math.round(x-ax), (int)Math.round(y-ax*z), (int)Math.round(x+ax), (int)Math.round(y+ax*z));
        }

    }


    class Renderer {
        // compute for axis X:
        double x_rangePCM = xscaleS.getValue();
        double x_halfRangePCM = 0.5*x_rangePCM;
        double x_offsetPCM = (double)xoffsetS.getValue() + xoffsetSfine.getValue();
        int w, h; // width & height of screen 

        /**
         * Slider values are in 1/65536 of full scale. With ±500 V and xscaleS 32768, x_range is
         * 500 V, and with offset 0 x_minVisible is 1000*(-16384)/65536 = -250 V, so -250..250 V is
         * visible.
         */
        double xScalePCM = x_rangePCM/65536.;
        double x_minVisiblePCM = x_offsetPCM - x_halfRangePCM;
        double x_fullRange = fullScaleXmaxV - fullScaleXminV;
        double x_median = 0.5*(fullScaleXmaxV + fullScaleXminV);

        double x_range = x_fullRange * xScalePCM;
        double x_minVisible = x_median + x_fullRange * x_minVisiblePCM/65536.;

        double y_rangePCM = y2scaleS.getValue();
        double y_halfRangePCM = 0.5*y_rangePCM;
        double yScalePCM = y_rangePCM/65536.;
        double y_offsetPCM = (double)y2offsetS.getValue()+ y2offsetSfine.getValue();
        double y_minVisiblePCM = y_offsetPCM - y_halfRangePCM;
        double y_fullRange = fullScaleYmax_mA - fullScaleYmin_mA;
        double y_median =  0.5*(fullScaleYmax_mA + fullScaleYmin_mA);

        double y_range = y_fullRange * yScalePCM;
        double y_minVisible = y_median + y_fullRange * y_minVisiblePCM/65536.;


        Renderer(int width, int height) { h = height; w = width; }

        int u2x(double U) {
            return (int) Math.round(w * (U - x_minVisible)/x_range);
        }

        int i2y(double I) {
            // Y is inverted. y_minVisible maps to h and y_minVisible+y_range maps to 0.
            return (int) Math.round(h - h * (I - y_minVisible)/y_range); // Y max at the top of the screen
        }

        double x2u(double x) {
            double dx = x/w * x_range;
            return x_minVisible + dx;
        }

        double y2i(double y) {
            double dy = (h-y)/h * y_range;
            return y_minVisible + dy;
        }

        double s2u(int currentSample) {
            // The result is measured from the visible minimum. Neither the median nor x_minVisible
            // is added.
            return x_fullRange * (((double)currentSample) - x_minVisiblePCM) / 65536.;
        }

        double s2i(int currentSample) {
            return y_fullRange * (((double)currentSample) - y_minVisiblePCM) / 65536.;
        }

        /**
         * With volts on X and mA on Y, R is in V/mA (kΩ). The result is a slope in pixels for
         * UpIkRp. A smaller R gives a steeper line.
         */
        double resistanceToSlope(double R) {
            return (((double)h)/((double)w)) * x_range/y_range/R;
        }
    }


    class Harmonics {
        double _I, _Po, _H2, _H3, _H4, _H5, _H6;
        int success=0;

        /**
         * Fewer than 5 points leaves success 0 and nothing is drawn. Seven or more use only the
         * first seven points and give H2..H5. Five or six use the five-point method. A zero
         * denominator yields Infinity or NaN, not an exception.
         */
        Harmonics(UpIkDot[] ud) {
            if(ud==null||ud.length<5) return;
            if(ud.length>=7) {
                double DIV = 167d*ud[0]._Ik + 252*ud[1]._Ik - 45*ud[2]._Ik + 45*ud[4]._Ik - 253*ud[5]._Ik - 167*ud[6]._Ik;

                _I = DIV/905.02;

                _H2 = 25 * (559*ud[0]._Ik + 486*ud[1]._Ik - 1215*ud[2]._Ik + 340*ud[3]._Ik - 1215*ud[4]._Ik + 486*ud[5]._Ik + 559*ud[6]._Ik) /DIV;
                _H3 = 250 *(45*ud[0]._Ik - 36*ud[1]._Ik - 63*ud[2]._Ik + 63*ud[4]._Ik + 36*ud[5]._Ik - 45*ud[6]._Ik) /DIV;
                _H4 = 450 * (17*ud[0]._Ik - 42*ud[1]._Ik + 15*ud[2]._Ik + 20*ud[3]._Ik + 15*ud[4]._Ik - 42*ud[5]._Ik + 17*ud[6]._Ik)/DIV;
                _H5 = 4050 * (ud[0]._Ik - 4*ud[1]._Ik + 5*ud[2]._Ik - 5*ud[4]._Ik + 4*ud[5]._Ik - 1*ud[6]._Ik) /DIV;

                // Percentages are shown as magnitudes. In DEBUG mode the sign is kept.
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
                _H2 = 300* (ud[0]._Ik - 2*ud[2]._Ik + ud[4]._Ik)/(4*(ud[0]._Ik + ud[1]._Ik - ud[3]._Ik - ud[4]._Ik));
                _H3 = 100* (ud[0]._Ik - 2*ud[1]._Ik + 2*ud[3]._Ik - ud[4]._Ik)/(2*(ud[0]._Ik + ud[1]._Ik - ud[3]._Ik - ud[4]._Ik));
                _H4 = 100* (ud[0]._Ik - 4*ud[1]._Ik + 6*ud[2]._Ik - 4*ud[3]._Ik + ud[4]._Ik)/(4*(ud[0]._Ik + ud[1]._Ik - ud[3]._Ik - ud[4]._Ik));

                success=4;
            }
        }

        final void draw(Graphics g, int x, int y, boolean displayIo) {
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
            // The I_0 row stays below the H5 row even when H5 is not drawn.
            y += 15;
            if(displayIo)  g.drawString("I_0 "+twoPlaceDF.format(_I)+" mA", x, y);
            y += 15;
        }
    }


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

    class CoordinateLineV extends CoordinateLine {

        CoordinateLineV(String mark_s, int tick, int x, int y1, int y2) {
            super(mark_s, tick, x, y1, x, y2);
        }

        CoordinateLineV(String mark_s, int tick, int x, int y1, int y2, int mark_x, int mark_y) {
            super(mark_s, tick, x, y1, x, y2, mark_x, mark_y);
        }

        void draw(Graphics g) {
            g.drawLine(x1, y1, x2, y2);
            // When ch2ZeroCoordLine is set (positive), all vertical labels share that row.
            // Otherwise each label sits at y2.
            g.drawString(mark, x1 + mark_x, (ch2ZeroCoordLine>0)? ch2ZeroCoordLine : y2);
        }
    }

    class CoordinateLineH extends CoordinateLine {
        final static int FONT_12FIX_WIDTH = 8;
        int markOffset;

        CoordinateLineH(String mark_s, int tick, int x1, int x2, int y) {
            super(mark_s, tick, x1, y, x2, y);
            markOffset = mark.length()*FONT_12FIX_WIDTH;
        }

        CoordinateLineH(String mark_s, int tick, int x1, int x2, int y, int mark_x, int mark_y) {
            super(mark_s, tick, x1, y, x2, y, mark_x, mark_y);
            markOffset = mark.length()*FONT_12FIX_WIDTH;
        }

        void draw(Graphics g) {
            g.drawLine(x1, y1, x2, y2);
            // When ch1ZeroCoordLine is wider than the label, the label is right-aligned to end at
            // that column. markOffset assumes 8 px per character, so "100" takes 24 px.
            g.drawString(mark, (ch1ZeroCoordLine>markOffset)? ch1ZeroCoordLine-markOffset : x1+mark_x, y1+mark_y);
        }
    }

    class CoordinateLineHAxis extends CoordinateLineH {

        /**
         * The label becomes "0" because the tick is appended. It is drawn only while
         * ch1ZeroCoordLine is not positive.
         */
        CoordinateLineHAxis(int x1, int x2, int y) { super("", 0, x1, x2, y); }

        CoordinateLineHAxis(int x1, int x2, int y, int mark_x, int mark_y) { super("", 0, x1, x2, y, mark_x, mark_y); }

        void draw(Graphics g) {
            g.drawLine(x1, y1, x2, y2);
            if(ch1ZeroCoordLine>0) return;

            g.drawString(mark, (ch1ZeroCoordLine>markOffset)? ch1ZeroCoordLine-markOffset : x1+mark_x, y1+mark_y);
        }
    }

}
