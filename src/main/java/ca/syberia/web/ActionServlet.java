/*
 * Handles each request as bean calls followed by a JSP forward. Multipart POSTs are parsed into a
 * MultipartForm and its parameter map is used; other POSTs and all GETs use the request
 * parameters. processRequest then, in order, runs an optional preset action, applies each
 * parameter that names a bean property, hands any uploaded file to a bean method, runs the
 * optional main action, and forwards to the page it returns or to one taken from the request. Any
 * exception on the way is logged and written back as escaped text.
 */
package ca.syberia.web;

import ca.syberia.util.Log;
import ca.syberia.web.controller.AbstractPropertyServlet;
import ca.syberia.web.controller.ControllerException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileUploadException;

public class ActionServlet extends AbstractPropertyServlet {	
	private static final String REQUEST_PARAMETER_PAGE = "page";
	private static final String REQUEST_PARAMETER_ACTION = "action";
	private static final String REQUEST_PARAMETER_ACTION_PARAMETER = "parameter";
	private static final String REQUEST_PARAMETER_PRESET = "preset";
	private static final String REQUEST_PARAMETER_PRESET_PARAMETERS = "preparameters";
	private static final String REQUEST_PARAMETER_FILE_CONTENT = "fileContent";

	private static final String FILE_SUFFIX_JSP = ".jsp";
	private static final String FILE_SUFFIX_PAGE = ".page";
	
	protected static final int MAX_MEMORY_SIZE = 40 * 1024; // 40k;
	protected static final String FILE_REPOSITORY = "fileRepository";

	 /**
     * Process a file upload request with multipart form information
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        // check that we have a file upload request
		if (MultipartForm.isMultipartForm(request)) {
			try {
				// Read as a request attribute, so it is set by server code and not by the client;
				// when present, the form also gets the 40960-byte memory size and this repository.
				String fileRepos = (String)request.getAttribute(FILE_REPOSITORY);
				MultipartForm form = null;
				if (fileRepos != null) {
					form = new MultipartForm(request, 104857600L, MAX_MEMORY_SIZE, fileRepos);
				}
				else {
					form = new MultipartForm(request, 104857600L);
				}
				
				
				Map parameters = form.getParameterMap();
				
				processRequest(request, response, parameters, form);
			} catch (FileUploadException e) {
				// A parse failure writes the error and skips the whole action and page step.
				displayError(response, e);
			}	
		} else {
			// A POST that is not multipart is handled exactly like a GET.
			doGet(request, response);
		}
    }

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		Map parameters = getParameters(request);
		processRequest(request, response, parameters, null);
	}
		
	protected void processRequest(	
			HttpServletRequest request, 
			HttpServletResponse response,
			Map parameters,
			MultipartForm form) {
		
		try {
			// Called first, so it runs for every request that reaches here, even one that fails
			// later.
			UITimeoutTimer.instance().touch();
			
			HttpSession session = request.getSession();
	
			if (Log.isVerbose()) {
				Log.verbose(this, 1, "Action request: " + request.getRequestURI() + "?" + request.getQueryString() +
						" from " + request.getRemoteAddr());					
			}			
			
			// Presets and properties go first so the bean state is set before the file content and
			// the main action use it.
			applyProperties(request, session, parameters);
	
			if (form != null) {
				setFormContentToBean(session, form);
			}
			
			String pageName = invokeAction(
					session, 
					request,
					parameters,
					REQUEST_PARAMETER_ACTION,
					REQUEST_PARAMETER_ACTION_PARAMETER);	
			
			// logging happens in here
			invokeJsp(request, response, pageName);
		} catch (Exception e) {
			displayError(response, e);
		}
	}

	/**
	 * @param request
	 * @param response
	 * @param page page to create. Can be null
	 * @exception ControllerException
	 */
	private void invokeJsp(
			HttpServletRequest request, HttpServletResponse response,
			String page) throws ControllerException {
	
		String pageName = page;
		
		// The page comes from the action's result, else from the page parameter read from the
		// request itself rather than the parsed map, else from the servlet path.
		if (pageName == null) {
			pageName = request.getParameter(REQUEST_PARAMETER_PAGE);
			
			if (pageName == null || pageName.length() == 0) {
				pageName = request.getServletPath();
			}
		}

		if (pageName != null) {
			// Everything from the last .page on is cut, then .jsp is added if missing:
			// /status.page gives /status.jsp, report gives report.jsp, and /a.jsp stays as it is.
			int startOfName = pageName.lastIndexOf(FILE_SUFFIX_PAGE);
				
			if (startOfName != -1) {
				pageName = pageName.substring(0, startOfName);
			}
				
			if (!pageName.endsWith(FILE_SUFFIX_JSP)) {
				pageName += FILE_SUFFIX_JSP;
			}
				
			Log.verbose(this, 33, "Page: " + pageName);
							
			RequestDispatcher dispatcher = request.getRequestDispatcher(pageName);
					
			if (dispatcher == null) {
				throw new ControllerException("No JSP found for " + pageName);
			} 
			try {
				dispatcher.forward(request, response);
			} catch (Exception e) {
				throw new ControllerException("Problem invoking JSP", e);
			}
		}			
	}
	
	private void displayError(HttpServletResponse response, Exception e) {
		Log.error(this, 44, "Error in ActionServlet", e);
		try {
			// The text is escaped because an exception message can carry request values, such as
			// an invalid action; the response status is left as it was.
			response.getWriter().write("A problem occurred in the page" + HtmlUtilities.escapeHtml(e));
		} catch (IOException e1) {
			// The original exception is logged, with the write failure in the message.
			Log.error(this, 55, "Error writing error response" + e1, e);
		}
	}
	
