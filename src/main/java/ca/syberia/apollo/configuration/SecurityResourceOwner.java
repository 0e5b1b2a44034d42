package ca.syberia.apollo.configuration;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.security.Permission;
import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidValuesList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.servlet.ServletApp;
import ca.syberia.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Singleton owner of the login account and the local authentication mode under /security. Its
 * display group carries the CONFIGURE_SECURITY permission.
 */
public class SecurityResourceOwner extends ApolloResourceOwner
{
  private static final String SECURITY_LABEL = "Security";

  private static final String USER_ID_CENTRAL = "central";

  private static final String USER_ID_TECH = "tech";

  private static final String USER_ID_USER = "user";

  private static final String DEFAULT_USER_ID = USER_ID_USER;

  // Authentication methods for local login
  public static final String LOCAL_AUTH_MODE_AUTOMATIC = "Automatic";
  public static final String LOCAL_AUTH_MODE_QUICK = "Quick Login";
  public static final String LOCAL_AUTH_MODE_STANDARD = "Standard";
  private static final String DEFAULT_LOCAL_AUTH_MODE = LOCAL_AUTH_MODE_STANDARD;

  /** The singleton instance */
  private static SecurityResourceOwner m_instance;

  /** The group that displays the information */
  private Resource m_displayGroup;
  
  /** The user id the display/SC will use when logging into the Taurus */
  private Resource m_loginAccount;

  /** The way authentication will happen when the device is logged in locally */
  private Resource m_localAuthenticationMode;
  
  /** Whether security is turned on or off */
  private boolean m_securityInEffect = true;
  
  // Values captured at construction, so that values edited on the
  // configuration screen but not yet committed are not returned.
  private String m_originalLoginAccount;
  private String m_originalLocalAuthenticationMode;

  /**
   * Creates an instance.  This method must be called before calling instance().
   * It throws an IllegalStateException if it is called more than once.
   */
  public static void createInstance()
  {
    if (instance() == null)
    {
      m_instance = new SecurityResourceOwner();
    }
    else
    {
      Log.error(SecurityResourceOwner.class.getSimpleName(), 1, "Can not create a second instance of SecurityResourceOwner");
      throw new IllegalStateException("Can not create a second instance of SecurityResourceOwner");
    }
  }

  public static SecurityResourceOwner instance()
  {
    return m_instance;
  }

  private SecurityResourceOwner()
  {
    super(new Resource("/security"), "Security");
    // Needs m_loginAccount and m_localAuthenticationMode to be set by the time super returns,
    // since only addResources assigns them. Otherwise these reads throw NullPointerException.
    m_originalLoginAccount = m_loginAccount.getValue();
    m_originalLocalAuthenticationMode = m_localAuthenticationMode.getValue();
  }

  public String getLoginAccountUri()
  {
    return m_loginAccount.getUri();
  }
  public String getLoginAccount()
  {
    // Returns the value captured at construction, so changes made since then are not seen until a
    // new instance is built.
    return m_originalLoginAccount;
  }

  public String getLocalAuthenticationModeUri()
  {
    return m_localAuthenticationMode.getUri();
  }
  
  public String getLocalAuthenticationMode()
  {
    return m_originalLocalAuthenticationMode;
  }
  
  public boolean isSecurityInEffect()
  {
    return m_securityInEffect;
  }
  
