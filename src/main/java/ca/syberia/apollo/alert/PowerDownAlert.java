/*
 * Alert for a shutdown, holding a reason token that is either passed in directly or read back from
 * triples. The token constructor stores the reason and also adds one triple carrying it, while
 * setTriples looks up the reason resource and takes its value from the given triples.
 * getUserString renders the reason through getLabel, and isDuplicate always answers false.
 */
package ca.syberia.apollo.alert;

import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;

import java.util.Collection;

public class PowerDownAlert extends SimpleAlert {
	private Token m_powerDownReason;

	public PowerDownAlert(long timeInMillis, Collection triples) {
		super(timeInMillis, triples);
	}

	public PowerDownAlert(long timeInMillis, Token powerDownReason) {
		super(timeInMillis);
		setPowerDownReason(powerDownReason);
		addTriple(new NPTriple(
			PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN_REASON,
			PredefinedTokens.RDF_VALUE,
			powerDownReason));
	}

	public Token getType() {
		return PredefinedTokens.NMX_ALERT_TYPE_POWER_DOWN;
	}

	public void setTriples(Collection triples) {
		Token propValueToken = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERDOWN_REASON);
		// When no value is found the current reason is kept rather than cleared.
		Token reason = (Token)getValue(triples, propValueToken);
		if (reason != null)
			setPowerDownReason(reason);
	}

	public String getUserString() {
		if (getPowerDownReason() == null) {
			// A null reason gives this fixed text; otherwise the token's label follows "Shutdown -
			// ".
			return "Shutdown - Unknown reason.";
		} else {
			return new StringBuffer("Shutdown - ")
				.append(getLabel(getPowerDownReason()))
				.toString();
		}
	}

	public boolean isDuplicate(Alert entry) {
		// Power down alerts are never treated as duplicates
		return false;
	}

	/**
	 * Getter for property powerDownReason.
	 * @return Value of property powerDownReason.
	 */
	public Token getPowerDownReason() {
		return m_powerDownReason;
	}

	/**
	 * Setter for property powerDownReason.
	 * @param powerDownReason New value of property powerDownReason.
	 */
	public void setPowerDownReason(Token powerDownReason) {
		this.m_powerDownReason = powerDownReason;
	}
}
