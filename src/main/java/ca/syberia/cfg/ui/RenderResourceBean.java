/*
 * Backs a configuration page by answering label, title, permission, widget-type and value
 * questions from a private copy of the global configuration model. Every lookup goes through
 * getRdf, which copies the global model again whenever it has changed since the last copy. The
 * page sets a target once through setTarget, decoded from a URL parameter. It then calls
 * setCurrentResource before each widget query such as isTextBox, getCurrentValue or getOnChange.
 * Permission checks weigh the target's permissions against the resource's, using the user id given
 * to setUserId.
 */
package ca.syberia.cfg.ui;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.GlobalConfigService;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.rdf.SchemaException;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.web.security.Permission;
import ca.syberia.web.security.SecurityLocator;
import ca.syberia.web.security.UserAuthorization;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RenderResourceBean
{
    static public final String PARAM_TARGET = "target";

    protected static final NmxString ROOT_VIEW = new NmxString("ROOT"); // implied top level view
    private static final boolean DEFAULT_PERMISSION = true;

    private static final int TEXT_BOX_SIZE = 12;
    private static final int DATE_BOX_SIZE = 20;

    private ResourceInfo m_rdf;
    /**
     * Last-change stamp of the copy held in m_rdf; Long.MIN_VALUE means no copy has been taken
     * yet.
     */
    private long m_rdfTime = Long.MIN_VALUE;
    private NmxField m_target;
    private String m_userId;
    private String m_message;
    private NmxField m_currentResource;
    /**
     * Cached onchange script for the current resource; null means it is rebuilt on the next read.
     */
    private String m_onchange;

    /**
     * Falls back to the top view on first use when setTarget has not been called.
     */
    public NmxField getTargetField()
    {
        if (m_target == null)
            m_target = getTopViewUri();
        return m_target;
    }

    protected void clearModel()
    {
        // Only the copy is dropped; the next getRdf finds it null and takes a fresh copy whatever
        // m_rdfTime holds.
        m_rdf = null;
    }

    protected ResourceInfo getRdf()
    {
        ResourceInfo currentConfig = getCurrentRdf();
        // Copies again when there is no copy or the global model has a later change stamp; e.g. a
        // copy taken at stamp 100 is replaced once the global model reports 150, while a global
        // stamp of 100 keeps the copy.
        if (m_rdf == null || m_rdfTime == Long.MIN_VALUE || m_rdfTime < currentConfig.getLastChange())
            setNewRdf(currentConfig);
        return m_rdf;
    }

    private ResourceInfo setNewRdf(ResourceInfo currentConfig)
    {
        // The stamp is read from the copy itself, so it describes the content stored in m_rdf.
        ResourceInfo configCopy = (ResourceInfo) currentConfig.copy();
        m_rdf = configCopy;
        m_rdfTime = configCopy.getLastChange();
        return configCopy;
    }

    private ResourceInfo getCurrentRdf()
    {
        return getGlobalConfigService().getRdf();
    }

    protected GlobalConfigService getGlobalConfigService()
    {
        return ConfigServiceFinder.get();
    }

    public String getLabel(NmxField resourceUri)
    {
        // A null config label is returned as is, with no units appended.
        String label = getRdf().getConfigLabel(resourceUri);
        if (label != null)
        {
            String unitsLabel = getUnitsLabelForResource(resourceUri);
            // A view without units of its own borrows the units of the model it presents.
            if (unitsLabel == null && getRdf().isView(resourceUri))
                unitsLabel = getUnitsLabelForResource(getRdf().getModelForView(resourceUri));
            if (unitsLabel != null)
            {
                // For a label "Speed" and a units label "km/h" the result is "Speed [km/h]".
                StringBuffer labelPlusUnits = new StringBuffer(label);
                labelPlusUnits.append(" [");
                labelPlusUnits.append(unitsLabel);
                labelPlusUnits.append("]");
                label = labelPlusUnits.toString();
            }
        }
        return label;
    }

    private String getUnitsLabelForResource(NmxField resourceUri)
    {
        NmxField unitsUri = getRdf().getUnits(resourceUri);
        // The units label is fetched as HTML text, with null passed as the second argument.
        return LabelManager.instance().getHtmlLabel(unitsUri, null);
    }

    protected NmxField getTopViewUri()
    {
        Collection viewGurus = ConfigServiceFinder.get().getViewGurus();
        // With exactly one view guru its entry point is the top view; with none or several the
        // implied ROOT view is used.
        if (viewGurus.size() == 1)
            return ((ViewGuru) viewGurus.iterator().next()).getEntryPoint();
        else
            return ROOT_VIEW;
    }

    public String getTitle()
    {
        try
        {
            // The root view gets a fixed title and no instrument lookup.
            if(ROOT_VIEW.equals(getTargetField()))
                return "Configuration";
            NmxField instrument = getTargetInstrument();
            // With an instrument the title reads "<instrument>: <label>"; without one it falls
            // through to the plain label below.
            if (instrument != null)
                return new StringBuffer().append(instrument.getString()).append(": ").append(
                        getLabel(getTargetField())).toString();
        }
        catch (Exception e)
        {
            // Any failure while building the instrument title is logged and the plain label is
            // returned instead.
            Log.warning(this, 6, new StringBuffer("Could not get title of ").append(getTargetField())
                    .toString(), e);
        }
        return getLabel(getTargetField());
    }

    protected NmxField getTargetInstrument()
    {
        // The target is looked up directly first; a view with no instrument of its own then uses
        // the instrument of its model.
        NmxField instrument = getRdf().getInstrumentIdForResource(getTargetField());
        if (instrument == null)
        {
            NmxField modelForView = getRdf().getModelForView(getTargetField());
            if (modelForView != null)
                instrument = getRdf().getInstrumentIdForResource(modelForView);
        }
        return instrument;
    }

    public String getLabel()
    {
        return getTitle();
    }

    public boolean isAllowed(NmxField resourceUri)
    {
        try
        {
            // Permissions attached to the target take precedence: when present they alone decide,
            // and the permissions of resourceUri are not read.
            Collection dataPermissions = getRdf().getPermissions(getTargetField());
            if (dataPermissions.size() == 0)
            {
                // inherit from the resource itself
                dataPermissions = getRdf().getPermissions(resourceUri);
                // With no permissions on either the target or the resource, access falls back to
                // DEFAULT_PERMISSION, which grants it.
                if (dataPermissions.size() == 0)
                    return DEFAULT_PERMISSION;
            }
            Iterator i = dataPermissions.iterator();
            // Holding any one listed permission is enough; e.g. with two listed and only the
            // second held, the result is still true.
            while (i.hasNext())
            {
                String nextPermissionUri = ((NmxField) i.next()).getString();
                if (userHasPermission(nextPermissionUri))
                    return true;
            }
            return false;
        }
        catch (Exception e)
        {
            // Any failure during the check denies access instead of granting it.
            Log.error(this, 410, new StringBuffer().append("Could not verify if user has permission for ").append(
                    resourceUri).append(", so permission is denied. ").toString(), e);
            return false;
        }
    }

    protected boolean userHasPermission(String permission)
    {
        return getAuthorizationModel().userHasPermission(getUserId(), permission);
    }

    protected boolean userHasPermission(HttpServletRequest request, Permission permission)
    {
        UserAuthorization authorizationModel = getAuthorizationModel();
        if (authorizationModel == null) // no
                                        // SecurityLocator
                                        // available
            return true;
        return authorizationModel.userHasPermission(request, permission);
    }

    private UserAuthorization getAuthorizationModel()
    {
        try
        {
            // A null global locator, or one that is not a SecurityLocator, ends in one of the
            // caught exceptions, and null is returned to mean security is not in use.
            SecurityLocator securityLocator = (SecurityLocator) GlobalServiceLocator.getServiceLocator();
            return securityLocator.getUserAuthorization();
        }
        catch (NullPointerException e)
        {
            return null; // not using security
        }
        catch (ClassCastException e)
        {
            return null; // not using security
        }
    }

    public void setUserId(String userId)
    {
        m_userId = userId;
    }

    public String getUserId()
    {
        return m_userId;
    }

    public void setCurrentResource(NmxField currentResource)
    {
        // Clearing the cached script makes getOnChange rebuild it for the new resource, which
        // drops any value set through setOnChange.
        m_onchange = null;
        m_currentResource = currentResource;
    }

    public NmxField getCurrentResource()
    {
        return m_currentResource;
    }

    public String getOnChange()
    {
        // Built lazily as addChanges('<resource>') from the current resource's string form, e.g.
        // addChanges('speed') for a resource that prints as speed.
        if (m_onchange == null)
            m_onchange = new StringBuffer().append("addChanges('").append(getCurrentResource()).append("')")
                    .toString();
        return m_onchange;
    }

    public void setOnChange(String onchange)
    {
        m_onchange = onchange;
    }

    public boolean isListBox()
    {
        // A resource whose validator lists valid values is shown as a list box.
        return isValidatorType(getCurrentResource(), ConfigSchema.TYPE_VALIDATOR_VALIDVALUES);
    }

    public boolean isCheckBox()
    {
        NmxField resource = getCurrentResource();
        boolean isModifiable = isModifiable(resource);
        // A check box needs a modifiable resource that is boolean either by data type or by
        // validator.
        return isModifiable
                && (isDataType(getCurrentResource(), NmxSchema.DATATYPE_BOOLEAN) || isValidatorType(resource,
                        ConfigSchema.TYPE_VALIDATOR_BOOLEAN));
    }

    /**
     * Unlike the check box, a date box needs both the date data type and the date validator, and
     * modifiability is not checked.
     */
    public boolean isDateBox()
    {
        // epoch format being used for date fields
        if (isDataType(getCurrentResource(), NmxSchema.DATATYPE_DATE)
                && isValidatorType(getCurrentResource(), ConfigSchema.TYPE_VALIDATOR_DATE))
            return true;
        return false;
    }

    public boolean isTextBox()
    {
        // The text box covers modifiable resources that match none of the other widget types.
        return isModifiable(getCurrentResource()) && !isListBox() && !isCheckBox() && !isDateBox();
    }

    public int getTextBoxSize()
    {
        return TEXT_BOX_SIZE;
    }

    public int getDateBoxSize()
    {
        return DATE_BOX_SIZE;
    }

    public java.util.List getValidValues()
    {
        // Returns null both when the current resource is not a list box and when its valid values
        // cannot be read.
        if (isListBox())
        {
            try
            {
                return getValidValuesWithLabels(getCurrentResource());
            }
            catch (SchemaException e)
            {
                Log.warning(this, 5,
                        new StringBuffer().append("Error getting Valid Values for ").append(getCurrentResource())
                                .toString(), e);
                return null;
            }
        }
        else
            return null;
    }

    public java.util.List getValidValuesWithLabels(NmxField resourceUri) throws SchemaException
    {
        List values = getRdf().getValidValuesForResource(resourceUri);
        List result = new ArrayList(values.size());
        Iterator it = values.iterator();
        while (it.hasNext())
        {
            NmxField value = (NmxField) it.next();
            // A value that is a view is replaced by its model, so the stored value and its label
            // refer to the underlying resource.
            if (getRdf().isView(value))
                value = getRdf().getModelForView(value);

            NmxField label = getRdf().getLabelField(value);
            // Each entry is a two-element array of value then label, and a value without a label
            // uses itself as its label; input order is kept.
            result.add(new NmxField[] { value, label == null ? value : label });
        }
        return result;
    }

    public String getComment()
    {
        NmxField comment = getRdf().getCommentField(getCurrentResource());
        // A resource without a comment yields an empty string, never null.
        if (comment == null)
            return "";
        else
            return comment.getString();
    }

    public boolean isModifiable(NmxField resourceUri)
    {
        boolean modifiable = false;
        // Any failure while reading modifiability counts as not modifiable.
        try
        {
            modifiable = getRdf().isModifiable(resourceUri);
        }
        catch (Exception e)
        {}
        return modifiable;
    }

    private boolean isValidatorType(NmxField resource, NmxField type)
    {
        NmxField validatorType = getRdf().getValidatorType(resource);
        // A resource without a validator type never matches.
        return validatorType != null && type.equals(validatorType);
    }

    public String getTarget()
    {
        return getTargetField().getString();
    }

    public void setTarget(String target)
    {
        NmxField newTarget = getTargetView(target);
        // The hook runs only when the decoded target differs from the current one, so setting the
        // same target again does not call it.
        if (m_target == null || !m_target.equals(newTarget))
        {
            m_target = newTarget;
            targetChanged();
        }
    }

    /**
     * Hook for subclasses, called after the target changes; it does nothing here.
     */
    protected void targetChanged()
    {}

    private NmxField getTargetView(String target)
    {
        NmxField resourceURI;
        // A missing target parameter selects the top view, as getTargetField does.
        if (target == null)
            resourceURI = getTopViewUri();
        else
            resourceURI = NmxFieldFactory.load(urlDecode(target));
        return resourceURI;
    }

    private boolean isDataType(NmxField resource, NmxField type)
    {
        NmxField dataType = null;
        // A view is judged by the data type of its model.
        if (getRdf().isView(resource))
            dataType = getRdf().getDataType(getRdf().getModelForView(resource));
        else
            dataType = getRdf().getDataType(resource);
        return dataType != null && type.equals(dataType);
    }

    private String urlDecode(String url)
    {
        try
        {
            // Decodes percent escapes and plus signs as UTF-8, e.g. "a%20b+c" becomes "a b c".
            return URLDecoder.decode(url, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.error(this, 20, new StringBuffer().append("URL Decoding failed: ").append(url).toString());
            // If decoding is unavailable, the raw string is used as the target.
            return url;
        }
    }

    public String getCurrentValue()
    {
        NmxField currentResource = getCurrentResource();
        NmxField model = getCurrentResourceModel();
        // A view shows the value of its model; a resource with no model shows its own value.
        return getValueForResource(model == null ? currentResource : model);
    }

    public String getCurrentValueLabel()
    {
        NmxField currentResource = getCurrentResource();
        NmxField model = getCurrentResourceModel();
        // Uses the same model substitution as getCurrentValue, but turns the value into its
        // display label.
        return findDisplayValueForResource(model == null ? currentResource : model);
    }

    private NmxField getCurrentResourceModel()
    {
        return getRdf().getModelForView(getCurrentResource());
    }

    private String getValueForResource(NmxField resourceUri)
    {
        NmxField answer = getRdf().getValue(resourceUri);
        // A missing value yields an empty string instead of null.
        if (answer == null)
            return "";
        else
            return answer.getString();
    }

    private String findDisplayValueForResource(NmxField resourceUri)
    {
        NmxField answer = getRdf().getValue(resourceUri);
        if (answer == null)
            return "";

        // The value is labelled through getLabel, so a labelled value also gets its units suffix;
        // an unlabelled value shows its raw string.
        String label = getLabel(answer);
        if (label != null)
            return label;
        else
            return answer.getString();
    }

    public String getMessage()
    {
        // Without a message a single space is returned, never null or empty.
        if (m_message == null)
            return " ";
        else
            return m_message;
    }

    protected void setMessage(String message)
    {
        m_message = message;
    }

    public void clearMessage()
    {
        m_message = null;
    }
}
