import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import javax.swing.SwingUtilities;

public class CurveTracer extends Panel implements ActionListener {
	Frame frame;
	File signalFile;
	String signalFileName;

	static int BASE_FREQUENCY = 60;
	static int CYCLES = 12;
	static int SAMPLE_LENGTH = CYCLES * CurveTracer.RATE / BASE_FREQUENCY;
	static int DISCARD_INITIAL_SAMPLES_LENGTH = (CurveTracer.RATE/100); //ignore 10ms
	static boolean INVERTED_CURRENT = true;

	double ampl_Bplus_V = 300;
	double loadR_kOhm = 0; //no load

	void readOptions(String[] args) {
	int ind=0;
		try {
			while (ind < args.length) {
				String opt = args[ind].toLowerCase();
				if (opt.equals("-load")) 
					loadR_kOhm= Float.parseFloat(args[++ind]);
				else if (opt.equals("-bplus"))
					ampl_Bplus_V= Float.parseFloat(args[++ind]);
				else if (opt.equals("-file"))
					signalFile = new File(signalFileName = args[++ind]);
				else if (opt.equals("-freq")) {
					BASE_FREQUENCY = Integer.parseInt(args[++ind]);
					// SAMPLE_LENGTH is derived, so it is recomputed whenever a factor changes, and
					// -freq and -cycles may come in either order. With 12 cycles at 60 Hz this
					// gives 12 * 44100 / 60 = 8820 samples.
					SAMPLE_LENGTH = CYCLES * 44100 / BASE_FREQUENCY;
				}
				else if (opt.equals("-cycles")) {
					CYCLES = Integer.parseInt(args[++ind]);
					SAMPLE_LENGTH = CYCLES * 44100 / BASE_FREQUENCY;
				}
				else if (opt.equals("-skip")) {
					// Milliseconds become samples, rounded: -skip 10 gives 441.
					DISCARD_INITIAL_SAMPLES_LENGTH = Math.round(44100.0f * Integer.parseInt(args[++ind])/1000.0f);
				}
				else if (opt.equals("-invert"))
					INVERTED_CURRENT = args[++ind].toLowerCase().equals("true");
				else {
					 usage();
					 System.exit(0);
				}
				// Options with a value have already moved ind onto that value with ++ind.
				ind++;
			}
		}
		catch(Exception e) {
			// an option given last without its value leaves ind past the end
			System.out.println("bad option "+args[Math.min(ind, args.length - 1)]);
		}
	}
	public static void main(String s[]) {
		CurveTracer panel = new CurveTracer(s);
		Frame f = new Frame("AC/PC Curve Tracer");
		f.add("Center", panel);
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		f.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int width = 820;
		int height = 520;
		f.setLocation(screenSize.width/2 - width/2, screenSize.height/2 - height/2);
		f.setSize(width, height);
		f.show();
		panel.frame = f;
	}

static class HeavyWorker {
  private static class ThreadVar {
    private Thread thread;
    ThreadVar(Thread t) { thread = t; }
    synchronized Thread get() { return thread; }
    synchronized void clear() { thread = null; }
  }
  public void performTask() { System.out.println("-- performTask called on "+this); }
  public void finished() { }
  /**
   * Clearing makes a later start() do nothing.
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
        // If performTask throws, the thread is still cleared but finished() is never queued. It
        // only runs, on the Swing event thread, after a normal return.
        try { performTask();
        } finally { threadVar.clear(); }
        SwingUtilities.invokeLater(doFinished);
      }
    };
    Thread t = new Thread(doConstruct);
    threadVar = new ThreadVar(t);
  }
  public void start() {
    Thread t = threadVar.get();
    if (t != null) t.start();
  }
}
}
