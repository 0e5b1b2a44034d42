/*
 * Gathers page updates into one JSON object holding a "changes" array and an "images" array, plus
 * any plain tag/value pairs added with addUpdate. init builds fresh containers and places both
 * arrays into the update object, and clear drops all three references. After clear, the getters
 * return null, so init must run again before any add method is used. Each add method builds a
 * small JSON object, appends it to its array and returns it so the caller can attach further
 * fields.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.web.json.JsonArray;
import ca.syberia.web.json.JsonObject;

/**
 * Collects JSON updates (changes and images) to be sent to the page in one object.
 */

public class JsonGoodies
{
    private JsonObject m_updates;
    private JsonArray  m_changes;
    private JsonArray  m_images;

    JsonGoodies()
    {
        init();
    }
    
    void init()
    {
        m_updates = new JsonObject();
        
        m_changes = new JsonArray();
        m_images  = new JsonArray();
     
        m_updates.put("changes",  m_changes);
        m_updates.put("images",   m_images);
    }
    
    void clear()
    {
        m_updates = null;
        
        m_changes = null;
        m_images  = null;
    }

    JsonArray getChanges()  { return m_changes;  }
    JsonArray getImages()   { return m_images;   }
    JsonObject getUpdates() { return m_updates; }
    
    protected void addUpdate(String tag, String data)
    {
        getUpdates().put(tag, data);
    }
    
    public JsonObject addImage(String name, String query)
    {
        JsonObject image = new JsonObject();
        image.put("name", name);
        image.put("query", query);
        getImages().put(image);
        // The entry is returned after it is appended, so fields the caller adds afterwards belong
        // to the entry already in the array.
        return image;
    }
    
    public JsonObject addChange(String name, String html)
    {
        JsonObject change = new JsonObject();
        change.put("name", name);
        change.put("html", html);
        getChanges().put(change);
        return change;
    }
    
    public JsonObject addChange(String name, String html, String bgcolor)
    {
        // Reuses the two-argument form, so the entry is already in the changes array before its
        // style is attached. The style is a one-element array of name/value pairs, such as name
        // "backgroundColor" with value "#ff0000".
        JsonObject change = addChange(name,html);
        
        JsonArray style = new JsonArray();
        JsonObject color = new JsonObject();
        color.put("name", "backgroundColor");
        color.put("value", bgcolor);
        style.put(color);
        change.put("style", style);
        
        return change;
    }
}
