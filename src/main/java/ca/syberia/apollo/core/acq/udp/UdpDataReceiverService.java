/*
 * Contract for UDP receiver services: critical and templated service behaviour plus a liveness
 * check, an estimate of packets received and per-source block counts.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.DataBlockCounter;
import ca.syberia.apollo.core.util.templatedservices.TemplatedService;
import ca.syberia.util.criticalservice.CriticalService;

public interface UdpDataReceiverService extends CriticalService, TemplatedService {

	public int estimatePacketsReceived();

	/**
	 * NcAndNpNtUdpDataReceiverService uses this to skip stopped receivers during its conflict
	 * scan.
	 */
	public boolean isAlive();

	public DataBlockCounter getSourcesWithCount();

}
