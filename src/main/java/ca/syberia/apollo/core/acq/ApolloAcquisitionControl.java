/*
 * Extends ApolloControl with access to the node's SohAcquisitionStatisticsPacketSource.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.ApolloControl;
import ca.syberia.apollo.core.acq.statistics.SohAcquisitionStatisticsPacketSource;

public interface ApolloAcquisitionControl extends ApolloControl {
	public SohAcquisitionStatisticsPacketSource getSohAcquisitionStatisticsPacketSource();
}
