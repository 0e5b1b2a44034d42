package ca.syberia.servlet;

import ca.syberia.apollo.MissionControl;
import ca.syberia.servlet.taurus.RecreateStoreBean;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**************************************************************************
 * CommandServlet receives commands from the outside world and sends them
 * on to their destinations: the serial ports and the store.
 * 
 *************************************************************************/

public class CommandServlet extends HttpServlet {
    private static final String LINUX_SERIAL_PORT_PREFIX = "/dev/ttyS";
    private static final int SERIAL_PORT_WAIT = 1000;
    private static final String COMMAND_PARAM = "command";
    private static final String DIAGNOSIS_COMMAND = "/diagnosis/";
    private static final String STATUS_COMMAND = "/status/";
    private static final String SERIAL_PORT_COMMAND = "/serialport";
    private static final String SERIAL_PORT_WAIT_PARAM = "wait";
    private static final String CONFIGURATION_COMMAND = "/configure";
    private static final String SERIAL_PORT_BAUDRATE_PARAM = "baudrate";
    private static final String STORE_COMMAND = "/store";
    private static final String STORE_RECREATE = "recreate";

    protected StringBuffer m_serialPortBuffer = new StringBuffer(); 
    protected IOException m_serialPortException = null;
	
    /**********************************************************************
     * Process an HTTP GET request, and issue the appropriate response.
     *********************************************************************/
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
	String path = request.getPathInfo();
	if (path!=null && path.length() > 0) {
	    if (path.startsWith(DIAGNOSIS_COMMAND) || path.startsWith(STATUS_COMMAND)) {
		sendToArm(request, response);
		return;
	    } else if (path.startsWith(SERIAL_PORT_COMMAND)) {
		sendToSerialPort(request, response);
		return;
	    } else if (path.startsWith(STORE_COMMAND)) {
		sendToStore(request, response);
		return;
	    }
	}
	sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "unsupported command syntax");
    }

    /**********************************************************************
     * Deal with a POST the same way we'd deal with a GET.
     *********************************************************************/
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
	doGet(request, response);
    }

    /**********************************************************************
     * Sends a command to the ARM.
     *********************************************************************/
    private void sendToArm(HttpServletRequest request, HttpServletResponse response) throws IOException {
	sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "unsupported command");
    }
    
    /*********************************************************************
     * Sends a command to the serial port.  The path must be of the form 
     * /serialport#, where # is the single-digit serial port #.  
     ********************************************************************/
    private void sendToSerialPort(HttpServletRequest request, HttpServletResponse response) throws IOException {
	String path = request.getPathInfo();
	if (path.length() > SERIAL_PORT_COMMAND.length()) {
	    String port = path.substring(SERIAL_PORT_COMMAND.length(), SERIAL_PORT_COMMAND.length() + 1);
	    char portDigit = port.charAt(0);
	    if (portDigit < '0' || portDigit > '9') {
		sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "port not numeric");
		return;
	    }
	    if (path.startsWith(CONFIGURATION_COMMAND, SERIAL_PORT_COMMAND.length() + 1)) {
		configureSerialPort(port, request, response);
	    } else {
		String waitString = request.getParameter(SERIAL_PORT_WAIT_PARAM);
		if (waitString != null) {
		    try {
			sendCommandToSerialPort(port, request.getParameter(COMMAND_PARAM), (int)(Float.parseFloat(waitString)*1000), response);
		    } catch (NumberFormatException nfe) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "wait time not numeric");
		    }
		} else {
		    sendCommandToSerialPort(port, request.getParameter(COMMAND_PARAM), SERIAL_PORT_WAIT, response);
		}
	    }
	} else {
	    sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "must indicate which port");
	}
    }

    /*********************************************************************
     * Configures the indicated serial port. 
     ********************************************************************/
    private void configureSerialPort(String port, HttpServletRequest request, HttpServletResponse response) throws IOException {
	String baudRate = request.getParameter(SERIAL_PORT_BAUDRATE_PARAM);
	if (baudRate != null) {
	    // only digits may reach the shell command
	    if (!baudRate.matches("\\d+")) {
		sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "baudrate not numeric");
		return;
	    }
	    String serialPortName = LINUX_SERIAL_PORT_PREFIX + port;
	    String[] shellCommand = {"/bin/sh", "-c", "/home/taurus/querySerial " + serialPortName + " " + baudRate + " 500 Z > /dev/null 2>&1"};
	    Process configProcess = Runtime.getRuntime().exec(shellCommand);
	    configProcess.getOutputStream().close();
	    configProcess.getInputStream().close();
	    configProcess.getErrorStream().close();
	    response.getWriter().print("OK");
	} else {
	    sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "no baudrate indicated");
	}
    }

    /*********************************************************************
     * Sends the indicated command to the indicated "port" and collects
     * whatever response might result.  Only works with serial ports that 
     * are already configured.
     * @param port the serial port # as a single-character string
     * @param command the command to send to the serial port
     * @param wait time in milliseconds to collect the response
     * @param response used to send response back to client
     * @throws IOException 
     ********************************************************************/
    private synchronized void sendCommandToSerialPort(String port, String command, int wait, HttpServletResponse response) throws IOException {
	if (command==null || command.length()==0) {
	    sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "no serial port command indicated");
	    return;
	}
	if (!MissionControl.instance().hasSerialPort()) {
	    sendErrorResponse(response, HttpServletResponse.SC_NOT_IMPLEMENTED, "command only available on a Taurus");
	    return;
	}
	try {
	    String serialPortName = LINUX_SERIAL_PORT_PREFIX + port;
	    String[] shellCommand = {"/bin/sh", "-c", "tail -f " + serialPortName};
	    Process listenerProcess = Runtime.getRuntime().exec(shellCommand);
	    SerialPortListener listener = new SerialPortListener(listenerProcess.getInputStream());
	    PrintWriter writer = new PrintWriter(new FileOutputStream(serialPortName));
	    try {
		Thread.sleep(500); // give tail -f time to start
		listener.start();
		writer.write(command);
		writer.flush();
		writer.close();
		Thread.sleep(Math.max(wait, 0));
		listener.pleaseStop();
	    } catch (InterruptedException ie) { /* don't care */ }
	    listenerProcess.getInputStream().close();
	    listenerProcess.destroy();
	    if (m_serialPortException != null) {
		throw m_serialPortException;
	    }
	    response.getWriter().print(m_serialPortBuffer.toString());
	} catch (IOException ioe) {
	    sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "command failed: " + ioe.getMessage());
	}
    }
    
    private class SerialPortListener extends Thread {
	private InputStream m_inputStream; 
	private boolean m_keepRunning = true;
	public SerialPortListener(InputStream inputStream) {
	    super("SerialPortListener");
	    m_inputStream = inputStream;
	}
	public void run() {
	    CommandServlet.this.m_serialPortBuffer = new StringBuffer();
	    CommandServlet.this.m_serialPortException = null;
	    try {
		int i = m_inputStream.read();
		while (m_keepRunning && i != -1) {
		    CommandServlet.this.m_serialPortBuffer.append((char) i);
		    i = m_inputStream.read();
		}
	    } catch (InterruptedIOException iioe) {
		// reading was interrupted; keep what was read
	    } catch (IOException ioe) {
		CommandServlet.this.m_serialPortException = ioe;
	    }
	}
	public void pleaseStop() { m_keepRunning = false; }
    }
    
    /********************************************************************
     * Sends the error response back to the client.
     * @param response used to send response back to client
     * @param status the error status
     * @param message the error message
     * @throws IOException 
     *******************************************************************/
    private void sendErrorResponse(HttpServletResponse response, int status, String message) throws IOException {
	response.setStatus(status);
	response.getWriter().print(message);
    }

    /********************************************************************
     * Handles a store command; only recreating the store is supported.
     *******************************************************************/

    private void sendToStore(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	String command = request.getParameter("command");
    	if (command != null && command.startsWith(STORE_RECREATE)) {
    		recreateStore(response);
    	} else {
    		sendErrorResponse(response, HttpServletResponse.SC_NOT_IMPLEMENTED,
				"Unsupported Store Command");	
    	}
    }
    
    private void recreateStore(HttpServletResponse response) throws IOException {
    	RecreateStoreBean bean = new RecreateStoreBean();
    	bean.recreateStore();
    	if (!bean.isDone()) {
    		sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
    				bean.getMessage());
    	}    	
    }
}