  /**
   * Turn security on or off depending on status.  This will
   * be reflected immediately without the need for a commit
   * or reset of the Taurus.
   * @param status whether authentication should be turned on
   * @throws Exception if the users template file is missing, cannot be
   * read, or does not contain the factory settings
   */
  public void setSecurityInEffect(boolean status) throws Exception
  {

    // Security may only be changed if the users template file
    // contains the factory settings, marked by the word "factory".
    StringBuffer userFileContents = new StringBuffer();
    // Relative path, resolved against the working directory of the process.
    File file = new File("users.txt.template");

    if (file.exists())
    {
      BufferedReader input = null;
      try
      {
        input = new BufferedReader(new FileReader(file));
        String line = input.readLine();
      
        while (line != null)
        {
          // Lines are joined with no separator, so the check below also matches "factory" when it
          // is split across a line break.
          userFileContents.append(line);
          line = input.readLine();
        }
      
        if (userFileContents.toString().indexOf("factory") != -1)
        {
          // Setting the current status again makes no calls and returns normally.
          if (m_securityInEffect != status)
          {
            if (status)
            {
              ServletApp.turnOnAuthentication();
            }
            else
            {
              ServletApp.turnOffAuthentication();
            }
            // m_securityInEffect is updated last, so if either call above throws, the flag keeps
            // its old value.
            MissionControl.instance().getLicence().setEnabled(status);
            m_securityInEffect = status;
          }
          return;
        }
      } catch (IOException e)
      {
        throw new Exception("Problem when adjusting Security: " + e);
      }
      finally
      {
        if (input != null)
        {
          try
          {
            input.close();
          }
          catch (IOException closeError)
          {
            Log.error(this, 2, "Could not close users template file: " + closeError);
          }
        }
      }
    }
    // Reached when the file is missing or does not contain "factory".
    throw new Exception("Security may not be turned on or off.");
  }
  
  /**
   * The display group used to display the resources
   * 
   * @return the display group
   */
  protected Resource getDisplayGroup()
  {
    if (m_displayGroup == null)
    {
      m_displayGroup = new Resource("/display/default/SecurityDisplayGroup");
      m_displayGroup.addAuthorizedPermission(Permission.CONFIGURE_SECURITY);
    }
    return m_displayGroup;
  }

  /**
   * Gives children a chance to add their resources typically using the <code>addConfigurableResource</code> or
   * <code>addStatusResource</code> methods
   * 
   */
  protected void addResources()
  {
    addLocalAuthenticationMode();
    addLoginAccount();
  }
  
  /**
   * Adds the INFO message only if super.verify returns without throwing.
   */
  protected void verify(TurtleTriplesBundle rdf, List messages)
         throws ValidationException
  {
    super.verify(rdf, messages);
    
    // If there are any values changing, show changes take effect after a commit message.
    if (getMyResources(rdf).getSubjects().size() != 0)
    {
       ConfigResponse infoMessage = new ConfigResponse(
                                      ConfigResponse.INFO,
                                      ConfigResponse.VERIFY, 
                                      SECURITY_LABEL,
                                      "Security settings take effect after a\ncommit followed by system restart.");
       messages.add(infoMessage);
    }

  }
  
  
  private void addLoginAccount()
  {
    m_loginAccount = new Resource("/security/loginAccount");

    // Stored values are limited to user, tech and central, with user as the default.
    ValidValuesList userIds = new ValidValuesList("/security/userIds");
    userIds.addValue(USER_ID_USER);
    userIds.addValue(USER_ID_TECH);
    userIds.addValue(USER_ID_CENTRAL);

    try
    {
      addConfigurableResource(m_loginAccount, "Login Account",
              "The userId that will be used when logging into the Taurus is automated", 
              DEFAULT_USER_ID, userIds, null);
    }
    catch (ValidationException e)
    {
      Log.error(this, 2, "Default value for login account is not valid: " + DEFAULT_USER_ID);
    }
  }
  
  /**
   * This creates a list of valid options to be included in the mode resource
   */
  private void addLocalAuthenticationMode()
  {
    m_localAuthenticationMode = new Resource("/security/localAuthenticationMode");
    
    // Create the available values list
    ValidValuesList modes = new ValidValuesList("/security/localAuthenticationModes");
    // Only Standard and Quick Login are offered, so LOCAL_AUTH_MODE_AUTOMATIC cannot be selected
    // here.
    modes.addValue(LOCAL_AUTH_MODE_STANDARD);
    modes.addValue(LOCAL_AUTH_MODE_QUICK);
    
    try
    {
      addConfigurableResource(m_localAuthenticationMode, "Local Authentication",
          "The way authentication will happen when the Taurus is logged onto locally", 
          DEFAULT_LOCAL_AUTH_MODE, modes, null);
    }
    catch (ValidationException e)
    {
      Log.error(this, 2, "Default value for local authentication mode is not valid: " + DEFAULT_LOCAL_AUTH_MODE);
    }
  }
  
}
