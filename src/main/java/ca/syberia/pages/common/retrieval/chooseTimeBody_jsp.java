/*
 * Renders the time step of the retrieval wizard from the session's RetrievalBean. After the shared
 * header and a ListTag for timeDurationUnits, the page picks one of four views in order. When the
 * bean has min and max times, it shows a date selector and a duration field with a units combo
 * box. It then shows either a link to show available times or, once the showAvailableTimes
 * parameter is present, a table of them. Otherwise it says the store is not ready, is unavailable,
 * or has no data of this type. The table nests two JSTL forEach loops with a choose/when per
 * entry, borrowing handlers from per-tag pools that _jspInit builds and _jspDestroy releases.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.store.retrieval.RetrievalBean;
import ca.syberia.apollo.core.ui.jsptags.ListTag;
import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.rt.core.ForEachTag;
import org.apache.taglibs.standard.tag.rt.core.UrlTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;

public final class chooseTimeBody_jsp extends HttpJspBase implements JspSourceDependent
{


    private static List _jspx_dependants;
    /**
     * Each pool holds handlers for one tag with one attribute set; a handler borrowed with get
     * must go back with reuse when its tag ends, skip-page returns included. The forEach pool
     * serves both nested loops, which hold two handlers from it at once.
     */
    private TagHandlerPool _jspx_tagPool_ac_ListTag_className_attributeName_nobody;
    private TagHandlerPool _jspx_tagPool_c_forEach_var_items;
    private TagHandlerPool _jspx_tagPool_c_choose;
    private TagHandlerPool _jspx_tagPool_c_when_test;
    private TagHandlerPool _jspx_tagPool_c_url_value_nobody;

    public Object getDependants()
    {
        return _jspx_dependants;
    }

    /**
     * Builds all five pools from the servlet config; _jspService borrows from them on every
     * request, so this must run before the first request.
     */
    public void _jspInit()
    {
        _jspx_tagPool_ac_ListTag_className_attributeName_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_c_forEach_var_items = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_c_choose = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_c_when_test = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_c_url_value_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    }

    /**
     * Releases the handlers in every pool when the servlet is taken out of service; no request may
     * use the pools afterwards.
     */
    public void _jspDestroy()
    {
        _jspx_tagPool_ac_ListTag_className_attributeName_nobody.release();
        _jspx_tagPool_c_forEach_var_items.release();
        _jspx_tagPool_c_choose.release();
        _jspx_tagPool_c_when_test.release();
        _jspx_tagPool_c_url_value_nobody.release();
    }

    public void _jspService(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;
        PageContext _jspx_page_context = null;
        try
        {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html");
            // Requests a session, an 8192-character buffer with autoflush and no error page URL;
            // the session holds the bean this page reads.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;
            RetrievalBean retrievalBean = null;
            // The session lock makes the lookup and the create-and-store one step, so concurrent
            // requests of one session end up with the same bean; the lock is dropped before any
            // output.
            synchronized (session)
            {
                // Scope 3 is PageContext.SESSION_SCOPE, the same scope the other two pages here
                // use by name.
                retrievalBean = (RetrievalBean) _jspx_page_context.getAttribute("retrievalBean", 3);
                if (retrievalBean == null)
                {
                    retrievalBean = new RetrievalBean();
                    _jspx_page_context.setAttribute("retrievalBean", retrievalBean, 3);
                }
            }
            out.write("\r\n");
            out.write("\r\n");
            // The header path has no '?', so indexOf gives -1 and '?' is the separator, producing
            // retrievalHeader.jsp?onSubmitValue= with an empty value; each name and value is
            // URL-encoded with the request's character encoding. The other parameterised includes
            // below build their URLs the same way.
            JspRuntimeLibrary.include(request, response, (new StringBuffer()).append("retrievalHeader.jsp").append("retrievalHeader.jsp".indexOf('?') <= 0 ? '?' : '&').append(JspRuntimeLibrary.URLEncode("onSubmitValue", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode("", request.getCharacterEncoding())).toString(), out, false);
            out.write("\r\n");
            out.write("\r\n");
            // Runs the ListTag for the attribute name timeDurationUnits, the same name later given
            // as items to the combo box. A true result means the tag asked to skip the rest of the
            // page; returning still passes through the finally, which releases the page context.
            if (_jspx_meth_ac_ListTag_0(_jspx_page_context))
                return;
            out.write("\r\n");
            out.write("\r\n");
            out.write("<B>Choose the time to download:</B><BR>\r\n");

    // Keeps the request URI up to and including its last slash as the base for the links below;
    // for example /app/pages/common/retrieval/chooseTime.page gives /app/pages/common/retrieval/.
    String contextPath = request.getRequestURI().substring(0, request.getRequestURI().lastIndexOf("/") + 1);


    // The four views are tested in this order, so a bean with min and max times gets the time
    // controls whatever isStoreReady or isReady would say; the store-ready check comes before the
    // ready check, and the last view is reached only when both pass.
    if (retrievalBean.isHaveMinMaxTimes()) {

            out.write("\r\n");
            out.write("  ");
            // Passes the bean's minTime, startTime and maxTime, read through EL, as oldestTime,
            // selectedTime and newestTime, each URL-encoded, so the panel receives the bean's
            // bounds and its current start time.
            JspRuntimeLibrary.include(request, response, (new StringBuffer()).append("dateSelectorPanel.jsp").append("dateSelectorPanel.jsp".indexOf('?') <= 0 ? '?' : '&').append(JspRuntimeLibrary.URLEncode("oldestTime", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode((String) PageContextImpl.proprietaryEvaluate("${retrievalBean.minTime}", java.lang.String.class, _jspx_page_context, null, false), request.getCharacterEncoding())).append("&").append(JspRuntimeLibrary.URLEncode("selectedTime", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode((String) PageContextImpl.proprietaryEvaluate("${retrievalBean.startTime}", java.lang.String.class, _jspx_page_context, null, false), request.getCharacterEncoding())).append("&").append(JspRuntimeLibrary.URLEncode("newestTime", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode((String) PageContextImpl.proprietaryEvaluate("${retrievalBean.maxTime}", java.lang.String.class, _jspx_page_context, null, false), request.getCharacterEncoding())).toString(), out, false);
            out.write("\r\n");
            out.write("\r\n");
            out.write("  <br><b>Duration:</b>\r\n");
            out.write("  <INPUT id=\"duration\" type=text name=\"!{retrievalBean.duration}\" size=5 value=\"");
            out.write((String) PageContextImpl.proprietaryEvaluate("${retrievalBean.duration}", java.lang.String.class, _jspx_page_context, null, false));
            out.write("\"/>\r\n");
            out.write("  ");
            // The combo box gets the literal field name !{retrievalBean.durationUnits}, the items
            // attribute name timeDurationUnits and the bean's current durationUnits as the
            // selected item.
            JspRuntimeLibrary.include(request, response, (new StringBuffer()).append("/pages/util/comboBox.jsp").append("/pages/util/comboBox.jsp".indexOf('?') <= 0 ? '?' : '&').append(JspRuntimeLibrary.URLEncode("name", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode("!{retrievalBean.durationUnits}", request.getCharacterEncoding())).append("&").append(JspRuntimeLibrary.URLEncode("items", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode("timeDurationUnits", request.getCharacterEncoding())).append("&").append(JspRuntimeLibrary.URLEncode("selectedItem", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode((String) PageContextImpl.proprietaryEvaluate("${retrievalBean.durationUnits}", java.lang.String.class, _jspx_page_context, null, false), request.getCharacterEncoding())).toString(), out, false);
            out.write("\r\n");
            out.write("\r\n");

    // Only the presence of showAvailableTimes matters, not its value: a query of
    // showAvailableTimes= with an empty value also counts. Without it the page offers a link that
    // reloads itself with the parameter added; with it the table of available times is written.
    if (request.getParameter("showAvailableTimes") == null) {

        // getRequestURI excludes the query string, so any existing query is appended before the
        // flag; /app/x/chooseTime.page?step=2 becomes
        // /app/x/chooseTime.page?step=2&showAvailableTimes=true, and with no query it becomes
        // /app/x/chooseTime.page?showAvailableTimes=true.
        StringBuffer requestURL = new StringBuffer(request.getRequestURI());
        if (request.getQueryString() == null) {
            requestURL.append("?showAvailableTimes=true");
        }
        else {
            requestURL.append("?" + request.getQueryString());
            requestURL.append("&showAvailableTimes=true");
        }

            out.write("\r\n");
            out.write("<BR><A href=\"javascript:gotoPage('");
            // The URL goes through HtmlUtilities.jsStringInHref before it is placed inside the
            // quoted gotoPage argument of the href.
            out.print( HtmlUtilities.jsStringInHref(requestURL.toString()) );
            out.write("')\">Show Available Times</A>\r\n");

    }
    else {

            out.write("\r\n");
            out.write("    <BR><INPUT id=\" align=\"center\" type=\"submit\" class=\"NMXBUTTON\" value=\"Next\">\r\n");
            out.write("    <HR>\r\n");
            out.write("    <TABLE id=\"AvailableTimesTable\" cellspacing=\"10\">\r\n");
            out.write("      <CAPTION>\r\n");
            out.write("        <B>Available Times</B>\r\n");
            out.write("      </CAPTION>\r\n");
            out.write("      ");
            // Outer loop: one table row per entry of the bean's availableTimesList, exposed to EL
            // as item. The handler is borrowed here and handed back in the matching finally,
            // however the loop ends.
            ForEachTag _jspx_th_c_forEach_0 = (ForEachTag)_jspx_tagPool_c_forEach_var_items.get(org.apache.taglibs.standard.tag.rt.core.ForEachTag.class);
            _jspx_th_c_forEach_0.setPageContext(_jspx_page_context);
            _jspx_th_c_forEach_0.setParent(null);
            _jspx_th_c_forEach_0.setItems(PageContextImpl.proprietaryEvaluate("${retrievalBean.availableTimesList}", java.lang.Object.class, _jspx_page_context, null, false));
            _jspx_th_c_forEach_0.setVar("item");
            // Counts body contents pushed for this loop, so that on an exception the catch can pop
            // them and point out back at the enclosing writer.
            int _jspx_push_body_count_c_forEach_0[] = new int[1];
            try
            {
                // A result of 0 is Tag.SKIP_BODY, returned when there is nothing to iterate, such
                // as an empty list; the table is then closed with only its caption.
                int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
                if (_jspx_eval_c_forEach_0 != 0)
                {
                    int evalDoAfterBody;
                    do
                    {
                        out.write("\r\n");
                        out.write("      <TR>\r\n");
                        out.write("          <TD style=\"border-top: thin solid black\">");
                        // The row label comes from ${item.label} while item is still the outer
                        // entry.
                        out.write((String) PageContextImpl.proprietaryEvaluate("${item.label}", java.lang.String.class, _jspx_page_context, null, false));
                        out.write("\r\n");
                        out.write("          </TD>\r\n");
                        out.write("          <TD style=\"border-top: thin solid black\" valign=\"center\">\r\n");
                        out.write("            ");
                        // Inner loop over the row's timesList, taken from the same pool as a
                        // second handler because the outer one is still borrowed. It also binds
                        // var item, so inside this loop item means an entry of timesList; its
                        // items are evaluated before the loop starts, while item is still the row.
                        ForEachTag _jspx_th_c_forEach_1 = (ForEachTag)_jspx_tagPool_c_forEach_var_items.get(org.apache.taglibs.standard.tag.rt.core.ForEachTag.class);
                        _jspx_th_c_forEach_1.setPageContext(_jspx_page_context);
                        _jspx_th_c_forEach_1.setParent(_jspx_th_c_forEach_0);
                        _jspx_th_c_forEach_1.setItems(PageContextImpl.proprietaryEvaluate("${item.timesList}", java.lang.Object.class, _jspx_page_context, null, false));
                        _jspx_th_c_forEach_1.setVar("item");
                        int _jspx_push_body_count_c_forEach_1[] = new int[1];
                        try
                        {
                            int _jspx_eval_c_forEach_1 = _jspx_th_c_forEach_1.doStartTag();
                            if (_jspx_eval_c_forEach_1 != 0)
                            {
                                int evalDoAfterBody1;
                                do
                                {
                                    out.write("\r\n");
                                    out.write("              ");
                                    // The choose holds a single when and no otherwise, so an inner
                                    // entry whose bodyPage is null writes only whitespace and the
                                    // cell shows links just for entries that have one.
                                    ChooseTag _jspx_th_c_choose_0 = (ChooseTag)_jspx_tagPool_c_choose.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
                                    _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
                                    _jspx_th_c_choose_0.setParent(_jspx_th_c_forEach_1);
                                    int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
                                    if (_jspx_eval_c_choose_0 != 0)
                                    {
                                        int evalDoAfterBody2;
                                        do
                                        {
                                            out.write("\r\n");
                                            out.write("                ");
                                            WhenTag _jspx_th_c_when_0 = (WhenTag)_jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.rt.core.WhenTag.class);
                                            _jspx_th_c_when_0.setPageContext(_jspx_page_context);
                                            _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
                                            // The EL result arrives as a Boolean; the test is true
                                            // only when the inner entry has a bodyPage.
                                            _jspx_th_c_when_0.setTest(((Boolean) (Boolean) PageContextImpl.proprietaryEvaluate("${item.bodyPage != null}", java.lang.Boolean.class, _jspx_page_context, null, false)).booleanValue());
                                            int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
                                            if (_jspx_eval_c_when_0 != 0)
                                            {
                                                int evalDoAfterBody3;
                                                do
                                                {
                                                    out.write("\r\n");
                                                    out.write("              <A href=\"javascript:gotoPage('");
                                                    // The link target is contextPath followed directly
                                                    // by what the URL tag writes for item.bodyPage; only
                                                    // contextPath goes through jsStringInHref.
                                                    out.print( HtmlUtilities.jsStringInHref(contextPath) );
                                                    if (_jspx_meth_c_url_0(_jspx_th_c_when_0, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
                                                        return;
                                                    out.write("')\">\r\n");
                                                    out.write("                  ");
                                                    out.write((String) PageContextImpl.proprietaryEvaluate("${item.linkLabel}", java.lang.String.class, _jspx_page_context, null, false));
                                                    out.write("\r\n");
                                                    out.write("              </A>\r\n");
                                                    out.write("                ");
                                                    // 2 is IterationTag.EVAL_BODY_AGAIN; the when and
                                                    // choose tags return SKIP_BODY from doAfterBody, so
                                                    // their bodies run once, while the forEach loops
                                                    // repeat until their items run out.
                                                    evalDoAfterBody3 = _jspx_th_c_when_0.doAfterBody();
                                                } while (evalDoAfterBody3 == 2);
                                            }
                                            // 5 is Tag.SKIP_PAGE: the handler goes back to its
                                            // pool before the early return, since nothing after
                                            // the return would do it; the enclosing loops' finally
                                            // blocks still hand back their own handlers.
                                            if (_jspx_th_c_when_0.doEndTag() == 5)
                                            {
                                                _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
                                                return;
                                            }
                                            _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
                                            out.write("\r\n");
                                            out.write("            ");
                                            evalDoAfterBody2 = _jspx_th_c_choose_0.doAfterBody();
                                        } while (evalDoAfterBody2 == 2);
                                    }
                                    if (_jspx_th_c_choose_0.doEndTag() == 5)
                                    {
                                        _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
                                        return;
                                    }
                                    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
                                    out.write("\r\n");
                                    out.write("            ");
                                    evalDoAfterBody1 = _jspx_th_c_forEach_1.doAfterBody();
                                } while (evalDoAfterBody1 == 2);
                            }
                            // A skip-page result returns at once; the finally below still runs
                            // doFinally and returns this handler to the pool.
                            if (_jspx_th_c_forEach_1.doEndTag() == 5)
                                return;
                        }
                        catch (Throwable _jspx_exception)
                        {
                            // Pops any body contents this loop pushed so out again names the
                            // enclosing writer, then gives the exception to doCatch; ForEachTag
                            // rethrows it, so it travels on to the enclosing catches after each
                            // finally has run.
                            while (_jspx_push_body_count_c_forEach_1[0]-- > 0)
                                out = _jspx_page_context.popBody();
                            _jspx_th_c_forEach_1.doCatch(_jspx_exception);
                        }
                        finally
                        {
                            // doFinally lets the tag clear its loop state and reuse hands the
                            // handler back; this runs on normal end, early return and exception
                            // alike.
                            _jspx_th_c_forEach_1.doFinally();
                            _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_1);
                        }
                        out.write("\r\n");
                        out.write("          </TD>\r\n");
                        out.write("        </TR>\r\n");
                        out.write("    ");
                        evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
                    } while (evalDoAfterBody == 2);
                }
                // Same skip-page rule as the inner loop; the finally still returns the outer
                // handler.
                if (_jspx_th_c_forEach_0.doEndTag() == 5)
                    return;
            }
            catch (Throwable _jspx_exception)
            {
                while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
                    out = _jspx_page_context.popBody();
                _jspx_th_c_forEach_0.doCatch(_jspx_exception);
            }
            finally
            {
                _jspx_th_c_forEach_0.doFinally();
                _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_0);
            }
            out.write("\r\n");
            out.write("    </TABLE>\r\n");

    }


            out.write('\r');
            out.write('\n');
            // The time view ends with the footer and no parameters, whereas each message view
            // below passes buttonLabel=none.
            JspRuntimeLibrary.include(request, response, "retrievalFooter.jsp", out, false);
            out.write('\r');
            out.write('\n');

        }
        else if (!retrievalBean.isStoreReady()) {

            out.write("\r\n");
            out.write("         <br><br><br>\r\n");
            out.write("         <center><b>\r\n");
            out.write("           - Store is not Ready -<br>\r\n");
            out.write("           Please try again later<br>\r\n");
            out.write("           <a href=\"javascript:gotoPage('");
            // Drops the last directory from contextPath by searching for a slash before its
            // trailing one. For /app/pages/common/retrieval/ the trailing slash is at index 27,
            // and searching back from 26 finds the slash at 17. The prefix is /app/pages/common/
            // and the link becomes /app/pages/common/wizards/storeReindex.page.
            out.print( HtmlUtilities.jsStringInHref(contextPath.substring(0, contextPath.lastIndexOf("/", contextPath.length() - 2) + 1)) );
            out.write("wizards/storeReindex.page')\">Monitor Progress</a>\r\n");
            out.write("         </b></center>\r\n");
            out.write("         <br><br><br>\r\n");
            out.write("         ");
            // buttonLabel=none goes to the footer in this and the other two message views.
            JspRuntimeLibrary.include(request, response, (new StringBuffer()).append("retrievalFooter.jsp").append("retrievalFooter.jsp".indexOf('?') <= 0 ? '?' : '&').append(JspRuntimeLibrary.URLEncode("buttonLabel", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode("none", request.getCharacterEncoding())).toString(), out, false);
            out.write('\r');
            out.write('\n');

        }
        else if (!retrievalBean.isReady()) {

            out.write("\r\n");
            out.write("         <br><br><br>\r\n");
            out.write("         <center><b>\r\n");
            out.write("           - Store is Unavailable -<br>\r\n");
            out.write("           Please try again later\r\n");
            out.write("         </b></center>\r\n");
            out.write("         <br><br><br>\r\n");
            out.write("         ");
            JspRuntimeLibrary.include(request, response, (new StringBuffer()).append("retrievalFooter.jsp").append("retrievalFooter.jsp".indexOf('?') <= 0 ? '?' : '&').append(JspRuntimeLibrary.URLEncode("buttonLabel", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode("none", request.getCharacterEncoding())).toString(), out, false);
            out.write('\r');
            out.write('\n');

        }
        else {

            out.write("\r\n");
            out.write("    <br><br><br>\r\n");
            out.write("    <center><b>\r\n");
            out.write("      - No Available Data of this Type -<br>\r\n");
            out.write("      Please select another type below\r\n");
            out.write("    </b></center>\r\n");
            out.write("    <br><br><br>\r\n");
            out.write("    ");
            JspRuntimeLibrary.include(request, response, (new StringBuffer()).append("retrievalFooter.jsp").append("retrievalFooter.jsp".indexOf('?') <= 0 ? '?' : '&').append(JspRuntimeLibrary.URLEncode("buttonLabel", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode("none", request.getCharacterEncoding())).toString(), out, false);
            out.write('\r');
            out.write('\n');

        }

            out.write("\r\n");
            out.write("\r\n");
        }
        catch (Throwable t)
        {
            // A SkipPageException only ends the page; any other failure, including one rethrown by
            // a loop's doCatch, discards what is still buffered and is handed to
            // handlePageException.
            if (!(t instanceof SkipPageException))
            {
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (_jspx_page_context != null)
                    _jspx_page_context.handlePageException(t);
            }
        }
        finally
        {
            // Runs on every exit, including the early skip-page returns, so the page context is
            // always given back to the factory.
            if (_jspxFactory != null)
                _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }

    /**
     * Runs the bodiless ListTag with className retrievalBean and attributeName timeDurationUnits,
     * borrowing the handler from its pool and handing it back on both paths. Returns true only
     * when doEndTag gives Tag.SKIP_PAGE, which tells _jspService to stop.
     */
    private boolean _jspx_meth_ac_ListTag_0(PageContext _jspx_page_context)
            throws Throwable
    {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        ListTag _jspx_th_ac_ListTag_0 = (ListTag)_jspx_tagPool_ac_ListTag_className_attributeName_nobody.get(ca.syberia.apollo.core.ui.jsptags.ListTag.class);
        _jspx_th_ac_ListTag_0.setPageContext(_jspx_page_context);
        _jspx_th_ac_ListTag_0.setParent(null);
        _jspx_th_ac_ListTag_0.setAttributeName("timeDurationUnits");
        _jspx_th_ac_ListTag_0.setClassName("retrievalBean");
        // The start result is not examined because the tag has no body to evaluate.
        int _jspx_eval_ac_ListTag_0 = _jspx_th_ac_ListTag_0.doStartTag();
        if (_jspx_th_ac_ListTag_0.doEndTag() == 5)
        {
            _jspx_tagPool_ac_ListTag_className_attributeName_nobody.reuse(_jspx_th_ac_ListTag_0);
            return true;
        }
        else
        {
            _jspx_tagPool_ac_ListTag_className_attributeName_nobody.reuse(_jspx_th_ac_ListTag_0);
            return false;
        }
    }

    /**
     * Writes the URL tag's output for the current inner entry's bodyPage, with the when tag as
     * parent. Like the ListTag helper, it hands the handler back on both paths and returns true
     * only on Tag.SKIP_PAGE.
     */
    private boolean _jspx_meth_c_url_0(JspTag _jspx_th_c_when_0, PageContext _jspx_page_context, int _jspx_push_body_count_c_forEach_1[])
            throws Throwable
    {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        UrlTag _jspx_th_c_url_0 = (UrlTag)_jspx_tagPool_c_url_value_nobody.get(org.apache.taglibs.standard.tag.rt.core.UrlTag.class);
        _jspx_th_c_url_0.setPageContext(_jspx_page_context);
        _jspx_th_c_url_0.setParent((Tag)_jspx_th_c_when_0);
        // item here is the inner loop's entry, so each link uses that entry's bodyPage.
        _jspx_th_c_url_0.setValue((String) PageContextImpl.proprietaryEvaluate("${item.bodyPage}", java.lang.String.class, _jspx_page_context, null, false));
        int _jspx_eval_c_url_0 = _jspx_th_c_url_0.doStartTag();
        if (_jspx_th_c_url_0.doEndTag() == 5)
        {
            _jspx_tagPool_c_url_value_nobody.reuse(_jspx_th_c_url_0);
            return true;
        }
        else
        {
            _jspx_tagPool_c_url_value_nobody.reuse(_jspx_th_c_url_0);
            return false;
        }
    }
}
