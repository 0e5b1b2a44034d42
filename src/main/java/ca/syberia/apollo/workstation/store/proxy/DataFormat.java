package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.apollo.retrieval.store.retrieval.RetrievalConstants;

/**
 * The formats in which data can be requested.
 */
public enum DataFormat {
  
  /**
   * toString gives the retrieval title, not the constant name; use name() when the identifier is
   * needed.
   */
  MiniSEED {
    @Override
    public String toString() { return RetrievalConstants.Output.MINISEED.getTitle(); }
    // MiniSEED and Seisan are the only formats that return false here.
    @Override
    public boolean canBeDownloadedAsString() { return false; }
  },
  ASCII {
    @Override
    public String toString() { return RetrievalConstants.Output.ASCII.getTitle(); }
  },
  Log {
    @Override
    public String toString() { return RetrievalConstants.Output.LOG.getTitle(); }
  },
  Seisan {
    @Override
    public String toString() { return RetrievalConstants.Output.SEISAN.getTitle(); }
    @Override
    public boolean canBeDownloadedAsString() { return false; }
  },
  
  /**
   * The csv formats use fixed labels and leave bands and data type out of requests.
   */
  GPSTime {
    @Override
    public String toString() { return "GPSTime(csv)"; }
    @Override
    public boolean shouldIncludeBandsAndDataType() { return false; }
  },
  GPSSatellites {
    @Override
    public String toString() { return "GPSSatellites(csv)"; }
    @Override
    public boolean shouldIncludeBandsAndDataType() { return false; }
  },
  EnvironmentSOH {
    @Override
    public String toString() { return "EnvironmentSOH(csv)"; }
    @Override
    public boolean shouldIncludeBandsAndDataType() { return false; }
  },
  Instrument {
    @Override
    public String toString() { return "Instrument(csv)"; }
    @Override
    public boolean shouldIncludeBandsAndDataType() { return false; }
  },
  PowerPC {
    @Override
    public String toString() { return "PowerPC(csv)"; }
    @Override
    public boolean shouldIncludeBandsAndDataType() { return false; }
  };
  
  /**
   * @return true if the band ids and data type should be included in a request for this data format - default true.
   */
  public boolean shouldIncludeBandsAndDataType() {
    // Formats that do not override this return true.
    return(true);
  }
  
  /**
   * @return true if data of this format can be downloaded as a string - default true.
   */
  public boolean canBeDownloadedAsString() {
    // Formats that do not override this return true.
    return(true);
  }
  
  
}
