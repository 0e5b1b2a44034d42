/*
 * Builds Alert objects from a timestamp and a collection of triples, choosing the constructor
 * through a loader keyed by the alert-type token in those triples. One lazily created instance
 * holds the map from type token to AlertLoader, and instance() fills it with five built-in loaders
 * on first use. makeAlert(NPPacket) takes the packet's single binary RDF payload, converts its
 * time to milliseconds and passes on to makeAlert(long, Collection), which finds the type triple
 * and calls the matching loader.
 */
package ca.syberia.apollo.alert;

import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class AlertFactory {

    /**
     * Packet times are in nanoseconds, and integer division by this truncates to milliseconds:
     * 1,500,999,999 ns becomes 1500 ms.
     */
    private static final long NS_PER_MS = (long) 1E6;
    private static AlertFactory m_instance;

    private HashMap m_loaderMap = new HashMap();

    public static AlertFactory instance() {
	if (m_instance == null) {
	    m_instance = new AlertFactory();
	    // Runs after m_instance is assigned because registration goes through m_instance.
	    registerKnownLoaders();
	}
	return m_instance;
    }

    private static void registerKnownLoaders() {
	try {
	    // Each registration has its own try, so a type that is already present is skipped without
	    // stopping the others.
	    m_instance.registerLoader(PredefinedTokens.NMX_ALERT_TYPE_ERROR, new AlertLoader() {

		public Alert load(long timeInMillis, Collection triples) {
		    return new LogEntry(timeInMillis, triples);
		}
	    });
	} catch (AlertAlreadyRegisteredException e) {
	}

	try {
	    m_instance.registerLoader(PredefinedTokens.NMX_ALERT_TYPE_DATA_GAP, new AlertLoader() {

		public Alert load(long timeInMillis, Collection triples) {
		    return new DataGapAlert(timeInMillis, triples);
		}
	    });
	} catch (AlertAlreadyRegisteredException e) {
	}

	try {
	    m_instance.registerLoader(PredefinedTokens.NMX_ALERT_TYPE_POWERUP, new AlertLoader() {

		public Alert load(long timeInMillis, Collection triples) {
		    return new PowerUpAlert(timeInMillis, triples);
		}
	    });
	} catch (AlertAlreadyRegisteredException e) {
	}

	try {
	    m_instance.registerLoader(PredefinedTokens.NMX_ALERT_TYPE_POWER_DOWN, new AlertLoader() {

		public Alert load(long timeInMillis, Collection triples) {
		    return new PowerDownAlert(timeInMillis, triples);
		}
	    });
	} catch (AlertAlreadyRegisteredException e) {
	}

	try {
	    m_instance.registerLoader(PredefinedTokens.NMX_ALERT_TYPE_CONFIG, new AlertLoader() {

		public Alert load(long timeInMillis, Collection triples) {
		    return new ConfigAlert(timeInMillis, triples);
		}
	    });
	} catch (AlertAlreadyRegisteredException e) {
	}

    }

    public void registerLoader(Token type, AlertLoader loader) throws AlertAlreadyRegisteredException {
	// The first loader for a type stays in place, and a later one is rejected; key matching
	// follows Token's equals and hashCode.
	if (m_loaderMap.containsKey(type)) {
	    throw new AlertAlreadyRegisteredException(type.getString());
	}
	m_loaderMap.put(type, loader);
    }

    public boolean isRegistered(String type) {
	return findToken(type) != null;
    }

    public void removeLoader(String type) {
	Token key = findToken(type);
	if (key != null) {
	    m_loaderMap.remove(key);
	}
    }

    /**
     * Matches keys by their string form, not by Token identity, scanning every key and returning
     * the first match or null.
     */
    private Token findToken(String type) {
	Iterator it = m_loaderMap.keySet().iterator();
	while (it.hasNext()) {
	    Token key = (Token) it.next();
	    if (key != null && key.getString().equals(type)) {
		return key;
	    }
	}
	return null;
    }

    public AlertLoader getLoader(Token type) {
	return (AlertLoader) m_loaderMap.get(type);
    }

    public Alert makeAlert(NPPacket packet) throws UnknownAlertException {
	Collection payloads = packet.getPayloadsByType(PredefinedTokens.TYPE_BRDF);
	// Zero payloads or several binary RDF payloads give null rather than an exception.
	if (payloads.size() != 1) {
	    return null;
	}
	BinaryRDFPayload payload = (BinaryRDFPayload) payloads.iterator().next();
	Collection triples = payload.getTriples();
	return makeAlert(packet.getTime()/NS_PER_MS, triples);
    }

    public Alert makeAlert(long timeInMillis, Collection triples) throws UnknownAlertException {
	Token type = getType(triples);

	AlertLoader loader = getLoader(type);
	if (loader == null) {
	    throw new UnknownAlertException(type.toString());
	}

	return loader.load(timeInMillis, triples);
    }

    private Token getType(Collection triples) throws UnknownAlertException {
	Iterator it = triples.iterator();
	while (it.hasNext()) {
	    NPTriple triple = (NPTriple) it.next();
	    // The first triple whose predicate is the alert-type term decides the type; if none has
	    // it, the method throws without a message.
	    if (triple.getNPPredicate().equals(PredefinedTokens.NMX_TERMS_ALERT_TYPE)) {
		return (Token) triple.getRdfObject();
	    }
	}

	throw new UnknownAlertException();
    }
}
