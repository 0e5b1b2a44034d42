/*
 * Declares the RPC contract for reading and saving the overall configuration as an
 * OverallConfigUiAdapter; relativeURL is the name appended to the module base URL.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.SerializableException;

/**
 * The client side stub for the RPC service.
 */
public interface OverallConfigService extends RemoteService {

	public static final String relativeURL = "overallConfigService";
	 	
	public OverallConfigUiAdapter getOverallConfig();
	public void setOverallConfig(OverallConfigUiAdapter adapter) throws SerializableException;
}
