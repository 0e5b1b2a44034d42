/*
 * Backs a configuration page for one target view: it holds the request's target, its pending JSON
 * edits, the chosen action and file content, and offers action methods that the page reaches
 * through references built by getBeanReference, such as "!{configBean.doApply}". doApply parses
 * jsonChanges into an accumulated map, writes each change into the model through getRdf, and then
 * asks the ConfigController to apply; on success it enables Commit, which doCommit turns off
 * again. doAdd and doDelete map a view to its model and walk up two parents to a ResourceOwner in
 * the ResourceRegistry, and then move the target to the new entry or to the owner's parent. View
 * composites and view items for the target are cached, and targetChanged drops them.
 */
package ca.syberia.cfg.ui;

import ca.syberia.cfg.ConfigActionResponse;
import ca.syberia.cfg.ConfigController;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.Resource;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.ResourceRegistry;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.web.BrowserUtilities;
import ca.syberia.web.WebUtilLocator;
import ca.syberia.web.json.JsonObject;
import ca.syberia.web.security.Permission;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Bean representing configuration of a single component */
public class ConfigurationBean extends RenderResourceBean {
   
   /**
    * Key names of the three-entry JSON object built by getJsonResourceDescription.
    */
   private static final String RESOURCE_DESC_MODEL_PARENT = "modelParent";
   private static final String RESOURCE_DESC_MODEL = "modelResource";
   private static final String RESOURCE_DESC_VIEW = "viewResource";

   public static final String BEAN_NAME = "configBean";
   public static final String PARAM_CHANGES ="jsonChanges";
   public static final String PARAM_ACTION_RESOURCE ="actionResource";
   public static final String PARAM_ACTION ="configAction";
   public static final String PARAM_NO_PREV_BUTTON = "noPrevButton";
   public static final String PARAM_FILE_CONTENT = "setFileContent";
   public static final String PARAM_KEYBOARD_REQUEST = "keyboardRequest";
   public static final String PARAM_KEYBOARD_CALLING_FIELD = "callingField";
   public static final String PARAM_ACTION_RESULT = "actionResult";
   
   /**
    * Prefixed to an action name to form the bean method it calls, so "do" + "Apply" gives the
    * reference to doApply.
    */
   private static final String ACTION_METHOD_PREFIX = "do";
   
   /**
    * These names double as button labels and, with the "do" prefix, as method names, so renaming
    * one breaks the match with its do method.
    */
   static final String ACTION_COMMIT = "Commit";
   static final String ACTION_APPLY = "Apply";
   static final String ACTION_PREVIOUS = "Previous";
   static final String ACTION_RESET = "Reset";
   static final String ACTION_UPLOAD = "Upload";
   static final String ACTION_UPLOAD_NOGUI = "UploadNoGui";
   static final String ACTION_DELETE = "Delete";
   static final String ACTION_ADD = "Add";
   

   /**
    * Cached results for the current target; both are built lazily and set back to null by
    * targetChanged.
    */
   private List m_viewComposites;
   private List m_viewItems;
   private final ConfigController m_controller;
   private StringBuffer m_baseUrl;
   /**
    * Raw JSON of pending field edits posted by the page, keyed by view URI string.
    */
   private String m_jsonChanges;  
   private String m_actionResource;   
   private String m_configAction;
   private boolean m_keyboardRequest;
   private String m_callingField;
   private byte[] m_fileContent;
   private boolean m_smallBrowser = false;
   private String m_currentResourceDesc;
   /**
    * Accumulates parsed changes across calls to getJsonMap until clearJsonMap runs, so edits from
    * an earlier failed apply stay pending.
    */
   private Map m_jsonMap;
   /**
    * Set by a successful doApply and cleared by a successful doCommit; it controls whether the
    * Commit button is rendered disabled.
    */
   private boolean m_commitEnabled = false;

   public ConfigurationBean() {
      m_controller = new ConfigController();
   }

