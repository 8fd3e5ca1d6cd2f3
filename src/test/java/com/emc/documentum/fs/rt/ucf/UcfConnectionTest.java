/*
 * Runs UcfConnection against a local DfsServer started once for the class on a free port. The Java
 * API is driven in download mode, set through two system properties, or in local mode, where the
 * installer classes on the test class path are used; the program entry point runs in a separate
 * JVM, as a .NET client starts it. The server's map from issued UCF ids to session ids shows under
 * which HTTP session each connection requested its UCF id. The properties are cleared after each
 * test, and the server's counts accumulate across tests.
 */
package com.emc.documentum.fs.rt.ucf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.dfs.DfsServer;

/**
 * UcfConnection against the DFS stand-in: the program as a .NET client runs it,
 * and the Java API, with the installer downloaded or on the classpath (the
 * stand-in's is, for these tests).
 */
public class UcfConnectionTest {
    /**
     * Returned by the server's getDeploymentId request, so tests can check that UcfConnection
     * fetched it.
     */
    private static final String DEPLOYMENT_ID = "stand-in-deployment";
    /**
     * Shared by all tests, so its download count and UCF id map grow across them; tests compare
     * counts before and after rather than expect absolute values.
     */
    private static DfsServer s_server;
    private static String s_serviceUrl;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        s_server = new DfsServer(DEPLOYMENT_ID);
        // Port 0 lets the server pick a free port; the URL ends in '/', as the installer context
        // expects.
        s_serviceUrl = "http://localhost:" + s_server.start(0) + "/dfs/services/";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        s_server.stop();
    }

    @After
    public void clearProperties() {
        // Clearing both leaves later tests in local mode.
        System.clearProperty("dot.net.is.invoker");
        System.clearProperty("require.signed.ucf.jars");
    }

    @Test
    public void apiGetsSessionDeploymentAndUcfIdFromTheServer() throws Exception {
        downloadMode();
        // The trailing '/' is stripped to show that a service URL without it still works.
        UcfConnection connection = new UcfConnection(new URL(s_serviceUrl.replaceAll("/$", "")));

        // No session was given, so the connection opened one; its UCF id was requested under that
        // same session.
        assertNotNull(connection.getJsessionId());
        assertEquals(connection.getJsessionId(), s_server.getSessionsByUcfId().get(connection.getUid()));
        assertEquals(DEPLOYMENT_ID, connection.getTargetDeploymentId());
        // The cookie header is rebuilt in Cookie.toCookieHeader form, each pair ending in "; ".
        assertEquals("JSESSIONID=" + connection.getJsessionId() + "; ", connection.getCookies());
    }

    @Test
    public void secondConnectionReusesTheDownloadedInstaller() throws Exception {
        downloadMode();
        // A cookie header from openSession and no deployment id; this first connection may
        // download the installer, unless an earlier test already did.
        new UcfConnection(new URL(s_serviceUrl), openSession(), (String) null);
        int downloads = s_server.getInstallerDownloads();
        assertTrue(downloads > 0);

        UcfConnection second = new UcfConnection(new URL(s_serviceUrl), openSession(), (String) null);

        // An unchanged count means the second connection used the installer already downloaded.
        assertEquals(downloads, s_server.getInstallerDownloads());
        assertNotNull(s_server.getSessionsByUcfId().get(second.getUid()));
    }

    @Test
    public void localModeUsesTheInstallerOnTheClasspath() throws Exception {
        // Read first, because earlier tests may have downloaded already.
        int downloads = s_server.getInstallerDownloads();

        UcfConnection connection = new UcfConnection(new URL(s_serviceUrl));

        assertEquals(connection.getJsessionId(), s_server.getSessionsByUcfId().get(connection.getUid()));
        // No download: the classpath installer served this connection.
        assertEquals(downloads, s_server.getInstallerDownloads());
    }

    @Test
    public void callerSessionIsUsedAsIs() throws Exception {
        // openSession returns "JSESSIONID=id"; the prefix is removed to pass the bare id.
        String sessionId = openSession().substring("JSESSIONID=".length());
        URL url = new URL(s_serviceUrl);
        // Three ways to hand over a session: a bare id, DFS Cookie objects with an unrelated
        // "route" cookie beside JSESSIONID, and a servlet Cookie.
        for (UcfConnection connection : Arrays.asList(
                new UcfConnection(url, sessionId, "given"),
                new UcfConnection(url, "given", new Cookie("route", "r1"), new Cookie("JSESSIONID", sessionId)),
                new UcfConnection(url, "given", new javax.servlet.http.Cookie("JSESSIONID", sessionId)))) {
            assertEquals(sessionId, connection.getJsessionId());
            // AgentService would have replaced the deployment id
            assertEquals("given", connection.getTargetDeploymentId());
            // The UCF id was issued under the caller's session, so no new session was opened.
            assertEquals(sessionId, s_server.getSessionsByUcfId().get(connection.getUid()));
        }
    }

    @Test
    public void programWritesTheIssuedUcfId() throws Exception {
        String cookieHeader = openSession();
        File ipcFile = new File(m_folder.getRoot(), "ucf.ipc");

        assertEquals(0, runProgram("-IpcFileName", ipcFile.getPath(), "-UcfServerUrl", s_serviceUrl,
                "-CookieHeader", cookieHeader, "-DeploymentID", DEPLOYMENT_ID, "-SignedUcfJars", "false"));

        // The IPC file holds the UCF id as UTF-8 text; looking it up in the server's map leads
        // back to the session in the cookie header.
        String ucfId = new String(Files.readAllBytes(ipcFile.toPath()), "UTF-8");
        assertEquals(cookieHeader, "JSESSIONID=" + s_server.getSessionsByUcfId().get(ucfId));
    }

    @Test
    public void programFailsWithoutCookieHeaderOrSignedInstaller() throws Exception {
        File ipcFile = new File(m_folder.getRoot(), "ucf.ipc");

        // With no cookie header the request carries no session, which the server answers with 401;
        // the run exits with 1.
        assertEquals(1, runProgram("-IpcFileName", ipcFile.getPath(), "-UcfServerUrl", s_serviceUrl,
                "-SignedUcfJars", "false"));
        // A failed run leaves no IPC file behind.
        assertFalse(ipcFile.exists());

        // the stand-in's ucf-installer.jar is unsigned
        assertEquals(1, runProgram("-IpcFileName", ipcFile.getPath(), "-UcfServerUrl", s_serviceUrl,
                "-CookieHeader", openSession()));
        assertFalse(ipcFile.exists());
    }

    /** As for a Java caller without the installer: downloaded from the server, unsigned. */
    private static void downloadMode() {
        System.setProperty("dot.net.is.invoker", "true");
        System.setProperty("require.signed.ucf.jars", "false");
    }

    /** Opens an HTTP session on the stand-in and returns its Cookie header. */
    private static String openSession() throws Exception {
        // This request makes the server create an HTTP session and send its JSESSIONID in
        // Set-Cookie.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                s_serviceUrl + "runtime/AgentService.rest?method=getHttpSessionId").openConnection();
        String setCookie = connection.getHeaderField("Set-Cookie");
        assertNotNull(setCookie);
        // Closing the body stream ends the exchange once the header has been read.
        connection.getInputStream().close();
        // Only the first segment, "JSESSIONID=id", is kept; attributes such as Path after the ';'
        // are dropped.
        return setCookie.split(";")[0];
    }

    /** Runs UcfConnection.main in a JVM of its own on the project's classes, as a .NET client does. */
    private static int runProgram(String... args) throws Exception {
        // The child JVM uses the running JVM's java binary, with only the location UcfConnection
        // was loaded from on its class path.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                new File(UcfConnection.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                UcfConnection.class.getName()));
        command.addAll(Arrays.asList(args));
        // inheritIO sends the child's output to the test's console, and waitFor returns its exit
        // code.
        Process process = new ProcessBuilder(command).inheritIO().start();
        return process.waitFor();
    }
}
