/*
 * Alert for a system start, holding a mode token that is either passed in directly or read back
 * from triples. The token constructor stores the mode and adds one triple carrying it; setTriples
 * takes the mode from the triples via the mode resource. getUserString renders the mode label, and
 * isDuplicate always answers false.
 */
package ca.syberia.apollo.alert;

import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;

import java.util.Collection;

public class PowerUpAlert extends SimpleAlert {
	private Token m_powerUpMode;

	public PowerUpAlert(long timeInMillis, Collection triples) {
		super(timeInMillis, triples);
	}

	public PowerUpAlert(long timeInMillis, Token powerUpMode) {
		super(timeInMillis);
		setPowerUpMode(powerUpMode);
		addTriple(new NPTriple(
			PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP_MODE,
			PredefinedTokens.RDF_VALUE,
			powerUpMode));
	}

	public Token getType() {
		return PredefinedTokens.NMX_ALERT_TYPE_POWERUP;
	}

	public void setTriples(Collection triples) {
		Token propValueToken = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERUP_MODE);
		// When no value is found the current mode is kept rather than cleared.
		Token powerUpMode = (Token)getValue(triples, propValueToken);
		if (powerUpMode != null)
			setPowerUpMode(powerUpMode);
	}

	public String getUserString() {
		if (getPowerUpMode() == null) {
			return "System start - Unknown mode.";
		} else {
			// Produces "System start - ", then the mode token's label, then " mode.".
			return new StringBuffer("System start - ")
				.append(getLabel(getPowerUpMode()))
				.append(" mode.")
				.toString();
		}
	}

	public boolean isDuplicate(Alert entry) {
		// Power up alerts are never treated as duplicates
		return false;
	}

	public Token getPowerUpMode() {
		return m_powerUpMode;
	}

	public void setPowerUpMode(Token powerUpMode) {
		this.m_powerUpMode = powerUpMode;
	}

}