   /**
    * @param baseUrl The baseUrl to set.
    */
   public void setBaseUrl(StringBuffer baseUrl) {
      int indexOf = baseUrl.indexOf("?");
      if (indexOf > 0 ) {
         m_baseUrl = new StringBuffer(baseUrl.substring(0,indexOf));
      }
      else {
         // Keeps the caller's buffer object itself, so later changes the caller makes to it show
         // through getBaseUrl.
         m_baseUrl = baseUrl;
      }
   }

   /**
    * @return Returns the baseUrl.
    */
   public StringBuffer getBaseUrl() {
      return m_baseUrl;
   }

   public String getFormAction() {
      return "";
   }

   /**
    * Resets per-request input, the model, the message, pending changes and the target; file
    * content, calling field, small-browser flag and the commit flag are left as they are.
    */
   public void clear() {
      m_jsonChanges = null;
      m_actionResource = null;
      m_configAction = null;
      m_keyboardRequest = false;
      clearModel();
      clearMessage();
      clearJsonMap();
      setNewbread(true);
   }

   public void setJsonChanges(String jsonChanges) {
      m_jsonChanges = jsonChanges;
   }
   
   public String getJsonChanges() {
      return m_jsonChanges;
   }

   public String getChangesParam() {
      return getBeanReference(PARAM_CHANGES);
   }
   
   public Map getResourceChanges() {
      // Returns null when nothing was posted, which updateModel treats as no changes.
      String jsonString = getJsonChanges();
      if (jsonString == null) {
         return null;
      }
      return getJsonMap(jsonString);
   }

   private void clearJsonMap() {
      m_jsonMap = null;
   }

   /**
    * Merges the parsed keys into m_jsonMap rather than replacing it, so a key parsed again
    * overwrites its older value while other keys remain; on a parse error it logs and returns null
    * but leaves the existing map untouched.
    */
   private Map getJsonMap(String jsonString) {
      try {
         JsonObject json = new JsonObject(jsonString);
         if (m_jsonMap == null) {
            m_jsonMap = new HashMap();
         }
         Iterator it = json.keys();
         while (it.hasNext()) {
             String key = (String)it.next();
             // updateModel later casts each value to String, so the posted JSON must map view URIs
             // to string values.
             m_jsonMap.put(key, json.get(key));
         }

         return m_jsonMap;
      }
      catch(ParseException e) {
         Log.warning(this, 1, "Unable to parse JSON");
      }
      
      return null;
   }

   public String getActionResource() {
      return m_actionResource;
   }
   
   public void setActionResource(String resource) {
      m_actionResource = resource;
   }

   public boolean isOneColumn() {
      return ROOT_VIEW.equals(getTargetField());
   }
   
   public boolean isUploadNoGui() {
      return isConfigAction(ACTION_UPLOAD_NOGUI);
   }
   
   public boolean isReset() {
      return isConfigAction(ACTION_RESET);
   }

   public boolean isCommitEnabled() {
      return m_commitEnabled;
   }

   public String getActionParam() {
      return getBeanReference(PARAM_ACTION);
   }
   
   public String getConfigAction() {
      return m_configAction;
   }
   
   public void setConfigAction(String configAction) {
      // Trims the posted name so " Reset " matches ACTION_RESET; a null argument is not accepted
      // here, because trim() is called on it.
      m_configAction = configAction.trim();
   }
   
   private boolean isConfigAction(String configAction) {
      // Null-safe check used by isReset and isUploadNoGui.
      return getConfigAction() != null && configAction.equals(getConfigAction());
   }

   /**
    * Appends to any existing message instead of replacing it: an existing "a\nb" plus "done"
    * becomes "a<BR>b<BR/>done", because the regex replacement "<BR\\>" escapes the '>' and yields
    * "<BR>"; with no prior message the result is just actionResult.
    */
   public void setMessage(String actionResult) {
      String message = getMessage();
      if (message != null && message.trim().length() > 0) {
         message = message.replaceAll("\n", "<BR\\>");
         message = new StringBuffer()
            .append(message)
            .append("<BR/>")
            .append(actionResult)
            .toString();
      }
      else {
         message = actionResult;
      }
      
      super.setMessage(message);
   }
   

