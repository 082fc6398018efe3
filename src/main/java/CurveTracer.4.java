import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

/**
 * Panel that records or loads a two-channel audio signal, shows it on a CurvesGraph and exports
 * segments, settings and traces to a zip file.
 */
public class CurveTracer extends Panel implements ActionListener
{
    // global swing components
    
    static boolean DEBUG = false;
      
    /**
     * Formats CSV coordinates with two decimals, for example 1.5 becomes "1.50".
     */
    static final DecimalFormat twoPlaceDF = new DecimalFormat("0.00");
    
    FormatControls formatControls = new FormatControls( this );

    static final Font buttonFont14 = defButtonFont ( 14 );

    Capture capture = new Capture();
    AudioInputStream audioInputStream;
    CurvesGraph displayScreen;
    JButton captB, loadB, saveZipB;
    Renderer renderer;
    LoadLine loadLine = new LoadLine();
    JComboBox segmentsCB;
    
    
    // global stuff
    
    String errStr;   
    double duration;
    File signalFile;

    
    ArrayList dotsCh2 = new ArrayList(1000);
    ArrayList segments = new ArrayList(12);
    
    static int DISCARD_INITIAL_SAMPLES_LENGTH = RATE / 100;
    static boolean INVERTED_CURRENT = true;    
    
    Segment dummySegment = new Segment( "- - -" );
    
    
    JSlider makeSlider(String title, JPanel jp, int min, int max, int current, ChangeListener cl )
    {
        return makeSlider(JSlider.VERTICAL , title, jp, min, max, current, cl );
    }    
    
    JSlider makeSlider( int orientation,  String title, JPanel jp,
                        int min, int max, int current, ChangeListener cl )
    {
        // Any orientation other than VERTICAL becomes HORIZONTAL, but only the two exact constants
        // get a forced size.
        JSlider s = new JSlider( orientation == JSlider.VERTICAL ?
                                 JSlider.VERTICAL : JSlider.HORIZONTAL, min, max,  current);
        
        if( orientation == JSlider.VERTICAL ) forceSize( s, 28, 180 );
        else
            if( orientation == JSlider.HORIZONTAL ) forceSize( s, 180, 28 );
        
        if( jp != null ) jp.add( s );
        if( title != null )
            s.setBorder(BorderFactory.createTitledBorder(title));
        
        // Tick spacing scales with the range. Example: 0..1000 gives nTicks 10, major 200, minor
        // 50. A range under 100 gives 0. Ticks are not painted in any case.
        final int nTicks = ( max - min ) / 100;

        s.setMajorTickSpacing(20 * nTicks );
        s.setMinorTickSpacing( 5 * nTicks);

        s.setPaintTicks(false);
        s.addChangeListener(cl);
        return s;
    }    

