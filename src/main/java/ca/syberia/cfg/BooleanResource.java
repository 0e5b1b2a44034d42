/*
 * Configuration resource whose value is the string "true" or "false": it starts as false, validate
 * rejects any other proposed or current value, and toRDF types it as an XML Schema boolean. The
 * boolean setters go through setValueIfValid, so they follow the same validation as any string
 * value.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.util.Log;

public class BooleanResource extends Resource {

  public BooleanResource(String relativeResourceUri) {
        super(relativeResourceUri);
        // Gives each new instance a valid value, so validate and getBooleanValue have something to
        // check from the start.
        setFalse();

    }

    public void toRDF(ResourceInfo rdf)   {
        super.toRDF(rdf);
        rdf.setDataTypeForResource(getUri(), "http://www.w3.org/2001/XMLSchema#boolean");
    }

    public void setBooleanValue(boolean theValue) {
        if (theValue) {
            setTrue();
        } else {
           setFalse();
        }

    }

    public void setTrue() {
        try {
            setValueIfValid("true");
        } catch (ValidationException e) {
            Log.error(this, 1, "Boolean validation exception (should never happen)");
        }
    }

    public void setFalse() {
        try {
            setValueIfValid("false");
        } catch (ValidationException e) {
            Log.error(this, 2, "Boolean validation exception (should never happen)");
        }
    }

    public boolean getBooleanValue() {
        // Boolean.valueOf(String) is true only for "true", ignoring case; any other string,
        // including null, gives false.
        return Boolean.valueOf(getValue());

    }

    protected void validate() throws ValidationException   {
        String valueToCheck = getProposedOrCurrentValue();
        // Checks the proposed value when there is one and otherwise the current value; the
        // comparison is case-sensitive, so "TRUE" fails.
        if (!valueToCheck.equals("true") && !valueToCheck.equals("false")) {
              String resourceIdentifier = getLabel();
              if (resourceIdentifier == null)   {
                  resourceIdentifier = getUri();
              }
            throw new ValidationException(resourceIdentifier + "can only accept true or false");
        }
    }

}