   public void setFileContent(byte[] content) {
      m_fileContent = content;
   }
   
   public byte[] getFileContent() {
      return m_fileContent;
   }
   
   public boolean isKeyboardRequest() {
      return m_keyboardRequest;
   }
   
   public void setKeyboardRequest(boolean keysRequest) {
      m_keyboardRequest = keysRequest;
   }

   public String getKeyboardRequestParam() {
      return getBeanReference(PARAM_KEYBOARD_REQUEST);
   }

   
   public void setCallingField(String field) {
      m_callingField = field;
   }
   
   public String getCallingField() {
      return m_callingField;
   }
   
   public String getCallingFieldParam() {
      return getBeanReference(PARAM_KEYBOARD_CALLING_FIELD);
   }
   
   public String getKeyboardUrl() {
      // Produces "/pages/taurus/keys.jsp?target=T&callingPage=B", where B is the base URL with its
      // query string already removed; getBaseUrl must have been set, or toString fails on null.
      return new StringBuffer().append("/pages/taurus/keys.jsp?"
            + "target=").append(getTarget()).append("&callingPage=").append(
                  getBaseUrl().toString()).toString();      
   }

   /**
    * Called when the target changes, so the cached composites and items are rebuilt for the new
    * view on next access.
    */
   protected void targetChanged() {
      m_viewComposites = null;
      m_viewItems = null;
   }
   
   public void doApply() {
      // Clearing the model and message first makes the posted changes apply to a fresh model and
      // leaves only this action's result in the message.
      clearModel();

      clearMessage();      
      // Changes must be written into the model before the controller applies it; otherwise the
      // apply would send the unedited model.
      updateModel(getResourceChanges());

      ConfigActionResponse response = m_controller.doApply(getRdf());
      setMessage(
         response.getMessage());
      
      if (response.getSuccess()) {
         // Pending changes and the model are dropped only on success; after a failure the
         // accumulated map still holds the user's edits for the next attempt.
         clearJsonMap();
         clearModel();
         m_commitEnabled = true;
      }
   }
   
   public void doCommit() {
      clearModel();

      clearMessage();
      
      // Commit sends the model as it stands and does not first apply jsonChanges, so edits reach
      // it only through an earlier successful doApply.
      ConfigActionResponse response = m_controller.doCommit(getRdf());
      setMessage(
            response.getMessage());
      
      if (response.getSuccess()) {
         clearJsonMap();
         clearModel();
         m_commitEnabled = false;
      }
   }

   public void doReset() { 
      clearModel();
      clearMessage();
      clearJsonMap();
   }
   
   public void doUpload(HttpServletRequest request) {
      // Without the CONFIGURE_SYSTEM permission the upload is skipped silently, with no message
      // set.
      if (!canUploadConfig(request)) {
         return;
      }
      
      m_controller.doUpload(getFileContent());
      clearModel(); // Changes not cleared
   }
   
 
   
   public void doPrevious() {
      // Moves to the parent view worked out by getPrevious, which skips a template-owner level.
      super.setTarget(getPrevious());
   }
     
