/*
 * Dispatches form submissions to beans looked up by name in the HTTP session, falling back to the
 * servlet context, and then forwards to a JSP. doGet, which also serves POST, runs in a fixed
 * order: touch the UI timer, call the optional preset method, apply every "!{bean.property}"
 * parameter through setProperty, call the optional action method, and finally work out the page to
 * forward to. getBeanName and getMethodOrPropertyName split bean and member names out of the
 * parameter text. Reflection makes the calls, and three static Class fields cache lookups made
 * through classForName. Failures are logged and not passed to the container.
 */
package ca.syberia.web;

import ca.syberia.util.Log;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The ActionServlet provides a means by which a user interface submit can
 * update properties of a bean held in the session or servlet context and
 * invoke actions on it.
 * 
 * Request parameters named "!{bean.property}" set the named property of the
 * bean.
 * 
 * The "preset" parameter names a bean method ("!{bean.method}") that is
 * invoked, with the "preparameters" values as arguments, before any
 * properties are set. The "action" parameter names a bean method that is
 * invoked, with the "parameter" values as arguments, after the properties are
 * set; its result is the page to forward to.
 */
public class ActionServlet extends HttpServlet
{
    /**
     * A bean reference must start with "!{" and end with "}", with the first "." separating the
     * bean from the member, e.g. "!{cart.quantity}" gives bean "cart" and property "quantity".
     */
    private static final String BEAN_PARAMETER_PREFIX    = "!{";
    private static final String BEAN_PARAMETER_SUFFIX    = "}";
    private static final String BEAN_METHOD_SEPARATOR    = ".";
    private static final String REQUEST_PARAMETER_PAGE   = "page";
    private static final String REQUEST_PARAMETER_ACTION = "action";
    private static final String REQUEST_PARAMETER_ACTION_PARAMETER   = "parameter";
    private static final String REQUEST_PARAMETER_PRESET             = "preset";
    private static final String REQUEST_PARAMETER_PRESET_PARAMETERS  = "preparameters";
    private static final String FILE_SUFFIX_JSP                      = ".jsp";
    private static final String FILE_SUFFIX_PAGE                     = ".page";

