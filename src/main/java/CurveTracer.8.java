import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import javax.swing.JPanel;

public class CurveTracer extends Panel implements ActionListener {

  CurvesGraph displayScreen;

  class UpIkDot extends Dot {
    double _Up;
  	double _Ik;

    UpIkDot(int xPos, int yPos, double up, double ik) {
      super(xPos,yPos);
      _Up=up; _Ik=ik;
    }

    UpIkDot(double xPos, double yPos, double up, double ik) {
      // Rounds to the nearest pixel.
      this((int)Math.round(xPos),(int)Math.round(yPos),up,ik);
    }

    void drawSquareUpIk(Graphics graphics, int size) {
      drawSquare(graphics,size);
      graphics.drawString(onePlaceDF.format(_Up)+"/"+onePlaceDF.format(_Ik), x+size+3, y-size-3);
    }

    /**
     * Pixel position is recomputed from _Up and _Ik, so those values, not x and y, define where
     * the dot sits.
     */
    void render(Renderer renderer) {
      x=renderer.u2x(_Up);
      y=renderer.i2y(_Ik);
    }
  }

  class CurvesGraph extends JPanel implements Runnable, MouseListener, MouseMotionListener {

    private Thread thread;
    private final CurveTracer owner = CurveTracer.this;

    public void start() {
      thread=new Thread(this); thread.setName("CurvesGraph"); thread.start();
      owner.seconds=0.0;
    }

    public void stop() {
      // Interrupting wakes run() from its sleep, so it sees the null thread and exits.
      if (thread != null) {
	thread.interrupt();
      }
      thread = null;
    }

    /**
     * Polls the capture line about every 100 ms and turns its position into seconds. For example,
     * 2,500,000 µs becomes 2500 ms and then 2.5 s. The loop ends once stop() clears thread, and
     * seconds is reset to 0 on exit.
     */
    public void run() {
      owner.seconds=0.0;
      while (thread != null) {
        if (owner.capture.line!=null && owner.capture.line.isActive()) {
          long millis=owner.capture.line.getMicrosecondPosition()/1000L;
          owner.seconds=millis/1000.0;
        }
        System.out.println("-- seconds: "+owner.seconds);
        try {
          Thread.sleep(100);
        } catch (Exception e) {
          break;
        }
        repaintGraph();
        // wait while the capture line is paused
        while (owner.capture.line!=null && !owner.capture.line.isActive()) try {
          Thread.sleep(10);
        } catch (Exception ignored) {break;}
      }
      owner.seconds=0.0;
      repaintGraph();
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    boolean detectLockLockedDot(UpIkDot lockedDot, int px, int py, int radius) {
        if (lockedDot!=null) if (distanceSquared(px, py, lockedDot.x, lockedDot.y) < radius) {
          owner.lockedDot=lockedDot; return true;
        }
      return false;
    }

// ..........................................................  MouseListener stuff
    public void mousePressed(MouseEvent event) {
        int x = event.getX(), y = event.getY();
        // click_dot is tried before loadLine.first, so it wins when both dots are near. If neither
        // is hit, the press starts a selection rectangle.
        if (!detectLockLockedDot(owner.click_dot,x,y,16)) if (!detectLockLockedDot(owner.loadLine.first,x,y,16)) {
          owner.X_START = x; owner.Y_START = y;
        }
    }

    public void mouseDragged(MouseEvent event) {
        owner.DRAG_ON = true;
        int x = event.getX(), y = event.getY();
        if (owner.lockedDot!=null) {
            if (owner.lockedDot==owner.click_dot) {
              owner.click_x=x; owner.click_y=y; owner.click_dot.clear();
            } else if (owner.lockedDot==owner.loadLine.first) {
                owner.loadLine.moveFirstTo(x,y);
            }
            owner.displayScreen.repaintGraphAfterMouseClick();
        } else {
            // While dragging, the sizes may be negative. They are only normalized on release.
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
            // This puts START at the smaller coordinate and END at the larger on each axis.
            if (owner.X_START < x) owner.X_END = x; else { owner.X_END = owner.X_START; owner.X_START = x; }
            if (owner.Y_START < y) owner.Y_END = y; else { owner.Y_END = owner.Y_START; owner.Y_START = y; }
            owner.X_SIZE = owner.X_END - owner.X_START;
            owner.Y_SIZE = owner.Y_END - owner.Y_START;
            // A selection under 3 px on either axis is discarded, and its corners are reset to -1.
            if (owner.X_SIZE < 3 || owner.Y_SIZE < 3) {
              owner.X_START = owner.X_END = owner.Y_START = owner.Y_END = -1;
              return;
            }
            owner.justRelesed = true;
            owner.displayScreen.repaint();
          }
        owner.DRAG_ON = false;
    }

// ..........................................................  MouseMotionListener stuff
    public void mouseMoved(MouseEvent mouseMoveEvent) {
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
      owner.click_x=event.getX(); owner.click_y=event.getY();
      owner.displayScreen.repaintGraphAfterMouseClick();
    }
  }

  int X_START=-1;
  int Y_START, X_END, Y_END, X_SIZE, Y_SIZE;
  boolean DRAG_ON=false;
  UpIkDot lockedDot=null;
  boolean justRelesed=false;
  int click_x=-1, click_y=-1;
  Segment clickedSegment;
  MouseEvent mouseMoveEvent;

  void usage() {
    System.out.println(" CurveTracer line options: ");
    System.out.println("    -help   print this usage note ");
    System.out.println("    -Up     tester's plate voltage amplitude, V.  default: 300.");
    System.out.println("    -load   tester's plate load resistor, kOhm.   default: 0.");
    System.out.println("    -file   output file name,                     default: none");
    System.out.println("    -freq   input signal frequency, Hz.           default: 60.");
    System.out.println("    -cycles how many cycles to remember.          default: 12.");
    System.out.println("    -skip   how many mS to skip before recording. default: 10.");
    System.out.println("    -invert Ch2 should be inverted? true, false.  default: true.");
  }
}