   public void doAdd() {

      try { 
         // An explicit action resource wins; otherwise the model for the current view's template
         // is copied.
         NmxField resourceToCopy = getResourceToAddOrDelete();
         if (resourceToCopy == null) {
            NmxField viewTemplate = getViewTemplate();
            resourceToCopy = getRdf().getModelForView(viewTemplate);
         }
         
         ResourceOwner resource = getResourceToAddOrDeleteFrom(resourceToCopy, ACTION_ADD.toLowerCase());
         if (resource == null) return;
         
         // The new entry becomes the target, so the page next shows the entry just created.
         Resource result = resource.addTemplatedEntry(resourceToCopy);
         setTarget(result.getViewUri().getString());
         clearModel();
         setMessage("Added new resource.");
      }
      catch (Exception e) {
         Log.error(this, 10, "Could not create new resource", e);
         setMessage(new StringBuffer().append("Could not create new resource ").append(e.getMessage()).toString());
      }
   } 

   
   public void doDelete() {
      // The label is read before the try block so the error message can name the resource whatever
      // fails later.
      NmxField resourceToDelete = getResourceToAddOrDelete();
      String label = getLabel(resourceToDelete);
      try {
         // A blank action resource makes this a silent no-op.
         if (resourceToDelete == null) return;

         ResourceOwner resourceOwner = getResourceToAddOrDeleteFrom(resourceToDelete, ACTION_DELETE.toLowerCase());
         if (resourceOwner == null) return;
         
         ConfigResponse response = resourceOwner.deleteTemplatedEntry(resourceToDelete);   

         setMessage(response.getMessage());
         
         // Deleted entries have no page left, so navigation moves to the parent of the owner's
         // view.
         NmxField newTarget = getRdf().getParent(resourceOwner.getViewUri());
         setTarget(newTarget.getString());
         clearJsonMap();
         clearModel();
      }
      catch (Exception e) {
         Log.error(this, 10, new StringBuffer()
               .append("Could not delete resource \"")
               .append(label)
               .append("\"")
               .toString(), e);
         setMessage(new StringBuffer().append("Could not delete resource \"")
               .append(label)
               .append("\", ")
               .append(e.getMessage())
               .toString()
         ); 
      }
   }

   /**
    * Walks resource → parent (the templated library) → grandparent (its owner), and then looks
    * that owner up in this instrument's ResourceRegistry; each failed step sets "Cannot add
    * resource group!" or "Cannot delete resource group!" and returns null.
    */
   private ResourceOwner getResourceToAddOrDeleteFrom(NmxField resourceToActionOn, String action) {
      String message = new StringBuffer().append("Cannot ").append(action).append(" resource group!").toString();
      NmxField templatedLibrary = getRdf().getParent(resourceToActionOn);
      if (templatedLibrary == null) {
         //maybe we're adding a link with a template; look up the owner of the template
         templatedLibrary = getRdf().getOwnerOfTemplate(resourceToActionOn);
         // The fallback owner counts only if it actually has a template; otherwise the walk stops
         // here.
         if (templatedLibrary == null || !getRdf().hasTemplate(templatedLibrary)) {
            setMessage(message);
            return null;
         }
      }
      
      NmxField libraryOwner = getRdf().getParent(templatedLibrary);
      if (libraryOwner == null) {
         setMessage(message);
         return null;
      }
      
      ResourceRegistry resourceRegistry = ConfigServiceFinder.get().getResourceRegistry(MyInstrumentId.get());
      Resource resourceParent = resourceRegistry.getResource(libraryOwner);
      // Only a registry entry that reports isOwner may be cast, so the cast below cannot fail for
      // other Resource types.
      if (resourceParent != null && resourceParent.isOwner()) {
         
         return (ResourceOwner)resourceParent;
      }
      setMessage(message);
      return null;
   }
   
   private NmxField getResourceToAddOrDelete() {
      String actionResource = getActionResource();
      // Null, empty or all-whitespace input all mean no explicit resource.
      if (actionResource == null || actionResource.trim().length() < 1)
      {
         return null;
      }
      NmxField viewResourceToDoAction = NmxFieldFactory.load(actionResource);
      // The page posts view URIs; add and delete act on the model behind that view.
      return getRdf().getModelForView(viewResourceToDoAction);

   }
   
   /**
    * Each key is a view URI; its model URI receives the value, and a key that is not a view is
    * taken as a model URI itself. A key that is a view but has no model leaves modelUri null.
    */
   public void updateModel(Map changes) {
      if (changes != null) {
         Iterator it = changes.keySet().iterator();
         while(it.hasNext()) {
            String key = (String)it.next(); 
            NmxField viewUri = NmxFieldFactory.load(key);
            NmxField modelUri = getRdf().getModelForView(viewUri);
            if (modelUri == null) { 
               if (!getRdf().isView(viewUri)) {
                  modelUri = viewUri;
               }
            }
            // Each value is parsed into a field by NmxFieldFactory before being written.
            NmxField value = NmxFieldFactory.load((String)changes.get(key));
            getRdf().updateValue(modelUri, value);
         }
      }
   }
   
