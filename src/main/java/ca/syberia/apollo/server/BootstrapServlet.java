package ca.syberia.apollo.server;

import ca.syberia.annotations.Servlet;
import ca.syberia.apollo.core.store.registry.FileStoreSpecification;
import ca.syberia.apollo.server.project.ProjectRegistry;
import ca.syberia.apollo.server.project.ProjectRegistryFinder;
import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.project.ProjectTypeOneTime;
import ca.syberia.apollo.server.project.ScheduledProject;
import ca.syberia.apollo.server.status.ProjectStatusService;
import ca.syberia.apollo.server.status.ProjectStatusServiceFinder;
import ca.syberia.field.NmxField;
import ca.syberia.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Servlet( 
		name = "BootstrapServlet", 
		displayName = "Bootstrap Servlet", 
		loadOnStartup = "5",
		servletMappingUrlPattern = "/bootstrap/*" )
public class BootstrapServlet extends HttpServlet {
	
    @Override
	public void init() {
    	startServer();
    }

    /**
     * Each call builds and starts a new server, including calls from the "init" request. Only
     * FileNotFoundException is caught here, so a RuntimeException from the ApolloProjectServer
     * constructor propagates to the caller.
     */
    public void startServer() {
    	try{
        	FileLocationService fileLocationService = new FileSystemLocationService();
        	
        	String[] initArgs = new String[ 2 ];
        	initArgs[ 0 ] = "log=true";
        	// With APOLLO_LOCATION set to /opt/apollo, this argument becomes
        	// errorlog=/opt/apollo/logs.
        	initArgs[ 1 ] = "errorlog=" + fileLocationService.getLogDirectory().getAbsolutePath();
        	
        	ApolloProjectServer server = new ApolloProjectServer( fileLocationService.getConfigDirectory().getAbsolutePath() );
        	server.startup( initArgs );
        	
    	} catch ( FileNotFoundException e ) {
			Log.error( "BootStrapServlet", 0, "No configuration directory specified!", e );
		}
    }
    
    /**
     * Processes requests for both HTTP
     * <code>GET</code> and
     * <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     * @throws IOException if an I/O error occurs
     */
    public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        // The value is compared case-insensitively below; a missing or unknown value falls through
        // to the default heading.
        String pageName = request.getParameter("request");
        
        PrintWriter out = response.getWriter();
        // Status is handled before any HTML is written, so that response holds only the plain
        // status text.
        if (pageName!=null && pageName.equalsIgnoreCase("status")) {
        	response.setContentType("text/plain");
        	getProjectStatus(out);
        	return;
        }
        response.setContentType("text/html");
        out.println("<html>");
        out.println("<head>");
        out.println("<title>Bootstrap Servlet Page</title>");
        out.println("</head>");
        out.println("<body bgcolor=white>");
        
        if (pageName!=null && pageName.equalsIgnoreCase("init")) {
        	startServer();
            out.println("<h1>Initialized ApolloProject</h1>");
            dumpEnvironment(out);
        } else if (pageName!=null && pageName.equalsIgnoreCase("list")) {
        	listProjects(out);
        } else if (pageName!=null && pageName.equalsIgnoreCase("add")) {
        	addProject(out);
        } else if (pageName!=null && pageName.equalsIgnoreCase("modify")) {
        	modifyProject(out);
        } else {
        	out.println("<h1>You've hit the bootstrap servlet</h1>");
        }
        
        out.println("</body>");
        out.println("</html>");
    }
    
    /**
     * Handles the HTTP
     * <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws IOException if an I/O error occurs
     */
    public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        doGet(request, response);
    }
    
    private void dumpEnvironment(PrintWriter out) {
    	out.println("<h1>Environment</h1>");
    	out.println("<ol>");
    	out.println("<li>Config location = " + FileLocationServiceFinder.get().getConfigDirectory() + "</li>");
    	out.println("<li>Log location = " + FileLocationServiceFinder.get().getLogDirectory() + "</li>");
    	out.println("</ol>");
    }
    
    private void listProjects(PrintWriter out) {
    	out.println("<h1>Project List:</h1>");
    	List<ProjectSpec> projects = getProjectRegistry().getAllProjects();
    	out.println("<ol>");
    	for (ProjectSpec project: projects) {
        	out.println("<li>");
    		out.println("  Project Name:  " + project.getName());
    		out.println("  Project Id:  " + project.getId());
    		out.println("  Project Type:  " + project.getType());
    		out.println("  Schedulable:  " + (project instanceof ScheduledProject));
    		out.println("</li>");
    	}
    	out.println("</ol>");
    }
    
    private void addProject(PrintWriter out) {
    	try {
    		// The name is the current time in milliseconds as a decimal string, so two adds in the
    		// same millisecond produce projects with the same name.
    		String projectName = Long.toString(System.currentTimeMillis());
    		ProjectTypeOneTime project = new ProjectTypeOneTime(projectName);
    		// Fixed sample values: the end time is 100 ns after the start, the same length as the
    		// file interval.
    		project.setChannelFlags(new boolean[]{true,false,true});
    		project.setBaseDirectory("/tmp");
    		project.addStoreSpecification( new FileStoreSpecification( "/tmp/store1" ) );
    		project.setStartTimeNanos(100);
    		project.setEndTimeNanos(200);
    		project.setFileIntervalNanos(100);
    		getProjectRegistry().addProject(project);
    		out.println("Project " + projectName + " successfully added to registry");

    	} catch (Exception e) {
    		// Any failure is written into the response as a stack trace instead of being rethrown.
    		e.printStackTrace(out);
    	}
    }
    
    private void modifyProject(PrintWriter out) {
    	try {
    		ProjectRegistry reg = getProjectRegistry();
    		List<ProjectSpec> projects = reg.getAllProjects();
    		// An empty registry produces a message and no modification.
    		if (projects.size()==0) {
    			out.println("No project to edit!");
    			return;
    		}
    		// Always edits the first project that getAllProjects returns, renaming it to the
    		// current millisecond count before passing it back to modifyProject.
    		ProjectSpec project = projects.get(0);
    		String oldName = project.getName();
    		project.setName( (new Long( System.currentTimeMillis() )).toString() );
    		out.println("Renaming project " + oldName + " to " + project.getName());
    		reg.modifyProject(project);

    		
    	} catch (Exception e) {
    		e.printStackTrace(out);
    	}
    }
    
    private ProjectRegistry getProjectRegistry() {
    	return ProjectRegistryFinder.get();
    }
    
    private void getProjectStatus(PrintWriter out) {
    	ProjectStatusService service = ProjectStatusServiceFinder.get();
    	StringBuffer text = new StringBuffer();
    	// Concatenates each project's status text in the order of getProjectIds, with no separator
    	// added between projects.
    	for (NmxField projectId: service.getProjectIds()) {
    		text.append(service.getProjectStatusAsText(projectId));
    	}
    	out.write(text.toString());

    }
    
}
