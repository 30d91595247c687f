/**
 * Stand-in device support (not part of the app): one Jetty server per stand-in device, so that a
 * device and the app's own UPnP stack in the same process never share the stack's Jetty server
 * (JettyServletContainer.INSTANCE). Besides jUPnP's servlet, it serves the device's own servlets
 * (addServlet, before the device starts) from the same context, and tells its port.
 */
package standin.upnp;

import java.io.IOException;

import javax.servlet.Servlet;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;

public class StandInServletContainer extends JettyServletContainer {

    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    private int port;

    @Override
    public synchronized int addConnector(String host, int port) throws IOException {
        this.port = super.addConnector(host, port);
        return this.port;
    }

    public synchronized int getPort() {
        return port;
    }

    @Override
    public synchronized void registerServlet(String contextPath, Servlet servlet) {
        addServlet("/*", servlet);
        server.setHandler(context);
    }

    /**
     * Adds a servlet under the given path pattern of the device's web server.
     */
    public synchronized void addServlet(String pathSpec, Servlet servlet) {
        addServlet(context, pathSpec, servlet);
    }
}