    public void close()
    {
        // Clicking the record button while a capture thread exists routes the stop through the
        // same path as a user click.
        if( capture.thread != null ) captB.doClick(0);
    }
    
    
    private JButton addButton(String name, JPanel p, boolean state, ActionListener al)
    {
        JButton b = new JButton(name);
        b.setMargin(new Insets(1,1,1,1));
        b.setEnabled(state);
        p.add(b);
        // A null listener means this panel handles the events.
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

    JComboBox addComboBox( JPanel p, Object [] options, int maxRow, int selIndex, ActionListener al )
    {
        JComboBox c = new JComboBox( options );
        c.setMaximumRowCount(maxRow);
        
        // A negative index or the index of the last option keeps the combo box's default selection
        // of the first item.
        if( selIndex >= 0 && selIndex != options.length -1 ) c.setSelectedIndex(selIndex);
        c.addActionListener( al );
        p.add(c);
        return c;
    }
    
    String addExtensionOpt( String f, String desirableExtension )
    {
        // A dot anywhere in the string counts as an extension, so only names with no dot at all
        // get one. Example: "trace" with "zip" gives "trace.zip".
        final int extensionIndex = f.indexOf('.');
        if( extensionIndex > -1 ) return f;
        return new StringBuffer(f).append(".").append(desirableExtension).toString();
    }    

    /**
     * Unparsable or null text yields 0 instead of an exception.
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

    public void actionPerformed(ActionEvent e) {

	}
    
    
    /**
     * Returns null both for the placeholder entry and when nothing is selected.
     */
    Segment getSelectedSegement()
    {
        Segment result = (Segment) segmentsCB.getSelectedItem();
        if( result == dummySegment) result = null;
        return result;
    }

    
    void processNewAudioStream( String streamName, Segment addSeg, boolean scanForDots )
    {
        AudioFormat format = audioInputStream.getFormat();
        
        // Frames * 1000 / frame rate, in milliseconds. Example: 88200 frames at 44100 gives 2000
        // ms, so the duration is 2.0.
        final long millies = (long)( (audioInputStream.getFrameLength() * 1000) / format.getFrameRate() );
        if( DEBUG ) System.out.println("-- milliseconds: " + millies );
        duration = millies / 1000.0;
        if( DEBUG ) System.out.println("-- duration: " + duration );
        saveZipB.setEnabled(true);
        // Once a stream is loaded, the placeholder entry shows a prompt instead of "- - -".
        dummySegment.name = "- select segment -";
        
        if( scanForDots )
        {
            // Only when scanning is the format controls' selection changed to match the stream,
            // and the waveform redrawn.
            formatControls.setFormat( audioInputStream.getFormat() );
            displayScreen.createWaveForm(null, addSeg, 0 );
        }                
    }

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
                // signalFile is set before reading, so it stays set even if the file cannot be
                // read.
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
                // A null signalFile marks a stream that did not come from a file. addSeg must be
                // non-null because its name is read.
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
     * Exceptions are printed only in DEBUG mode.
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
                
                // The WAVE entries use the format now selected in the controls, not necessarily
                // the one the segments were recorded with.
                AudioFormat af = formatControls.getFormat();
                boolean bigEndian = af.isBigEndian();
                
                // segments     
                for ( int segIx = 0;  segIx < segments.size(); segIx++ )
                {
                    Segment s = (Segment) segments.get(segIx);
                    
                    final int [] bCh1 = s.samplesCh1, bCh2 = s.samplesCh2;

                    // The shorter channel sets the length, and extra samples in the longer channel
                    // are dropped.
                    int length = Math.min( bCh1.length, bCh2.length );
                    // Four bytes per sample pair: two channels of two bytes each. This packing
                    // assumes the current format is 16-bit stereo, because the frame count below
                    // is streamContent.length / frame size.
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
                            // Big endian writes the high byte first. The cast keeps only the low 8
                            // bits, so values are taken as 16-bit. Example: -2 gives 0xFF then
                            // 0xFE.
                            streamContent[ix++] = (byte)( i1 >> 8 );
                            streamContent[ix++] = (byte)( i1 & 0xFF);
                            
                            // channel 2

                            streamContent[ix++] = (byte)( i2 >> 8 );
                            streamContent[ix++] = (byte)( i2 & 0xFF);
                        }
                        else
                        {
                            // Little endian writes the low byte first. Example: -2 gives 0xFE then
                            // 0xFF.
                            streamContent[ix++] = (byte)( i1 & 0xFF);
                            streamContent[ix++] = (byte)( i1 >> 8 );
                        
                            // channel 2

                            streamContent[ix++] = (byte)( i2 & 0xFF);
                            streamContent[ix++] = (byte)( i2 >> 8  );
                        }
                      }
                    
                    out.putNextEntry( new ZipEntry("Segment" + segIx + ".wav" ) );                   
                
                    ByteArrayInputStream bais = new ByteArrayInputStream( streamContent );
                    AudioInputStream in2  = new AudioInputStream( bais, af, streamContent.length/af.getFrameSize() );

                    try
                    {  
                        // The frame length is known from the byte array, which the WAVE writer
                        // needs when it writes to a plain stream such as a zip entry. A failure is
                        // printed only in DEBUG mode, and the entry is still closed so the loop
                        // can continue.
                        int i = AudioSystem.write( in2, AudioFileFormat.Type.WAVE, out );
                    
                        if( DEBUG ) System.out.println("Written bytes: " + i );
                    }
                    catch (Exception e) {
                        if( DEBUG )  System.out.println("-- Got e: " + e );
                    }
                    
                    out.closeEntry();                    
                    
