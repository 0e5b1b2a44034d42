package ca.syberia.apollo.core.sensor;

import ca.syberia.cfg.InstrumentResourceRegistry;

/**
 * Adds get and set access to the sensor library on top of the instrument resource registry.
 */
public interface SensorResourceRegistry extends InstrumentResourceRegistry {

  /**
   * Sets the SensorResourceLibrary.
   * @see SensorResourceLibrary
   */
  void setSensorResourceLibrary(SensorResourceLibrary newSensorResourceLibrary);

  /**
   * Gets the SensorResourceLibrary.
   * @see SensorResourceLibrary
   */
  SensorResourceLibrary getSensorResourceLibrary();

}
