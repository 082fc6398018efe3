/*
 * Ends the whole JVM with status zero when a window is closed.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitOnCloseAdapter
extends WindowAdapter
{
    public void windowClosing(WindowEvent we)
	{
		System.exit(0);
    }
}
