/*
 * Downloads playback data from a device's web server, building the base URL by substituting the
 * device IP address for the comma in the template and handing retry settings to the shared
 * downloader base.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.web.HttpClientFactory;

public class VersionTwoDataDownloader extends AbstractDataDownloader {

	private static final String DATA_RETRIEVAL_URL = "http://,/playback/download/";

	public VersionTwoDataDownloader(String ipAddress, HttpClientFactory httpClientFactory, int numRetries, int retryIntervalMillis) {
		super(VersionTwoDataDownloader.DATA_RETRIEVAL_URL.replaceFirst(",", ipAddress), httpClientFactory, numRetries, retryIntervalMillis);
	}

	@Override
	protected String determineBandName(BandId band) {
		// Band names get a trailing slash so that each band is addressed as a directory under the
		// download path.
		return super.determineBandName(band) + "/";
	}

}
