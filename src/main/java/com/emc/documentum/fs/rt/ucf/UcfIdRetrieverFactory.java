/*
 * Chooses which IUcfConnector fetches the UCF id. DownloadedUcfConnector is chosen when installer
 * download is not disabled in the runtime configuration and at least one of these holds:
 * dfs-messages.properties is visible to the context class loader, the UCF installer class cannot
 * be loaded, or dot.net.is.invoker is "true". Otherwise LocalUcfConnector is used.
 */
package com.emc.documentum.fs.rt.ucf;

import com.emc.documentum.fs.rt.impl.configuration.ConfigurationBuilder;

import java.net.URL;
import java.util.logging.Logger;

class UcfIdRetrieverFactory
{
    private final static String UCF_INSTALLER = "com.documentum.ucf.client.install.installer.IInstallerContext";
    private final static String DFS_RUNTIME_MESSAGES = "dfs-messages.properties";
    
    /**
     * This shares UcfConnection's logger name, so the level and file handler set in
     * UcfConnection.initLogging apply here too.
     */
    private static final Logger logger = Logger.getLogger(UcfConnection.class.getName());
    
    static IUcfConnector getRetriever(URL serviceUrl, String cookiesHeader) throws UcfException {        
        if (UcfIdRetrieverFactory.isInstallerDownloadAllowed() &&
                (UcfIdRetrieverFactory.isDfsSdkPresent() || 
                !UcfIdRetrieverFactory.isUcfInstallerInClasspath() || 
                UcfIdRetrieverFactory.dotNetIsInvoker())) {
            
            logger.info("Executing DownloadedUcfConnector...");
            return new DownloadedUcfConnector(serviceUrl, cookiesHeader);
            
        } else {
            logger.info("Executing LocalUcfConnector...");
            return new LocalUcfConnector(serviceUrl, cookiesHeader);
        }
    }
    
    private static boolean isInstallerDownloadAllowed(){
        // Only an explicit TRUE disables download; a missing or false setting allows it.
        return !Boolean.TRUE.equals(ConfigurationBuilder.RUNTIME.getBoolean("disable.ucf.installer.download"));
    }
    
    private static boolean dotNetIsInvoker()
    {
        return "true".equals(System.getProperty("dot.net.is.invoker"));
    }
    
    private static boolean isDfsSdkPresent()
    {
        return Thread.currentThread().getContextClassLoader()!=null &&
               Thread.currentThread().getContextClassLoader().getResource(DFS_RUNTIME_MESSAGES) != null;
    }
    
    private static boolean isUcfInstallerInClasspath()
    {
        // A missing context class loader counts as the installer being absent, which favours the
        // downloaded connector.
        if (Thread.currentThread().getContextClassLoader()==null)
            return false;
        
        try
        {
            Thread.currentThread().getContextClassLoader().loadClass(UCF_INSTALLER);
        }catch(ClassNotFoundException e)
        {
            return false;
        }
        
        return true;
    }
}
