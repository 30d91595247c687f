package standin.upnp;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.transport.spi.ServletContainerAdapter;

/**
 * Stand-in device support (not part of the app): one Jetty server per stand-in device, so that a
 * device and the app's own UPnP stack in the same process never share jUPnP's Jetty singleton.
 */
public class StandInServletContainer implements ServletContainerAdapter {

    private final Server server = new Server();
    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    private int port;

    @Override
    public void setExecutorService(ExecutorService executorService) {
    }

    @Override
    public synchronized int addConnector(String host, int port) throws IOException {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        this.port = connector.getLocalPort();
        return this.port;
    }

    public synchronized int getPort() {
        return port;
    }

    @Override
    public synchronized void registerServlet(String contextPath, Servlet servlet) {
        addServlet("/*", servlet);
    }

    /**
     * Adds a servlet under the given path pattern of the device's web server.
     */
    public synchronized void addServlet(String pathSpec, Servlet servlet) {
        ServletHolder holder = new ServletHolder(servlet);
        holder.setAsyncSupported(true);
        context.addServlet(holder, pathSpec);
    }

    @Override
    public synchronized void startIfNotRunning() {
        if (!server.isStarted() && !server.isStarting()) {
            try {
                server.setHandler(context);
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public synchronized void stopIfRunning() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
