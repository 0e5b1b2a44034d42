/*
 * Maps HTTP request data onto Java objects by reflection: it invokes public methods by name as
 * actions, and writes request parameter strings into bean setters, converting each to the setter's
 * parameter type. Names of the form !{bean.property} pick a bean and one of its properties:
 * getFilteredParameters selects them by bean-name prefix, getBeanName and getMethodOrPropertyName
 * split them, and applyProperty hands the values to setProperty. All action lookups go through
 * getMethod, so a subclass can change how methods are found.
 */
package ca.syberia.web.controller;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * AbstractPropertyServlet encompasses functionality dealing with  
 * HTTP requests and reflecting on Java beans. 
 *  
 */
public abstract class AbstractPropertyServlet extends HttpServlet {
	private static final String SET_PROPERTY_METHOD = "set";
	private static final String ARRAY_PREFIX = "[";
	private static final String ARRAY_SUFFIX = "]";
	private static final String BEAN_PARAMETER_PREFIX = "!{";
	private static final String BEAN_PARAMETER_SUFFIX = "}";
	private static final String BEAN_METHOD_SEPARATOR = ".";
	/**
	 * 100*1024*1024 is 104,857,600 bytes; AbstractControllerServlet passes it as the limit when
	 * parsing a multipart form.
	 */
	protected static final long MAX_FILE_SIZE = 100*1024*1024;  //100Mb

	//
	//
	// support methods: Bean access
	//
	//

	protected void invokeAction(Object bean, String methodName) throws ControllerException {
		Method method = null;
		try {
			// A null parameter-type array asks for a public no-argument method, declared or
			// inherited; a failed lookup and a failure inside the action each become a
			// ControllerException with its own message.
			method = getMethod(bean, methodName, null);
		} catch (Exception e) {
			throw new ControllerException("No method '" + methodName + "' found.", e);
		}
		try {
			method.invoke(bean, null);
		} catch (Exception e) {
			throw new ControllerException("Method '" + methodName + "' caused an error.", e);
		}
	}

	/**
	 * Tries a method taking one String per supplied string (no arguments when the array is null or
	 * empty), then one taking the HttpServletRequest. A void method yields null; any other
	 * non-String result fails the cast and is wrapped.
	 */
	protected String invokeActionMethod(Object bean, String methodName, String[] stringParameters, HttpServletRequest request) throws ControllerException {
		Method method = null;
		Object[] parameters = null;
		try {
			Class[] parameterTypes = null;
			if ((stringParameters != null) && (stringParameters.length > 0)) {
				parameterTypes = new Class[stringParameters.length];
				for (int i = 0; i < stringParameters.length; i++) {
					// Every element of a String array is a String, so each type is String.class; a
					// null element throws here and falls through to the request-taking lookup.
					parameterTypes[i] = stringParameters[i].getClass();
				}
			}
			method = getMethod(bean, methodName, parameterTypes);
			parameters = stringParameters;
		} catch (Exception e) {
			try {
				method = getMethod(bean, methodName, new Class[] { HttpServletRequest.class });
				parameters = new Object[] { request };
			} catch (Exception noSuchMethod) {
				throw new ControllerException("No method '" + methodName + "' found.", noSuchMethod);
			}
		}
		try {
			return (String) method.invoke(bean, parameters);
		} catch (Exception e) {
			throw new ControllerException("Method '" + methodName + "' caused an error.", e);
		}
	}
	
