/*
 * Gives configuration gateways as a map or by label; the constants are label strings read from
 * predefined tokens for use as those labels.
 */
package ca.syberia.apollo.core.configuration;

import ca.syberia.cfg.ConfigGateway;
import ca.syberia.field.PredefinedTokens;

import java.util.Map;

public interface ConfigGatewayRetriever
{
	String ARM_LABEL = PredefinedTokens.LABEL_DIGITIZER_ARM.getString();
	String DSP_LABEL = PredefinedTokens.LABEL_DIGITIZER_DSP.getString();
	String PWM_LABEL = PredefinedTokens.LABEL_POWER_MANAGER.getString();

	Map getConfigGateways();
	ConfigGateway getConfigGateway(String label);

}
