/*
 * Stand-in for EMC's UCF client installer, which can't be had. It puts a
 * stand-in UCF client in place (for the class loader it runs in) and asks the
 * DFS server's UCF connection endpoint for a UCF connection id.
 */
package com.documentum.ucf.client.install.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class UcfInstaller {
    /** The DFS server's UCF connection endpoint, relative to the service URL. */
    public static final String UCF_CONNECTION_PATH = "ucf/connection";

    private static volatile boolean s_clientInPlace = false;

    private final IInstallerContext m_context;

    public UcfInstaller(IInstallerContext context) {
        m_context = context;
    }

    public boolean updateRequired() {
        return !s_clientInPlace;
    }

    public void install() {
        s_clientInPlace = true;
    }

    public String getUcfId() throws IOException {
        URLConnection connection = new URL(m_context.getServerUrl(), UCF_CONNECTION_PATH).openConnection();
        if (m_context.getCookieHeader() != null) {
            connection.setRequestProperty("Cookie", m_context.getCookieHeader());
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            String ucfId = reader.readLine();
            if (ucfId == null || ucfId.trim().length() == 0) {
                throw new IOException("No UCF connection id from " + connection.getURL());
            }
            return ucfId.trim();
        } finally {
            reader.close();
        }
    }
}
