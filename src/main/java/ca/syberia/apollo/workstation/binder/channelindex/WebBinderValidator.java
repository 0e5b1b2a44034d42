/*
 * Checks that a web binder URL and API key reach a usable server. It builds the URL of the
 * binder's versions/current.json resource with the key as a query parameter, sends a GET, turns
 * certain status codes into errors, and parses the JSON body to require a version of at least
 * 1.3.0. Every failure reaches the caller as a BinderValidationException. All methods are static
 * and the private constructor prevents instances.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.util.Log;
import ca.syberia.util.Url;
import ca.syberia.util.VersionNumber;
import ca.syberia.web.QueryString;
import ca.syberia.web.client.StringHttpResponseBuilder;
import ca.syberia.web.client.SynchronousHttpClient;
import ca.syberia.web.json.JsonObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;

/**
 * Validates the settings of a web binder.
 */
public class WebBinderValidator {

    private static final String APIKEY_KEY = "apiKey";

    private static final VersionNumber MINIMUM_BINDER_SUPPORT_VERSION = new VersionNumber("1.3.0");

    // the path to the version resource
    public static final String VERSIONS_JSON_URL = "versions/current.json";

    private WebBinderValidator() {
    }

    /**
     * Determines if a binder will accept operations.
     *
     * @throws BinderValidationException if the binder could not be validated
     */
    public static void validateBinderSettings(String binderUrl, String apiKey) throws BinderValidationException {
        URL parsed = assembleFromParts(binderUrl, apiKey);
        SynchronousHttpClient<String> client = new SynchronousHttpClient<String>(new StringHttpResponseBuilder(), parsed);

        try {
            client.get();
            int statusCode = client.getResponseCode();

            // Only 401 and 404 get their own messages; any other status goes on to the isResultOK
            // check below.
            switch (statusCode) {
                case 401:
                    throw new BinderValidationException("Invalid API key");
                case 404:
                    throw new BinderValidationException("Incorrect URL (HTTP 404)");
                default:
                    // don't care, we'll keep going
            }

            if (client.isResultOK()) {
                String responseBody = client.getResponseBody().getBody();
                checkResponseBody(responseBody);
            } else {
                // Any other non-OK status, e.g. 500, ends here with its code and response message
                // in the text.
                throw new BinderValidationException("Could not validate binder (" + statusCode + " " + client.getResponseMessage() + ')');
            }
        } catch (UnknownHostException uhe) {
            throw new BinderValidationException("Unknown host '" + parsed.getHost() + "' for URL " + binderUrl, uhe);
        } catch (IOException e) {
            Log.warning(WebBinderValidator.class, 3, e.getMessage());
            throw new BinderValidationException("Could not validate binder", e);
        } finally {
            // end() runs on every path, including after a BinderValidationException; a failure to
            // close is only logged, so it cannot replace the exception already being thrown.
            try {
                client.end();
            } catch (IOException e) {
                Log.warning(WebBinderValidator.class, 81, "Could not close http client", e);
            }
        }
    }

    /**
     * Builds the URL of the binder's version resource
     *
     * @param binderUrl the binder url
     * @param apiKey    the API key
     * @return the new instance
     */
    static URL assembleFromParts(String binderUrl, String apiKey) throws BinderValidationException {

        // A URL that fails the Url.isHttp check is rejected before any URL is assembled or any
        // request is sent.
        if (!Url.isHttp(binderUrl)) {
            throw new BinderValidationException("The URL for Web Binder must start with http://");
        }

        try {
            StringBuilder assembledUrl = new StringBuilder();
            assembledUrl.append(binderUrl);
            if (!binderUrl.endsWith("/")) {
                assembledUrl.append("/");
            }
            assembledUrl.append(VERSIONS_JSON_URL);
            assembledUrl.append(new QueryString(APIKEY_KEY, apiKey).toString());
            return new URL(assembledUrl.toString());
        } catch (MalformedURLException e) {
            // The detail is only logged; the caller gets a generic internal-error message.
            Log.warning(WebBinderValidator.class, 2, "Malformed URL", e);
            throw new BinderValidationException("Internal error", e);
        }
    }

    /**
     * Checks that the binder's version is supported
     *
     * @param responseBody the response body of the version resource
     * @return true if the version is supported
     */
    private static boolean checkResponseBody(String responseBody) throws BinderValidationException {
        try {
            JsonObject json = new JsonObject(responseBody);
            String versionString = json.getString("version");

            // Only a result below zero fails, so a version equal to 1.3.0 passes and one that
            // VersionNumber orders below it is rejected.
            if (new VersionNumber(versionString).compareTo(MINIMUM_BINDER_SUPPORT_VERSION) < 0) {
                throw new BinderValidationException("Version must be at least " + MINIMUM_BINDER_SUPPORT_VERSION);
            }
        } catch (ParseException e) {
            // The raw body is logged for diagnosis, but the exception carries only a generic
            // message and no cause.
            Log.warning(WebBinderValidator.class, 1, "Invalid response from the server " + responseBody);
            throw new BinderValidationException("Invalid response from the server");
        }

        return true;
    }
}
