package ca.syberia.apollo.core.channeldata.channelserver;

/**
 * 
 * Used to signify that a request to retrieve a particular {@link ChannelServer} has been made
 * and that either the resource is currently unavailable or doesn't exist.
 *
 */
public class UnavailableChannelServerException extends ChannelServerException {

    /**
     * All constructors pass straight to ChannelServerException. The subtype lets callers tell
     * unavailable or missing servers apart from other failures.
     */
    public UnavailableChannelServerException() {
        super();
    }

    public UnavailableChannelServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnavailableChannelServerException(String message) {
        super(message);
    }

    public UnavailableChannelServerException(Throwable cause) {
        super(cause);
    }
}