   private boolean canUploadConfig(HttpServletRequest request) {
      return userHasPermission(request, Permission.CONFIGURE_SYSTEM);
   }
 

   private String getPrevious() {
      NmxField current = getTargetField();
      NmxField parent = getParentOfView(current);
      return parent.getString();
   }
   
   /**
    * Falls back to the top view when there is no parent, and skips a template owner, going to its
    * parent, in line with getViewComposites, which lists a template owner's entries in place of
    * the owner itself.
    */
   private NmxField getParentOfView(NmxField view) {
      NmxField parent = getRdf().getParent(view);
      if (parent == null) {
         return getTopViewUri();
      }
      if (getRdf().isViewTemplateOwner(parent)) {
         return getRdf().getParent(parent);
      }
      return parent;
   }


   /**
    * Only true has an effect: it clears the target; false leaves it unchanged.
    */
   public void setNewbread(boolean b) {
      if (b) {
         setTarget(null);
      }
   }
   
   public boolean isAuthorized(HttpServletRequest req) {
      return userHasPermission(req, Permission.CONFIGURE_SYSTEM);
   }
   
   public String getInitialPage() {
      return ((WebUtilLocator)GlobalServiceLocator.getServiceLocator()).getInitialPage();
   }

   public void setUserAgent(String userAgent) {
      // Marks the session as a small browser when the user-agent string is recognised by
      // BrowserUtilities.isTaurusBrowser.
      setOnSmallBrowser(BrowserUtilities.isTaurusBrowser(userAgent));
   }
   
   public void setOnSmallBrowser(boolean b) {
      m_smallBrowser = b;
   }
   
   public boolean isOnSmallBrowser() {
      return m_smallBrowser;
   }

   public boolean isViewTemplateOwner() {
      return isViewTemplateOwner(getTargetField());
   }
   
   public NmxField getViewTemplate() {
      
      try {
         
         // A template exists only when the target has exactly one composite and that composite
         // owns a view template.
         List viewComposites = getRdf().getViewComposites(getTargetField());
         if (viewComposites.size() != 1) return null;
         
         NmxField possibleViewTemplateOwner = (NmxField)viewComposites.get(0);
         
         if (!getRdf().isViewTemplateOwner(possibleViewTemplateOwner)) return null;
         
         return getRdf().getTemplate(possibleViewTemplateOwner);
      }
      catch (Exception e) {
         Log.warning(this, 21, "Could not get template", e);
      }
      
      return null;
   }
   
   public NmxField getTemplateOwner(NmxField resource) {
      try {
         
         // Same single-composite test as getViewTemplate, but applied to the given resource and
         // returning the owner rather than its template.
         List viewComposites = getRdf().getViewComposites(resource);
         if (viewComposites.size() != 1) return null;
         
         NmxField possibleViewTemplateOwner = (NmxField)viewComposites.get(0);
         
         if (!getRdf().isViewTemplateOwner(possibleViewTemplateOwner)) return null;
         
         return possibleViewTemplateOwner;
      }
      catch (Exception e) {
         Log.warning(this, 21, "Could not find template owner", e);
      }
      
      return null;
   }
   
   public boolean isViewTemplateOwner(NmxField resource) {
      return getRdf().isViewTemplateOwner(resource);
   }
   
   public boolean isViewTable() {
      return isViewTable(getTargetField());
   }
   
   public boolean isViewTable(NmxField resource) {
      return getRdf().isViewTable(resource);
   }
   
   public boolean isViewItem(NmxField field) {
      return getRdf().isViewItem(field);
   }
   
