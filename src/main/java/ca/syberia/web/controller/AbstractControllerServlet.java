package ca.syberia.web.controller;

import ca.syberia.util.Log;
import ca.syberia.web.MultipartForm;
import ca.syberia.web.UITimeoutTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

@SuppressWarnings("serial")
public abstract class AbstractControllerServlet extends AbstractPropertyServlet {
	private static final String JSP_BASE_PATH = "/pages";
	private static final String DEFAULT_LAYOUT_JSP = "/layout.jsp";
	private static final String DEFAULT_ERROR_JSP = "/error.jsp";
	
	private static final String[] DEFAULT_MESSAGE_WRAP = { "<p>", "</p>" };
	private static final int PRE_WRAP = 0;
	private static final int POST_WRAP = 1;
	private static final int FIRST_CONTROLLER_NAME_PATH_PIECE = 2;

	private static final String LAYOUT_BODY_NAME = "layoutBody";
	private static final String CONTROLLER_BEAN_NAME = "controller";
	private static final String JSP_PATH_SEPARATOR = "/";
	private static final String JSP_EXTENSION = ".jsp";
	private static final String CONTROLLER_MESSAGE = "controllerMessage"; 

	private final ThreadLocal m_view = new ThreadLocal(); 
	private final ThreadLocal m_redirect = new ThreadLocal();
	private final ThreadLocal m_isPost = new ThreadLocal();
	private final ThreadLocal m_request = new ThreadLocal();
	private final ThreadLocal m_response = new ThreadLocal();
	private final ThreadLocal m_notes = new ThreadLocal();
	private final ThreadLocal m_multipartForm = new ThreadLocal();

	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		setPost(true);
		if (MultipartForm.isMultipartForm(request)) {
			try {
				setMultipartForm(new MultipartForm(request, MAX_FILE_SIZE));				
			} catch (FileUploadException e) {
				setRequest(request);
				setResponse(response);
				clearMultipartForm();
				invokeErrorJsp(e);
				return;
			}
		} else {
			clearMultipartForm();
		}
		processRequest(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		setPost(false);
		clearMultipartForm();
		processRequest(request, response);
	}

	/**
	 * The controller request processing engine. It:
	 * 
	 * a) takes the URL and works out the controller (AbstractControllerServlet).
	 * 
	 * b) determines and invokes the method to call, e.g. "save".
	 * 
	 * c) if the action does not redirect, will attempt to determine the 
	 * view or JSP page to invoke, e.g. "save.jsp".
	 * 
	 * @param request from which to pull parameters.
	 * @param response to output to.
	 */
	private void processRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			setRequest(request);
			setResponse(response);
			clearNotes();
			clearView();
			clearRedirect();
			UITimeoutTimer.instance().touch();
			if (Log.isVerbose()) {
				Log.verbose(this, 001, "Controller request: " + getRequestLog(request));
			}

			String wholePath = request.getRequestURI();
			String[] pathPieces = wholePath.split(AbstractControllerServlet.JSP_PATH_SEPARATOR);
			//calling path valid:
			if ((pathPieces.length < 4) || (pathPieces[0].length() != 0)) {
				throw new ControllerException("Request path not well-formed: " + wholePath);			
			}

			String actionName = pathPieces[pathPieces.length-1];
			if (!isActionName(actionName)) {
				throw new ControllerException("No action '" + actionName + "' found.");
			}
			this.invokeAction(this, actionName);

