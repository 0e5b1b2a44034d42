package ca.syberia.apollo.workstation.application;

/**
 * The workstation's HTTP retry settings, kept while it runs: three retries, half a second apart,
 * until they are set.
 */
public class HttpRetryConfigurationServiceImpl implements HttpRetryConfigurationService
{
   private static final int DEFAULT_NUM_HTTP_RETRIES = 3;
   private static final int DEFAULT_HTTP_RETRY_INTERVAL_MILLIS = 500;

   private volatile int m_numHttpRetries = DEFAULT_NUM_HTTP_RETRIES;
   private volatile int m_httpRetryIntervalMillis = DEFAULT_HTTP_RETRY_INTERVAL_MILLIS;

   @Override
   public int getNumHttpRetries()
   {
      return m_numHttpRetries;
   }

   @Override
   public void setNumHttpRetries(int numHttpRetries)
   {
      m_numHttpRetries = numHttpRetries;
   }

   @Override
   public int getHttpRetryIntervalMillis()
   {
      return m_httpRetryIntervalMillis;
   }

   @Override
   public void setHttpRetryIntervalMillis(int httpRetryIntervalMillis)
   {
      m_httpRetryIntervalMillis = httpRetryIntervalMillis;
   }
}