                    createZipEntry("Segment" + segIx + ".txt", s.getAttributes().getBytes() );
                }             
               
                // Each CSV is rendered with a fresh Renderer at a multiple of the current
                // renderer's size.
                final int w = renderer.w, h = renderer.h;
                
                createZipEntry("trace.csv"   , buildCsvContent(new Renderer( w, h ) ) );
                createZipEntry("trace_2x.csv", buildCsvContent(new Renderer(2*w, 2*h) ) );
                createZipEntry("trace_4x.csv", buildCsvContent(new Renderer(4*w, 4*h) ) );
                
                out.close();
            }
            catch( Exception e )
            {
                if( DEBUG )  System.out.println("-- Got e: " + e );
            }            
        }            
            
        
        byte [] buildCsvContent( Renderer locaRenderer )
        {
            // dotsCh2 is shared, so it is cleared before each rendering. Otherwise dots from the
            // previous resolution would end up in this CSV.
            clearDots();
            displayScreen.renderXY( locaRenderer.w, locaRenderer.h, locaRenderer );

            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            PrintStream writer = new PrintStream(baos);
            

            final int nDots = dotsCh2.size();          
            // Starts at index 1, so the first dot is never written. Dots with a negative
            // coordinate are skipped.
            for( int d = 1; d < nDots; d++ )
            {
                Dot dot = (Dot) dotsCh2.get( d  );
                
                if( dot.x >= 0 && dot.y >= 0 )
                {
                
                    final double x = locaRenderer.x2u( dot.x ), y = locaRenderer.y2i( dot.y );

                    writer.println( twoPlaceDF.format(x) + " , " + twoPlaceDF.format(y) );
                }                
            }

            return baos.toByteArray();
        }
        

        void  createZipEntry( String ename, byte [] content )  throws IOException
        {
            out.putNextEntry( new ZipEntry(ename) );
            out.write( content, 0, content.length );
            out.closeEntry();              
        }
    }
    
    /**
     * A null message clears the error without printing or repainting.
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

        /**
         * Only clears the reference. The capture loop in run notices this and then stops and
         * closes the line.
         */
        public void stop()
        {
            thread = null;
        }
 
        /**
         * errStr is always set, but the UI is reset only for a non-null message while a capture is
         * still marked running. Clearing thread also ends the capture loop.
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
        
        public void run()
        {
            duration = 0;
            audioInputStream = null;

            // Define a line
            
            AudioFormat format = formatControls.getFormat();
            
            DataLine.Info info = new DataLine.Info( TargetDataLine.class, format );
            
            // Checking for line support
            
            if (!AudioSystem.isLineSupported(info)) shutDown( "Line matching " + info + " not supported." );
            else
            {                 
                try
                {
                    line = (TargetDataLine) AudioSystem.getLine(info);
                    // Opened with the line's own default buffer size, which numBytes below is
                    // derived from.
                    line.open(format, line.getBufferSize() );
                }
                catch (LineUnavailableException ex) { shutDown( "Unable to open the line: " + ex ); return; }
                catch (SecurityException ex) { shutDown( ex.toString() ); return; }
                catch (Exception ex) { shutDown(ex.toString()); return; }

                // Obtaining input and output streams
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                final int bytesPerFrame = format.getFrameSize();
                // The buffer size is in bytes, so one eighth of it times the frame size is always
                // a whole number of frames, as TargetDataLine.read requires. Example: an
                // 88200-byte buffer with 4-byte frames gives 11025 * 4 = 44100 bytes per read.
                final int numBytes = (line.getBufferSize() / 8) * bytesPerFrame;
                
                byte buffer[] = new byte[numBytes];
                
                line.start();

                // The loop ends only when stop() or shutDown clears thread, or when read returns
                // -1. A stop takes effect after the current blocking read returns.
                for (int count; thread != null;)
                {
                    count = line.read(buffer, 0, buffer.length);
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
                
                audioInputStream = new AudioInputStream( input, format, audio.length / bytesPerFrame );
                
                final long millies = (long)( (audioInputStream.getFrameLength() * 1000) / format.getFrameRate() );
                duration = millies / 1000.0;
                
                // The stream is backed by a byte array, so reset returns it to the start. On
                // failure no waveform is created.
                try { audioInputStream.reset(); }
                catch (Exception ex)
                { ex.printStackTrace(); return; }

                // The first DISCARD_INITIAL_SAMPLES_LENGTH samples are passed as the count to
                // discard.
                displayScreen.createWaveForm( audio, segment, DISCARD_INITIAL_SAMPLES_LENGTH);
            }
        }
    }
    
    /**
     * Six button groups, each starting with one button selected, so getFormat always finds one
     * label per group.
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
         * Reads the selected label of each group in the order the groups were added: encoding,
         * rate, size, sign, byte order, channels. The indexes below depend on that order, and the
         * rate and size labels must stay numeric.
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
            
            // ULAW is the result whenever the encoding label is neither "linear" nor "alaw".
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

            // Frame size is bytes per sample times channels, and the frame rate equals the sample
            // rate. Example: 16-bit stereo gives (16 / 8) * 2 = 4 bytes.
            return new AudioFormat( encoding,  rate, sampleSize, channels, (sampleSize / 8) * channels, rate, bigEndian );
        }
        
        /**
         * Selects the buttons that match af, so that later getFormat calls use the loaded file's
         * format. Rates, sizes and encodings not listed here leave the previous selection in
         * place. The sign buttons are touched only for PCM.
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
            
            // The frame rate is matched against the sample-rate buttons.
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

}