			if (getRedirect() != null) {
				invokeRedirect(getRedirect());				
			} else {
				// build the JSP path from the controller path pieces
				String viewName = (getView() != null) ? getView() : actionName;
				String subPath = AbstractControllerServlet.JSP_BASE_PATH;
				for (int i = FIRST_CONTROLLER_NAME_PATH_PIECE; i < pathPieces.length-1; i++ ) {
					subPath += AbstractControllerServlet.JSP_PATH_SEPARATOR;
					subPath += pathPieces[i];
				}
				String jspName = subPath + AbstractControllerServlet.JSP_PATH_SEPARATOR + viewName + AbstractControllerServlet.JSP_EXTENSION;
				invokeJsp(request, response, jspName);
				clearMessage();
			}
		} catch (Exception e) {
			invokeErrorJsp(e);
		}
	}

	/**
	 * Invokes the named JSP via the request dispatcher. 
	 * 
	 * @param request
	 * @param response
	 * @param jspName
	 * @throws ControllerException if the JSP is not found.
	 */
	private void invokeJsp(HttpServletRequest request, HttpServletResponse response, String jspName) throws ControllerException {
		Log.verbose(this, 004, "JspName: " + jspName);
		RequestDispatcher dispatcher = request.getRequestDispatcher(jspName);
		if (dispatcher != null) {
			viewSetup();
			// make the actual controller available to the JSP:
			try {
				request.setAttribute(CONTROLLER_BEAN_NAME, this);
				StringResponseWrapper wrapper = new StringResponseWrapper(response);
				dispatcher.forward(request, wrapper);
				final String responseString = wrapper.getString();
				request.setAttribute(LAYOUT_BODY_NAME, responseString);
				RequestDispatcher layoutDispatcher = request.getRequestDispatcher(getLayoutJsp());
				if (layoutDispatcher != null) {
					layoutDispatcher.forward(request, response);
				} else {
					Log.warning(this, 98, "Missing layout: " + getLayoutJsp());
					response.getWriter().write("Missing layout " + getLayoutJsp() + "<br><br>");
					response.getWriter().write(responseString);
				}
			} catch (Exception e) {
				throw new ControllerException("An error occurred invoking JSP:" + jspName, e);
			}
		} else {
			throw new ControllerException("Cannot find JSP:" + jspName);
		}
	}

	/**
	 * Show the error screen. This should never fail!
	 * 
	 * @param exception
	 */
	private void invokeErrorJsp(Exception exception) {
		try {
			if (Log.isVerbose()) {
				Log.verbose(this, 120, "Invoking error JSP: " + getErrorJsp());
			}
			getRequest().setAttribute("javax.servlet.error.exception", exception);
			RequestDispatcher dispatcher = getRequest().getRequestDispatcher(getErrorJsp());	
			dispatcher.forward(getRequest(), getResponse());				
		} catch (Exception e) {
			// at this point we do not know where to return to:
			try {
				final String message = "Error occurred displaying error JSP " + e;
				Log.error(this, 102, message, exception);	
				getResponse().getWriter().write(message + "\n" + exception);
			} catch (Exception nestedException) {
				Log.error(this, 101, "Really bad errors occurred: " + e + " and: " + nestedException, exception);
			}
		}
	}

	//
	//
	// support methods
	//
	//

	protected void viewSetup() throws ControllerException {
		// override if necessary
	}

	/**
	 * Actions are the methods a concrete controller adds; the public methods
	 * of the controller framework and the servlet itself are not actions.
	 * 
	 * @param name of the requested action.
	 * @return true if the name may be invoked as an action.
	 */
	private boolean isActionName(String name) {
		try {
			AbstractControllerServlet.class.getMethod(name, (Class[]) null);
			return false;
		} catch (NoSuchMethodException e) {
			return true;
		}
	}

	protected String getJspBasePath() {
		return AbstractControllerServlet.JSP_BASE_PATH;
	}

	protected String getLayoutJsp() {
		return getJspBasePath() + AbstractControllerServlet.DEFAULT_LAYOUT_JSP;
	}

	protected String getErrorJsp() {
		return getJspBasePath() + AbstractControllerServlet.DEFAULT_ERROR_JSP;
	}

	//
	//
	// support methods: Note Handling
	//
	//
	
	private void clearNotes() {
		if (m_notes.get() != null) {
			((Map)m_notes.get()).clear();
		}
	}

	protected void addNote(String key, String value) {
		if (m_notes.get() == null) {
			m_notes.set(new HashMap());
		}
		((Map)m_notes.get()).put(key, value);
	}
	
	public void setNotes(Map notes) {
		m_notes.set(notes);
	}
	
	public Map getNotes() {
		return (Map) m_notes.get();
	}

	private void setRequest(HttpServletRequest request) {
		m_request.set(request);
	}
	
	protected HttpServletRequest getRequest() {
		return (HttpServletRequest) m_request.get();
	}
	
	private void setResponse(HttpServletResponse response) {
		m_response.set(response);
	}
	
	protected HttpServletResponse getResponse() {
		return (HttpServletResponse) m_response.get();
	}

	private void setPost(boolean b) {
		m_isPost.set(b);
	}

	protected boolean isPost() {
		return ((Boolean)m_isPost.get()).booleanValue();
	}

	//
	//
	// support methods: Messages
	//
	//

	public void clearMessage() {
		removeSessionAttribute(CONTROLLER_MESSAGE);		
	}
	
	public String getMessage() {
		final Object rawObject = getSessionAttribute(CONTROLLER_MESSAGE);
		if ((rawObject == null) || (rawObject instanceof String)) {
			return (String) rawObject;
		}
		// otherwise, convert the array into a consolidated string:
		final List messageList = (List) rawObject;
		final StringBuffer messages = new StringBuffer();
		final String wrap[] = getMessageWrap();
		for (final Iterator it = messageList.iterator(); it.hasNext(); ) {
			messages.append(wrap[PRE_WRAP]);
			messages.append(((String)it.next()));
			messages.append(wrap[POST_WRAP]);
		}
		return messages.toString();
	}
	
	protected String[] getMessageWrap() {
		return DEFAULT_MESSAGE_WRAP;
	}

	public void setMessage(String message) {
		final Object existingMessage = getSessionAttribute(CONTROLLER_MESSAGE);
		if (existingMessage == null) {
			setSessionAttribute(CONTROLLER_MESSAGE, message);			
		} else {
			List messageList;
			if (existingMessage instanceof String) {
				messageList = new ArrayList();
				messageList.add(existingMessage);
				setSessionAttribute(CONTROLLER_MESSAGE, messageList);		
			} else {
				messageList = (List) existingMessage;
			}
			messageList.add(message);
		}
	}

	//
	//
	// support methods: View
	//
	//
	
	private void clearView() {
		m_view.set(null);
	}
	
	/**
	 * Gets the current view or JSP name that will be shown. If it has not
	 * been set explicitly, the name of the action will be used as the view.
	 * 
	 * @return view name.
	 */
	private String getView() {
		return (String) m_view.get();
	}
	
	/**
	 * Allows an action method to set an explicit view of the JSP file that
	 * will be shown after the action method returns.
	 * @param view name.
	 */
	protected void setView(String view) throws ControllerException {
		if  (view.indexOf(JSP_PATH_SEPARATOR) != -1) {
			throw new ControllerException("Attempting to set view to illegal value: " + view);
		}
		m_view.set(view);
	}

	//
	//
	// support methods: Other Web
	//
	//
	
	protected Object getSessionAttribute(String key) {
		return  getRequest().getSession().getAttribute(key);
	}
	
	protected void setSessionAttribute(String key, Object settings) {
		getRequest().getSession().setAttribute(key, settings);
	}
	
	protected void removeSessionAttribute(String key) {
		getRequest().getSession().removeAttribute(key);
	}
	
	protected Map getParameters(String filter) {
		if (getMultipartForm() == null) {
			return getFilteredParameters(getRequest(), filter);
		} else {
			return getFilteredParameters(getMultipartForm().getParameterMap(), filter);			
		}
	}
	
	protected void applyProperties(Object bean, Map parameters) throws ControllerException {
		for (final Iterator it = parameters.keySet().iterator(); it.hasNext(); ) {
			final String name = (String) it.next();
			final String[] values = (String[]) parameters.get(name);
			applyProperty(bean, name, values);
		}
	}

	private void clearRedirect() {
		m_redirect.set(null);
	}
	
	private String getRedirect() {
		return (String) m_redirect.get();
	}
	
	protected void setRedirect(String where) {  
		m_redirect.set(where);
	}
	
	private void invokeRedirect(String where) throws IOException {
		getResponse().sendRedirect(where);
	}

	protected byte[] getUploadedFileBytes() throws FileUploadException {
		if (getMultipartForm() != null) {
			return getMultipartForm().getFileContentAsBytes();
		} else {
			return null;
		}
	}

	protected String getUploadedFileString() throws FileUploadException {
		if (getMultipartForm() != null) {
			return getMultipartForm().getStringContent();
		} else {
			return null;
		}
	}

	private void clearMultipartForm() {
		m_multipartForm.set(null);
	}

	private void setMultipartForm(MultipartForm form) {
		m_multipartForm.set(form);
	}
	
	private MultipartForm getMultipartForm() {
		return (MultipartForm) m_multipartForm.get();
	}
}
