package ca.syberia.apollo.core.acq;

/**
 * Thrown when a request for packets cannot be served by this server itself, for example when the
 * internal band server gateway is asked to retransmit or the store cannot supply the packets.
 * Gap filling drops a gap request that fails with this exception instead of retrying it.
 */
public class InternalServerException extends Exception
{
    public InternalServerException()
    {
        super();
    }
}
