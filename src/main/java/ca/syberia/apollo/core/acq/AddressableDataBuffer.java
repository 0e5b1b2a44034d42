/*
 * Specializes Addressable for a DataBuffer; getDataBuffer is simply a typed getObject.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.DataBuffer;

public class AddressableDataBuffer extends Addressable<DataBuffer> {
   public AddressableDataBuffer(BandServer dataSource, DataBuffer buffer) {
      super(dataSource, buffer);
   }
   public DataBuffer getDataBuffer() {
	   return getObject(); 
   }
}
