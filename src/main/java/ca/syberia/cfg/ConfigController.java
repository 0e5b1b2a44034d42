package ca.syberia.cfg;

import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.io.ByteArrayInputStream;

import org.apache.commons.fileupload.FileUploadBase;

/**
 * Applies, commits and uploads configuration through the config service and turns the results into
 * user-facing messages.
 */
public class ConfigController {

    /**
     * Only ValidationException is caught here; on failure the message carries the exception text
     * after a colon, if there is any.
     */
    public ConfigActionResponse doApply(ResourceInfo model) {
        String responseMessage = "";
        boolean success = false;
        try {
            responseMessage = sendChanges(model);
            success = true;
        } catch (ValidationException e) {
            Log.error(this, 12, "Changes not applied", e);
            responseMessage = new StringBuffer().append("Error.").append("\n Changes not applied")
                    .append(e.getMessage() == null ? "" : new StringBuffer().append(':').append(e.getMessage()).toString())
                    .toString();
        }
        return new ConfigActionResponse(responseMessage, success);
    }

    public ConfigActionResponse doCommit(ResourceInfo model) {
        String responseMessage = "";
        boolean success = false;
        // The apply response is discarded; only the commit response or error is returned.
        try {
            // apply before commit
            sendChanges(model);
            responseMessage = sendCommit();
            success = true;
        } catch (Exception e) {
            // responseMessage is still empty here if sendCommit threw.
            Log.error(this, 15, new StringBuffer().append("Error during commit: ").append(responseMessage).toString(), e);
            responseMessage = new StringBuffer().append("Error during commit: ").append(e.getMessage()).toString();
        }
        return new ConfigActionResponse(responseMessage, success);
    }

    public String doUpload(byte[] fileContent) {
        try {
            ConfigServiceFinder.get().submitEquivalentChanges(new ByteArrayInputStream(fileContent));
        } catch (ValidationException e) {
            // A size-limit failure gets a fixed message and is not logged; other failures are
            // logged and their message is returned.
            if (e.getCause() != null && e.getCause() instanceof FileUploadBase.SizeLimitExceededException)
                return "Upload failed because the file is too large to be a valid config file.";
            else {
                Log.warning(this, 17, "Config Upload Failed ", e);
                return new StringBuffer().append("Upload Failed ... \n").append(e.getMessage()).toString();
            }
        }
        return "Upload Successful";
    }

    /**
     * Submits the changes of the model and resets changes in model
     * 
     * @param model
     * @return message indicating any changes applied or none made
     */
    private String sendChanges(ResourceInfo model) throws ValidationException {
        StringBuffer answer = new StringBuffer();
        TriplesBundle changes = model.getDataChanges();
        answer.append(ConfigServiceFinder.get().submitChanges(changes));
        if (changes.size() == 0) {
            answer.append("\nNo Changes to Apply.\n");
        } else {
            answer.append("\nChanges Applied.\n");
        }
        // reset changes so there are none when going to next page
        model.resetChanges();
        return answer.toString();
    }

    /**
     * Sends a commit request to the config service
     * 
     * @return response from the config service
     */
    private String sendCommit() throws CommitException {
        StringBuffer response = new StringBuffer(ConfigServiceFinder.get().commitChanges());
        response.append("Successful Commit.\n");
        return response.toString();
    }
}
