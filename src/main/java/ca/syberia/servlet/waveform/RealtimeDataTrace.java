/*
 * Draws one channel's live data by pulling packets from the shared NPStore for a moving time
 * window. update decides whether a new window starts or only the newest stretch of data is read.
 * When only the newest stretch is read, the samples drawn so far are saved as TimedData so
 * imageRescaled can plot them again. processPackets fetches packets for the current data range and
 * passes each time-series payload to the base Trace for plotting. getTraceName and getTraceInfo
 * give the short label and the DC/AC statistics text shown with the trace.
 */
package ca.syberia.servlet.waveform;

import ca.syberia.apollo.SensorManager;
import ca.syberia.apollo.configuration.PlaybackResourceOwner;
import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.graphics.Image;
import ca.syberia.graphics.Rectangle;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.Payload;
import ca.syberia.np.payload.TimeSeriesPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.ClosedStoreException;
import ca.syberia.store.exception.PausedStoreException;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * RealtimeDataTrace renders a trace of realtime data.
 */

class RealtimeDataTrace
    extends Trace {


   /**
    * Divisor that sets how far before the latest time a new window starts: a fifth of the window's
    * width.
    */
   private static final int INITIAL_OVERLAP = 5;

   /**
    * TimedData segments saved by saveOldData in order; a full reset clears them.
    */
   private ArrayList m_oldData = new ArrayList();


   /**
    * Constructor
    * 
    * @param traceSettings
    */
   public RealtimeDataTrace( TraceSettings traceSettings ) {

      super(traceSettings);
      resetMinMaxDataValue();
   }


   /**
    * Returns the most recent time available.
    * 
    * @return most recent time in stored data
    */
   public long getMostRecentTime() {

      // Both time queries use a BandId built from the channel name, so only this channel's data
      // counts.
      return NPStore.instance().getMostRecentTime( new BandId(getTraceSettings().getChannelName()) );
   }


   /**
    * Returns the oldest time available.
    * 
    * @return oldest time in stored data
    */
   public long getOldestTime() {

      return NPStore.instance().getOldestCachedTime( new BandId(getTraceSettings().getChannelName()) );
   }


   /**
    * Plot all of the old data that previously rolled off the trace.
    * 
    * @param graphics
    *           graphics context to draw into
    * @param rect
    *           boundary rectangle
    */
   protected void imageRescaled( Image graphics, Rectangle rect ) {

      plotOldData( graphics, rect );
   }


   /**
    * Updates the traces with any new data that might have arrived.
    * 
    * @return true if new data was processed.
    */
   public boolean update( long overallMostRecent ) {

      // A new window starts when none exists yet or the latest time has passed its end. For
      // example, hScale 10 gives a width of 10e9 ns, so the window runs from latest − 2e9 to
      // latest + 8e9, leaving four fifths of it to fill.
      if ( getTraceTime() == null || overallMostRecent > getTraceTime().getEnd() ) {
         long width = getTraceSettings().getHScale() * 1000000000L; // to nanos
         setTraceTime( new InclusiveExclusiveTimeRange( overallMostRecent - width / INITIAL_OVERLAP, overallMostRecent - width / INITIAL_OVERLAP
                  + width ) );
         // A null data range makes the code below read from the window start again.
         setDataRange( null );

         resetImage(true);
      }

      long newestEnd = getMostRecentTime();
      long oldestStart = getOldestTime();
      // No data inside the window yet, so there is nothing to draw.
      if ( newestEnd <= getTraceTime().getStart() ) {
         return false;
      } else if ( getDataRange() == null ) {
         // The first read starts at the window start or the oldest cached time, whichever is
         // later, so it never asks for data the store no longer holds.
         setDataRange( new InclusiveExclusiveTimeRange( Math.max(oldestStart, getTraceTime().getStart()), newestEnd ) );

         resetImage(true);
      } else if ( getDataRange().getEnd() == newestEnd ) {
         return false;
      } else {
         // Saves the samples for the current range before the range moves forward, so they can be
         // plotted again later.
         saveOldData();

         // The next read starts where the last one ended, so only new data is fetched.
         setDataRange( new InclusiveExclusiveTimeRange( getDataRange().getEnd(), newestEnd ) );
         resetImage(false);
      }

      processPackets();
      return true;
   }


   private void processPackets() {

      NPPacketHandler handler = new NPPacketHandler() {

               protected void processPacket( NPPacket packet ) {

                  if ( packet.getPayloads() != null ) {
                     Iterator itPayload = packet.getPayloads().iterator();
                     while ( itPayload.hasNext() ) {
                        Payload payload = (Payload)itPayload.next();
                        if ( payload instanceof TimeSeriesPayload ) {
                           RealtimeDataTrace.this.processTimeSeriesPayload( (TimeSeriesPayload)payload );
                        }
                     }
                  }

               }

            };
      handler.addBandName(getTraceSettings().getChannelName());

      TimeRange range = getDataRange();

      try {
         // Store errors are only logged. update still returns true even if no packet was read.
         NPStore.instance().getUsingTime( handler, range, true );
      } catch ( PausedStoreException e ) {
         Log.verbose( this, 6, "Store is currently paused.  Cannot get data." );
      } catch ( ClosedStoreException e ) {
         Log.warning( this, 7, "Store is currently closed.  Cannot get data." );
      } catch ( Exception e ) {
         Log.warning( this, 5, "Error while processing packet", e );
      }

   }


   /**
    * Clears the image.
    */
   protected void resetImage( boolean reset ) {
      super.resetImage(reset);

      if ( reset ) {
         m_oldData.clear();
      }
   }


   /**
    * Save samples that were part of the previous image. That saved data is plotted later.
    *
    */
   void saveOldData() {

      m_oldData.add( new TimedData(getDataRange(), getSamples()) );
   }


   /**
    * Plots the old data, i.e. data which has rolled off the trace display.
    * 
    * @param graphics
    *           graphics context to draw into
    * @param rect
    *           boundary rectangle
    */
   void plotOldData( Image graphics, Rectangle rect ) {

      for ( int i = 0; i < m_oldData.size(); i++ ) {
         TimedData timeData = (TimedData)m_oldData.get(i);
         plotData( graphics, rect, timeData.getTime(), timeData.getData() );
      }
   }


   protected String getTraceName() {
      
      // A new SensorManager is created on each call to check the UVW mode.
      boolean isUvw = new SensorManager().isUvw();
      String name = getTraceSettings().getChannelName();
      // A trailing slash is dropped so the last character checked is the channel digit, e.g. "X2/"
      // becomes "X2".
      if ( name.endsWith("/")) {
    	  name = name.substring( 0, name.length()-1);
      }
      // Names ending in 1, 2 or 3 become U/V/W in UVW mode. Otherwise they take the last character
      // of the matching default channel name from PlaybackResourceOwner, or Z/N/E when that name
      // is null or empty.
      if ( name.endsWith( "1" ) ) {
         if ( isUvw ) {
            
        	 name = "U";
         } else {
         
        	 String name1 = PlaybackResourceOwner.instance().getDefaultChannel1Name();
        	 if ( name1 != null && name1.length() >= 1) 
        		 name = name1.substring( name1.length() - 1);
        	 else
        		 name = "Z";
        	 
         }
      } else if ( name.endsWith( "2" ) ) {
         if ( isUvw ) 
        	 name = "V";
        
         else {
        	 String name2 = PlaybackResourceOwner.instance().getDefaultChannel2Name();
        	 if ( name2 != null && name2.length() >= 1)
        		 name = name2.substring(name2.length() - 1);
        	 else
        		 name = "N";
        	 
         }
      } else if ( name.endsWith( "3" ) ) {
         if ( isUvw ) 
        	 name = "W";
         
         else {
            String name3 = PlaybackResourceOwner.instance().getDefaultChannel3Name();
            if ( name3 != null && name3.length() >= 1)
            	name = name3.substring(name3.length() - 1);
            else
            	name = "E";
        	 
         }
      } else if ( name.length() > 1 ) {
    	  name = name.substring( name.length() - 1 );
      }
      
      return name;
   }


   protected String getTraceInfo( DataStatisticsResults results ) {
      if ( results != null ) {
         StringBuffer label = new StringBuffer();
         label.append( "DC: " );
         // The mean is shown as DC and the RMS as AC, both in engineering notation. Null results
         // give an empty label.
         label.append( DisplayFormatter.formatAsEngineeringNotation( results.getMean(),
                  100 ) );
         label.append( " AC: " );
         label.append( DisplayFormatter.formatAsEngineeringNotation( results.getRms(),
                  100 ) );
         return label.toString();
      }
      return "";
   }

}