   public boolean isViewComposite(NmxField field) {
      return getRdf().isViewComposite(field);
   }
   
   public boolean isCurrentResourceActiveChoice() {
      return getRdf().isType(getCurrentResource(), ConfigSchema.TYPE_ACTIVECHOICE);
   }
   
   /**
    * Adding is allowed only on a view whose single composite is a template owner; a maximum of -1
    * means no limit, otherwise with a maximum of 4 an owner holding 3 entries may add and one
    * holding 4 may not.
    */
   public boolean isCanAdd() {
      NmxField model = getModelForTemplateOwner();
      if (model != null) {
         int maxNumEntries = getRdf().getNumMaxEntries(model);
         if (maxNumEntries == -1) return true; // no upper limit
         
         int numEntries = getNumEntries(model);
         return numEntries < maxNumEntries; 
      }
      
      return false;
   }

   /**
    * Needs strictly more entries than the minimum: with a minimum of 1, two entries allow a delete
    * and one does not; a count of -1 (no template) blocks it.
    */
   public boolean isCanDelete() {
      NmxField model = getModelForTemplateOwner();
      if (model != null) {
            int numEntries = getNumEntries(model);
            if (numEntries < 0) return false; 
            int minNumEntries = getRdf().getNumMinEntries(model);
            return numEntries > minNumEntries; 
      }
      return false;
   }
   
   /**
    * Counts the table's parts whose type equals the template's type, so parts of other types are
    * not entries; returns -1 when the table has no template.
    */
   private int getNumEntries(NmxField resourceTable) {
      NmxField template = getRdf().getTemplate(resourceTable);
      if (template == null) {
         return -1;
      }
      NmxField type = getRdf().getType(template);
      return getRdf().getPartsOfType(resourceTable, type).size();
      
   }
   
   /**
    * Like getViewTemplate, but returns the model behind the template owner, and only if that model
    * has a template; any exception yields null.
    */
   private NmxField getModelForTemplateOwner() {
      try {
         
         List viewComposites = getRdf().getViewComposites(getTargetField());
         if (viewComposites.size() != 1) return null;
         
         NmxField possibleViewTemplateOwner = (NmxField)viewComposites.get(0);
         
         if (!getRdf().isViewTemplateOwner(possibleViewTemplateOwner)) return null;
         
         NmxField model = getRdf().getModelForView(possibleViewTemplateOwner);
         if (model == null || !getRdf().hasTemplate(model)) return null;
         
         return model;
      }
      catch (Exception e) {
         return null;
      }
   }

   public boolean hasParts(NmxField resource) {
      return getRdf().hasParts(resource);
   }
   
   /**
    * Header labels come from the cells of the first row only, so every row is assumed to share its
    * column layout; no rows, or an exception, give an empty collection.
    */
   public Collection getTableColumnHeaders() {
      try {
         Collection rowGroups = getRdf().getViewRows(getTargetField()); 
         if (rowGroups.size() < 1) {
            return new ArrayList(0); 
         }
         
         NmxField aRow = (NmxField)rowGroups.iterator().next();
         Collection cells = getRdf().getPartsForResource(aRow);
         Collection labels = new ArrayList(cells.size());
         Iterator it = cells.iterator();
         while(it.hasNext()) {
            labels.add(getLabel((NmxField)it.next()));
         }
         return labels;
      }
      catch (Exception e) {
         e.printStackTrace(); // DEBUG
         return new ArrayList();
      }
   }
   
   public List getTableRows() {
      return getRdf().getViewRows(getTargetField());
   }
   
   public List getTableColumns(NmxField rowUri) {
      return getRdf().getViewItems(rowUri);
   }
    
   public boolean isHasViewComposites() {
      return getViewComposites().size() > 0;
   }
   
   /**
    * The root view lists the entry points of all view gurus instead of its own composites.
    */
   public Collection getViewComposites() {
      if (m_viewComposites == null) {
         NmxField targetField = getTargetField();
         if (ROOT_VIEW.equals(targetField)) {
            m_viewComposites = getEntryPoints();
         }
         else {
            m_viewComposites = getViewComposites(targetField); 
         }
      }
      
      return m_viewComposites;
   }

