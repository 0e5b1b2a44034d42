/*
 * Turns three state-of-health values (GPS engine status, timing phase lock and time uncertainty)
 * into a TimingState that carries a description and a status indicator. createTimingState looks up
 * the phase-lock value in the PLL map, and nine of its ten entries answer directly. The
 * free-running entry instead defers to the time uncertainty, and an uncertainty over 100 µs, or
 * one that cannot be converted, defers again to the GPS map. Both maps are static and are filled
 * by the static initializer. Each deferral is signalled by the EVALUATE status sentinel, which
 * each subclass checks in its getTimingState override.
 */
package ca.syberia.apollo.info;

import ca.syberia.apollo.status.IncompatibleUnitsException;
import ca.syberia.apollo.status.SohDataValue;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.Log;

import java.util.HashMap;

public class TimingStateFactory {

  /**
   * Sentinel status indicator meaning the answer comes from the next input; it differs from the 1,
   * 3 and 5 stored in the maps, so no fixed entry triggers deferral by accident.
   */
  private static final int EVALUATE = 101;

  private static final String BAD_GPS_MSG = "GPS Not Fixed";
  private static final String BAD_TIME_MSG = "Bad Time";

  private static final String OK_MSG = "Timing OK";

  /**
   * Keyed by PredefinedTokens GPS status tokens; it is read only when the time uncertainty is
   * above 100 µs or cannot be converted.
   */
  protected static HashMap GPS_STATE_DETAILS_MAP = new HashMap();
  private static HashMap PLL_STATE_DETAILS_MAP = new HashMap();

  // We should get additional descriptions for the timestamp uncertainty by subclassing
  // TimeUncertaintyState.
  private static TimeUncertaintyState TIME_UNCERTAINTY_LESS_100US =
    new TimeUncertaintyState(OK_MSG, 1);
  /**
   * Built with the EVALUATE sentinel and a null description, so it never builds a result itself
   * and always defers to the GPS map.
   */
  private static TimeUncertaintyState TIME_UNCERTAINTY_GREATER_100US =
    new TimeUncertaintyState();

  // populate the maps
  static {
    // Runs after the map fields above are initialized, because static initializers execute in
    // textual order; moved above them, loadMaps would hit null maps.
    loadMaps();
  }

	/**
	 * Throws when the phase-lock value has no PLL entry, or when deferral reaches a GPS status
	 * that is not in the GPS map.
	 */
	public static TimingState createTimingState(
	  SohDataValue gpsEngineStatus,
		SohDataValue timingPhaseLock,
		SohDataValue timeUncertainty
  ) throws Exception {
	  // The map lookup depends on a LookupToken built from the value's string being equal to, and
	  // hashing like, the PredefinedTokens key stored in the map.
	  LookupToken timingPhaseLocktoken =
	    new LookupToken(timingPhaseLock.getValueAsString());
	  timingPhaseLocktoken.setTokens(null);
	  
	  //Get the corresponding timing state from the map
	  SubSystemState details =
	    (SubSystemState) PLL_STATE_DETAILS_MAP.get(timingPhaseLocktoken);

    if (details != null) {
      LookupToken gpsEngineStatusToken =
        new LookupToken(gpsEngineStatus.getValueAsString());
      gpsEngineStatusToken.setTokens(null);
      // Example: FINE_LOCK yields "Timing OK", 1 whatever the GPS status and uncertainty;
      // FREE_RUNNING with 80 µs yields "Timing OK", 1; FREE_RUNNING with 250 µs and GPS status
      // DOING_FIXES yields "Doing Fixes", 3.
      return details.getTimingState(
        gpsEngineStatusToken,
        timingPhaseLocktoken,
        timeUncertainty
      );
	  
    } else {
	    throw new Exception(timingPhaseLock + " not registered with TimingStateFactory");
    }
  }


