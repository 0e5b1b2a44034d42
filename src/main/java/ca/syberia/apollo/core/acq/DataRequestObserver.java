/*
 * Callback interface through which a DataRequest is handed to an implementer.
 */
package ca.syberia.apollo.core.acq;

public interface DataRequestObserver
{
	void processDataRequest(DataRequest dataRequest);

}
