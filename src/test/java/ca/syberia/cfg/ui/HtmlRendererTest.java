package ca.syberia.cfg.ui;

import static org.junit.Assert.assertTrue;

import ca.syberia.cfg.ConfigData;
import ca.syberia.rdf.ResourceInfo;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The configuration page's renderer: with no resource owner registered (GenericConfigPage run
 * alone) the root display group, which then has no type, still renders as the page's form.
 */
public class HtmlRendererTest
{
    @Test
    public void rootGroupWithNothingRegisteredRendersItsForm()
    {
        String root = ConfigData.getRootDisplayGroup();
        ResourceInfo model = new ResourceInfo();
        model.setLabelForResource(root, "Advanced Configuration");
        String page = new HtmlRenderer("http://localhost/config").htmlForGroup(root, model, new ArrayList(), false);
        assertTrue(page, page.contains("<B>Advanced Configuration</B>") && page.contains("NAME=\"ACTIONCommit\""));
    }

    /**
     * A modifiable resource whose value is a path: the text box holds the whole value, not the label
     * of its last segment, so applying the form keeps the value.
     */
    @Test
    public void textBoxHoldsAPathValueWhole()
    {
        String root = ConfigData.getRootDisplayGroup();
        String resource = "http://example.org/test/store/directory";
        ResourceInfo model = new ResourceInfo();
        model.setLabelForResource(root, "Advanced Configuration");
        model.setLabelForResource(resource, "Directory");
        model.addResourceToGroup(resource, root);
        model.setValue(resource, "/mnt/ide/store");
        String page = new HtmlRenderer("http://localhost/config").htmlForGroup(root, model, new ArrayList(), false);
        assertTrue(page, page.contains("VALUE=\"/mnt/ide/store\""));
    }
}