    /**
     * POST is handled exactly like GET, so the form's method makes no difference to the
     * processing.
     */
    @Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    {
        doGet(req, resp);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // Called first on every request, before any parsing, so the timer is touched even when
            // later steps fail.
            UITimeoutTimer.instance().touch();

            HttpSession session;
            String pageName;

            // getSession() creates a session when none exists, so getBean always has a session to
            // search.
            session = request.getSession();
            if ( Log.isVerbose() )
            {
                Log.verbose( this, 1, "Action request: " + request.getRequestURI() + "?" + request.getQueryString() );
            }

            /*
             * Invoke any preset method albeit parameters
             */
            invokeAction( session, request, REQUEST_PARAMETER_PRESET, REQUEST_PARAMETER_PRESET_PARAMETERS );

            /**
             * Update all named properties
             */
            String name;
            Object bean;
            Enumeration parameterNames;

            // Parameter names come in the container's order, so properties may be set in any
            // order; only the preset call before them and the action call after them are fixed.
            parameterNames = request.getParameterNames();
            while ( parameterNames.hasMoreElements() )
            {
                name = ((String) parameterNames.nextElement()).trim();

                if ( isBeanParameter( name ) )
                {
                    bean = getBean( session, name );

                    /*
                     * Apply the class properties
                     */
                    if ( bean != null )
                    {
                        String[] params;
                        params = request.getParameterValues( name );

                        // Several values under one name go as a whole array to the String[]
                        // overload, e.g. two checked "!{prefs.colors}" boxes with red and blue
                        // give setColors(new String[]{"red","blue"}). A single value is trimmed
                        // and converted to the setter's type.
                        if ( params.length > 1 )
                        {
                            setProperty( bean, getMethodOrPropertyName( name ), params );
                        }
                        else
                        {
                            setProperty( bean, getMethodOrPropertyName( name ), params[0].trim() );
                        }
                    }
                    else
                    {
                        // A missing bean is only logged, and the remaining parameters are still
                        // applied.
                        Log.error( this, 2, "Bean does not exist: " + getBeanName( name ) );
                    }
                }
            }
            
            /**
             * Execute named actions
             */
            pageName = invokeAction( session, request, REQUEST_PARAMETER_ACTION, REQUEST_PARAMETER_ACTION_PARAMETER );

            // A non-null String returned by the action takes precedence over both the "page"
            // parameter and the servlet path.
            if ( pageName == null )
            {
                /*
                 * If no new page location is set by the action, the default is the named filename (page)
                 * or the request page
                 */
                pageName = request.getParameter( REQUEST_PARAMETER_PAGE );
                if ( pageName == null || pageName.length() == 0 )
                {
                    // Falls back to this request's own servlet path, so a request to
                    // "/orders.page" is forwarded to its own include page below.
                    pageName = request.getServletPath();
                }
            }
            

            if (pageName != null)
            {
                // switch the extension to the include page for this page
                int startOfName = 0;
                // The last ".page" and everything after it are cut, then ".jsp" is appended unless
                // already present: "/orders.page" becomes "/orders.jsp", "/orders.jsp" stays as
                // is, and "/orders" becomes "/orders.jsp".
                startOfName = pageName.lastIndexOf( FILE_SUFFIX_PAGE );
                if (startOfName != -1)
                {
                    pageName = pageName.substring( 0, startOfName );
                }
                 
                if ( ! pageName.endsWith( FILE_SUFFIX_JSP ) )
                {
                    pageName = pageName + FILE_SUFFIX_JSP; 
                }

                try
                {
                    RequestDispatcher dispatcher;

                    dispatcher = request.getRequestDispatcher( pageName );
                    // When the container returns no dispatcher, nothing is forwarded and no error
                    // is sent.
                    if ( dispatcher != null )
                    {
                        dispatcher.forward( request, response );
                    }
                }
                catch ( Exception e )
                {
                    Log.error( this, 3, "ActionServlet error", e );
                    // An error status can only be sent while nothing has been committed; otherwise
                    // the failure is just logged.
                    if ( ! response.isCommitted() )
                    {
                        response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // Any failure outside the forward, including in the preset or property steps, ends
            // here and is only logged.
            Log.error( this, 4, "ActionServlet error", e );
        }
    }

    /**
     * Session attributes are checked first, so a per-user bean shadows a context-wide bean of the
     * same name.
     */
    private Object getBean( HttpSession session, String name )
    {
        Object bean;
        
        bean = session.getAttribute( getBeanName( name ) );
        
        if ( bean == null )
        {
            // look in the servlet context for the bean
            bean = session.getServletContext().getAttribute( getBeanName( name ) );
        }
        
        return bean; 
    }
    
    /**
     * Reads a bean reference such as "!{cart.checkout}" from the named parameter and the arguments
     * from every value of the companion parameter. Returns null when the parameter is absent, not
     * in bean syntax, or names a missing bean, which doGet treats as no page chosen.
     */
    private String invokeAction( HttpSession session, HttpServletRequest request, String actionName, String actionParameters )
    {
        String action;
        String result;
        
        action = request.getParameter( actionName );
        result = null;
        
        if ( action != null && isBeanParameter( action ) )
        {
            Object bean;
            bean = getBean( session, action );

            if ( bean != null )
            {
                String[]    parameters;
                
                // Null when the companion parameter is absent, in which case invokeActionMethod
                // looks for a method with no arguments.
                parameters = request.getParameterValues( actionParameters );
                
                result = invokeActionMethod( bean, getMethodOrPropertyName( action ), 
                                parameters, request );
            }
            else
            {
                Log.error( this, 5, "Bean does not exist: " + getBeanName( action ) );
            }
        }
        
        return result;
    }

    /**
     * Handles indexed names: the index is the text between the first "[" and the last character,
     * and the setter is "set" plus the capitalised base name. So "items[2]" with value "x" calls
     * setItems(2, "x").
     */
    private void setArrayProperty( Object bean, String propertyName, String value )
    {
        Method method;
        String methodName;
        int start = 0;
        int index = 0;
        
        start = propertyName.indexOf( "[" );
        if ( start == -1 )
            Log.error( this, 6, "Not an array property: " + propertyName );
        
        // A non-numeric index throws NumberFormatException, which the catch at the end of this
        // method logs.
        index = Integer.parseInt( propertyName.substring( start + 1, propertyName.length() - 1 ) );
        
        methodName = "set" + propertyName.substring( 0, 1 ).toUpperCase() + propertyName.substring( 1, start );
        try
        {
            Object[]    parameters;
            Class[]     parameterTypes;

            parameters = new Object[] {new Integer(index), value };
            parameterTypes = new Class[] { int.class, (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass) }; 

            // Overloads are tried in the order (int, String), (int, int), (int, long). The value
            // is converted before each numeric lookup, so a non-numeric value goes straight to the
            // outer catch.
            method = null;
            /**
             * First try to set the property as being an index and a String
             */
            try
            {
                method = bean.getClass().getMethod( methodName, parameterTypes );
            }
            catch ( NoSuchMethodException e )
            {
                /**
                 * Try setting it as an index and a int value
                 */
                parameters = new Object[] {new Integer(index), new Integer( value ) };
                parameterTypes = new Class[] { int.class, int.class };
                try
                {
                    method = bean.getClass().getMethod( methodName, parameterTypes );
                }
                catch ( NoSuchMethodException ee )
                {
                    /**
                     * Try setting it as an index and a long value
                     */
                    parameters = new Object[] {new Integer(index), new Long( value ) };
                    parameterTypes = new Class[] { int.class, long.class };
                    // If this last overload is also missing, getMethod throws
                    // NoSuchMethodException, which the outer catch logs.
                    method = bean.getClass().getMethod( methodName, parameterTypes );
                }
            }

            if ( method != null )
            {
                method.invoke( bean, parameters );
            }
            else
            {
                Log.error( this, 7, "No such method for " + bean.getClass() + " : " + methodName
                        + "("
                        + (parameterTypes != null ?
                            parameterTypes[0].toString() + " = " + parameters[0] + ", " +
                            parameterTypes[1].toString() + "=" + parameters[1]
                                : "") + ")" );
            }
        }
        catch ( Exception ex )
        {
            Log.error( this, 8, "Error invoking method for " + bean.getClass() + ": "
                    + methodName, ex );
        }
    }

    /**
     * Names ending in "]" use an indexed setter. Otherwise the JavaBeans write method is found,
     * and the string is converted to its first parameter type before the call.
     */
    private void setProperty( Object bean, String propertyName, String value )
    {
        if (propertyName.endsWith("]"))
        {
            setArrayProperty( bean, propertyName, value );
        }
        else
        {

            try
            {
                PropertyDescriptor propertyDescriptor;
                Method method;
                Class[] parameterTypes;
    
                // This PropertyDescriptor constructor needs both a getter and a setter under bean
                // naming rules; otherwise it throws IntrospectionException, which is logged below.
                propertyDescriptor = new PropertyDescriptor( propertyName, bean.getClass() );
                method = propertyDescriptor.getWriteMethod();
    
                if ( method != null )
                {
                    parameterTypes = method.getParameterTypes();
                    Object[] arguments;
                    // String values pass as they are. String[] gets a one-element array. int and
                    // long use decode, which accepts "0x1F" or "#1F" as hex and a leading zero as
                    // octal, so "010" gives 8. float and double use valueOf. Any other type
                    // throws.
                    if ( parameterTypes[0].getName().equals( (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName() ) )
                    {
                        /*
                         * Set method that is for a String, requires just returning the string
                         */
                        arguments = new Object[] { value };
                    }
                    else if ( parameterTypes[0].getName().equals( (stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass).getName() ) )
                    {
                        /*
                         * Set method that is for a String array, requires wrapping the value in an array
                         */
                        arguments = new Object[] { new String[] { value } };
                    }
                    else if ( parameterTypes[0].getName().equals( int.class.getName() ) )
                    {
                        /*
                         * Set method that is for an int, requires decoding to an Integer object
                         */
                         arguments = new Object[] { Integer.decode( value ) };
                    }
                    else if ( parameterTypes[0].getName().equals( long.class.getName() ) )
                    {
                        /*
                         * Set method that is for a long, requires decoding to an Long object
                         */
                        arguments = new Object[] { Long.decode( value ) };
                    }
                    else if ( parameterTypes[0].getName().equals( boolean.class.getName() ) )
                    {
                        // Boolean.valueOf gives true only for "true" in any case; every other
                        // text, including "yes" or "1", sets false.
                        arguments = new Object[] { Boolean.valueOf( value ) };
                    }
                    else if ( parameterTypes[0].getName().equals( float.class.getName() ) )
                    {
                        arguments = new Object[] { Float.valueOf( value ) };
                    }
                    else if ( parameterTypes[0].getName().equals( double.class.getName() ) )
                    {
                        arguments = new Object[] { Double.valueOf( value ) };
                    }
                    else
                    {
                        throw new Exception( "Property parameter type not supported: "
                                + parameterTypes[0].getName() );
                    }
    
                    // Reflection unboxes the Integer, Long and similar wrappers for primitive
                    // setters; an exception thrown by the setter arrives wrapped and is logged
                    // below.
                    method.invoke( bean, arguments );
                }
            }
            catch ( Exception ex )
            {
                Log.error( this, 9, "No such property for " + bean.getClass() + " : " + propertyName, ex );
            }
        }
    }

    /**
     * Passes all values as one argument, so the setter's parameter must accept a String[];
     * otherwise invoke throws IllegalArgumentException, which is logged.
     */
    private void setProperty( Object bean, String propertyName, String[] value )
    {
        try
        {
            PropertyDescriptor propertyDescriptor;
            Method method;
            
            propertyDescriptor = new PropertyDescriptor( propertyName, bean.getClass() );
            method = propertyDescriptor.getWriteMethod();

            if ( method != null )
            {
                Object[] arguments;
                
                // Wrapping keeps the String[] as one argument instead of letting invoke spread its
                // elements as separate arguments.
                arguments = new Object[] { value };

                method.invoke( bean, arguments );
            }
        }
        catch ( Exception ex )
        {
            Log.error( this, 10, "No such property for " + bean.getClass() + " : " + propertyName, ex );
        }
    }

    /**
     * Looks for a public method with one String parameter per submitted value, since every value's
     * class is String; e.g. two "parameter" values need method(String, String). With no values,
     * parameterTypes stays null, which getMethod treats as no parameters. Without a match it falls
     * back to method(HttpServletRequest). The result is cast to String, and a void method gives
     * null.
     */
    private String invokeActionMethod( Object bean, String methodName, String[] parameters, HttpServletRequest request )
    {
        Method method;
        String result;
        Class[] parameterTypes = null;
        
        result = null;
        try
        {
            if ( parameters != null && parameters.length > 0 )
            {
                parameterTypes = new Class[parameters.length];
                for ( int i = 0 ; i < parameters.length ; i++ )
                {
                    parameterTypes[i] =  parameters[i].getClass();
                }
            }

            method = null;
            try {
                // getMethod finds only public methods, including inherited ones.
                method = bean.getClass().getMethod( methodName, parameterTypes );
            }
            catch ( NoSuchMethodException e )
            {
            	method = null;
            }

            // If the request-taking method is also missing, its NoSuchMethodException reaches the
            // generic catch below and the result stays null.
            if ( method == null )
            {
                // fall back to a method that takes the request itself
                result = invokeActionMethodWithRequest( bean, methodName, request ); 
            }
            else if ( method != null )
            {
                // A String[] is an Object[], so each value becomes its own argument; a null array
                // means a call with no arguments.
                result = (String) method.invoke( bean, parameters );
            }
            else
            {
                Log.error( this, 0, "No such method for " + bean.getClass() + " : " + methodName
                        + "("
                        + (parameterTypes != null ? parameterTypes[0].toString() + " = " + parameters : "") + ")" );
            }
        }
        catch ( InvocationTargetException ex )
        {
            // Wraps an exception thrown inside the action itself. Both catches leave the result
            // null, so doGet falls back to the default page.
            Log.error( this, 11, "Error invoking method for " + bean.getClass() + ": " + methodName, ex );
        }
        catch ( Exception ex )
        {
            Log.error( this, 12, "Error invoking method for " + bean.getClass() + ": " + methodName, ex );
        }
        
        return result;
    }
    
    /**
     * Throws NoSuchMethodException when the bean has no public methodName(HttpServletRequest);
     * invokeActionMethod's catches turn that into a null result.
     */
    private String invokeActionMethodWithRequest( Object bean, String methodName, 
            HttpServletRequest request )
            throws NoSuchMethodException, Exception
    {
        Method method;
        String result;
        
        result = null;
        
        method = bean.getClass().getMethod(methodName,
                (requestClass == null ? (requestClass = classForName("javax.servlet.http.HttpServletRequest")) : requestClass));
        
        if (method != null)
        {
            result = (String) method.invoke(bean, request );
        }
        
        return result;
    }
    /*
     * Determine if the parameter needs to be examined and actions performed on it @param name Name of the parameter
     * 
     * @return <code>true</code> if the parameter name is prefixed by BEAN_PARAMETER_PREFIX
     *  and suffixed by BEAN_PARAMETER_SUFFIX
     */
    private boolean isBeanParameter( String name )
    {
        // Only the outer markers are checked, so "!{}" and "!{cart}" pass; with no "." the name
        // helpers then return null.
        return name.startsWith( BEAN_PARAMETER_PREFIX ) && name.endsWith( BEAN_PARAMETER_SUFFIX );
    }

    /*
     * Gets the bean name that is not the prefix, suffix or method, so the name of the server side session bean name @
     * param name @ return
     */
    private String getBeanName( String name )
    {
        String result;
        int startOfMethodName = 0;
        
        result = null;
        
        // Returns the text between "!{" and the first ".", e.g. "!{cart.total}" gives "cart"; null
        // when there is no dot.
        startOfMethodName = name.indexOf( BEAN_METHOD_SEPARATOR );

        if ( startOfMethodName != -1 )
        {
            result = name.substring( BEAN_PARAMETER_PREFIX.length(), startOfMethodName );
        }
        
        return result;
    }

    /*
     * 
     * Get's the method name off the parameter name
     */
    private String getMethodOrPropertyName( String name )
    {
        String result;
        int startOfMethodName;
        
        result = null;
        
        // Returns the text after the first "." up to the closing "}", e.g. "!{cart.items[2]}"
        // gives "items[2]" and "!{a.b.c}" gives "b.c".
        startOfMethodName = name.indexOf( BEAN_METHOD_SEPARATOR );

        if ( startOfMethodName != -1 )
        {
            result = name.substring( startOfMethodName + BEAN_METHOD_SEPARATOR.length(),
                        name.length() - BEAN_PARAMETER_SUFFIX.length() );
        }
        
        return result;
    }

    /*
     * cached class lookups
     */
    static Class stringClass;

    /**
     * "[Ljava.lang.String;" is the JVM binary name of String[]; setProperty compares it against
     * the setter's parameter type by name.
     */
    static Class stringArrayClass;

    static Class requestClass;
    
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * original as cause, so the lazy cache expressions can call it inline without a try block.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException x)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
    }
}
