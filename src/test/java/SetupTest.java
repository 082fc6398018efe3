/*
 * Checks the rig-parameter dialog and the PCM format controls through the panel. It also checks
 * the comma-separated key = value text that the panel and a load line read back with
 * setAttributes. Values are entered by firing action events on the event thread, and each test
 * gets its own tracer, closed afterwards.
 */
import static org.junit.Assert.*;

import javax.sound.sampled.AudioFormat;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rig parameters and PCM format, with the settings text both rest on. */
public class SetupTest {
    CurveTracer tracer;

    @Before public void start() throws Exception { tracer = Gui.start(); }

    @After public void closeFrames() { Gui.close(tracer); }

    /**
     * postActionEvent fires the field's action listeners as pressing Enter would, so the new text
     * gets applied.
     */
    void enter(JTextField field, String text) throws Exception {
        Gui.onEdt(() -> {
            field.setText(text);
            field.postActionEvent();
        });
    }

    @Test public void uirOpensSetupWhoseFieldsApplyOnEnter() throws Exception {
        Gui.click(tracer, "U,I,R");
        assertTrue(tracer.rigParamsDialogF.isVisible());
        assertEquals("300.0", tracer.amplitudeAC_F.getText());
        enter(tracer.amplitudeAC_F, "250");
        enter(tracer.loadR_kOhm_F, "4.7");
        enter(tracer.Ug_step_F, "2");
        assertEquals(250, tracer.ampl_Bplus_V, 0);
        assertEquals(4.7, tracer.loadR_kOhm, 1e-6);
        assertEquals(2, tracer.Ug_step, 0);
        // Text that is not a number leaves the last applied value, 250, in place.
        enter(tracer.amplitudeAC_F, "lots");
        assertEquals(250, tracer.ampl_Bplus_V, 0);
    }

    @Test public void pcmDashChoosesTheFormat() throws Exception {
        Gui.click(tracer, "PCM dash");
        assertTrue(tracer.formatControlsF.isVisible());
        assertEquals(new AudioFormat(44100, 16, 2, true, true).toString(), tracer.formatControls.getFormat().toString());
        Gui.click(tracer.formatControls, "8000");
        Gui.click(tracer.formatControls, "mono");
        Gui.click(tracer.formatControls, "little endian");
        Gui.click(tracer.formatControls, "unsigned");
        // The frame size follows from 16 bits times 1 channel, which is 2 bytes, and the frame
        // rate equals the chosen 8000 Hz.
        assertEquals(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 8000, 16, 1, 2, 8000, false).toString(),
                tracer.formatControls.getFormat().toString());
    }

    @Test public void setFormatSelectsWhatItKnowsAndKeepsTheRest() throws Exception {
        CurveTracer.FormatControls fc = tracer.formatControls;
        // Each part of the format that has a matching control gets selected, and a value with no
        // control keeps the one shown before, as the 48000 Hz rate below shows.
        Gui.onEdt(() -> fc.setFormat(new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false)));
        AudioFormat f = fc.getFormat();
        assertEquals(AudioFormat.Encoding.ULAW, f.getEncoding());
        assertEquals(8000, f.getSampleRate(), 0);
        assertEquals(1, f.getFrameSize());
        assertFalse(f.isBigEndian());
        Gui.onEdt(() -> fc.setFormat(new AudioFormat(AudioFormat.Encoding.ALAW, 48000, 8, 2, 2, 48000, true)));
        f = fc.getFormat();
        assertEquals(AudioFormat.Encoding.ALAW, f.getEncoding());
        assertEquals(8000, f.getSampleRate(), 0); // 48000 has no button
        assertEquals(2, f.getChannels());
        Gui.onEdt(() -> fc.setFormat(new AudioFormat(22050, 16, 2, false, true)));
        // A format with a control for each of its values comes back exactly as set.
        assertEquals(new AudioFormat(22050, 16, 2, false, true).toString(), fc.getFormat().toString());
    }

    @Test public void panelSettingsReadBackAndSkipWhatTheyCannotRead() throws Exception {
        Gui.onEdt(() -> tracer.setAttributes("xscaleS = 1000, y1scaleS = lots, sweepModeXY = true, foo = 1,"
                + " ampl_Bplus_V = 250, loadR_kOhm = x, Ug_step = 2, showDetails = yes, showCh1 = false, y2scaleS"));
        assertEquals(1000, tracer.xscaleS.getValue());
        // y1scaleS = lots and the bare y2scaleS leave both sliders at 32767, and the unknown key
        // foo is skipped.
        assertEquals(32767, tracer.y1scaleS.getValue());
        assertEquals(32767, tracer.y2scaleS.getValue());
        assertTrue(tracer.sweepModeXY);
        // With sweepModeXY set, the channel-1 button reads Plot1.
        assertEquals("Plot1", tracer.showCh1B.getText());
        assertEquals(250, tracer.ampl_Bplus_V, 0);
        assertEquals("250", tracer.amplitudeAC_F.getText());
        assertEquals(0, tracer.loadR_kOhm, 0);
        assertEquals("2", tracer.Ug_step_F.getText());
        assertTrue(CurveTracer.showDetails);
        // showDetails is static, so it is reset here to keep it from carrying into later tests in
        // the same JVM.
        CurveTracer.showDetails = false;
        assertFalse(tracer.showCh1);
        assertFalse(tracer.showCh1B.isSelected());
        String saved = tracer.getAttributes();
        Gui.onEdt(() -> tracer.setAttributes("xscaleS = 7, sweepModeXY = false, showCh1 = true"));
        // The test changes some settings and then applies the saved text, and must get the same
        // text back, so the saved text restores each setting that getAttributes reports.
        Gui.onEdt(() -> tracer.setAttributes(saved));
        assertEquals(saved, tracer.getAttributes());
    }

    @Test public void loadLineSettingsReadBackAndSkipWhatTheyCannotRead() {
        CurveTracer.LoadLine line = tracer.new LoadLine();
        // loadRkom = many leaves 0, center_Up sets the _Up field of center, and the bare key extra
        // is ignored.
        line.setAttributes("on = true, loadRkom = many, center_Up = 200, twoDotsMode = false, extra");
        assertTrue(line.on);
        assertEquals(0, line.loadRkom, 0);
        assertEquals(200, line.center._Up, 0);
        assertEquals(0, line.center._Ik, 0);
        line.loadRkom = 7.5;
        line.center._Ik = 20;
        CurveTracer.LoadLine copy = tracer.new LoadLine();
        copy.setAttributes(line.getAttributes());
        assertEquals(line.getAttributes(), copy.getAttributes());
    }
}
