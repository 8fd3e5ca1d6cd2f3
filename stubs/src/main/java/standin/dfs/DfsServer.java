/*
 * Stand-in for EMC's Documentum Foundation Services (DFS) server, which can't
 * be had: a small Jetty server on this machine that serves, under
 * /dfs/services/, what the DFS UCF connection asks of a DFS server.
 *
 *   runtime/AgentService.rest?method=getHttpSessionId  opens an HTTP session:
 *       the body is its id, the container's JSESSIONID Set-Cookie goes with it
 *   runtime/AgentService.rest?method=getDeploymentId   the server's deployment id
 *   ucf-installer.jar   the jar this class is loaded from (the UCF installer stand-in)
 *   ucf/connection      a new UCF connection id; 401 without an HTTP session
 *
 * Start: java -jar dfs-ucf-stubs-1.0.jar PORT [DEPLOYMENT_ID]
 */
package standin.dfs;

import com.documentum.ucf.client.install.installer.UcfInstaller;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class DfsServer extends HttpServlet {
    private final String m_deploymentId;
    private final Map<String, String> m_sessionsByUcfId = new ConcurrentHashMap<String, String>();
    private final AtomicInteger m_installerDownloads = new AtomicInteger();
    private Server m_server;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar dfs-ucf-stubs-1.0.jar PORT [DEPLOYMENT_ID]");
            System.exit(2);
        }
        DfsServer server = new DfsServer(args.length > 1 ? args[1] : UUID.randomUUID().toString());
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("DFS stand-in serving http://localhost:" + port + "/dfs/services/");
        server.m_server.join();
    }

    public DfsServer(String deploymentId) {
        m_deploymentId = deploymentId;
    }

    /** Starts serving on localhost at the port (0: a free one) and returns the port. */
    public int start(int port) throws Exception {
        m_server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/dfs");
        context.addServlet(new ServletHolder(this), "/services/*");
        m_server.setHandler(context);
        m_server.start();
        return ((ServerConnector) m_server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        m_server.stop();
    }

    /** The UCF connection ids issued, each with the session id that its request carried. */
    public Map<String, String> getSessionsByUcfId() {
        return m_sessionsByUcfId;
    }

    public int getInstallerDownloads() {
        return m_installerDownloads.get();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = String.valueOf(request.getPathInfo());
        String method = request.getParameter("method");
        if ("/runtime/AgentService.rest".equals(path) && "getHttpSessionId".equals(method)) {
            writeLine(response, request.getSession(true).getId());
        } else if ("/runtime/AgentService.rest".equals(path) && "getDeploymentId".equals(method)) {
            writeLine(response, m_deploymentId);
        } else if ("/ucf-installer.jar".equals(path)) {
            m_installerDownloads.incrementAndGet();
            response.setContentType("application/java-archive");
            Files.copy(installerJar(), response.getOutputStream());
        } else if (("/" + UcfInstaller.UCF_CONNECTION_PATH).equals(path)) {
            if (request.getSession(false) == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "no HTTP session");
                return;
            }
            String ucfId = UUID.randomUUID().toString();
            m_sessionsByUcfId.put(ucfId, request.getRequestedSessionId());
            writeLine(response, ucfId);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static Path installerJar() throws IOException {
        try {
            File jar = new File(UcfInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!jar.isFile()) {
                throw new IOException("the UCF installer stand-in is not in a jar: " + jar);
            }
            return jar.toPath();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static void writeLine(HttpServletResponse response, String line) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().println(line);
    }
}
