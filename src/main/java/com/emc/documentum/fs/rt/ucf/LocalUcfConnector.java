package com.emc.documentum.fs.rt.ucf;

import com.documentum.ucf.client.install.installer.IInstallerContext;
import com.documentum.ucf.client.install.installer.UcfInstaller;

import java.io.IOException;
import java.net.URL;

/**
 * Works through the UCF client installer found on the classpath.
 * DownloadedUcfConnector names this class where no installer is: installer
 * types stay out of the class declaration, in fields and method bodies only.
 */
class LocalUcfConnector implements IUcfConnector
{
    public LocalUcfConnector(final URL serviceUrl, final String cookiesHeader) {
        m_installer = new UcfInstaller(new IInstallerContext() {
            public URL getServerUrl() {
                return serviceUrl;
            }

            public String getCookieHeader() {
                return cookiesHeader;
            }
        });
    }

    @Override
    public String getUcfId() throws UcfException {
        try {
            return m_installer.getUcfId();
        } catch (IOException e) {
            throw new UcfException(e.getMessage(), e);
        }
    }

    @Override
    public boolean updateRequired() throws UcfException {
        return m_installer.updateRequired();
    }

    @Override
    public void install() throws UcfException {
        m_installer.install();
    }

    private final UcfInstaller m_installer;
}
