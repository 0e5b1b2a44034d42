package ca.syberia.apollo.configuration;

/**
 * Interface for serial port resource owners.
 */
public interface SerialPortResourceOwner {
	/**
	 * Returns the current baud rate for the serial port.
	 * @return  The current baud rate.
	 */
	public int getSpeed();
}