	private void applyProperties(	
			HttpServletRequest request,
			HttpSession session,
			Map parameters) throws ControllerException {
				
		// Look for presets, these are standard calls on the bean to 
		// set the bean state before any other parameters are set
		invokeAction(
				session, 
				request, 
				parameters,
				REQUEST_PARAMETER_PRESET, 
				REQUEST_PARAMETER_PRESET_PARAMETERS);

		// Look for properties that need applied
		for (Iterator it = parameters.keySet().iterator(); it.hasNext();) {
			// Every name is offered, including page, action and preset; applyProperty ignores
			// names that are not bean parameters.
			String name = (String) it.next();

			// All put parameter values from the request are of the type String[]
			String[] values = getParameterValues(parameters, name);
			if (values != null) {
				applyProperty(session, name, values);
			}
		}
	}

	/**
	 * @param session
	 * @param request
	 * @param parameters
	 */
	private String invokeAction(
			HttpSession session,
			HttpServletRequest request,
			Map parameters,
			String actionName,
			String actionParameters)
			throws ControllerException {
						
		// An absent parameter gives null, so the caller falls back to another page; more than one
		// value is rejected; a blank value such as "  " also gives null, clearing the action.
		String[] actions = getParameterValues(parameters, actionName);	

		String result = null;
		
		if (actions != null) {		
			// cannot do more than one action.
			if (actions.length != 1) {
				throw new ControllerException("Cannot have multiple actions");
 			}

			String action = actions[0];

			// If the request was to clear the action, then just 
			// return.
			if ((action != null) && (action.trim().length() < 1)) {
				return null;
			}
			
			// Other action paramters can be a bean
			if (action == null || !isBeanParameter(action)) {
				throw new ControllerException("Invalid '" + actionName
						+ "':" + action);
			}
			
			// A missing bean is an error, not a skipped action.
			Object bean = getBean(session, action);

			if (bean == null) {
				throw new ControllerException(
						"Bean does not exist: " + getBeanName(action));
			}

			// set the action parameters on the bean
			String[] values = getParameterValues(parameters, actionParameters);

			// invoke the action
			result = invokeActionMethod(bean, getMethodOrPropertyName(action), values, request);
		}
		// For the preset call this result is dropped; for the main action it names the page.
		return result;
	}

	/**
	 * @param parameters
	 * @param actionName
	 * @return the values of the parameter, or null if it is absent
	 */
	private String[] getParameterValues(Map parameters, String actionName) {
		// A String[] is used as it is and a single String becomes a one-element array, e.g. "x"
		// gives {"x"}; any other value type fails the cast.
		Object objValue = parameters.get(actionName);
		if (objValue != null) {
			String[] actions = null;
			if (objValue instanceof String[]) {
				actions = (String[]) objValue;
			} else {
				actions = new String[1];
				actions[0] = (String) objValue;
			}
			return actions;
		}
		return null;
	}
	
	private void setFormContentToBean(HttpSession session, MultipartForm form) throws ControllerException {
		String formContentMethod = form.getParameter(REQUEST_PARAMETER_FILE_CONTENT);
		

		// Nothing happens unless the fileContent parameter names a bean method.
		if (isBeanParameter(formContentMethod)) {
			Object bean = getBean(session, formContentMethod);
			if (bean == null) {
				throw new ControllerException("Bean does not exist: " + getBeanName(formContentMethod));
			}			
	
			String methodName = getMethodOrPropertyName(formContentMethod);
			Method method = null;
			Object fileContent = null;
			try {
				try {
					// Overloads are tried in the order InputStream, String, byte[], and the
					// content is read only in the form of the first one found, so a bean with both
					// InputStream and String methods gets the stream.
					method = getMethod(bean, methodName, new Class[] {InputStream.class});
					fileContent = form.getFileContentAsStream();
				}
				catch (NoSuchMethodException e) {
					try {
						method = getMethod(bean, methodName, new Class[] {String.class});
						fileContent = form.getStringContent();
					}
					catch (NoSuchMethodException e1) {
						try {
							method = getMethod(bean, methodName, new Class[] {byte[].class});
							fileContent = form.getFileContentAsBytes();
						}
						catch (NoSuchMethodException e2) {
							throw new ControllerException("No method '" + methodName + "'");
						}
					}
				}
			} catch (FileUploadException e) {
				throw new ControllerException("Missing file in request", e);
			} catch (IOException e) {
				throw new ControllerException("Problem reading file content", e);
			}

			if (method != null) {
				try {
					// Any failure, including one thrown inside the bean method, is wrapped with
					// the method name.
					method.invoke(bean, new Object[] {fileContent});
				} catch (Exception e) {
					throw new ControllerException("Method '" + methodName + 
						"' caused a problem", e);
				}
			}
		}
	}

	/**
	 * Parameters that do not name a bean are ignored, but one naming a missing bean fails the
	 * whole request.
	 */
	private void applyProperty(HttpSession session, String name, String[] values) throws ControllerException {
		// Other parameters can be a bean
		if (isBeanParameter(name)) {
			Object bean = getBean(session, name);

			if (bean == null) {
				throw new ControllerException("Bean does not exist: " + getBeanName(name));
			}
	
			// The Object first argument selects the three-argument applyProperty from the parent
			// class, which sets the property.
			applyProperty(bean, name, values);
		}
	}
}
