/*
 * Declares the type identifiers shared by store resources: five come from predefined tokens and
 * two are built from strings, and as interface fields they are implicitly public static final, so
 * every implementer sees the same values.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;

/**
 * Common resources needed by the Store.
 **/
public interface StoreResourceOwner
{
    NmxField TYPE_STORE_MEDIA         = PredefinedTokens.NMX_TYPE_STORE_MEDIA;
    NmxField TYPE_STORE_SIZE          = PredefinedTokens.NMX_TYPE_STORE_SIZE;
    NmxField TYPE_STORE_VOLUMESIZE    = PredefinedTokens.NMX_TYPE_STORE_VOLUMESIZE;
    NmxField TYPE_STORE_SEGMENTSIZE   = PredefinedTokens.NMX_TYPE_STORE_SEGMENTSIZE;
    NmxField TYPE_STORE_READONLY      = PredefinedTokens.NMX_TYPE_STORE_READONLY;
    /**
     * These two are built from fixed type strings rather than taken from the predefined tokens.
     */
    NmxField TYPE_FILEDIRECTORY       = NmxString.get("http://nmx.ca/05/types/FileDirectory", true);
    NmxField TYPE_STORE_ID            = NmxString.get("http://nmx.ca/05/types/Store/Id", true);
}
