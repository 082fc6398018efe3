import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.JPanel;

public class CurveTracer extends Panel
                         implements ActionListener
{
    Renderer renderer;
    static Color darkDarkYellow = darkYellow.darker();

    class UpIkDot extends Dot {

	double _Up, _Ik;

	UpIkDot(int x, int y, double Up, double Ik) {
		super(x, y);	_Up = Up;	_Ik = Ik;
	}

	UpIkDot(double xd, double yd, double Up, double Ik) {
		this((int)Math.round(xd), (int)Math.round(yd), Up, Ik);
	}

	void drawSquareUpIk(Graphics g, int d) {
		drawSquare(g, d);
		g.drawString(onePlaceDF.format(_Up) + "/" + onePlaceDF.format(_Ik),
			x + d + 3, y - d - 3); 
	}
	/**
	 * This recomputes the screen position from the stored values, so the dot follows any change of
	 * scale.
	 */
	void render(Renderer renderer) {
		x = renderer.u2x(_Up);
		y = renderer.i2y(_Ik);
	}
   }

    class PairD implements Comparable {

	double x, y;

	PairD(double x, double y) {
		this.x = x; this.y = y;
	}

	void draw(Graphics g, int r) {
		g.drawOval((int)Math.round(x - r), (int)Math.round(y - r),
		          2*r, 2*r);
	}

	void drawSquare(Graphics g, int d) {
		g.drawRect((int)Math.round(x - d), (int)Math.round(y - d),
		          2*d, 2*d);
		          
	}

	void draw(Graphics g) {
		draw(g, 3);
	}

	/**
	 * The difference is truncated to int, so x values less than 1 apart compare as equal.
	 */
	public int compareTo(Object o) {
		PairD pairDfoo = (PairD)o;
		return (int)(x - pairDfoo.x);
	}

	public String toString() {
		return "<PairD" + " x=" + x + " y=" + y + " >";
	}
    }

    class TripleD extends PairD {

	double z;

	TripleD(double x, double y, double z) {
		super(x, y);	this.z = z;
	}

	void draw(Graphics g, DecimalFormat decimalFormat) {
		g.drawOval((int)Math.round(x - 1), (int)Math.round(y - 1),
		          2, 2);
		g.drawString(decimalFormat.format(z), (int)Math.round(x + 2), (int)Math.round(y + 2));
	}

	void draw(Graphics g) {
		draw(g, threePlaceDF);
	}

	public String toString() {
		return "<PairD" + " x=" + x + " y=" + y + " z=" + z + " >";
	}
    }

    class CoordinateLineV extends CoordinateLine {

	CoordinateLineV(String mark, int value, int x, int y1, int y2) {
		super(mark, value, x, y1, x, y2);	
	}	

	CoordinateLineV(String mark, int value, int x, int y1, int y2, int dx, int dy) {
		super(mark, value, x, y1, x, y2, dx, dy);	
	}	

	void draw(Graphics g) {
		g.drawLine(x1, y1, x2, y2);
		g.drawString(mark, x1 + mark_x,
		                   ch2ZeroCoordLine > 0 ? ch2ZeroCoordLine : y2);
	}
    }

    class CoordinateLineH extends CoordinateLine {

	static final int FONT_12FIX_WIDTH = 8;
	/**
	 * The label width is computed once, at construction, at 8 px per character. Example: "20"
	 * gives 16.
	 */
	int markOffset = mark.length() * FONT_12FIX_WIDTH;

	CoordinateLineH(String mark, int value, int x1, int x2, int y) {
		super(mark, value, x1, y, x2, y);
	}

	CoordinateLineH(String mark, int value, int x1, int x2, int y, int dx, int dy) {
		super(mark, value, x1, y, x2, y, dx, dy);
	}

	void draw(Graphics g) {
		g.drawLine(x1, y1, x2, y2);
		g.drawString(mark, (ch1ZeroCoordLine > markOffset)
		                          ? ch1ZeroCoordLine - markOffset
		                          : x1 + mark_x,
		                   y1 + mark_y);
	}

    }

    class CoordinateLineHAxis extends CoordinateLineH {

	CoordinateLineHAxis(int x1, int x2, int y) {
		super("", 0, x1, x2, y);
	}

	CoordinateLineHAxis(int x1, int x2, int y, int dx, int dy) {
		super("", 0, x1, x2, y, dx, dy);
	}

	void draw(Graphics g) {
		g.drawLine(x1, y1, x2, y2);
		// The axis label is drawn only when there is no vertical zero line to put it beside.
		if (ch1ZeroCoordLine > 0) {
			return;
		}
		g.drawString(mark, (ch1ZeroCoordLine > markOffset)
		                          ? ch1ZeroCoordLine - markOffset
		                          : x1 + mark_x,
		                   y1 + mark_y);
	}

    }

    ArrayList coordinates = new ArrayList(20);
    int ticksStepX, ticksStepY;

    /**
     * These are shared by all instances. -1 means no zero line has been placed.
     */
    static int ch1ZeroCoordLine=-1, ch2ZeroCoordLine=-1;
	
    boolean sweepModeXY = false;

    static class CurvesGraph extends JPanel
                             implements Runnable, MouseListener, MouseMotionListener {

	private Font font12fix;
	private final CurveTracer tracer;

	/**
	 * Adds the interpolated y at each index strictly between i1s and i1x and bumps its count, so
	 * the caller can divide sum by count. Example: i1s=2, y1s=10, i1x=5, y1c=16 gives dy=2 and
	 * adds 12 at index 3 and 14 at index 4. Equal indices add nothing.
	 */
	private final void interpolateIntervalWithWeightAveraging(double[] dd,  // sum
	                                                    int[] ii,  // count for weights
 	                                                    int i1x, double y1c,
	                                                    int i1s, int y1s) {
		if (i1x > i1s) {
			int wd = i1x - i1s;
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
		String info = tracer.textInfoTA.getText();
		if (info.length() > 0) {
			g.setColor(Color.lightGray);
			g.drawRect(10, 30, 50, 50);
			g.drawString(info, 12, 36);
		}
	}

	/**
	 * The coordinate lines are cached. They are rebuilt only when the list is empty, so it must be
	 * cleared after any scale or offset change. The zero-line positions are reset first so old
	 * ones don't position the new labels.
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

	void computeCoordinatesXY(int dispWidth, int dispHeight, Renderer renderer) {
		computeAxis(renderer.y_rangePCM, renderer.y_offsetPCM,
			tracer.fullScaleYmin_mA, tracer.fullScaleYmax_mA, tracer.calibrZeroY, dispWidth, dispHeight,
			true, "", 1, 12);
		computeAxis(renderer.x_rangePCM, renderer.x_offsetPCM,
			tracer.fullScaleXminV,   tracer.fullScaleXmaxV,   tracer.calibrZeroX, dispWidth, dispHeight,
			false, "", 1, 12);
	}

	void computeCoordinatesTimeSweep(int dispWidth, int dispHeight, Renderer renderer) {
		if (tracer.showCh2) {
			computeAxis(renderer.y_rangePCM, renderer.y_offsetPCM,
				tracer.fullScaleYmin_mA, tracer.fullScaleYmax_mA, tracer.calibrZeroY, dispWidth, dispHeight,
				true, "", 1, 12);
		}
		if (tracer.showCh1) {
			computeAxis(tracer.y1scaleS.getValue(), tracer.y1offsetS.getValue() + tracer.xoffsetSfine.getValue(),
				tracer.fullScaleXminV, tracer.fullScaleXmaxV, tracer.calibrZeroX, dispHeight, dispWidth,
				true, "   ", dispWidth - 35, 12);
		}
		computeTimeAxis(dispHeight, dispWidth);
	}

	void computeAxis(double u_range, double u_offset, double fs_minV, double fs_maxV,
	                 int zeroCoordPXL, int dispWidth, int dispHeight,
	                 boolean markersV, String mark0, int mark_x, int mark_y) {
		// Range and offset are in 1/65536 of full scale. Example: full scale 0 to 200 with range
		// 32768 gives fs_vSpan 100 and a tick step of 10. Spans above 600 use a step of 100.
		double u_pcm = u_range / 65536;
		double fs_uSpan = fs_maxV - fs_minV;
		double fs_uSpan2 = (fs_maxV + fs_minV) / 2;
		double fs_vSpan = fs_uSpan * u_pcm;
		int coordstep = 100;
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
		double y_min = fs_uSpan2 + fs_uSpan * (u_offset - 0.5 * u_range)/65536;
		double y_max = fs_uSpan2 + fs_uSpan * (u_offset + 0.5 * u_range) / 65536;
		/*  vertical axis Y: */
		if (markersV) {
			tracer.ticksStepY = coordstep;  // markersV
			int d = dispWidth;
			// The first tick is the step multiple nearest y_min and may lie off screen, so
			// off-screen ticks before the visible ones are skipped. pz falls as t rises here, so
			// pz < 0 ends the loop.
			for (int t = coordstep * (int)Math.round(y_min/coordstep); t <= y_max; t += coordstep) {
				int pz = (int)Math.round(dispHeight - dispHeight * (t-y_min) / fs_vSpan);
				if (pz > dispHeight) {
					continue;
				} else if (pz < 0) {
						break;
					} else {
						// The label goes 12 px below the zero line, but only when it still fits
						// above the bottom edge.
						if (tracer.sweepModeXY && t == 0 && pz < dispHeight - 12) {  // 12 pix: height of the font
							ch2ZeroCoordLine = pz + 12;
						}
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
			// pz rises with t here, so ticks left of 0 are skipped and the first one past
			// dispWidth ends the loop.
			for (int t = coordstep * (int)Math.round(y_min/coordstep); t <= y_max; t += coordstep) {
				int pz = (int)Math.round(dispWidth * (t-y_min) / fs_vSpan);
				if (pz < 0) {
					continue;
				} else if (pz > dispWidth) {
						break;
					} else {
						if (tracer.sweepModeXY && t == 0) {
							ch1ZeroCoordLine = pz;
						}
						tracer.coordinates.add(tracer.new CoordinateLineV(mark0, t, pz, 0, d));
					  }
			}
		  }
	}

	void computeTimeAxis(int dispWidth, int dispHeight) {
		// This gives about ten ticks per sweep and never a step of 0. Example: a 5 ms sweep gives
		// a step of 1.
		int coordstep = Math.max(1, tracer.sweepTime_mS / 10);
		// Example: a slider value of 44100 gives y_min = 1000.
		double y_min = 1000d * tracer.timeOffsetS.getValue() / 44100;
		double y_max = y_min + tracer.sweepTime_mS;
		double fs_vSpan = y_max - y_min;
		/*  horizontal (time) axis X: */
		int d = dispHeight;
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
				    	g.drawLine(a, b, a1, b1);
				} else {
					// A previous y of -32768 switches drawing to gray. The next break that is not
					// this marker restores the saved color.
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
			// Dots with x of 0 or less are not drawn.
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
		double xk = (tracer.fullScaleXmaxV - tracer.fullScaleXminV) * xscale / 65536;
		double yk = (tracer.fullScaleYmax_mA - tracer.fullScaleYmin_mA) * yscale / 65536;
		double dd = xk / deltaU;
		PairD[] pd = new PairD[tracer.intersections.size()];
		for (int t = 0, n = pd.length; t < n; t++) {
			TripleD td = (TripleD)tracer.intersections.get(t);
			// A z of 0 gives an infinite Rp.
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
			n = 1;
		}
		// With fewer than two intersections the result is empty. Each entry sits at the midpoint
		// of two neighbours, with y as their u difference over deltaUa_mA.
		PairD[] pd = new PairD[n - 1];
		for (int t = 0; t < n; t++) {
			ddPF = (PairD)tracer.intersections.get(t);
			u =  tracer.renderer.x2u(ddPF.x);
			if (t > 0) {
				// midpoint between neighbouring intersections
				double xarg = (ddPF.x + xPrev) / 2;
				pd[t-1] = tracer.new PairD(xarg, (u - ux) / deltaUa_mA);
			}
			ux = u;
			xPrev = ddPF.x;
		}
		Arrays.sort(pd);
		return pd;
	}

	UpIkDot[] computeSortUpIkPairs(ArrayList vv, double Up_maxCalcV, int dispWidth, int dispHeight) {
		if (tracer.renderer == null) {
			// The renderer is created here only for the x2u and y2i conversions.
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
	 * pd must be sorted by x. Outside the range it extrapolates from the first or last two points.
	 * One point gives a constant and an empty array gives NaN.
	 */
	double interpolate(double xd, PairD[] pd) {
		int i = 0;
		PairD pair1 = null, pair2 = null;
		if (pd.length > 1) {
			if (xd < pd[0].x) {
				pair1 = pd[i]; pair2 = pd[i + 1];
			} else if (xd > pd[pd.length - 1].x) {
					i = pd.length - 2;
					pair1 = pd[i]; pair2 = pd[i + 1];
				} else {
				    // xd >= pd[0].x here and an exact match returns at once, so t is at least 1
				    // when xd < pd[t].x and pd[t - 1] exists.
				    for (int t = 0; t < pd.length; t++) {
					if (xd == pd[t].x) {
						return pd[t].y;
					} else if (xd < pd[t].x) {
						pair1 = pd[t - 1]; pair2 = pd[t];
						i = t - 1;
						break;
					}
				}
			}
			// ki counts the points from pd[i] to the end. The cubic branch needs pd[i-1] to
			// pd[i+2], so i >= 1 and ki >= 3; the quartic term also needs pd[i-2] and pd[i+3].
			// Near either end it falls back to linear.
			int ki = pd.length - i;
			if (i >= 1 && ki >= 3) {
				/*	Newton interpolation algorithm:	*/
				/*  long-distance:  */
				double U = (xd - pd[i].x) / (pd[i + 1].x - pd[i].x);
				double dy112 = pair1.y - pd[i-1].y;
				double dy12  = pair2.y - pair1.y;
				double dy121 = pd[i+2].y - pair2.y;
				double ddy2_1  = dy12 - dy112;
				double ddy2_12 = dy121 - dy12;
				double ddy3    = ddy2_12 - ddy2_1;
				double y_i =
					pair1.y
					 +   U * dy12
					 + 0.25 * U * (U-1) * (ddy2_1 + ddy2_12)
					 + U * (U-1) * (U-0.5) * ddy3 / 6;
				/*  extra long-distance: */
				if (i >= 2 && ki >= 4) {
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
				return pd[0].y;
		}
		return Double.NaN;
	}

	final double distanceSquared(double x1, double y1, double x2, double y2) {
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}

	/**
	 * Example: through (0,0) and (2,4) with y0=2, a=2 and the result is 1. Equal y values make a
	 * zero.
	 */
	final double xCrossOfLine2DotsLineHoriz(double x1, double y1, double x2, double y2, double y0) {
		double a = (y2 - y1) / (x2 - x1);
		return (y0 - y1 + a*x1) / a;
	}

	/**
	 * The second point is taken one x unit after the first. Example: x1=3, y1=1, y2=3, y0=2 gives
	 * 3.5.
	 */
	final double xCrossOfLine1x2yLineHoriz(double x1, double y1, double y2, double y0) {
		double a = y2 - y1;
		return (y0 - y1 + a*x1) / a;
	}

	final double xCrossOfLine2DotsLineDotSlope(double x1, double y1, double x2, double y2, double x0, double y0, double tga_deg) {
		double t0x = tga_deg * x0;
		// When an endpoint lies exactly on the sloped line it is returned as is, without the
		// division.
		if (y1 - tga_deg * x1 == y0 - t0x) {
			return x1;
		} else if (y2 - tga_deg * x2 == y0 - t0x) {
				return x2;
			} else {
				double a = (y2 - y1) / (x2 - x1);
				return (y0 - y1 + a*x1 - t0x) / (a - tga_deg);
			  }
	}

    }
}
