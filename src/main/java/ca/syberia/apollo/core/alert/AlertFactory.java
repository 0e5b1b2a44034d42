package ca.syberia.apollo.core.alert;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;

import java.util.Collection;
import java.util.HashMap;

/** <p>Description: Factory for creating alerts.</p>
 */
public class AlertFactory {
    /**
     * Nanoseconds per millisecond, used to convert packet time into alert time.
     */
    private static final long NS_PER_MS = 1000000;
	//--------------------------------------------
    private static AlertFactory s_instance;

    //--------------------------------------------
    private final HashMap<Token, AlertLoader> m_loaderMap = new HashMap<Token, AlertLoader>();

    //--------------------------------------------

    /**
     * Returns static instance of AlertFactory and registers known Alert types on first call
     *
     * @return global instance of AlertFactory
     */
    public static AlertFactory instance() {
        // Created on first use; the known loaders are registered at that point, not when the class
        // loads.
        if (s_instance == null) {
            s_instance = new AlertFactory();
            registerKnownLoaders();
        }
        return s_instance;
    }

    /** Registers known AlertLoaders */
    private static void registerKnownLoaders() {
        try {
            // An already registered type is ignored, so it keeps the loader it already has.
            s_instance.registerLoader(PredefinedTokens.NMX_ALERT_TYPE_DATA_GAP, new AlertLoader() {
                @Override
                public Alert load(long timeInMillis, Collection<Triple> triples) {
                    return new DataGapAlert(timeInMillis, triples);
                }
            });
        }
        catch (AlertAlreadyRegisteredException aare) {
        }

        try {
            s_instance.registerLoader(PredefinedTokens.NMX_ALERT_TYPE_POWERUP, new AlertLoader() {
                @Override
                public Alert load(long timeInMillis, Collection<Triple> triples) {
                    return new PowerUpAlert(timeInMillis, triples);
                }
            });
        }
        catch (AlertAlreadyRegisteredException aare) {
        }

        try {
            s_instance.registerLoader(PredefinedTokens.NMX_ALERT_TYPE_POWER_DOWN, new AlertLoader() {
                @Override
                public Alert load(long timeInMillis, Collection<Triple> triples) {
                    return new PowerDownAlert(timeInMillis, triples);
                }
            });
        }
        catch (AlertAlreadyRegisteredException aare) {
        }

        try {
            s_instance.registerLoader(PredefinedTokens.NMX_ALERT_TYPE_CONFIG, new AlertLoader() {
                @Override
                public Alert load(long timeInMillis, Collection<Triple> triples) {
                    return new ConfigAlert(timeInMillis, triples);
                }
            });
        }
        catch (AlertAlreadyRegisteredException aare) {
        }

        try {
            s_instance.registerLoader(PredefinedTokens.NMX_ALERT_TYPE_NMXP, new AlertLoader() {
                @Override
                public Alert load(long timeInMillis, Collection<Triple> triples) {
                    return new NmxpAlert(timeInMillis, triples);
                }
            });
        }
        catch (AlertAlreadyRegisteredException aare) {
        }
    }

    //-------------------------------------------------
    /** Registers loader for an alert type.
     *
     * @param type type of alert handled by loader
     * @param loader loader for that type of alert
     * @throws AlertAlreadyRegisteredException if type of alert is is already registered
     */
    public void registerLoader(Token type, AlertLoader loader) throws AlertAlreadyRegisteredException {
        // Each type has one loader; it must be removed before it can be registered again.
        if (m_loaderMap.containsKey(type)) {
            throw new AlertAlreadyRegisteredException(type.getString());
        }
        m_loaderMap.put(type, loader);
    }

    //-------------------------------------------
    /**
     * Returns if a loader is registered for this type of alert.
     * @param type type of alert
     * @return true if registered
     */
    public boolean isRegistered(String type) {
        return findToken(type) != null;
    }

    //----------------------------------------
    /** Removes specified loader.
     *
     * @param type type of alert loader
     */
    public void removeLoader(String type) {
        Token key = findToken(type);
        if (key != null) {
            m_loaderMap.remove(key);
        }
    }

    private Token findToken(String type) {
        for (Token key : m_loaderMap.keySet()) {
            if (key != null && key.getString().equals(type)) {
                return key;
            }
        }
        return null;
    }

    //------------------------------------------
    /** Gets loader for specified alert type.
     *
     * @param type type of alert
     * @return  loader handling that type of alert, else null if not registered
     */
    public AlertLoader getLoader(Token type) {
        return m_loaderMap.get(type);
    }

    //-----------------------------------------------------
    /** Makes alert from *single* payload containing the alert block
     *
     * @param packet NP packet as a native object
     * @return alert  object
     * @throws UnknownAlertException if alert is not registered
     */
    public Alert makeAlert(NPPacket packet) throws UnknownAlertException {
        Collection<Payload> payloads = packet.getPayloadsByType(PredefinedTokens.MEDIA_TYPE_BRDF);
        // Null when the packet has no BRDF payload or more than one.
        if (payloads.size() != 1)
            return null;

        // Assumes that a BRDF payload is always an RDFPayload.
        RDFPayload payload = (RDFPayload) payloads.iterator().next();

        Collection<Triple> triples = payload.getTriples();

        // Integer division drops any part below a millisecond; 1,500,999 ns becomes 1 ms.
        return makeAlert(packet.getTime() / NS_PER_MS, triples); // ns to ms
    }

    //-----------------------------------------------------
    /** Makes alerts from triples.
     *
     * @param timeInMillis alert time in milli-seconds
     * @param triples descibring alert
     * @return alert object
     * @throws UnknownAlertException if alert is not registered
     */
    public Alert makeAlert(long timeInMillis, Collection<Triple> triples) throws UnknownAlertException {
        // get alert type
        Token type = getType(triples);
        // call correct loader
        AlertLoader loader = getLoader(type);
        if (loader == null) {
            // Thrown when the type token has no registered loader.
            throw new UnknownAlertException(type.toString());
        }
        return loader.load(timeInMillis, triples);
    }

    //========================================================================
    // PRIVATE
    //========================================================================

    private Token getType(Collection<Triple> triples) throws UnknownAlertException {
        for (Triple triple : triples) {
            // The first triple with the alert-type predicate decides the type; any later ones are
            // ignored.
            if (triple.getPredicateField().equals(PredefinedTokens.NMX_TERMS_ALERT_TYPE)) {
                // The object of that triple must be a Token, or the cast fails.
                return (Token) triple.getObjectField();
            }
        }
        // Reached when no triple carries an alert type, including when the collection is empty.
        throw new UnknownAlertException();
    }
}
