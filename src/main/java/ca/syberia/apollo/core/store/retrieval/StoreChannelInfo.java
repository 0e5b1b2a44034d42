/*
 * Channel information that reads its data availability from a retrieval store on first request and
 * keeps the result in m_dataAvailability for later calls.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.store.availability.DataAvailabilityHelper;
import ca.syberia.apollo.core.store.availability.DataAvailabilityHelperImpl;
import ca.syberia.field.NmxField;
import ca.syberia.range.LongRangeList;
import ca.syberia.store.RetrievalStore;

public class StoreChannelInfo extends DataAvailabilityChannelInfo
{
  private RetrievalStore m_store;

  public StoreChannelInfo(NmxField channel, RetrievalStore store)
  {
    setChannel(channel);
    setStore(store);
  }

  private RetrievalStore getStore() {
    return m_store;
  }

  private void setStore(RetrievalStore store) {
    m_store = store;
  }

  public LongRangeList getDataAvailability() throws Exception {

    // If the helper throws, the field stays null, so the next call tries again; once set, the
    // cached list is returned as is and the store is not asked again.
    if (m_dataAvailability == null)
    {
      DataAvailabilityHelper helper = new DataAvailabilityHelperImpl();
      m_dataAvailability = helper.getDataAvailability(getChannel(), getStore());
    }

    return m_dataAvailability;
  }

}
