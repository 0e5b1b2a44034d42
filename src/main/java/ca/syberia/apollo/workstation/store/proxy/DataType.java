package ca.syberia.apollo.workstation.store.proxy;

/**
 * The types of data that can be requested.
 */
public enum DataType {
  
  /** TimeSeries data */
  TimeSeries {
    // A fixed literal equal to the constant name; renaming the constant leaves this text
    // unchanged.
    @Override
    public String toString() { return "TimeSeries"; }
  },
  /** StateOfHealth data */
  StateOfHealth  {
    @Override
    public String toString() { return "StateOfHealth"; }
  },
  
  /** SystemConfiguration data */
  SystemConfiguration {
    @Override
    public String toString() { return "SystemConfiguration"; }
  };

}
