package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;

public class TimedNmxField{

	private static final String SLASH_UNDERSCORE = "/_";
	private static final String HTTP_PREFIX = "http://";
	
	/**
	*	Obtains the string representation of the timestamp of the store creation time
	*	
	*	@return the string representation of the timestamp of the store creation time
	*/
	public static String getStoreCreationTime() throws StoreException{

		// The creation time is read on each call, so names built later follow the creation time of
		// the current default store.
		long  milli = DefaultStoreFinder.get().getCreationTime();

		return DateFormats.getTimeStamp().format(milli);
	}


	/**
	*	Creates a new <code>NmxField</code> by appending a "/_" String and the
	*	store creation time to <code>field</code>.
	*	Fields that already start with "http://" are returned unchanged.
	*	
	*	@return the modified NmxField object
	*/  
	public static NmxField getTimedField(NmxField field)  throws StoreException{

		if (field == null) {
		    return null;
		}
		if (field.toString().startsWith(HTTP_PREFIX)) {
			return field;
		}
		String storeCreationTime = getStoreCreationTime();
		if(storeCreationTime.equals("")){
			return field;
		}

		String resourceUri = new StringBuffer()
			 .append(field.getString())
			 .append(SLASH_UNDERSCORE)
			 .append(storeCreationTime).toString();

		// A field "store" becomes "store/_" followed by the formatted creation timestamp.
		return NmxFieldFactory.load(resourceUri);

	}


	/**
	*	Creates an <code>IndexedToken</code> from the timed form of
	*	<code>field</code> and <code>index</code>
	*	
	*	@return the modified NmxField object 
	*/

	public static NmxField getTimedToken(NmxField field, int index)  throws StoreException{

		if (field == null){
			return null;
		}

		// The index is applied after timing, so the timestamp sits inside the indexed token.
		return new IndexedToken(getTimedField(field), index);

	}
}
