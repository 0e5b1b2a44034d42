/*
 * Binder service base that owns a ConfigurableBinderKeeper built from a read-only binder
 * configuration. initialize, run after system startup, registers this object for config events and
 * for asynchronous changes to the binder resource, then creates the keeper. Range changes go
 * straight to the subclass through handleRangeChange. Any other binder change only marks the
 * configuration dirty, and the next configApplyEvent resets the keeper from the current settings.
 * Errors the keeper reports are logged and kept as the last error message.
 */
package ca.syberia.apollo.workstation.services;

import ca.syberia.apollo.workstation.binder.channelindex.ConfigurableBinderKeeper;
import ca.syberia.binder.api.Binder;
import ca.syberia.binder.core.ErrorReport;
import ca.syberia.binder.services.BinderConfigurationReadOnly;
import ca.syberia.binder.services.BinderService;
import ca.syberia.cfg.AbstractConfigEventListener;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Log;

import java.io.File;

public abstract class AbstractBinderService<C extends BinderConfigurationReadOnly>
    extends AbstractConfigEventListener
    implements BinderService, ResourceValueObserver {

  /**
   * Null until initialize runs; every reader must allow for that, as getBinder does.
   */
  private volatile ConfigurableBinderKeeper m_binderKeeper;

  /**
   * Dirty flag shared between observer callbacks and config apply, hence volatile.
   */
  private volatile boolean m_binderConfigurationChanged;
  private final C m_binderConfiguration;

  /**
   * Holds the message of the last throwable the keeper reported; it stays null until an error
   * arrives, and also when that throwable has no message.
   */
  private volatile String m_lastError;

  public AbstractBinderService(C binderConfiguration) {
    m_binderConfiguration = binderConfiguration;
  }

  public C getBinderConfiguration() {
    return m_binderConfiguration;
  }

  @Override
  public Binder getBinder() {
    // Before initialize there is no keeper, so callers get null rather than an exception.
    if (m_binderKeeper == null) {
      if (Log.isVerbose()) {
        Log.verbose(this, 1, "Tried to get a binder before it was initialized");
      }
      return null;
    }

    return m_binderKeeper.getBinder();
  }

  @Override
  public String getServiceName() {
    return "Station Binder Service";
  }


  @Override
  public void init() {
  }

  /**
   * Listeners are registered before the keeper exists, so any event that reaches the keeper must
   * come after this method finishes.
   */
  public void initialize() {
    InstrumentConfigService service = ConfigServiceFinder.get();
    service.addConfigEventListener(this);
    service.addAsynchronousAcceptObserverByName(PredefinedTokens.RESOURCE_BINDER, this);

    // The error callback records the message so getLastError can show it; errors are never
    // rethrown here.
    m_binderKeeper = new ConfigurableBinderKeeper(getBinderConfiguration(), new ErrorReport() {
			@Override
			public void report(Throwable t) {
				Log.error(AbstractBinderService.class.getSimpleName(), 1, "Binder reports an error", t);
				setLastError(t.getMessage());

			}
		});

    Log.info(this, 1, "Binder service initialized");
  }

  public String getLastError() {
	return m_lastError;
}

  /**
   * Package-private and final, so only this package, including the keeper's error callback, can
   * overwrite the error.
   */
  final void setLastError(String m) {
	m_lastError = m;
}

@Override
  public void initAfterSystemStartupComplete() {
    initialize();
  }


  @Override
  public final void resourceValueChanged(NmxField resource,
      NmxField oldValue,
      NmxField newValue) {
    // The resource's RDF type decides whether the change is a range change or a configuration
    // change.
    ConfigurationRdfModelReadOnly rdf = ConfigServiceFinder.get().getRdf();
    NmxField type = rdf.getType(resource);

    handleBinderUpdate(newValue, type);
  }

  protected void handleBinderUpdate(NmxField newValue, NmxField type) {
    // A range value is handed over at once as a number and does not set the dirty flag. Every
    // other binder type waits for the next apply.
    if (type.equals(PredefinedTokens.NMX_TYPE_BINDER_RANGE)) {
      handleRangeChange(newValue.getNumber());
    }
    else {
      setBinderConfigurationChanged(true);
    }
  }

  @Override
  public void configApplyEvent() {
    // The flag clears before the settings are read, so a change arriving during the reset sets it
    // again. A failed reset or hook sets it back and the next apply retries.
    if (isBinderConfigurationChanged()) {
      setBinderConfigurationChanged(false);
      boolean applied = false;
      try {
        String url = getBinderConfiguration().getBinderUrl().toString();
        String apiKey = getBinderConfiguration().getApiKey();
        File file = getBinderConfiguration().getCacheFile();
      
        boolean enabled = getBinderConfiguration().isEnabled();
      
        // The keeper is reset even when the configuration is disabled, passing enabled=false along
        // with the cache file's absolute path.
        m_binderKeeper.reset(enabled, url, file.getAbsolutePath(), apiKey);
        doHandleConfigApplyEvent();
        applied = true;
      } finally {
        if (!applied) {
          setBinderConfigurationChanged(true);
        }
      }
    }
  }

  /**
   * Runs only after a reset that did not throw; if it throws, the dirty flag is set again and
   * apply retries.
   */
  protected void doHandleConfigApplyEvent() {
    // optional hook method for subclasses to use.
  }

  @Override
  public void configCommitEvent() {
    // this is configCommit(); no actions to be taken
  }

  /**
   * Receives newValue.getNumber() for binder-range resources; these never go through
   * configApplyEvent.
   */
  protected abstract void handleRangeChange(double range);

  @Override
  public void configReadyEvent() {
    // no-op... will reload in apply (which is after ready) anyway    
  }

  /**
   * Protected so subclasses can read the flag, while only this class can change it.
   */
  protected boolean isBinderConfigurationChanged() {
    return m_binderConfigurationChanged;
  }

  private void setBinderConfigurationChanged(boolean binderConfigurationChanged) {
    m_binderConfigurationChanged = binderConfigurationChanged;
  }

  
}