	/**
	 * Child classes can override this if necessary. 
	 *  
	 * @param bean
	 * @param methodName
	 * @param parameterTypes
	 * @return found method
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	protected Method getMethod(Object bean, String methodName, Class[] parameterTypes) throws SecurityException, NoSuchMethodException {
		return bean.getClass().getMethod(methodName, parameterTypes);
	}
	
	/**
	 *  Sets an indexed property, e.g. items[0] through setItems(int, value),
	 *  trying String, int and long values in turn.
	 *  
	 * @param obj
	 * @param propertyName
	 * @param value
	 */
	private void setArrayProperty(Object obj, String propertyName, String value) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Example: items[3] gives start 5, index 3 and method setItems. The setter is sought with
		// (int, String), then (int, int), then (int, long), and the value is parsed only for the
		// numeric forms, so non-numeric text throws NumberFormatException.
		final int start = propertyName.indexOf(ARRAY_PREFIX);
		if (start == -1) {
			throw new IllegalArgumentException("Not an array property: " + propertyName);
		}
		final int index = Integer.parseInt(propertyName.substring(start+1, propertyName.length()-1));
		final String methodName = SET_PROPERTY_METHOD + propertyName.substring(0,1).toUpperCase() + propertyName.substring(1,start);
		Object[] parameters = new Object[] { new Integer(index), value };
		Class[] parameterTypes = new Class[] { Integer.TYPE, String.class };
		Method method = null;
		try {
			method = obj.getClass().getMethod(methodName, parameterTypes);  
		} catch (NoSuchMethodException e) {			
			parameterTypes = new Class[] { Integer.TYPE, Integer.TYPE };
			try {
				method = obj.getClass().getMethod(methodName, parameterTypes);
				parameters = new Object[] { new Integer(index), new Integer(value) };
			} catch (NoSuchMethodException ee) {
				parameters = new Object[] { new Integer(index), new Long(value) };
				parameterTypes = new Class[] { Integer.TYPE, Long.TYPE };
				method = obj.getClass().getMethod(methodName, parameterTypes);
			}
		}
		method.invoke(obj, parameters);					
	}
	private void setProperty(Object obj, String propertyName, String value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, IntrospectionException {
		// Names ending in ] take the indexed path; others go through a java.beans
		// PropertyDescriptor, which needs both a getter and a setter or throws
		// IntrospectionException.
		if (propertyName.endsWith(ARRAY_SUFFIX)) {
			setArrayProperty(obj, propertyName, value);
		} else {
			PropertyDescriptor propertyDescriptor = new PropertyDescriptor(propertyName, obj.getClass());	
			Method method = propertyDescriptor.getWriteMethod();
			Class[] parameterTypes = method.getParameterTypes();	
			Object[] parameters = null;
			// The setter's first parameter type picks the conversion: Integer.decode and
			// Long.decode accept 0x or # hex and leading-0 octal, so 0x10 gives 16 and 010 gives
			// 8, and Boolean.valueOf gives true only for true in any case.
			if  (parameterTypes[0].getName().equals(String.class.getName())) {
				parameters = new Object[] { value };
			} else if (parameterTypes[0].getName().equals(String[].class.getName())) {
				parameters = new Object[] { new String[] { value } };
			} else if (parameterTypes[0].getName().equals(Integer.TYPE.getName())) {
				parameters = new Object[] { Integer.decode(value) };
			} else if (parameterTypes[0].getName().equals(Long.TYPE.getName())) {
				parameters = new Object[] { Long.decode(value) };
			} else if (parameterTypes[0].getName().equals(Boolean.TYPE.getName())) {
				parameters = new Object[] { Boolean.valueOf(value) };
			} else if (parameterTypes[0].getName().equals(Float.TYPE.getName())) {
				parameters = new Object[] { Float.valueOf(value) };
			} else if (parameterTypes[0].getName().equals(Double.TYPE.getName())) {
				parameters = new Object[] { Double.valueOf(value) };
			} else {
				throw new IllegalArgumentException("Property parameter type not supported: " + parameterTypes[0].getName());	
			}
			method.invoke(obj, parameters);
		}
	}

	/**
	 * The whole array goes to a write method taking String[]; a property with no write method is
	 * skipped.
	 */
	private void setProperty(Object obj, String propertyName, String[] value) throws IntrospectionException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		PropertyDescriptor propertyDescriptor = new PropertyDescriptor(propertyName, obj.getClass());	
		Method method = propertyDescriptor.getWriteMethod();
		if (method != null) {
			Object[] parameters = new Object[] { value };
			method.invoke(obj, parameters);
		}
	}
	
	protected void applyProperty(Object bean, String name, String values[]) throws ControllerException {
		try {
			//TODO handle properties not defined in the bean
			if (values.length > 1) {
				setProperty(bean, getMethodOrPropertyName(name), values);
			} else {
				setProperty(bean, getMethodOrPropertyName(name), values[0].trim());
			}
		} catch (Exception e) {
			throw new ControllerException("Could not apply property '" + name + "'", e);
		}		
	}

	/**
	 * Takes the text after the first . and drops the last character, so !{user.name} gives name;
	 * no . gives null.
	 */
	protected String getMethodOrPropertyName(String name) {
		int startOfMethodName = name.indexOf(BEAN_METHOD_SEPARATOR);
		if (startOfMethodName != -1) {
			return name.substring(startOfMethodName+1, name.length()-1);
		} else {
			return null;
		}
	}
	
	protected boolean isBeanParameter(String name) {
		return name.startsWith(BEAN_PARAMETER_PREFIX) && name.endsWith(BEAN_PARAMETER_SUFFIX);
	}

	/**
	 * Takes the text between the two-character prefix and the first ., so !{user.name} gives user.
	 */
	protected String getBeanName(String name) {
		int startOfMethodName = name.indexOf(BEAN_METHOD_SEPARATOR);
		if (startOfMethodName != -1) {
			return name.substring(BEAN_PARAMETER_PREFIX.length(), startOfMethodName);
		} else {
			return null;
		}
	}

	/**
	 * Get the bean from the session, or if not, from the servlet context.
	 * 
	 * @param name
	 * @return the bean, or null if neither holds it.
	 */
	protected Object getBean(HttpSession session, String name) {
		// The session is checked first, so a session attribute hides a context attribute with the
		// same bean name.
		Object bean = session.getAttribute(getBeanName(name));
		if (bean == null) {
			bean = session.getServletContext().getAttribute(getBeanName(name));
		}
		return bean;
	}

	protected Map getParameters(HttpServletRequest request) {
		return getFilteredParameters(request, null);
	}
	
	/**
	 * A null filter keeps every parameter; otherwise filter user keeps !{user.name} and
	 * !{userAddress.city} but not id. Keys are the trimmed names, each mapped to all its values.
	 */
	protected Map getFilteredParameters(HttpServletRequest request, String filter) {
		Map parameters = new HashMap();
		for (final Enumeration enumeration = request.getParameterNames(); enumeration.hasMoreElements(); ) {
			final String name = ((String) enumeration.nextElement()).trim();
			if ( (filter == null) || (isBeanParameter(name) && (getBeanName(name).startsWith(filter))) ) {
				final String[] values = request.getParameterValues(name);
				parameters.put(name, values);
			}
		}		
		return parameters;
	}
	
	/**
	 * Applies the same selection to a ready-made map, such as a multipart form's, copying its
	 * value objects as they are.
	 */
	protected Map getFilteredParameters(Map allParameters, String filter) {
		Map parameters = new HashMap();
		for (final Iterator it = allParameters.keySet().iterator(); it.hasNext(); ) {
			final String name = ((String) it.next()).trim();
			if ( (filter == null) || (isBeanParameter(name) && (getBeanName(name).startsWith(filter))) ) {
				final Object values = allParameters.get(name);
				parameters.put(name, values);
			}
		}		
		return parameters;
	}

	protected String getRequestLog(HttpServletRequest request) {
		return request.getRequestURI() +
				((request.getQueryString() == null) ? "" : "?" + request.getQueryString()) +
				" from " + request.getRemoteAddr();
	}
}