  private static void loadMaps() {
	  //Populate the map of GPS states
    GPS_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_GPS_STATUS_OFF,
			new SubSystemState("GPS Off", 5)
    );
    GPS_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_GPS_STATUS_DOING_FIXES,
      new SubSystemState("Doing Fixes", 3)
    );
    GPS_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_GPS_STATUS_NO_GPS_TIME,
      new SubSystemState(BAD_GPS_MSG, 5)
    );
    GPS_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_GPS_STATUS_NEED_INIT,
      new SubSystemState(BAD_GPS_MSG, 5)
    );
    GPS_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_GPS_STATUS_PDOP_TOO_HIGH,
	    new SubSystemState(BAD_GPS_MSG, 5)
    );
    GPS_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_GPS_STATUS_NO_SATELLITE,
      new SubSystemState(BAD_GPS_MSG, 5)
    );
    GPS_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_GPS_STATUS_ONE_SATELLITE,
		  new SubSystemState(BAD_GPS_MSG, 5)
    );
    GPS_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_GPS_STATUS_TWO_SATELLITES,
      new SubSystemState(BAD_GPS_MSG, 5)
    );
    GPS_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_GPS_STATUS_THREE_SATELLITES,
      new SubSystemState(BAD_GPS_MSG, 5)
    );
    GPS_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_GPS_STATUS_SATELLITE_UNUSABLE,
      new SubSystemState(BAD_GPS_MSG, 5)
    );

	  //Populate the map of PLL states
    PLL_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_TIMING_PHASE_INIT,
      new PllSubSystemState(BAD_TIME_MSG, 5)
    );
    PLL_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_TIMING_PHASE_NO_TIME,
      new PllSubSystemState(BAD_TIME_MSG, 5)
    );
    PLL_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_TIMING_PHASE_RAW_TIME,
      new PllSubSystemState(BAD_TIME_MSG, 5)
    );
    PLL_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_TIMING_PHASE_APPROX_TIME,
      new PllSubSystemState(BAD_TIME_MSG, 5)
    );
    PLL_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_TIMING_PHASE_MEASURING_FREQ,
      new PllSubSystemState(BAD_TIME_MSG, 5)
    );
	  PLL_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_TIMING_PHASE_NO_LOCK,
      new PllSubSystemState(BAD_TIME_MSG, 5)
    );
    PLL_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_TIMING_PHASE_COARSE_LOCK,
      new PllSubSystemState("Coarse Lock", 3)
    );
    PLL_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_TIMING_PHASE_FINE_LOCK,
      new PllSubSystemState(OK_MSG, 1)
    );

    // If gpsEngineStatus or timeUncertainty is needed to help distinguish between the
    // following cases, then this can be implemented in a subclass of
    // PllSubSystemState.
    PLL_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_TIMING_PHASE_SUPER_FINE_LOCK,
      new PllSubSystemState(OK_MSG, 1)
    );
    // The only PLL entry built with EVALUATE, so free running is the only phase that consults the
    // time uncertainty.
    PLL_STATE_DETAILS_MAP.put(
	    PredefinedTokens.NMX_SOH_TIMING_PHASE_FREE_RUNNING,
      new PllSubSystemState()
    );
  }


  /**
   * Fixed description and indicator pair; getTimingState copies them, together with the three
   * inputs, into a new TimingState.
   */
  private static class SubSystemState {

    private String m_description;
    private int m_statusIndicator;

    public SubSystemState(String description, int statusIndicator) {
      m_description = description;
      m_statusIndicator = statusIndicator;
    }

    public String getDescription() {
      return m_description;
    }

    public int getStatusIndicator() {
      return m_statusIndicator;
    }

    public TimingState getTimingState(
      Token gpsEngineStatus,
      Token timingPhaseLock,
      SohDataValue timeUncertainty
    )
    throws Exception {
      return new TimingState(
        gpsEngineStatus,
        timingPhaseLock,
        timeUncertainty,
        getDescription(),
        getStatusIndicator()
      );
    }

  }


  /**
   * PLL entry that, when it holds EVALUATE, hands the choice to a time-uncertainty state rather
   * than using its own description and indicator.
   */
  private static class PllSubSystemState extends SubSystemState {

    public PllSubSystemState(String description, int statusIndicator) {
      super(description, statusIndicator);
    }

    public PllSubSystemState() {
      this(null, EVALUATE);
    }

    public TimingState getTimingState(
      Token gpsEngineStatus,
      Token timingPhaseLock,
      SohDataValue timeUncertainty
    )
    throws Exception {
      if (getStatusIndicator() == EVALUATE) {
        SubSystemState details = getTimeUncertaintyState(timeUncertainty);
        // The chosen uncertainty state receives the same three inputs so it can defer further, to
        // the GPS map, if needed.
        return details.getTimingState(gpsEngineStatus, timingPhaseLock, timeUncertainty);

      } else {
        return super.getTimingState(gpsEngineStatus, timingPhaseLock, timeUncertainty);
      }
    }

  }


  private static class TimeUncertaintyState extends SubSystemState {

    public TimeUncertaintyState(String description, int statusIndicator) {
      super(description, statusIndicator);
    }

    public TimeUncertaintyState() {
      this(null, EVALUATE);
    }

    public TimingState getTimingState(
      Token gpsEngineStatus,
      Token timingPhaseLock,
      SohDataValue timeUncertainty
    )
    throws Exception {
      // The GPS entries are plain SubSystemState objects, so the deferral chain always ends at the
      // GPS lookup.
      if (getStatusIndicator() == EVALUATE) {
        SubSystemState details =
          (SubSystemState) GPS_STATE_DETAILS_MAP.get(gpsEngineStatus);

        if (details != null) {
          return details.getTimingState(gpsEngineStatus, timingPhaseLock, timeUncertainty);
        } else {
          throw new Exception(gpsEngineStatus + " not registered with TimingStateFactory");
        }
      } else {
        return super.getTimingState(gpsEngineStatus, timingPhaseLock, timeUncertainty);
      }
    }

  }


  /**
   * Picks one of the two shared uncertainty states; it never returns null, because every path,
   * including the conversion failure, assigns a state.
   */
  static TimeUncertaintyState getTimeUncertaintyState(SohDataValue timeUncertainty) {
    TimeUncertaintyState timeUncertaintyState = null;
    try {
      double timeUncertaintyInMicroSeconds =
        timeUncertainty.getValueInUnits(PredefinedTokens.NMX_UNIT_MICROSECONDS);
      // The bound is inclusive: an uncertainty of exactly 100.0 µs counts as OK.
      if (timeUncertaintyInMicroSeconds <= 100d) {
        timeUncertaintyState = TIME_UNCERTAINTY_LESS_100US;
      } else {
        timeUncertaintyState = TIME_UNCERTAINTY_GREATER_100US;
      }
    } catch (IncompatibleUnitsException e) {
      Log.error(
        "TimingStateFactory",
        2,
        "Could not convert timeUncertainty units",
        e
      );
      // An uncertainty whose units cannot be converted is treated like a large one, so the result
      // falls back to the GPS status.
      timeUncertaintyState = TIME_UNCERTAINTY_GREATER_100US;
    }
    return timeUncertaintyState;
  }

}
