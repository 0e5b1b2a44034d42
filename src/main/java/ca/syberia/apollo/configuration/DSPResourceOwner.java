/*
 * Builds the single digitizer configuration owner from the ARM host URI and derives from it a
 * shared DSP base URI that the constructor uses for most of its endpoints. createInstance must run
 * once before instance() returns anything but null, and a second call throws. The value getters
 * read the shared configuration data through URIs that are built on first use and then cached.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ConfigData;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ResourceOwnerProxy;
import ca.syberia.util.Log;

/**
 * Configuration owner for the digitizer. Most of its URIs point at the DSP host, while the owner
 * URI and the commit URI stay on the ARM host.
 */
public class DSPResourceOwner extends ResourceOwnerProxy
{
   /**
    * Port used when the ARM URI has no ":8080" in it; the debug pair below covers the case where
    * it does.
    */
   private static final String DSP_PORT = "8888";
   
   private static final String ARM_PORT_FOR_DEBUG = "8080";
   private static final String DSP_PORT_FOR_DEBUG = "8888";
   
   
   
   private String m_sampleRateUri;
   
   private String m_outputChannelsUri;
   
   private String m_inputRangeUri;
   
   private String m_softwareGainUri;

   
   private static DSPResourceOwner m_instance;

   /**
    * Static and always ends with "/" once set, so the constructor can append "config/..." paths
    * directly.
    */
   private static String m_dspBaseURI;
   
   public static void createInstance()
   {
      if( instance() == null )
      {
         try
         {
              // A null ARM URI throws NullPointerException at lastIndexOf, which the catch below
              // turns into an owner built on "test".
              String armUri = getArmUri();
              // The last ":8080" is found and everything after it is dropped before the DSP port
              // is appended.
              int portIndex = armUri.lastIndexOf( ":" + ARM_PORT_FOR_DEBUG );
              if( portIndex > -1 )
              {
                 StringBuffer buffer = new StringBuffer( armUri.substring( 0, portIndex) );
                 buffer.append(":");
                 buffer.append( DSP_PORT_FOR_DEBUG );
                 buffer.append( "/" );
                 m_dspBaseURI = buffer.toString();
              }
              else
              {
                 if( armUri.endsWith( "/" ) )
                 {
                    m_dspBaseURI = armUri.substring( 0, armUri.length() - 1) + ":" + DSP_PORT + "/"; 
                 }
                 else
                 {
                    m_dspBaseURI = armUri + ":" + DSP_PORT + "/";
                 }
              }
              
              m_instance = new DSPResourceOwner( armUri );  }
           catch( NullPointerException ne )
           {
              // In this fallback m_dspBaseURI is not assigned here, so the DSP URIs use whatever
              // value it already held.
              m_instance = new DSPResourceOwner( "test" );
           }
      }
      else
      {
         // Logged before throwing so the failed second creation also shows in the log.
         Log.error ("DSPResourceOwner",1,"Can not create a second instance of DSPResourceOwner");
         
         throw new IllegalStateException(
               "Can not create a second instance of DSPResourceOwner");
         
      }
      
      return;
   }
   
   public static DSPResourceOwner instance()
   {
      return m_instance;
   }      
   
   /**
    * m_dspBaseURI must be set before this runs. armBaseUri is joined directly to "dsp", so it is
    * expected to end with "/".
    */
   private DSPResourceOwner( String armBaseUri )
   {
      
      super( armBaseUri + "dsp",
             m_dspBaseURI + "config/dsp", 
             m_dspBaseURI + "config/schema/dsp",
             m_dspBaseURI + "config/verify/dsp",
             m_dspBaseURI + "config/accept/dsp",
             armBaseUri + "config/commit/dsp",
             "Digitizer" );
   }
   
   
   
   public String getInputRange() {
      // The value comes from the current shared configuration on each call; only the URI is
      // cached.
      return ConfigData.getRDF().getValueForResource( getInputRangeUri() );
   }

   
   public String getSoftwareGain() {
      return ConfigData.getRDF().getValueForResource( getSoftwareGainUri() );
   }
   
   
   public String getNumChannelsString() {
      return ConfigData.getRDF().getValueForResource( getOutputChannelsUri() );
   }

   
   public String getSampleRateString() {
      return ConfigData.getRDF().getValueForResource( getSampleRateUri() );
   }

   
   /**
    * The URI is computed once and cached; the same pattern is used by the other URI getters.
    */
   public String getSampleRateUri() {
      if( m_sampleRateUri == null )
      {
         m_sampleRateUri = new Resource( "/dsp/main/samplerate").getUri();
      }
      
      return m_sampleRateUri;
   }

   
   public String getOutputChannelsUri() {
      if( m_outputChannelsUri == null )
      {
         m_outputChannelsUri = new Resource( "/dsp/main/outputchannels").getUri();
      }
      
      return m_outputChannelsUri;
   }

   
   public String getInputRangeUri() {
      if( m_inputRangeUri == null )
      {
         m_inputRangeUri = new Resource( "/dsp/frontend/inputrange").getUri();
      }
      
      return m_inputRangeUri;
   }

   
   public String getSoftwareGainUri() {
      if( m_softwareGainUri == null )
      {
         m_softwareGainUri = new Resource( "/dsp/frontend/softwaregain").getUri();
      }
      
      return m_softwareGainUri;
   }
}
