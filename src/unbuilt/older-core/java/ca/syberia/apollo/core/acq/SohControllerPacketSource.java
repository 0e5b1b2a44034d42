/*
 * Periodic internal packet source for this instrument's controller state-of-health, built on
 * AbstractPeriodicInternalPacketSource. It sets up fixed channel servers for store, time,
 * packet-count and memory figures, plus any a subclass adds. It also registers itself as a
 * DynamicBandObserver on the shared BandAcquisitionMap found through StoreAcquisitionFinder. For
 * each band in that map, whether present at init through back-fill or created later, it adds three
 * channel servers keyed by the band's packet stream index. Packets are generated only while the
 * map exists and holds at least one band.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.CommonMetadata;
import ca.syberia.apollo.core.channeldata.SohControllerCommonMetadata;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.CurrentTimeChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.DynamicBandObserver;
import ca.syberia.apollo.core.channeldata.channelserver.FreeMemoryChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.NumPacketsChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.OldestSeqNoChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.OldestTimeChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.TotalMemoryChannelServer;
import ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource;
import ca.syberia.apollo.core.store.StoreAverageTimeChannelServer;
import ca.syberia.apollo.core.store.StoreDivisionChannelServer;
import ca.syberia.apollo.core.store.StorePercentageChannelServer;
import ca.syberia.apollo.core.store.StoreRecordingStatusChannelServer;
import ca.syberia.apollo.core.store.StoreSizeChannelServer;
import ca.syberia.apollo.core.store.StoreSpaceUsedChannelServer;
import ca.syberia.apollo.core.store.StoreTimeLeftChannelServer;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class SohControllerPacketSource
  extends AbstractPeriodicInternalPacketSource
  implements DynamicBandObserver
{

  /**
   * @see ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource#doInit()
   */
  protected final boolean doInit()
  {
    // Without a map there is nothing to observe and init reports false; with one, registering and
    // back-filling together give channel servers for bands created before this source.
    if (doesBandAcquisitionMapExist())
    {
      getBandAcquistionMap().addObserverAndBackFill(this);
      return true;
    }
    return false;
  }

  /**
   * @see ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource#createChannelTable()
   */
  protected void createChannelTable()
  {
    // Fixed servers are collected in this order, with any subclass servers last, and passed in a
    // single addChannelServers call.
    Collection channelServers = new ArrayList();
    
    // Every fixed server reports under this instrument's id as its data source.
    NmxField dataSource = MyInstrumentId.get();
    
    ChannelServer storeStatus = new StoreRecordingStatusChannelServer(dataSource);
    ChannelServer time = new CurrentTimeChannelServer(dataSource);
    ChannelServer numPacket = new NumPacketsChannelServer(dataSource);
    
    channelServers.add(storeStatus);
    channelServers.add(time);
    channelServers.add(numPacket);
    
    ChannelServer memoryFree = new FreeMemoryChannelServer(dataSource);
    ChannelServer memoryTotal = new TotalMemoryChannelServer(dataSource);
    
    channelServers.add(memoryFree);
    channelServers.add(memoryTotal);
    
    ChannelServer storeSpaceUsed = new StoreSpaceUsedChannelServer(dataSource);
    channelServers.add(storeSpaceUsed);
    
    ChannelServer storeSize = new StoreSizeChannelServer(dataSource);
    channelServers.add(storeSize);
    
    ChannelServer storeTimeLeft = new StoreTimeLeftChannelServer(dataSource);
    channelServers.add(storeTimeLeft);
    
    ChannelServer storePercentage = new StorePercentageChannelServer(dataSource);
    channelServers.add(storePercentage);
    
    ChannelServer storeAvg = new StoreAverageTimeChannelServer(dataSource);
    channelServers.add(storeAvg);
    
    channelServers.addAll(getAdditionalChannelServers());
    
    addChannelServers(channelServers);
  }

  protected Collection getAdditionalChannelServers()
  {
    // Hook for subclasses; the default adds nothing. The result must not be null, since addAll is
    // called on it.
    return Collections.EMPTY_LIST;
  }

  /**
   * @see ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource#createCommonMetadata()
   */
  protected CommonMetadata createCommonMetadata()
  {
    return new SohControllerCommonMetadata();
  }

  /**
   * @see ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource#getBandName()
   */
  protected NmxField getBandName()
  {
    return PredefinedTokens.BAND_SOH_CONTROLLER;
    
  }
  
  public BandAcquisitionMap getBandAcquistionMap()
  {
    // Public accessor that throws instead of returning null; the private getBandAcquisitionMap
    // below, spelled differently, may return null.
    BandAcquisitionMap bandAcquisitionMap = getBandAcquisitionMap();
    
    if (bandAcquisitionMap == null)
    {
      throw new IllegalArgumentException("BandAcquisitionMap must not be null!");
    }
    
    return bandAcquisitionMap;
  }
  
  private BandAcquisitionMap getBandAcquisitionMap()
  {
    return StoreAcquisitionFinder.get().getBandAcquisitionMap();
  }

  /**
   * @see ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource#getMetaBandName()
   */
  protected NmxField getMetaBandName()
  {
    return PredefinedTokens.BAND_SOH_CONTROLLER_META;
  }

  /**
   * @see ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource#canGeneratePacket()
   */
  protected boolean canGeneratePacket()
  {
    // Needs a map with at least one band; otherwise a warning is logged and no packet is
    // generated.
    if(doBandsExist())
    {
      addSohControllerBandsIfNotAdded();
      return true;
    }
    else
    {
      Log.warning(this, 30, "Trying to generate a Controller SOH packet with no bands");
      return false;
    }
  }
  
  private void addSohControllerBandsIfNotAdded()
  {
    boolean hasData = false;
    boolean hasMetadata = false;
    Iterator it = getBandAcquisitionMap().getBandsIterator();
    // Scans a snapshot of band ids for this instrument's SOH data or metadata band, stopping as
    // soon as either flag is set.
    while (it.hasNext() && !(hasData) && !(hasMetadata))
    {
      BandId bandId = (BandId)it.next();
      // Bands from other data sources are ignored.
      if(bandId.getDataSource().equals(MyInstrumentId.get()))
      {
        if(bandId.getBandName().equals(PredefinedTokens.BAND_SOH_CONTROLLER))
        {
          hasData = true;
        }
        if(bandId.getBandName().equals(PredefinedTokens.BAND_SOH_CONTROLLER_META))
        {
          hasMetadata = true;
        }
      }
    }
  }


  private boolean doesBandAcquisitionMapExist()
  {
    return (getBandAcquisitionMap() != null);
  }

  /**
   * @see ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource#getPseudoPacket(ca.syberia.field.NmxField)
   */
  public NPPacket getPseudoPacket(
    NmxField channel)
    throws UnsupportedOperationException
  {
    // A null channel yields null rather than an exception.
    if (channel == null)
    {
      return null;
    }
    
    return getDataPacket(channel);               
  }


  /**
   * @see ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource#getLocalhostAddress()
   */
  protected String getLocalhostAddress()
    throws UnknownHostException
  {
    // Textual IP address of the local host; a failed lookup propagates as UnknownHostException.
    return InetAddress.getLocalHost().getHostAddress();
  }

  private boolean doBandsExist()
  {
    // The short-circuit keeps getBandAcquistionMap from throwing when the map is missing.
    return (doesBandAcquisitionMapExist() 
      && getBandAcquistionMap().size() > 0);
  }

  private NPPacket getDataPacket(NmxField channel)
  {
    return generatePacket(channel);
  }


  /**
   * Called by the map when a band entry is created, while the map's lock is held, and once for
   * each existing band during back-fill.
   */
  public void newBandAdded(
    int index,
    BandId bandId)
  {
    addChannelServers(index, bandId);
  }

  private void addChannelServers(
    int index,
    BandId bandId)
  {
    if (Log.isDebug())
    {
      Log.debug(
        this, 10, "New Band " + bandId + " -- Index #" + index);

    }
    // Each band gets three servers, all keyed by its stream index: store division, oldest sequence
    // number and oldest time.
    addChannelServer(addStoreDivision(index, bandId));
    addChannelServer(addOldestSeqNo(index, bandId));
    addChannelServer(addOldestTime(index, bandId));
  }

  private ChannelServer addOldestTime(
    int index,
    BandId bandId)
  {
    ChannelServer oldestTime = new OldestTimeChannelServer(MyInstrumentId.get(),
          index, bandId);
    // Only servers created after this source is initialized are flagged as having changed
    // metadata; those made earlier are left unflagged.
    if (isInitialized())
    {
      oldestTime.setServerMetaChanged(true);
    }

    return oldestTime;
  }

  private ChannelServer addOldestSeqNo(
    int index,
    BandId bandId)
  {
    ChannelServer oldestSeqNo = new OldestSeqNoChannelServer(MyInstrumentId.get(),
          index, bandId);
    if (isInitialized())
    {
      oldestSeqNo.setServerMetaChanged(true);
    }

    return oldestSeqNo;
  }
  
  

  private ChannelServer addStoreDivision(
    int index,
    BandId bandId)
  {
    ChannelServer channelServer = new StoreDivisionChannelServer(MyInstrumentId.get(),
          index, bandId);
    if (isInitialized())
    {
      channelServer.setServerMetaChanged(true);
    }

    return channelServer;
  }
  
}
