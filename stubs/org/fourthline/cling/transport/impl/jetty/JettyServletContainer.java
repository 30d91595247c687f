/**
 * Stand-in for Cling's Jetty servlet container, on Jetty 9.4: the one Jetty server of the UPnP
 * stack, listening on the addresses the stack hands it. jUPnP's own JettyServletContainer adds no
 * connectors (it expects a server configured elsewhere), so a stack using it would receive no
 * event notifications.
 */
package org.fourthline.cling.transport.impl.jetty;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.transport.spi.ServletContainerAdapter;

public class JettyServletContainer implements ServletContainerAdapter {

    public static final JettyServletContainer INSTANCE = new JettyServletContainer();

    protected Server server;

    protected JettyServletContainer() {
        server = new Server();
    }

    /** The Jetty server, for the stack's diagnostics. */
    public synchronized Server getServer() {
        return server;
    }

    @Override
    public synchronized void setExecutorService(ExecutorService executorService) {
    }

    @Override
    public synchronized int addConnector(String host, int port) throws IOException {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        if (server.isStarted()) {
            try {
                connector.start();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return connector.getLocalPort();
    }

    @Override
    public synchronized void registerServlet(String contextPath, Servlet servlet) {
        if (server.getHandler() != null) {
            return;
        }
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath(contextPath == null || contextPath.isEmpty() ? "/" : contextPath);
        addServlet(context, "/*", servlet);
        server.setHandler(context);
    }

    /** Maps the servlet under the path pattern of the context, asynchronous as jUPnP's servlet needs. */
    protected static void addServlet(ServletContextHandler context, String pathSpec, Servlet servlet) {
        ServletHolder holder = new ServletHolder(servlet);
        holder.setAsyncSupported(true);
        context.addServlet(holder, pathSpec);
    }

    @Override
    public synchronized void startIfNotRunning() {
        if (!server.isStarted() && !server.isStarting()) {
            try {
                server.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public synchronized void stopIfRunning() {
        if (!server.isStopped() && !server.isStopping()) {
            try {
                server.stop();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        server = new Server();
    }
}