   private List getViewComposites(NmxField targetField) {
      List viewComposites = getRdf().getViewComposites(targetField);
      
      List result = new ArrayList(viewComposites.size());
      Iterator viewCompositeIterator = viewComposites.iterator();
      while(viewCompositeIterator.hasNext()) {
          NmxField view = (NmxField)viewCompositeIterator.next();
          // Template owners are flattened: their entries are listed in their place rather than the
          // owner itself.
          if (getRdf().isViewTemplateOwner(view)) {
              List entries = getRdf().getViewComposites(view);
              result.addAll(entries);
          } else {
          result.add(view);
          }
      }
      return result;
   }
   
   private List getEntryPoints() {
      Collection viewGurus = getGlobalConfigService().getViewGurus();
      
      // Gurus for this instrument are inserted at index 0, so they come first in reverse of their
      // iteration order: local A and B followed by remote C give [B, A, C].
      List result = new LinkedList();
      Iterator it = viewGurus.iterator();
      while(it.hasNext()) {
         ViewGuru viewGuru = (ViewGuru)it.next();
         if (viewGuru.getInstrumentId().equals(MyInstrumentId.get())) {
            result.add(0, viewGuru.getEntryPoint()); // put instrument based gurus at top
         }
         else {
            result.add(viewGuru.getEntryPoint());
         }
      }
      
      return result;
   }
   
   public boolean isHasViewItems() {
      List viewItems = getViewItems();
      return viewItems != null && viewItems.size() > 0;
   }
   
   public List getViewItems()  {
      if (m_viewItems == null) {
         try {
            if (ROOT_VIEW.equals(getTargetField())) {
               // The root view has no items of its own; it shows only entry points.
               m_viewItems = Collections.EMPTY_LIST;
            }
            else {
               m_viewItems = getRdf().getViewItems(getTargetField());
            }
         }
         catch (Exception e) {
            // After a failure the cache stays null, so the next call tries again, and
            // isHasViewItems treats null as no items.
            Log.warning(this, 5, new StringBuffer()
                  .append("Could not get view items for ")
                  .append(getTargetField()).toString(), e);
         }
      }
      return m_viewItems;
   }

   /*
    * Search view items for any valid instrument
    */
   protected NmxField getTargetInstrument() {
      
      // Only when the superclass finds no instrument are the view items scanned, and the scan
      // yields one only if all items that resolve agree: items resolving to X, none, X give X,
      // while X then Y give null.
      NmxField instrument = super.getTargetInstrument();

      
      if (instrument == null && getViewItems() != null) {
         Iterator it = getViewItems().iterator();
         while(it.hasNext()) {
            NmxField viewItem = (NmxField)it.next();
            NmxField thisId = getRdf().getInstrumentForResource(viewItem);
            // Items without a direct instrument are resolved through their model's instrument ID.
            if (thisId == null) {             
               NmxField modelForView = getRdf().getModelForView(viewItem);
               if (modelForView != null) {
               thisId = getRdf().getInstrumentIdForResource(modelForView);
               } 
            }
            if (instrument == null && thisId != null) {
               instrument = thisId; // found something
            } else if (instrument != null && thisId != null && !instrument.equals(thisId)) {
               instrument = null; // only one allowed
               break;
            } 
         }
      }
      
      return instrument;
   }
   
   
   public boolean isShowPreviousButton() {
      return !isTopView();
   }
   
   public boolean isShowButtons() {
      return (isHasViewItems() || isShowPreviousButton());
   }
   
   public boolean isTopView() {
      return getTopViewUri().equals(getTarget());
   }

