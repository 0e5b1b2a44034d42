/*
 * Renders the channel-selection body of a retrieval page. It makes sure the session holds a
 * RetrievalBean, then writes a header include and a heading. Next it writes either a table of the
 * bean's available channels or a "No Data Available" message, and finishes with a footer include.
 * _jspInit creates four tag handler pools that the helper methods borrow from and return to, and
 * _jspDestroy releases them. _jspService calls the choose helper, which calls the when and
 * otherwise helpers in that order; the when helper calls the forEach helper. Each helper returns
 * true to tell its caller to stop rendering the page.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.store.retrieval.RetrievalBean;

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
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.rt.core.ForEachTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;

public final class chooseChannelsBody_jsp extends HttpJspBase
  implements JspSourceDependent
{
  /**
   * Returned as-is by getDependants; no code in this class assigns it.
   */
  private static List _jspx_dependants;
  /**
   * There is one handler pool per tag kind. The pools exist only between _jspInit and _jspDestroy,
   * so the tag helper methods must run inside that window.
   */
  private TagHandlerPool _jspx_tagPool_c_choose;
  private TagHandlerPool _jspx_tagPool_c_when_test;
  private TagHandlerPool _jspx_tagPool_c_forEach_var_items;
  private TagHandlerPool _jspx_tagPool_c_otherwise;
  /**
   * These are lazily filled Class caches for the tag and EL result types, set on first use through
   * class$ and reused afterwards. Concurrent first uses may each resolve the name, but they store
   * the same Class.
   */
  static Class class$org$apache$taglibs$standard$tag$common$core$ChooseTag;
  static Class class$org$apache$taglibs$standard$tag$rt$core$WhenTag;
  static Class class$java$lang$Boolean;
  static Class class$org$apache$taglibs$standard$tag$rt$core$ForEachTag;
  static Class class$java$lang$Object;
  static Class class$java$lang$String;
  static Class class$org$apache$taglibs$standard$tag$common$core$OtherwiseTag;

  public Object getDependants()
  {
    return _jspx_dependants;
  }

  public void _jspInit() {
    // Each pool is bound to this servlet's config; get and reuse on a pool pair up so that
    // handlers are recycled across requests.
    this._jspx_tagPool_c_choose = TagHandlerPool.getTagHandlerPool(getServletConfig());
    this._jspx_tagPool_c_when_test = TagHandlerPool.getTagHandlerPool(getServletConfig());
    this._jspx_tagPool_c_forEach_var_items = TagHandlerPool.getTagHandlerPool(getServletConfig());
    this._jspx_tagPool_c_otherwise = TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    // Drops the pooled handlers. Any request still running after this would use a released pool.
    this._jspx_tagPool_c_choose.release();
    this._jspx_tagPool_c_when_test.release();
    this._jspx_tagPool_c_forEach_var_items.release();
    this._jspx_tagPool_c_otherwise.release();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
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
      // The arguments are: no error page URL, a session is needed, an 8192-character buffer, and
      // auto-flush on. Because a session is requested, the session used below is present.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);

      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      RetrievalBean retrievalBean = null;
      // Concurrent requests in one session lock here, so only one of them can find the bean
      // missing and create it; the others then see that same bean.
      synchronized (session) {
        // Scope 3 is PageContext.SESSION_SCOPE, so the bean lives in the session and outlasts this
        // request.
        retrievalBean = (RetrievalBean)_jspx_page_context.getAttribute("retrievalBean", 3);

        if (retrievalBean == null) {
          retrievalBean = new RetrievalBean();
          _jspx_page_context.setAttribute("retrievalBean", retrievalBean, 3);
          // Writes carriage return, line feed and tab character codes as raw whitespace.
          out.write(13);
          out.write(10);
          out.write(9);
          // Sets the bean's page property from the request URI only when the bean is newly
          // created. A bean that already exists keeps the value set by the request that created
          // it.
          JspRuntimeLibrary.handleSetProperty(_jspx_page_context.findAttribute("retrievalBean"), "page", request
            .getRequestURI());
          out.write(13);
          out.write(10);
        }
      }

      out.write("\r\n\r\n");
      // Includes the header with flush false, so its output goes into this page's buffer.
      JspRuntimeLibrary.include(request, response, "retrievalHeader.jsp", out, false);
      out.write("\r\n\r\n<B>Channel Selection</B><BR>\r\n\r\n");
      out.write("\r\n<input type=\"hidden\" name=\"!{retrievalBean.selectedChannels}\" value=\"null\">\r\n\r\n\t");
      // A true result means a tag returned SKIP_PAGE. Returning here skips the footer include,
      // while the finally block below still releases the page context.
      if (_jspx_meth_c_choose_0(_jspx_page_context))
      {
        return;
      }out.write("\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "retrievalFooter.jsp", out, false);
    } catch (Throwable t) {
      // A SkipPageException ends the page quietly. Any other throwable first clears the buffered
      // output, so that partial markup is not sent, and is then passed to handlePageException.
      if (!(t instanceof SkipPageException)) {
        out = _jspx_out;
        if ((out != null) && (out.getBufferSize() != 0))
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    }
    finally
    {
      // Runs on every exit path, including the early return after the choose tag.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  private boolean _jspx_meth_c_choose_0(PageContext _jspx_page_context)
    throws Throwable
  {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();

    // Borrows a handler from the pool; the pool is given the tag class so it can create one when
    // none is free.
    ChooseTag _jspx_th_c_choose_0 = (ChooseTag)this._jspx_tagPool_c_choose.get(class$org$apache$taglibs$standard$tag$common$core$ChooseTag == null ? (class$org$apache$taglibs$standard$tag$common$core$ChooseTag = class$("org.apache.taglibs.standard.tag.common.core.ChooseTag")) : class$org$apache$taglibs$standard$tag$common$core$ChooseTag);

    _jspx_th_c_choose_0.setPageContext(_jspx_page_context);

    // A null parent marks this as a top-level tag.
    _jspx_th_c_choose_0.setParent(null);
    int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
    // 0 is Tag.SKIP_BODY; any other start result renders the body.
    if (_jspx_eval_c_choose_0 != 0) {
      do {
        out.write("\r\n    ");
        // ChooseTag lets at most one child run. The when test is tried first, and the otherwise
        // body renders only if no when matched. For example, a false test gives the message and no
        // table.
        if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, _jspx_page_context))
        {
          return true;
        }out.write("\r\n  ");
        if (_jspx_meth_c_otherwise_0(_jspx_th_c_choose_0, _jspx_page_context))
        {
          return true;
        }out.write(13);
        out.write(10);
        // 2 is EVAL_BODY_AGAIN; any other value leaves the loop after one pass.
        int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
        if (evalDoAfterBody != 2)
        {
          break;
        }
      }
      while (true);
    }

    // 5 is Tag.SKIP_PAGE. The handler is returned to the pool on both normal outcomes, but an
    // exception thrown before this point leaves it out of the pool.
    if (_jspx_th_c_choose_0.doEndTag() == 5) {
      this._jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);

      return true;
    }this._jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);

    return false;
  }

  private boolean _jspx_meth_c_when_0(JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context)
    throws Throwable
  {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();

    WhenTag _jspx_th_c_when_0 = (WhenTag)this._jspx_tagPool_c_when_test.get(class$org$apache$taglibs$standard$tag$rt$core$WhenTag == null ? (class$org$apache$taglibs$standard$tag$rt$core$WhenTag = class$("org.apache.taglibs.standard.tag.rt.core.WhenTag")) : class$org$apache$taglibs$standard$tag$rt$core$WhenTag);

    _jspx_th_c_when_0.setPageContext(_jspx_page_context);

    // The parent is set to the choose handler so the when tag can report to it whether its test
    // matched.
    _jspx_th_c_when_0.setParent((Tag)_jspx_th_c_choose_0);

    // The test evaluates the bean's availableTsChannels as a Boolean and passes its primitive
    // value. If it is true, the table below is written and the otherwise branch is skipped.
    _jspx_th_c_when_0.setTest(((Boolean)PageContextImpl.proprietaryEvaluate("${retrievalBean.availableTsChannels}", class$java$lang$Boolean == null ? (class$java$lang$Boolean = class$("java.lang.Boolean")) : class$java$lang$Boolean, _jspx_page_context, null, false)).booleanValue());

    int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
    if (_jspx_eval_c_when_0 != 0) {
      do {
        out.write("\r\n      <table cellspacing=\"10\">\r\n        <tr><th>Select</th><th>Channel</th>");

        out.write("<th>Overall Time Range</th></tr>\r\n      \t");
        // True from the loop means SKIP_PAGE; it propagates up through the choose method to
        // _jspService.
        if (_jspx_meth_c_forEach_0(_jspx_th_c_when_0, _jspx_page_context))
        {
          return true;
        }out.write("\r\n      </table>\r\n    ");
        int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
        if (evalDoAfterBody != 2)
        {
          break;
        }
      }
      while (true);
    }

    if (_jspx_th_c_when_0.doEndTag() == 5) {
      this._jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);

      return true;
    }this._jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);

    return false;
  }

  private boolean _jspx_meth_c_forEach_0(JspTag _jspx_th_c_when_0, PageContext _jspx_page_context)
    throws Throwable
  {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();

    ForEachTag _jspx_th_c_forEach_0 = (ForEachTag)this._jspx_tagPool_c_forEach_var_items.get(class$org$apache$taglibs$standard$tag$rt$core$ForEachTag == null ? (class$org$apache$taglibs$standard$tag$rt$core$ForEachTag = class$("org.apache.taglibs.standard.tag.rt.core.ForEachTag")) : class$org$apache$taglibs$standard$tag$rt$core$ForEachTag);

    _jspx_th_c_forEach_0.setPageContext(_jspx_page_context);

    _jspx_th_c_forEach_0.setParent((Tag)_jspx_th_c_when_0);

    // Items come from the bean's avaiableTsChannelInfo, and during each pass of the body the
    // current element is reachable in EL as item.
    _jspx_th_c_forEach_0.setItems(PageContextImpl.proprietaryEvaluate("${retrievalBean.avaiableTsChannelInfo}", class$java$lang$Object == null ? (class$java$lang$Object = class$("java.lang.Object")) : class$java$lang$Object, _jspx_page_context, null, false));

    _jspx_th_c_forEach_0.setVar("item");
    // Counts bodies pushed by nested tags so the catch can pop them. Nothing in this body pushes
    // one, so it stays 0 and the catch loop pops nothing.
    int[] _jspx_push_body_count_c_forEach_0 = { 0 };
    try {
      try {
        int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
        if (_jspx_eval_c_forEach_0 != 0) {
          do {
            out.write("\r\n      \t  <TR>\r\n  \t\t\t  \t");

            out.write("\r\n            <TD style=\"border-top: thin solid black\">\r\n              <INPUT type=\"checkbox\" name=\"!{retrievalBean.selectedChannels}\"\r\n                value=\"");

            // Each row writes the item's channel as the checkbox value, the same channel as the
            // label, and a time range made of formattedStart and formattedEnd separated by a dash.
            out.write((String)PageContextImpl.proprietaryEvaluate("${item.channel}", class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String, _jspx_page_context, null, false));

            out.write("\"\r\n\t\t\t\t\t\t\t\tretrievalBean.getChecked(\"");

            out.write((String)PageContextImpl.proprietaryEvaluate("${item.channelString}", class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String, _jspx_page_context, null, false));

            out.write("\")/>\r\n\t\t\t\t\t\t</TD>\r\n\t\t\t      ");

            out.write("\r\n            <TD style=\"border-top: thin solid black\">\r\n  \t\t\t\t\t\t");

            out.write((String)PageContextImpl.proprietaryEvaluate("${item.channel}", class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String, _jspx_page_context, null, false));

            out.write("\r\n\t\t\t\t\t\t</TD>\r\n\t\t\t      ");

            out.write("\r\n            ");

            out.write("\r\n            <TD style=\"border-top: thin solid black\">\r\n              ");
            out.write((String)PageContextImpl.proprietaryEvaluate("${item.formattedStart}", class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String, _jspx_page_context, null, false));

            out.write("\r\n        \t\t\t-\r\n        \t\t\t");
            out.write((String)PageContextImpl.proprietaryEvaluate("${item.formattedEnd}", class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String, _jspx_page_context, null, false));

            out.write("\r\n            </TD>\r\n          </TR>\r\n      \t");
            // ForEachTag returns 2 while items remain. With three items, for example, the row
            // markup is written three times before the loop ends.
            int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
            if (evalDoAfterBody != 2)
            {
              break;
            }
          }
          while (true);
        }
        if (_jspx_th_c_forEach_0.doEndTag() == 5) return true; return false;
      } catch (Throwable _jspx_exception) {
        while (_jspx_push_body_count_c_forEach_0[0]-- > 0) out = _jspx_page_context.popBody();
        // The exception is handed to the tag's doCatch; false is returned only if doCatch does not
        // throw.
        _jspx_th_c_forEach_0.doCatch(_jspx_exception);
        return false;
      }
    } finally {
      // Unlike the other helpers, the doFinally call and the pool return sit in finally, so the
      // handler goes back to the pool even when the body throws.
      _jspx_th_c_forEach_0.doFinally();
      this._jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_0);
    }
  }

  private boolean _jspx_meth_c_otherwise_0(JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context)
    throws Throwable
  {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();

    OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag)this._jspx_tagPool_c_otherwise.get(class$org$apache$taglibs$standard$tag$common$core$OtherwiseTag == null ? (class$org$apache$taglibs$standard$tag$common$core$OtherwiseTag = class$("org.apache.taglibs.standard.tag.common.core.OtherwiseTag")) : class$org$apache$taglibs$standard$tag$common$core$OtherwiseTag);

    _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);

    // The parent is set to the choose handler so the otherwise tag can ask whether an earlier when
    // already matched.
    _jspx_th_c_otherwise_0.setParent((Tag)_jspx_th_c_choose_0);
    int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
    if (_jspx_eval_c_otherwise_0 != 0) {
      do {
        // Written only when the choose tag found no matching when, for example when
        // availableTsChannels is false.
        out.write("\r\n    <p><b>No Data Available</b></p>\r\n  ");
        int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
        if (evalDoAfterBody != 2)
        {
          break;
        }
      }
      while (true);
    }

    if (_jspx_th_c_otherwise_0.doEndTag() == 5) {
      this._jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);

      return true;
    }this._jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);

    return false;
  }

  // Resolves and caches tag/value classes by name, as the JSP compiler does for class literals.
  static Class class$(String x0)
  {
    try {
      return Class.forName(x0);
    } catch (ClassNotFoundException x1) {
      // Turns a missing class into an unchecked NoClassDefFoundError carrying the original cause,
      // so callers need no throws clause for it.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(x1);
    }
  }
}
