/*
 * Describes one sensor's sensitivity, units, power state and accelerometer kind; init returns the
 * ready instance.
 */
package ca.syberia.apollo.core.sensor;

import ca.syberia.field.NmxField;

public interface SensorInformation
{

    String getSystemSensitivityString(int precision);

    Double getSystemSensitivity();

    String getSystemSensitivityUnits();

    boolean isPowerOn();

    SensorInformation init();

    boolean isAccelerometer();

    NmxField getSensorSensitivityUnits();

    
}
