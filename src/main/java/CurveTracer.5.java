import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.swing.JPanel;

/**
 * AWT panel holding the traced segments and the view state that CurvesGraph draws.
 */
public class CurveTracer
  extends Panel
    implements
      ActionListener
{
    static boolean DEBUG = false;

    AudioInputStream audioInputStream;
    javax.swing.JSlider timeOffsetS;
    javax.swing.JSlider positionSlider;

    UpIkUgDot click_dot;
    
    
    /**
     * A double-precision point.
     */
    class PairD implements Comparable{
        double x, y;
        PairD(double x, double y){
            this.x = x;
            this.y = y;
        }
        void draw(  Graphics g, int dotSize){
            // Circle centred on (x,y) with radius dotSize, e.g. 3 gives a 6x6 box from (x-3,y-3).
            g.drawOval( (int) Math.round( x - (double) (dotSize)), (int) Math.round( y - (double) (dotSize)), 2*dotSize, 2*dotSize);  
        }
        void drawSquare( Graphics g, int dotSize){
            g.drawRect( (int) Math.round( x - (double) (dotSize)), (int) Math.round( y - (double) (dotSize)), 2*dotSize, 2*dotSize);  
        }
        void draw(  Graphics g){
            draw( g, 3);  
        }
        public int compareTo(Object o) {
          // The difference is truncated to int, so points whose x differ by less than 1 compare as
          // equal.
          return (int) (this.x-((PairD)o).x);
        }
        public String toString(){
            return "<PairD x="+x+" y="+y+" >";
        }

    }
    class UpIkRp extends TripleD {
        UpIkRp( double x, double y, double slope){
            super( x, y, slope);
        }
        void draw( Graphics g){
            g.drawOval( (int) Math.round( x - (double) (1)), (int) Math.round( y - (double) (1)), 2, 2);  
            int dx = 10;
            g.drawLine( (int) Math.round( x - (double) (dx)), 
                        (int) Math.round( y - (double) (dx) * z),
                        (int) Math.round( x + (double) (dx)), 
                        (int) Math.round( y + (double) (dx) * z));
        }

    }
    LoadLine loadLine = new LoadLine();

    static java.awt.Color backgroundColor = new Color(20,20,20);

    class CoordinateLineV extends CoordinateLine{
        CoordinateLineV( String mark, int i1, int j1, int i2, int lenY) {
            super( mark, i1, j1, i2, j1, lenY);
        }
        CoordinateLineV( String mark, int i1, int j1, int i2, int markX, int lenY, int arrow) {
            super( mark, i1, j1, i2, j1, markX, lenY, arrow);
        }
        void draw( Graphics g) {
            g.drawLine( x1, y1, x2, y2);
            // The mark sits on ch2ZeroCoordLine when that is positive, otherwise at y2.
            g.drawString( mark, x1+mark_x, ch2ZeroCoordLine >0 ? ch2ZeroCoordLine : y2);
        }

    } 

    
    javax.swing.JComboBox segmentsCB;

    ArrayList segments = new ArrayList( 12);
    /**
     * Maximum frames kept per channel. The product is formed before the integer division.
     */
    static int SAMPLE_LENGTH = CYCLES * RATE / BASE_FREQUENCY;

    static boolean INVERTED_CURRENT = true;

    int click_x = -1, click_y = -1;
   
    /**
     * Draws all shown segments either against time (sweep) or channel 1 against channel 2 (XY).
     */
    static class CurvesGraph extends JPanel
        implements
          Runnable,
            MouseListener,
              MouseMotionListener {

        private  Thread thread;
        private Font font12fix;
        private Font font12;
        private Font font14;
        private Font font24;
        private final CurveTracer tracer;

        
        
        /**
         * As an int this is -32768, so a marker dot whose y is set to it lies far above any
         * drawing area.
         */
        static final int HIGHLIGHT = 0xFFFF8000;
        int[] audioData;
        public CurvesGraph(CurveTracer tracer) {
          this.tracer = tracer;
          this.font12fix = new Font("Courier New", Font.PLAIN, 12);
          this.font12 = new Font("Serif", Font.PLAIN, 12);
          this.font14 = new Font("Serif", Font.PLAIN, 14);
          this.font24 = new Font("Serif", Font.PLAIN, 24);
          audioData = null;
          setBackground(backgroundColor);
        }


        /**
         * Decodes PCM bytes into ints, or the whole stream when audioBytes is null, then stores
         * them in a segment and selects it.
         */
        public void createWaveForm(byte[] audioBytes, 
                                    Segment segment,
                                    int start) {
          if ( tracer.DEBUG && tracer.DEBUG) System.out.println( "-- start createWaveForm audioBytes.len: "+(audioBytes ==  null ? 0 : audioBytes.length ) );
          AudioFormat audioFormat = tracer.audioInputStream.getFormat();

          if (audioBytes == null) {
            try {
              // Frame length times frame size gives the whole stream in bytes. A negative or
              // oversized result throws here and is reported below.
              audioBytes = new byte[
                (int) (tracer.audioInputStream.getFrameLength() * 
                audioFormat.getFrameSize())];
              tracer.audioInputStream.read(audioBytes);
            } catch (Exception ex) { 
                tracer.reportStatus(ex.toString());
                return;
            }
          } 
          if (audioFormat.getSampleSizeInBits() == 16) {
              int nlengthInSamples = audioBytes.length / 2;
              audioData = new int[nlengthInSamples];
              boolean bigEndian = audioFormat.isBigEndian();
              if ( tracer.DEBUG) System.out.println( "-- bigEndian: "+bigEndian);
              if (bigEndian) {
                  for (int i = 0; i < nlengthInSamples; i++) {
                      /* First byte is MSB (high order) */
                      int MSB = (int) audioBytes[2*i];
                      /* Second byte is LSB (low order) */
                      int LSB = (int) audioBytes[2*i+1];
                      // The byte cast sign-extends MSB, which keeps the sample's sign; masking LSB
                      // with 255 drops its sign bits. Bytes 0xFF,0x38 give -256 | 56 = -200.
                      audioData[i] = MSB << 8 | (255 & LSB);
                  }
              } else {
                  for (int i = 0; i < nlengthInSamples; i++) {
                      /* First byte is LSB (low order) */
                      int LSB = (int) audioBytes[2*i];
                      /* Second byte is MSB (high order) */
                      int MSB = (int) audioBytes[2*i+1];
                      // Same combination as the big-endian case, with the byte order swapped.
                      audioData[i] = MSB << 8 | (255 & LSB);
                  }
              }
          } else if (audioFormat.getSampleSizeInBits() == 8) {
              int nlengthInSamples = audioBytes.length;
              audioData = new int[nlengthInSamples];
              if (audioFormat.getEncoding().toString().startsWith("PCM_SIGN")) {
                  for (int i = 0; i < audioBytes.length; i++) {
                      audioData[i] = audioBytes[i];
                  }
              } else {
                  for (int i = 0; i < audioBytes.length; i++) {
                      audioData[i] = audioBytes[i] - 128;
                  }
              }
          }
          
          // For stereo, audioData interleaves the channels: even indices are channel 1, odd
          // indices channel 2.
          int numChannels = audioFormat.getChannels();  
          if ( tracer.DEBUG) System.out.println( "-- numChannels: "+numChannels);
          if (audioData != null) {
            if( segment == null) { // new segment is coming
                segment = tracer.new Segment(  "Audio Card");
            }
            if( numChannels  > 1){
                collectStereo( audioData, audioBytes, segment,start);
            }else {
                collectMono( audioData, segment);
            } 

            tracer.segments.add( segment);
            tracer.segmentsCB.addItem( segment);
            // The slider maximum only grows, to the longest segment seen.
            tracer.timeOffsetS.setMaximum( Math.max( tracer.timeOffsetS.getMaximum(), segment.samplesCh1.length));
            if( start != 0){
                segment.forwardToNextCh1PhazeZero( tracer.positionSlider);
            }
            // The segment is added to the combo box before it is selected.
            tracer.segmentsCB.setSelectedItem( segment);
          }
        }


        final void repaintGraphMaybe( boolean doit) {
            if( doit) repaintGraph();        
        }
        final void repaintGraphMaybe( ActionEvent e) {
            // Only the focused source triggers a repaint. The source must be a JComponent.
            if( ((javax.swing.JComponent)e.getSource()).hasFocus() ) {
                if ( tracer.DEBUG) System.out.println( "-- hasFocus "+e.getSource());
                repaintGraph();
            } else {
                if ( tracer.DEBUG) System.out.println( "-- no Focus "+e.getSource());
            }
        }
        /**
         * Clears the pending click before rendering, so a stale click neither highlights a segment
         * nor keeps a load-line start.
         */
        final void repaintGraph() {
            if ( tracer.DEBUG) System.out.println( "-- start repaintGraph.. ");
            // click invalidated
            tracer.click_x = -1;
            tracer.click_y = -1;
            tracer.click_dot = null;
    		tracer.loadLine.first = null;
            repaintGraphAfterMouseClick();
            if ( tracer.DEBUG) System.out.println( "-- end repaintGraph ");
        }


        /**
         * Keeps the click state, so the render can find and mark the clicked segment.
         */
        void repaintGraphAfterMouseClick() {
            Dimension jpanD = this.getSize();
            int width = jpanD.width;
            // e.g. a 400-pixel panel gives a 385-pixel plot.
            int height = jpanD.height - INFOPAD; // keep the info pad at the bottom free
            tracer.clearDots();
            tracer.renderer = tracer.new Renderer( width, height);

    		// Load-line dots are collected before the curves.
    		if(tracer.loadLine.on) {
    		    tracer.loadLine.renderDots( tracer.renderer);
    		}

            if( tracer.sweepModeXY) renderXY( width, height, tracer.renderer);
            else                    renderSweep( width, height, tracer.renderer);
            this.repaint();
        }

        static final int INFOPAD = 15;
        void collectStereo( int[] audioData, byte[] audioBytes, 
                            Segment segment, int offsetLeft){
            int length = audioData.length / 2; // for stereo
            if( tracer.DEBUG) System.out.println( "-- collectStereo audioData length: "+length );
            // Keep at most SAMPLE_LENGTH frames after offsetLeft. offsetLeft must not exceed the
            // frame count, or the array sizes below are negative.
            if( length > SAMPLE_LENGTH+offsetLeft) length = SAMPLE_LENGTH+offsetLeft;
            // Extremes start at the 16-bit bounds. With zero frames they are stored unchanged.
            int CH1maxPCM = -32767;
            int CH2maxPCM = -32767;
            int CH1minPCM = 32767;
            int CH2minPCM = 32767;
            segment.audioBytes = audioBytes; 
            int[] channel1 = new int[length - offsetLeft];
            int[] channel2 = new int[length - offsetLeft];
            for( int i=offsetLeft; i<length; i++){
                int val = audioData[ 2*i];
                if( val > CH1maxPCM  ) {  // find maximum
                    CH1maxPCM = val;
                }
                if( val < CH1minPCM  ) {  // find minimum
                    CH1minPCM = val;
                }
                channel1[i-offsetLeft] = val;
                val = audioData[ 2*i+1];
                
                // Channel 2 is negated before min/max, so the stored extremes refer to the negated
                // values.
                if ( INVERTED_CURRENT) val = 0-val;
                
                
                if( val > CH2maxPCM  ) {  // find maximum
                    CH2maxPCM = val;
                }
                if( val < CH2minPCM  ) {  // find minimum
                    CH2minPCM = val;
                }
                channel2[i-offsetLeft] = val;
            }
            segment.samplesCh1 = channel1;
            segment.samplesCh2 = channel2;
            segment.ch1max = CH1maxPCM;
            segment.ch2max = CH2maxPCM;
            segment.ch1min = CH1minPCM;
            segment.ch2min = CH2minPCM;
        }

        void collectMono( int[] audioData, Segment segment){
            int length = audioData.length;
            if( tracer.DEBUG) System.out.println( "-- collectMono audioData length: "+length );
            // Mono keeps at most SAMPLE_LENGTH samples and sets neither channel 2 nor the
            // extremes.
            if( length > SAMPLE_LENGTH) length = SAMPLE_LENGTH;
            int[] channel1 = new int[length];
            for( int i=0; i<length; i++){
                channel1[i] = audioData[ i];
            }
            segment.samplesCh1 = channel1;
        }
        
        void renderSweep( int width, int height, Renderer renderer) 
        {
            double y1scale = tracer.y1scaleS.getValue();
            double y1offset = tracer.y1offsetS.getValue() + tracer.xoffsetSfine.getValue();
            int delay = tracer.ydelayS.getValue();
            // Walks from the newest segment down. A click therefore resolves to the highest-index
            // visible segment near it, since the search stops at the first hit.
            for( int segmentIndex=tracer.segments.size()-1; segmentIndex>=0; segmentIndex--) 
            {
                Segment segment = (Segment)tracer.segments.get( segmentIndex);
                if( !segment.show) continue;
                int[] ch1_raw = segment.samplesCh1;
                int[] ch2_raw = segment.samplesCh2;
                int ch1_len = ch1_raw.length;
                Dot click_dot_ch1 = tracer.new Dot( -1,-1);;
                Dot click_dot_ch2 = tracer.new Dot( -1,-1);;
                // Sweep time in ms becomes samples at 44100 Hz, e.g. 20 ms gives 882 samples.
                int window = Math.round((float)( tracer.sweepTime_mS * 44100f / 1000f));
                int offset = tracer.timeOffsetS.getValue();
                // The clamped delay keeps offset+delay >= 0. It stays changed for the remaining
                // segments of this loop.
                if( offset+delay < 0) delay = -offset;
                // Keeps sampleX+delay inside channel 2. This assumes both channels have equal
                // length, as collectStereo makes them.
                int ch1_maxIndex = ch1_len - delay;

                boolean previousSampleOffrange1 = false;
                boolean previousSampleOffrange2 = false;
                Dot dotPrevious1 = null;
                Dot dotPrevious2 = null;
                // Leading (-1,-1) marker of this curve. trackClickedSegment may set its y to
                // HIGHLIGHT.
                if( tracer.showCh1) tracer.dotsCh1.add( click_dot_ch1);
                if( tracer.showCh2) tracer.dotsCh2.add( click_dot_ch2);

                for( int i = 0; i < width ; i++) {
                    // Maps column i into the window, e.g. offset 1000, window 882, width 800,
                    // i=400 gives sample 1441.
                    int sampleX = Math.round( (float)offset + (float)window * ( (float)i / (float)width ) );
                    if( sampleX >= ch1_len) break;

                    // y1offset is the value at the middle row and y1scale the visible span. With
                    // scale 1000 and offset 0, value 500 maps to row 0 and -500 to row height.
                    double pixelY1 = 
                        ( height - height * ( ch1_raw[sampleX] - (y1offset - 0.5d*y1scale)) / y1scale);
                    pixelY1 = (int)pixelY1;
                    if( tracer.showCh1){
                        boolean offrange1 = isOffrange( pixelY1, 0, height+2); // out of visible screen - safer not to paint at all
                        Dot dot = tracer.new Dot( i, pixelY1);

                        // A dot is kept if it or its predecessor is in range. On re-entry the last
                        // off-range dot is added first, so the line comes back in from the edge.
                        if( !previousSampleOffrange1 || !offrange1) { // in visible range
                            if( previousSampleOffrange1) {
                                tracer.dotsCh1.add( dotPrevious1);
                            }
                            tracer.dotsCh1.add( dot);
                            // click_x is -1 while no click is pending, so a click in column 0 is
                            // never tracked.
                            if( tracer.click_x > 0) {
                                if( tracer.clickedSegment == null) { // not found yet
                                    trackClickedSegment( segment, i, pixelY1, click_dot_ch1);
                                }
                            }
                        } 
                        // Only the most recent off-range dot is kept.
                        if( offrange1) { // out of visible screen - remembered to draw the line back into range
                            dotPrevious1 = dot;
                        }
                        previousSampleOffrange1 = offrange1;

                    }

                    if( sampleX < ch1_maxIndex) {
                        // Channel 2 uses the renderer's visible range, not the channel 1 sliders.
                        double pixelY2 = (int)
                            ( height - height * (ch2_raw[sampleX+delay] - renderer.y_minVisiblePCM) / renderer.y_rangePCM);
                        if( tracer.showCh2){
                            boolean offrange2 = isOffrange( pixelY2, 0, height); // out of visible screen - safer not to paint at all
                            Dot dot = tracer.new Dot( i, pixelY2);
                            
                            if( !previousSampleOffrange2 || !offrange2) { // in visible range
                                if( previousSampleOffrange2) {
                                    tracer.dotsCh2.add( dotPrevious2);
                                }
                                tracer.dotsCh2.add( dot);
                                if( tracer.click_x > 0) {
                                    if( tracer.clickedSegment == null) { // not found yet
                                        trackClickedSegment( segment, i, pixelY2, click_dot_ch2);
                                    }
                                }
                            } 
                            if( offrange2) { // out of visible screen - remembered to draw the line back into range
                                dotPrevious2 = dot;
                            }
                            previousSampleOffrange2 = offrange2;
                        
                        }
                    }
                }

                // The trailing marker closes this segment's curve.
                if( tracer.showCh1) tracer.dotsCh1.add( tracer.new Dot( -1,-1));
                if( tracer.showCh2) tracer.dotsCh2.add( tracer.new Dot( -1,-1));
            
                // A position bar is drawn only when the segment start lies strictly inside the
                // window.
                if( segment.start > offset &&
                    segment.start < offset + window){
                    int x = Math.round((float)width * (float)(segment.start - offset) / (float)window);
                    tracer.positionBars.add( tracer.new CoordinateLineV( "", segmentIndex, x, height-14, 2));
                }
            }
        }
        private final boolean isOffrange( double pixelY, int low, int max){
            // low is inclusive and max exclusive.
            return pixelY<(double)low || pixelY >= (double) max;
        }

        private final void trackClickedSegment( Segment segment, double pixelX, double pixelY, Dot click_dot) {
            // A hit needs the point closer than 5 pixels to the click on both axes.
            if( pixelX - tracer.click_x < 5 && pixelX - tracer.click_x > -5 && 
                pixelY - tracer.click_y < 5 && pixelY - tracer.click_y > -5){
                tracer.clickedSegment = segment;
                // The marker is highlighted only when the clicked segment is not the one already
                // selected.
                if( tracer.getSelectedSegement() != tracer.clickedSegment){
                    click_dot.y = HIGHLIGHT;
                }
            }
        }
            
        void renderXY(  int width, int height, Renderer renderer) {
            double zoom = (double)tracer.plotTiltK.getValue() / 80000d;
            int delay = tracer.ydelayS.getValue();

            for( int segmentIndex=tracer.segments.size()-1; segmentIndex>=0; segmentIndex--)
            {
                Segment segment = (Segment)tracer.segments.get( segmentIndex);
                if( !segment.show) continue;
                int[] samplesCh1raw = segment.samplesCh1;
                int[] samplesCh2raw = segment.samplesCh2;
                // Plots segment.start up to start+window, clipped so that i+delay stays inside the
                // sample arrays.
                int pcmXmax = segment.start + segment.window;
                if( pcmXmax + delay > samplesCh1raw.length) pcmXmax = samplesCh1raw.length - delay;
                int pixelX = 0, pixelY = 0, lastX=0, lastY=0, lastXch1=0, lastYch1=0;
                int start = segment.start;
                // Keeps i+delay from going negative.
                if( start+delay < 0) start = -delay;
                // Channel 2 is averaged per pixel column: a sum of y values and a count per
                // column.
                double[] weightSum = new double[width];
                int[] sampleCount = new int[width];
                Dot dot_click = tracer.new Dot( -1,-1);;
                Dot dotCh2initial = tracer.new Dot( -1,-1);;
                if( tracer.showCh1) tracer.dotsCh1.add( dot_click);
                if( tracer.showCh2) tracer.dotsCh2.add( dotCh2initial);
                boolean firstInRange = true;
                for(int i = start; i < pcmXmax; i++) {
                    pixelX = 
                            (int) Math.round(width * (samplesCh1raw[i] - renderer.x_minVisiblePCM) / renderer.x_rangePCM);
                    double min = 0;
                    // For every segment except the calibration one, subtract the calibration curve
                    // at the same offset from its start, less calibrZeroY. The calibration segment
                    // must have samples at that offset.
                    if( segment != tracer.calibrationSegment && tracer.calibrationSegment != null) {
                        min = tracer.calibrationSegment.samplesCh2[tracer.calibrationSegment.start + i - segment.start] - tracer.calibrZeroY;
                    }
                    double y_Pixel = (double)height - 
                            ((height * ( samplesCh2raw[i + delay] 
                                    - renderer.y_minVisiblePCM - min  )) / renderer.y_rangePCM);
                    pixelY = (int) Math.round(y_Pixel);

                    if( pixelX >= 0 && pixelY >= 0 
                     && pixelX < width && pixelY < height){
                        if( tracer.showCh1){
                            // The first in-range point is always added; later ones only through
                            // addDot's distance test.
                            if ( firstInRange) {   // start
                                tracer.dotsCh1.add( tracer.new Dot( pixelX, pixelY));
                                lastXch1 = pixelX;
                                lastYch1 = pixelY;
                            } else if( addDot( tracer.dotsCh1, pixelX, pixelY, lastXch1, lastYch1)) {
                                if( tracer.click_x > 0) {
                                    if( tracer.clickedSegment == null) {
                                        trackClickedSegment( segment, pixelX, y_Pixel, dot_click);
                                    }
                                }
                                lastXch1 = pixelX;
                                lastYch1 = pixelY;
                            }
                        }
                        if( tracer.showCh2){
                            // When X jumps by 2 or more columns, the columns in between are filled
                            // in.
                            if( !firstInRange && ( (pixelX - lastX) >= 2 || (pixelX - lastX) <= -2)) { // gap between columns - interpolate
                                interpolateIntervalWithWeightAveraging( weightSum, sampleCount, pixelX, y_Pixel, lastX, lastY);
                            } else {
                                weightSum[pixelX] += y_Pixel;
                                sampleCount[pixelX] += 1;
                            }
                            lastX = pixelX;
                            lastY = pixelY;
                        }
                        firstInRange = false;
                    }
                }
                
                if( tracer.showCh1) tracer.dotsCh1.add( tracer.new Dot( -1,-1));

                if( tracer.showCh2){
                    boolean ch2first = true;
                    boolean localAvgFound = false, avgPointOnLoadCurveFound = false;
                    double averageY = 0, averageYprevious = 0;
                    for(int i = 0; i < width; i++) {
                        // Columns with a single sample are skipped; only columns with at least two
                        // samples form the averaged curve.
                        if( sampleCount[i]>1) {
                            pixelX = i;
                            averageY = weightSum[i] / sampleCount[i];
                            pixelY = (int) Math.round(averageY);
                            if( ch2first ) {
                                ch2first = false;
                                tracer.dotsCh2.add( tracer.new Dot( pixelX, pixelY));
                                lastX = pixelX;
                                lastY = pixelY;
                            } else {

                                if( tracer.click_x > 0){
                                    // track clicked segment
                                    if( tracer.clickedSegment == null) {
                                        trackClickedSegment( segment, pixelX, pixelY, dotCh2initial);
                                    }
                                    if( !localAvgFound) { 
                                        // Screen y grows downward, so this is the first averaged
                                        // point at or above the click row.
                                        if( pixelY <= tracer.click_y) { // the averaged curve reached the click level
                                            double averageSlope = computeAverageSlope( weightSum, sampleCount, pixelX, 20);

                                            double x_line = xCrossOfLine2DotsLineHoriz( lastX, averageYprevious,
                                                                                        pixelX, pixelY, tracer.click_y);

                                            // Negated because screen y grows downward.
                                            tracer.intersections.add( tracer.new UpIkRp( x_line, tracer.click_y, -averageSlope));
                                            localAvgFound = true;
                                        }
                                    }
                                }
                                if( tracer.loadLine.on) {
                                    if( tracer.loadLine.center != null) {
                                        if( !avgPointOnLoadCurveFound) {
                                            double x_line = xCrossOfLine2DotsLineDotSlope( lastX, averageYprevious,
                                                                                        pixelX, pixelY, 
                                                                                        tracer.loadLine.center.x, tracer.loadLine.center.y, 
                                                                                        tracer.loadLine.slope_hw);
                                            // Accepts the crossing only between the previous and
                                            // current average points, with 0.1 pixel tolerance.
                                            if( x_line >= ((double)lastX-0.1d) && x_line <= ((double)pixelX+0.1d)) { // intersection is inbetween the last and the current average point
                                                // Point-slope form of the load line through its
                                                // center.
                                                double y_line = (x_line-tracer.loadLine.center.x) * tracer.loadLine.slope_hw + tracer.loadLine.center.y;
                                                tracer.loadLine.dots.add( tracer.new PairD( x_line, y_line));
                                                avgPointOnLoadCurveFound = true;
                                            }
                                        }
                                    }
                                }

                                if( addDot( tracer.dotsCh2, pixelX, pixelY, lastX, lastY)) {
                                    lastX = pixelX;
                                    lastY = pixelY;
                                }
                            }
                            // Updated for every averaged column, even when addDot drops the dot.
                            averageYprevious = averageY;
                        }
                    }
                    tracer.dotsCh2.add( tracer.new Dot( -1,-1));
                }
         
            }
        }

        // adds the dot only when it is more than 3 pixels away from the last one
        private final boolean addDot(java.util.ArrayList dots, int pixelX, int pixelY, int lastX, int lastY) 
        {
            // Chebyshev distance above 3, e.g. from (10,10), (13,12) is dropped and (14,10) is
            // added.
            if( ( pixelX > lastX ? pixelX - lastX : lastX - pixelX) > 3 ||
                ( pixelY > lastY ? pixelY - lastY : lastY - pixelY) > 3) 
            { 
                dots.add( tracer.new Dot( pixelX, pixelY));
                return true;
            }
            return false;
        }


        /**
         * Slope from pairing each column in the left half of [i-aroundSize, i+aroundSize) with the
         * column avgShift to its right. E.g. i=50, size 20 pairs 30..49 with 50..69. Pairs with an
         * empty column are skipped; with none left the result is NaN.
         */
        double computeAverageSlope( double[] weightSum, int[] sampleCount, int i, int aroundSize) 
        {
            int start = Math.max( i - aroundSize, 0);
            int end = Math.min( i + aroundSize, weightSum.length);
            int avgShift = (end - start) / 2;
            double slope = 0d;
            int count = 0;
            int avgC1, avgC2;
            
            for(int a=start; a<start+avgShift; a++){
                avgC1 = sampleCount[a];
                avgC2 = sampleCount[a+avgShift]; 
                if( avgC1 <1  || avgC2 < 1){
                    continue;
                }
                // Left minus right, divided by the column distance.
                slope += ((weightSum[a] / avgC1) - (weightSum[a+avgShift] / avgC2)) / (double) avgShift;
                count++;
            }
            return slope / (double)count;
        }
    }
}
