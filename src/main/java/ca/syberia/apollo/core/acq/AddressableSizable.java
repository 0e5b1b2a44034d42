/*
 * Lets an addressed Sizable payload report its size, counting a missing payload as zero.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.Sizable;

public class AddressableSizable<T extends Sizable> extends Addressable<T> implements Sizable {
	public AddressableSizable(BandServer dataSource, T object) {
		super(dataSource, object);
	}


	@Override
	public int sizeof() {
		T object = getObject();
		return null == object ? 0 : object.sizeof();
	}
}
