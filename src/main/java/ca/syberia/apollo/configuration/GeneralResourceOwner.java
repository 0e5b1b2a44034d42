/*
 * Registers three settings under "/general": a UI inactivity timeout in minutes chosen from a
 * fixed list, a boolean auto-refresh flag, and a log verbosity level. When accept receives a
 * bundle, the superclass handles it first, and then the current timeout and verbosity values are
 * pushed into the shared UITimeoutTimer and Log. A single instance is built through createInstance
 * and read through instance(). The getters read fields that only addResources fills in, so they
 * depend on it having run.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidValuesList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.web.UITimeoutTimer;

import java.util.List;

public class GeneralResourceOwner extends ApolloResourceOwner
{

  //
  // UI Timeout
  //

  private static final int MILLISECS_PER_MIN = (60 * 1000);
  /**
   * Must be one of the values added in addUiTimeOut; otherwise the catch there logs it as an
   * invalid default.
   */
  private static final String DEFAULT_UI_TIME_OUT = "10";
  private Resource m_uiTimeOut;
  private BooleanResource m_autoRefreshUi;

  private static final String DEFAULT_LOG_VERBOSITY = "Info";
  private Resource m_logVerbosity;

  private Resource m_displayGroup;

  /**
   * Stays null until createInstance or setInstance assigns it.
   */
  private static GeneralResourceOwner instance = null;

  public static void createInstance()
  {
    // A second call logs the error and then throws IllegalStateException, so the first instance is
    // never replaced this way.
    if (instance() == null)
    {
      instance = new GeneralResourceOwner();
    }
    else
    {
      Log.error(GeneralResourceOwner.class.getSimpleName(), 1, "Can not create a second instance of GeneralResourceOwner");
      throw new IllegalStateException("Can not create a second instance of GeneralResourceOwner");
    }
  }

  public static GeneralResourceOwner instance()
  {
    return instance;
  }

  protected static void setInstance(GeneralResourceOwner owner)
  {
    // Unlike createInstance, this replaces the instance without the duplicate check.
    instance = owner;
  }

  protected GeneralResourceOwner()
  {
    super(new Resource("/general"), "General");
  }

  public Resource getDisplayGroup()
  {
    // Built on first use, so every later call returns the same Resource.
    if (m_displayGroup == null)
    {
      m_displayGroup = new Resource("/display/default/GeneralDisplayGroup");
    }
    return m_displayGroup;
  }

  protected void addResources()
  {
    // Each add method assigns the field its matching getter reads.
    addUiTimeOut();
    addAutoRefresh();
    addLogVerbosity();
  }

  protected void accept(TurtleTriplesBundle rdf, List messages)
      throws Exception
  {
    // The updates run after the superclass has handled the bundle, so they read whatever values
    // the resources hold at that point.
    super.accept(rdf, messages);
    updateUITimeOut();
    updateLogVerbosity();
  }

  private void updateLogVerbosity()
  {
    Log.setVerbosity(getLogVerbosity());
  }

  private void updateUITimeOut()
  {
    // The field is null only if addResources has not run, and then the timer is left untouched.
    if (m_uiTimeOut != null)
    {
      int uiTimeOut = getUITimeOutInMilliSeconds();
      UITimeoutTimer timer = UITimeoutTimer.instance();
      // The timer is reset and touched only when the value differs, for example going from 10 to
      // 20 minutes sets 1200000 ms.
      if (uiTimeOut != timer.getMillsecondsToWait())
      {
        timer.setMillsecondsToWait(uiTimeOut);
        timer.touch();
      }
    }
  }

  public int getUITimeOutInMilliSeconds()
  {
    // For example "30" gives 30 * 60000 = 1800000 ms; the largest listed value, 120, gives
    // 7200000, which fits in an int. A non-numeric value makes parseInt throw
    // NumberFormatException.
    return Integer.parseInt(m_uiTimeOut.getValue()) * MILLISECS_PER_MIN;
  }

  public boolean isAutoRefreshUi()
  {
    return m_autoRefreshUi.getBooleanValue();
  }

  /**
   * This method returns the configured Log Verbosity level,
   * parsed with Log.parseVerbosity.
   * @return the configured Log Verbosity level
   */
  public int getLogVerbosity()
  {
    return Log.parseVerbosity(m_logVerbosity.getValue());
  }

  public String getUiTimeoutURI()
  {
    return m_uiTimeOut.getUri();
  }

  private void addUiTimeOut()
  {
    try
    {
      // The resource is assigned before the value list is built, so the field is set even when
      // registration fails below.
      m_uiTimeOut = new Resource("/general/uiTimeOut");

      ValidValuesList sizes = new ValidValuesList(
          "/general/uiTimoutValues");
      sizes.addValue("10");
      sizes.addValue("20");
      sizes.addValue("30");
      sizes.addValue("60");
      sizes.addValue("120");

      // The last argument names the unit the value is expressed in.
      addConfigurableResource(m_uiTimeOut,
          "UI TimeOut",
          "Number of minutes of inactivity before the local display is turned off",
          DEFAULT_UI_TIME_OUT,
          sizes,
          "http://nmx.ca/05/units/minutes");
    } catch (ValidationException e)
    {
      Log.error(this, 100, "Default value for ui timeout is not valid: "
          + DEFAULT_UI_TIME_OUT);
    }

  }

  private void addAutoRefresh()
  {
    m_autoRefreshUi = new BooleanResource("/general/uiAutoRefresh");
    // Auto-refresh defaults to on before the resource is registered.
    m_autoRefreshUi.setBooleanValue(true);
    m_autoRefreshUi.setLabel("Auto-Refresh UI");
    m_autoRefreshUi.setComment("If set, the applicable UI pages will automatically refresh their data.");
    addConfigurableResource(m_autoRefreshUi);
  }

  public String getLogVerbosityUri()
  {
    return m_logVerbosity.getUri();
  }

  protected void addLogVerbosity()
  {
    try
    {
      m_logVerbosity = new Resource("/general/logVerbosity");

      ValidValuesList verbosityLevels = new ValidValuesList(
          "/general/logVerbosityValues");
      verbosityLevels.addValue("Info");
      verbosityLevels.addValue("Verbose");
      verbosityLevels.addValue("Debug");

      addConfigurableResource(m_logVerbosity,
          "Apollo Log Verbosity",
          "The log verbosity levels",
          DEFAULT_LOG_VERBOSITY,
          verbosityLevels,
          null);
    } catch (ValidationException e)
    {
      Log.error(this, 101, "Default value for log verbosity is not valid: "
          + DEFAULT_LOG_VERBOSITY);
    }
  }

}
