/*
 * Static helpers with no shared state read a template resource's description from a ResourceInfo
 * and build a ConfigResource from it. loadConfigResource copies each described property onto the
 * new resource and asks loadValidator for the validator. loadValidator reads the validator node's
 * type and builds the matching validator, one branch per known type.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.validate.DateValidator;
import ca.syberia.cfg.validate.DestinationIpAddressValidator;
import ca.syberia.cfg.validate.InterfaceIpAddressValidator;
import ca.syberia.cfg.validate.IpAddressValidator;
import ca.syberia.cfg.validate.MulticastIpAddressValidator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.StringValidator;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;

/**
 * Builds configuration resources from their description in RDF (a template or a schema).
 */
public class ResourceFactory {

    /**
     * Builds a resource with the given uri that copies the description of templateResource in
     * rdf: its type, index, label, comment, units, data type, modifiable flag, validator and,
     * as the starting value, its value.
     */
    public static ConfigResource loadConfigResource(NmxField uri, ResourceInfo rdf, NmxField templateResource) {
        NmxField value = rdf.getValue(templateResource);
        // A missing value counts as literal, so the flag is false only when a value exists and is
        // not a literal.
        boolean literal = value == null || value.isLiteral();
        ConfigResource resource = new ConfigResource(uri, rdf.getType(templateResource), literal,
                rdf.getLabel(templateResource), rdf.getDataType(templateResource));

        // setIndex is called only for a positive index, so 0 or a negative index leaves the index
        // untouched.
        int index = rdf.getIndex(templateResource);
        if (index > 0) {
            resource.setIndex(index);
        }
        NmxField comment = rdf.getCommentField(templateResource);
        if (comment != null) {
            resource.setComment(comment);
        }
        NmxField units = rdf.getUnits(templateResource);
        if (units != null) {
            resource.setUnits(units);
        }
        // Unlike the optional properties above, the modifiable flag is set on every resource.
        resource.setModifiable(rdf.isModifiable(templateResource));
        if (value != null) {
            resource.setDefaultValue(value);
        }
        // A null validator skips setValidator, so the resource is still built without one.
        Validator validator = loadValidator(rdf, templateResource);
        if (validator != null) {
            resource.setValidator(validator);
        }
        return resource;
    }

    /**
     * The validator described for the resource, or null if it has none or of a kind not known
     * here.
     */
    private static Validator loadValidator(ResourceInfo rdf, NmxField resource) {
        NmxField uri;
        // When more than one validator is described, a warning is logged and null is returned, so
        // the resource gets no validator rather than failing to load.
        try {
            uri = rdf.getValidator(resource);
        } catch (MultipleValuesException e) {
            Log.warning("ResourceFactory", 1, "More than one validator for " + resource);
            return null;
        }
        if (uri == null) {
            return null;
        }
        // The validator node's own type picks the branch. Each test calls equals on the constant,
        // so a null type matches nothing and ends at the final return of null.
        NmxField type = rdf.getType(uri);
        if (ConfigSchema.TYPE_VALIDATOR_RANGE.equals(type)) {
            return RangeValidator.load(uri, rdf);
        }
        if (ConfigSchema.TYPE_VALIDATOR_VALIDVALUES.equals(type)) {
            // The owners are passed as an array in the order the collection iterates.
            Collection owners = rdf.getObjectsWithSubjectPredicate(uri, ConfigSchema.TERMS_VALIDVALUEPARTOWNER);
            ValidValuesList list = new ValidValuesList(uri,
                    (NmxField[]) owners.toArray(new NmxField[owners.size()]));
            for (Iterator it = rdf.getValidValues(uri).iterator(); it.hasNext();) {
                list.addValue((NmxField) it.next());
            }
            // The sort order is read from the list's view uri, not from the validator uri.
            NmxField sortOrder = rdf.getSortOrder(list.getViewUri());
            if (sortOrder != null) {
                list.setSortOrder(sortOrder);
            }
            return list;
        }
        if (ConfigSchema.TYPE_VALIDATOR_DATE.equals(type)) {
            return new DateValidator(rdf, uri);
        }
        if (ConfigSchema.TYPE_VALIDATOR_STRING.equals(type)) {
            StringValidator validator = new StringValidator(uri, null);
            // A bound is set only when its object is an NmxNumber, so a missing or non-numeric
            // bound leaves it unset.
            NmxField min = rdf.getSingleObject(uri, ConfigSchema.TERMS_MINLENGTH);
            if (min instanceof NmxNumber) {
                validator.setMinLength(((NmxNumber) min).intValue());
            }
            NmxField max = rdf.getSingleObject(uri, ConfigSchema.TERMS_MAXLENGTH);
            if (max instanceof NmxNumber) {
                validator.setMaxLength(((NmxNumber) max).intValue());
            }
            return validator;
        }
        // The IP address validators read nothing from the RDF; only their type is needed.
        if (ConfigSchema.TYPE_VALIDATOR_IPADDRESS.equals(type)) {
            return new IpAddressValidator();
        }
        if (ConfigSchema.TYPE_VALIDATOR_INTERFACE_IPADDRESS.equals(type)) {
            return new InterfaceIpAddressValidator();
        }
        if (ConfigSchema.TYPE_VALIDATOR_DEST_IPADDRESS.equals(type)) {
            return new DestinationIpAddressValidator();
        }
        if (ConfigSchema.TYPE_VALIDATOR_MULTICAST_IPADDRESS.equals(type)) {
            return new MulticastIpAddressValidator();
        }
        // An unrecognised validator type also yields null, so the resource is loaded without a
        // validator.
        return null;
    }
}
