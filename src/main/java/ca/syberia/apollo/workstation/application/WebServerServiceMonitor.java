/*
 * Reports whether the local web server is healthy by polling its /instrumentId page over loopback
 * every 20 seconds and checking that the reply contains this instrument's id. Starting stops any
 * earlier timer, then schedules a daemon timer task whose doRun calls doPoll; the first poll comes
 * one period after start. Each poll writes m_whyNot, which the status methods read: null means
 * healthy and any text is the failure reason. Because m_whyNot starts null, the service counts as
 * running before the first poll finishes.
 */
package ca.syberia.apollo.workstation.application;

import ca.syberia.field.MyInstrumentId;
import ca.syberia.util.Log;
import ca.syberia.util.criticalservice.AbstractCriticalService;
import ca.syberia.util.timer.AbstractSaferTimerTask;
import ca.syberia.web.HttpClient;
import ca.syberia.workstation.webserver.WebServerLauncher;

import java.io.IOException;
import java.util.Timer;

public class WebServerServiceMonitor extends AbstractCriticalService
{
   private static final long POLL_PERIOD_MS = 20000L;
   private Timer m_timer = null;
   private String m_whyNot = null;
   private final String m_url;

   public WebServerServiceMonitor()
   {
      m_url = "http://127.0.0.1:" + WebServerLauncher.getWebServerPort() + "/instrumentId"; 
   }

   @Override
   public String getServiceName()
   {
      return "Web Server";
   }

   @Override
   public void init()
   {
   }

   @Override
   protected String whyNotRunningOk()
   {
      return m_whyNot != null ? m_whyNot : super.whyNotRunningOk();
   }

   @Override
   protected boolean isRunningOk()
   {
      return m_whyNot == null;
   }

   @Override
   protected void doStart()
   {
      // Stopping first means a repeated start never leaves two timers polling at once.
      doStop();
      final String name = Log.getSimpleName(WebServerServiceMonitor.class);
      m_timer = new Timer(name, true);
      m_timer.schedule(new AbstractSaferTimerTask(name) {
         @Override
         public void doRun()
         {
            doPoll();
         }
      }, POLL_PERIOD_MS, POLL_PERIOD_MS);
   }

   void doPoll()
   {
      HttpClient httpClient = null;
      try
      {
         httpClient = new HttpClient(m_url);
         httpClient.get();
         final String response = httpClient.getResponseBodyAsString();
         // This is a contains check, not equality, so extra text around the id still passes; a
         // null body counts as a wrong id.
         if (response == null || !response.contains(MyInstrumentId.get().toString()))
         {
            Log.error(this, 2, "Got wrong instrument id (" + response + ") from url: " + m_url);
            m_whyNot = "Web server responded with wrong instrument id";
         }
         else
         {
            m_whyNot = null;
         }
      }
      catch (IOException e)
      {
         Log.error(this, 3, "Could not do a get to local webserver", e);
         m_whyNot = "Error polling url: " + m_url;
      }
      finally
      {
         try
         {
            // Ending the client runs after both success and IOException; a failure to end is only
            // logged and leaves m_whyNot as the poll just set it.
            if (httpClient != null)
            {
               httpClient.end();
            }
         }
         catch (IOException e)
         {
            Log.error(this, 4, "Could not end the http client", e);
         }
      }
   }

   @Override
   protected void doStop()
   {
      if (m_timer != null)
      {
         m_timer.cancel();
         m_timer = null;
      }
   }
}