   public String getJsonCurrentResourceDescription() {
      // Cached until setCurrentResource clears it, so a new current resource gets a fresh
      // description.
      if (m_currentResourceDesc == null) {
         m_currentResourceDesc = getJsonResourceDescription(getCurrentResource());
      }
      return m_currentResourceDesc;
   }
   
   
   /**
    * Returns the view, its model and the model's parent as URI strings, under the keys
    * viewResource, modelResource and modelParent.
    */
   public String getJsonResourceDescription(NmxField resource) {
      JsonObject json = new JsonObject();
      json.put(RESOURCE_DESC_VIEW, resource.getString());
      NmxField model = getRdf().getModelForView(resource);
      json.put(RESOURCE_DESC_MODEL, model.getString());
      json.put(RESOURCE_DESC_MODEL_PARENT, getRdf().getParent(model).getString());
      return json.toString(); 
   }
   
   
   public void setCurrentResource(NmxField currentResource) {
      super.setCurrentResource(currentResource);
      m_currentResourceDesc = null;
   }

   public String getActionPrevious() {
      return getBeanReference(ACTION_METHOD_PREFIX + ACTION_PREVIOUS);
   }

   public String getActionPreviousLabel() {
      return ACTION_PREVIOUS;
   }

   public String getActionUpload() {
      return getBeanReference(ACTION_METHOD_PREFIX + ACTION_UPLOAD);
   }

   public String getActionUploadLabel() {
      return ACTION_UPLOAD;
   }

   public String getTargetParam() {
      return getBeanReference("target");
   }

   public String getActionResourceParam() {
      return getBeanReference(PARAM_ACTION_RESOURCE);
   }

   public String getActionAddName() {
      return ACTION_ADD;
   }

   public String getActionAddCommand() {
      return getBeanReference(ACTION_METHOD_PREFIX + ACTION_ADD);
   }

   public String getActionDeleteName() {
      return ACTION_DELETE;
   }

   public String getActionDeleteCommand() {
      return getBeanReference(ACTION_METHOD_PREFIX + ACTION_DELETE);     }

   /**
    * Return JSP EL expression name
    */ 
   public static String getBeanReference(String beanProperty) {
      // getBeanReference("doApply") yields "!{configBean.doApply}"; action getters and
      // parameter-name getters build their names this way.
      return new StringBuffer().append("!{")
         .append(BEAN_NAME)
         .append(".")
         .append(beanProperty)
         .append("}").toString();
   }

   public ActionButton[] getStandardActions() {
      // Apply is always created with "disabled=true"; Commit is disabled until a successful apply,
      // and Reset is never disabled.
      ActionButton apply = new ActionButton(ACTION_APPLY, 
            getBeanReference(ACTION_METHOD_PREFIX + ACTION_APPLY),
            "disabled=true");
      
      ActionButton commit = new ActionButton(ACTION_COMMIT, 
            getBeanReference(ACTION_METHOD_PREFIX + ACTION_COMMIT),
         isCommitEnabled()?"":"disabled=true");
         
      ActionButton reset = new ActionButton(ACTION_RESET, 
            getBeanReference(ACTION_METHOD_PREFIX + ACTION_RESET),
            "");
            
      return new ActionButton[] {apply, commit, reset};  
      
   }
   
   public boolean isDisabled() {
      // A list box with no valid values is disabled, since there is nothing to choose.
      return isListBox() && getValidValues().size() == 0;
   }
   
   public void clearMessage() {
      super.clearMessage();
   }

   /**
    * Non-static inner class describing one page button: its label, an onClick script that passes
    * the bean reference to setAction, and a raw attribute string such as "disabled=true".
    */
   public class ActionButton {
      private final String m_label;
      private final String m_onClick;
      private final String m_raw;
      
      public ActionButton(String label, String beanAction, String raw) {
         m_label = label;
         // For commit the script reads setAction('!{configBean.doCommit}').
         m_onClick = new StringBuffer().append("setAction('")
         .append(beanAction)
         .append("')").toString();

         m_raw = raw;
      }

      public String getLabel() {
         return m_label;
      }

      public String getOnClick() {
         return m_onClick;
      }

      public String getRaw() {
         return m_raw;
      }
   }
}
