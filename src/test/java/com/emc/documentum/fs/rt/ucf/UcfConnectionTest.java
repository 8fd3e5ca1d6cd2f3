package com.emc.documentum.fs.rt.ucf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.dfs.DfsServer;

/**
 * UcfConnection against the DFS stand-in: the program as a .NET client runs it.
 */
public class UcfConnectionTest {
    private static final String DEPLOYMENT_ID = "stand-in-deployment";
    private static DfsServer s_server;
    private static String s_serviceUrl;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        s_server = new DfsServer(DEPLOYMENT_ID);
        s_serviceUrl = "http://localhost:" + s_server.start(0) + "/dfs/services/";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        s_server.stop();
    }

    @Test
    public void programWritesTheIssuedUcfId() throws Exception {
        String cookieHeader = openSession();
        File ipcFile = new File(m_folder.getRoot(), "ucf.ipc");

        assertEquals(0, runProgram("-IpcFileName", ipcFile.getPath(), "-UcfServerUrl", s_serviceUrl,
                "-CookieHeader", cookieHeader, "-DeploymentID", DEPLOYMENT_ID, "-SignedUcfJars", "false"));

        String ucfId = new String(Files.readAllBytes(ipcFile.toPath()), "UTF-8");
        assertEquals(cookieHeader, "JSESSIONID=" + s_server.getSessionsByUcfId().get(ucfId));
    }

    @Test
    public void programFailsWithoutCookieHeaderOrSignedInstaller() throws Exception {
        File ipcFile = new File(m_folder.getRoot(), "ucf.ipc");

        assertEquals(1, runProgram("-IpcFileName", ipcFile.getPath(), "-UcfServerUrl", s_serviceUrl,
                "-SignedUcfJars", "false"));
        assertFalse(ipcFile.exists());

        // the stand-in's ucf-installer.jar is unsigned
        assertEquals(1, runProgram("-IpcFileName", ipcFile.getPath(), "-UcfServerUrl", s_serviceUrl,
                "-CookieHeader", openSession()));
        assertFalse(ipcFile.exists());
    }

    /** Opens an HTTP session on the stand-in and returns its Cookie header. */
    private static String openSession() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                s_serviceUrl + "runtime/AgentService.rest?method=getHttpSessionId").openConnection();
        String setCookie = connection.getHeaderField("Set-Cookie");
        assertNotNull(setCookie);
        connection.getInputStream().close();
        return setCookie.split(";")[0];
    }

    /** Runs UcfConnection.main in a JVM of its own on the project's classes, as a .NET client does. */
    private static int runProgram(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                new File(UcfConnection.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                UcfConnection.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        return process.waitFor();
    }
}
