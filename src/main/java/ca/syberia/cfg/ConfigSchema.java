/*
 * Holds the names shared by the configuration code: the classpath locations of the schema files
 * and the NmxField terms and types that label resources in RDF triples. Every member is a public
 * static final constant set once when the class loads, so there is no state to manage and no call
 * order to keep. Most fields simply point at the matching PredefinedTokens entry, while a few URI
 * fields are built here with NmxFieldFactory.load or new NmxString. ConfigResource, for example,
 * writes TERMS_AUTHORIZEDPERMISSION as the predicate of its permission triples.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;

/**
 * Terms and types of the configuration schema.
 * <p>
 * 
 */

public class ConfigSchema {
    /**
     * The leading slash makes this an absolute resource path. Entries are base names joined to it,
     * for example /ca/syberia/cfg/schema/ConfigSchema, and no extension is added here.
     */
    private static final String SCHEMA_DIRECTORY =
            "/ca/syberia/cfg/schema/";
    /**
     * The entries keep a fixed order, ConfigSchema first and DspConfigSchema second, so a caller
     * walking the array sees them in that order. Each entry is the directory constant plus a base
     * name, so moving the directory means editing only SCHEMA_DIRECTORY.
     */
    public static final String[] SCHEMA_FILES =
            new String[] {
                    SCHEMA_DIRECTORY + "ConfigSchema",
                    SCHEMA_DIRECTORY + "DspConfigSchema"
            };
    /**
     * This field and the others set from PredefinedTokens hold the very same object as the token,
     * not a copy. A reference comparison such as TYPE_VIEW == PredefinedTokens.NMX_TYPE_VIEW is
     * therefore true.
     */
    public static final NmxField TYPE_VIEW =
            PredefinedTokens.NMX_TYPE_VIEW;
    public static final NmxField TYPE_VIEW_COMPOSITE =
            PredefinedTokens.NMX_TYPE_VIEW_COMPOSITE;
    public static final NmxField TYPE_VIEW_ITEM =
            PredefinedTokens.NMX_TYPE_VIEW_ITEM;
    public static final NmxField TYPE_VIEW_COMPOSITE_TABLE =
            PredefinedTokens.NMX_TYPE_VIEW_COMPOSITE_TABLE;
    public static final NmxField TYPE_VIEW_COMPOSITE_ROW =
            PredefinedTokens.NMX_TYPE_VIEW_COMPOSITE_ROW;
    public static final NmxField TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER =
            PredefinedTokens.NMX_TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER;
    public static final NmxField TYPE_VALIDATOR =
            PredefinedTokens.NMX_TYPE_VALIDATOR;
    public static final NmxField TYPE_VALIDATOR_VALIDVALUES =
            PredefinedTokens.NMX_TYPE_VALIDATOR_VALIDVALUES;
    public static final NmxField TYPE_VALIDATOR_IPADDRESS =
            PredefinedTokens.NMX_TYPE_VALIDATOR_IPADDRESS;
    public static final NmxField TYPE_VALIDATOR_INTERFACE_IPADDRESS =
            PredefinedTokens.NMX_TYPE_VALIDATOR_INTERFACE_IPADDRESS;
    public static final NmxField TYPE_VALIDATOR_DEST_IPADDRESS =
            PredefinedTokens.NMX_TYPE_VALIDATOR_DEST_IPADDRESS;
    public static final NmxField TYPE_VALIDATOR_MULTICAST_IPADDRESS =
            PredefinedTokens.NMX_TYPE_VALIDATOR_MULTICAST_IPADDRESS;
    public static final NmxField TYPE_VALIDATOR_IPADDRESS_MASK =
            PredefinedTokens.NMX_TYPE_VALIDATOR_IPADDRESS_MASK;
    public static final NmxField TYPE_VALIDATOR_BOOLEAN =
            PredefinedTokens.NMX_TYPE_VALIDATOR_BOOLEAN;
    public static final NmxField TYPE_VALIDATOR_RANGE =
            PredefinedTokens.NMX_TYPE_VALIDATOR_RANGE;
    public static final NmxField TYPE_VALIDATOR_STRING =
            PredefinedTokens.NMX_TYPE_VALIDATOR_STRING;
    public static final NmxField TYPE_VALIDATOR_DATE =
            PredefinedTokens.NMX_TYPE_VALIDATOR_DATE;
    public static final NmxField TERMS_ALLOWFUTURETIME =
            PredefinedTokens.NMX_TERMS_ALLOWFUTURETIME;
    public static final NmxField TERMS_MAXLENGTH =
            PredefinedTokens.NMX_TERMS_MAXLENGTH;
    public static final NmxField TERMS_MINLENGTH =
            PredefinedTokens.NMX_TERMS_MINLENGTH;
    /**
     * Unlike the token aliases, this field and VALIDATOR_URL are new NmxString objects made at
     * class load. They are distinct objects from any other field with the same text, so a == check
     * against them matches only these fields themselves.
     */
    public static final NmxField VALIDATOR_BOOLEAN =
            new NmxString("http://nmx.ca/06/validator/boolean");
    public static final NmxField VALIDATOR_URL =
            new NmxString("http://nmx.ca/06/validator/url");
    public static final NmxField TYPE_VIEW_VALIDVALUES =
            PredefinedTokens.NMX_TYPE_VIEW_VALIDVALUES;
    public static final NmxField TYPE_VIEW_VALUEITEM =
            PredefinedTokens.NMX_TYPE_VIEW_VALUEITEM;
    public static final NmxField TYPE_ACTIVECHOICE =
            PredefinedTokens.NMX_TYPE_ACTIVECHOICE;
    public static final NmxField TERMS_SORTORDER =
            PredefinedTokens.NMX_TERMS_SORTORDER;
    public static final NmxField SORTORDER_ASCII_FORWARD =
            PredefinedTokens.NMX_SORTORDER_ASCII_FORWARD;
    public static final NmxField SORTORDER_ASCII_REVERSE =
            PredefinedTokens.NMX_SORTORDER_ASCII_REVERSE;
    public static final NmxField SORTORDER_NUMERIC_FORWARD =
            PredefinedTokens.NMX_SORTORDER_NUMERIC_FORWARD;
    public static final NmxField SORTORDER_NUMERIC_REVERSE =
            PredefinedTokens.NMX_SORTORDER_NUMERIC_REVERSE;
    public static final NmxField TERMS_TEMPLATE =
            PredefinedTokens.NMX_TERMS_TEMPLATE;
    /**
     * These four types come from NmxFieldFactory.load on a URI string rather than from
     * PredefinedTokens. It is the same factory ConfigResource uses to turn a permission URI into a
     * triple object.
     */
    public static final NmxField TYPE_NETWORK_PORT =
            NmxFieldFactory.load("http://nmx.ca/05/types/Network/Port");
    public static final NmxField TYPE_NETWORK_GATEWAY =
            NmxFieldFactory.load("http://nmx.ca/05/types/Network/Gateway");
    public static final NmxField TYPE_BITRATE =
            NmxFieldFactory.load("http://nmx.ca/06/types/BitRate");
    public static final NmxField TYPE_LOGVERBOSITY =
            NmxFieldFactory.load("http://nmx.ca/05/types/LogVerbosity");
    public static final NmxField TERMS_MAXENTRIES =
            PredefinedTokens.NMX_TERMS_MAXENTRIES;
    public static final NmxField TERMS_MINENTRIES =
            PredefinedTokens.NMX_TERMS_MINENTRIES;
    public static final NmxField NMX_INFINITE =
            PredefinedTokens.NMX_INFINITE;
    public static final NmxField TYPE_IPADDRESS =
            PredefinedTokens.NMX_TYPE_IPADDRESS;
    public static final NmxField TYPE_ENABLE =
            PredefinedTokens.NMX_TYPE_ENABLE;
    /**
     * ConfigResource.addPermission emits one triple with this predicate for each authorized
     * permission, with the resource URI as the subject and the permission's loaded URI as the
     * object.
     */
    public static final NmxField TERMS_AUTHORIZEDPERMISSION =
            PredefinedTokens.NMX_TERMS_AUTHORIZEDPERMISSION;
    public static final NmxField TERMS_SERIALNUMBER =
            PredefinedTokens.NMX_TERMS_SERIALNUMBER;
    public static final NmxField TERMS_VALIDATOR =
            PredefinedTokens.NMX_TERMS_VALIDATOR;
    public static final NmxField TERMS_VALIDVALUE =
            PredefinedTokens.NMX_TERMS_VALIDVALUE;
    /**
     * The field name has an underscore before VIEW that the token name, NMX_TERMS_VALIDATORVIEW,
     * lacks, so search for both spellings when tracing uses.
     */
    public static final NmxField TERMS_VALIDATOR_VIEW =
            PredefinedTokens.NMX_TERMS_VALIDATORVIEW;
    public static final NmxField TERMS_VALIDVALUEPARTOWNER =
            PredefinedTokens.NMX_TERMS_VALIDVALUEPARTOWNER;
    public static final NmxField TYPE_DATE =
            PredefinedTokens.NMX_TYPE_DATE;
    public static final NmxField TYPE_TEMPLATEOWNER =
            PredefinedTokens.NMX_TYPE_TEMPLATEOWNER;
    public static final NmxField TYPE_NAME =
            PredefinedTokens.NMX_TYPE_NAME;
    /**
     * Like the validator URIs, the two media fields are plain NmxString objects created here, not
     * tokens or factory loads.
     */
    public static final NmxField NMX_MEDIA_IDE =
            new NmxString("http://nmx.ca/06/media/ide");
    public static final NmxField NMX_MEDIA_COMPACT_FLASH =
            new NmxString("http://nmx.ca/06/media/compactFlash");

}
