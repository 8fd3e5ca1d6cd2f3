/*
 * Fetches an installer jar from the service, optionally checks its signatures, unpacks it into a
 * temporary directory and loads the installer classes through a separate class loader built over
 * that directory. Interface calls are passed by reflection to a LocalUcfConnector created inside
 * that loader. That loader's Class is distinct from the one this code compiles against, so the
 * instance is held as Object. The loader is static and shared by all instances, guarded by the
 * class lock. Each instance keeps its own connector, which must be recreated whenever the loader
 * is replaced.
 */
package com.emc.documentum.fs.rt.ucf;

import com.emc.documentum.fs.rt.impl.configuration.ConfigurationBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * Instantiates implementation of UcfInstaller - from jar downloaded from the service URL.
 *
 */
class DownloadedUcfConnector implements IUcfConnector
{
    /**
     * Instantiates UCF Installer object available on the server
     * 
     */
    public DownloadedUcfConnector(URL serviceUrl, String cookiesHeader) throws UcfException {
        m_cookiesHeader = cookiesHeader;
        m_serviceUrl = serviceUrl;

        try {
            // The class lock makes the "is it loaded, is it current" check and any reload one
            // step, so two threads can't download and swap the shared loader at once. The nested
            // lock in the reload method re-enters the same monitor.
            synchronized(DownloadedUcfConnector.class) {
                // updateRequired() already creates this instance's connector from the current
                // loader. If it returns true, that connector belongs to the old loader and is
                // discarded during the reload.
                if (UCF_INSTALLER_LOADER != null && !updateRequired()) {
                    logger.info("UCF Installer is already loaded...");
                    
                } else {
                    logger.info("Downloading UCF Installer...");
                    downloadUcfInstallerAndReload(serviceUrl);
                    // Runs after the reload, so install() builds a new connector from the freshly
                    // created loader.
                    install();
                }
            }
            
        } catch (UcfException e) {
            // UcfException passes through unchanged. Anything else, including the RuntimeException
            // wrappers from updateRequired() and install(), is wrapped so the constructor only
            // fails with UcfException.
            throw e;
        } catch (Throwable t) {
            throw new UcfException(t.getMessage(), t);
        }
    }    
    
    @Override
    public String getUcfId() throws UcfException {
        // Lazily creates the connector, so each forwarding method works even if called first.
        instantiateUcfInstaller();

        try {
            // The method is looked up by name on the runtime class from the separate loader, since
            // a direct cast to the local type would fail across loaders.
            Method getUcfId = m_localConnector.getClass().getMethod("getUcfId");
            getUcfId.setAccessible(true);
            return (String) getUcfId.invoke(m_localConnector);
            
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the caller sees the installer's own message and
            // cause.
            throw new UcfException(e.getTargetException().getMessage(), e.getTargetException());
        } catch (Exception e) {
            throw new UcfException(e.getMessage(), e);
        }
    }
    
    @Override
    public boolean updateRequired() throws UcfException {
        instantiateUcfInstaller();

        try {
            Method updateRequired = m_localConnector.getClass().getMethod("updateRequired");
            updateRequired.setAccessible(true);
            // The reflective result arrives boxed. It is cast to Boolean and unboxed on return.
            return (Boolean) updateRequired.invoke(m_localConnector);

        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException().getMessage(), e.getTargetException());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void install() throws UcfException {
        instantiateUcfInstaller();

        try {
            Method install = m_localConnector.getClass().getMethod("install");
            install.setAccessible(true);
            install.invoke(m_localConnector);       
            
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException().getMessage(), e.getTargetException());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }    

    /**
     * Creates the connector at most once per loader version. The reload step resets the field to
     * null so the next call rebuilds it.
     */
    private void instantiateUcfInstaller() throws UcfException {
        if (m_localConnector != null) {
            return;
        }
        
        try {
            // Loading the class by name through the separate loader gets that loader's copy of
            // LocalUcfConnector, not the one already loaded here.
            Class retrieverClass = UCF_INSTALLER_LOADER.loadClass(LocalUcfConnector.class.getName());
            // Requires a (URL, String) constructor, filled with the service URL and cookie header
            // captured by the constructor.
            Constructor constructor = retrieverClass.getDeclaredConstructor(URL.class, String.class);
            constructor.setAccessible(true);
            
            m_localConnector = constructor.newInstance(m_serviceUrl, m_cookiesHeader);
        
        } catch (InvocationTargetException e) {
            throw new UcfException(e.getTargetException().getMessage(), e.getTargetException());
        } catch (Exception e) {
            throw new UcfException(e.getMessage(), e);
        }
    }

    /**
     * Order matters: download, then verify, then unpack, then build the loader. Verification
     * throws before anything is unpacked or loaded.
     */
    private void downloadUcfInstallerAndReload(URL serviceUrl) throws IOException, UcfException, KeyStoreException {
        // step1: downloading of ucf-installer.jar
        File ucfInstallerJar = download(serviceUrl);
        logger.info("ucf-installer.jar is downloaded to " + ucfInstallerJar.getAbsolutePath());

        // step2: verifying digital signature (unless it was requested otherwise)
        if (isSignatureVerificationRequired()) {
            logger.info("Verifying digital signature of ucf-installer.jar... ");
            verify(serviceUrl, ucfInstallerJar);
        }
        
        // step3: exploding ucf-installer.jar
        File tmpDir = explode(ucfInstallerJar);
        
        // step4: instantiating of UCFInstaller
        synchronized(DownloadedUcfConnector.class) {
            // loader without parent over the exploded jar and the locations of the connector classes
            UCF_INSTALLER_LOADER = new URLClassLoader(
                    Arrays.stream(new URL[] { tmpDir.toURI().toURL(),
                                getLocation(LocalUcfConnector.class.getName()), 
                                getLocation("com_cenqua_clover/CoverageRecorder") }).filter(Objects::nonNull).toArray(URL[]::new),
                    null);
            
            // Drops the connector tied to the previous loader so instantiateUcfInstaller()
            // rebuilds it from the new one.
            m_localConnector = null;
        }
        logger.info("Ucf Installer is instantiated... ");
        
        // The jar is no longer needed once its contents are unpacked. The unpacked files stay in
        // use by the loader and are only scheduled for removal at exit.
        ucfInstallerJar.delete();
        deleteOnExit(tmpDir);
    }
    
    private File download(URL serviceUrl) throws IOException {
        URL serviceResourceUrl = new URL(serviceUrl, "ucf-installer.jar");

        URLConnection connection = serviceResourceUrl.openConnection();
        // Forwards the caller's session cookies so the server accepts the request.
        connection.addRequestProperty("Cookie", m_cookiesHeader);
        
        InputStream input = null;
        FileOutputStream output = null;
        
        try {
            input = connection.getInputStream();
            
            File ucfInstallerJar = File.createTempFile("ucf-installer.jar-", "");
            output = new FileOutputStream(ucfInstallerJar);
        
            byte[] chunk = new byte[10000];
            int read;
            
            // Copies until read returns -1 at end of stream. A zero-length read would also end the
            // loop.
            while ((read = input.read(chunk)) > 0) {
                output.write(chunk, 0, read);
            }

            return ucfInstallerJar;
        
        } finally {
            if (input != null) {
                input.close();    
            }
            
            if (output != null) {
                output.close();
            }
        }
        
    }
    
    /**
     * Turns a class name into the root URL of the directory or archive holding it, or returns null
     * when the class resource isn't found.
     */
    private static URL getLocation(String className) throws MalformedURLException, UcfException {
    	String relativePathToClass = className.replace('.', '/').concat(".class");
        
    	URL absoluteUrlToClass = getResource(relativePathToClass);

        if (absoluteUrlToClass == null) {
            return null;
        }

        if ("file".equalsIgnoreCase(absoluteUrlToClass.getProtocol()) || 
            absoluteUrlToClass.getProtocol().toLowerCase().startsWith("http")) {
            
            String path = absoluteUrlToClass.toString();
            // For "file:/app/classes/com/x/A.class" with relative path "com/x/A.class", the index
            // minus one drops the slash before the class path. Adding "/" back yields
            // "file:/app/classes/".
            return new URL(path.substring(0, path.indexOf(relativePathToClass) - 1) + "/");

        } else if ("jar".equalsIgnoreCase(absoluteUrlToClass.getProtocol()) || 
                   "wsjar".equalsIgnoreCase(absoluteUrlToClass.getProtocol()) || 
                   "code-source".equalsIgnoreCase(absoluteUrlToClass.getProtocol()) || 
                   "zip".equalsIgnoreCase(absoluteUrlToClass.getProtocol())) {
            // For a jar URL such as "jar:file:/lib/x.jar!/com/x/A.class", getPath gives
            // "file:/lib/x.jar!/com/x/A.class".
            String path = absoluteUrlToClass.getPath();
            
            // Some archive protocols give a bare filesystem path, so "file:" is prefixed. Either
            // "/lib/x.jar!/..." or "lib/x.jar!/..." becomes "file:/lib/x.jar!/...".
            if (!path.toLowerCase().startsWith("http") && !path.toLowerCase().startsWith("file:")) {
                if (path.startsWith("/")) {
                    path = "file:" + path;                
                } else {
                    path = "file:/" + path;                
                }
            }
        	
            // Subtracting two strips the "!/" separator, leaving the archive itself, for example
            // "file:/lib/x.jar".
            return new URL(path.substring(0, path.indexOf(relativePathToClass) - 2));
        }
        
        throw new UcfException("Unknown protocol: " + absoluteUrlToClass.toExternalForm());
    }
    
    /**
     * Tries the thread context loader, then this class's loader, then the system class path, and
     * returns the first hit or null.
     */
    private static URL getResource(String resource)
    {
        URL url = null;
    	//Try with the Thread Context Loader. 
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    	if(classLoader != null) {
    		url = classLoader.getResource(resource);
    		if(url != null) {
    			return url;
    		}
    	}
            
    	//Let's now try with the classloader that loaded this class.
    	classLoader = DownloadedUcfConnector.class.getClassLoader();
    	if(classLoader != null) {
    		url = classLoader.getResource(resource);
    		if(url != null) {
    			return url;
    		}
    	}
            
    	//Last ditch attempt. Get the resource from the classpath.
    	return ClassLoader.getSystemResource(resource);
    }

    private File explode(File ucfInstallerJar) throws IOException {
        // A temp file is created only to reserve a unique name. It is deleted and recreated as a
        // directory under that name.
        File tmp = File.createTempFile("ucf-installer-", "");
        tmp.delete();
        tmp.mkdir();

        // Compared in canonical form so ".." segments and symbolic links in entry names are
        // resolved before the containment check.
        Path root = tmp.getCanonicalFile().toPath();
        // Opened without verification, since signatures are checked separately before unpacking.
        JarFile jar = new JarFile(ucfInstallerJar, false);
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
            JarEntry entry = entries.nextElement();
            
            File file = new File(tmp, entry.getName());
            // Rejects any entry whose resolved path leaves the target directory, such as "../x",
            // and closes the jar before throwing.
            if (!file.getCanonicalFile().toPath().startsWith(root)) {
                jar.close();
                throw new IOException("'" + entry.getName() + "' is outside of " + tmp.getAbsolutePath());
            }
            // Jar directory entries are named with a trailing "/" and only need the directory
            // created.
            if (entry.getName().endsWith("/")) {
                file.mkdir();
            } else {
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();    
                }
                
                file.createNewFile();
            
                // slurp content
                FileOutputStream fos = new FileOutputStream(file);
                InputStream is = jar.getInputStream(entry);

                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                    fos.write(buffer, 0, read);
                }

                is.close();
                fos.close();
            }
        }
        jar.close();
        
        return tmp;
    }

    /**
     * Every non-directory entry outside META-INF must carry certificates. Its first certificate
     * must name the expected organization, and its chain must validate against the platform's root
     * store. The first failing entry throws.
     */
    private void verify(URL serviceUrl, File ucfInstallerJar) throws UcfException, KeyStoreException, IOException {
        // Opened with verification on, so the JDK checks each entry's digest against the signature
        // data as it is read.
        JarFile jar = new JarFile(ucfInstallerJar, true);

        try {

            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // META-INF holds the manifest and signature files themselves, which are not signed
                // entries.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
    
                // entry has to be read completely before its certificates are available
                readEntryContent(jar.getInputStream(entry));
    
                // getCertificates only returns the signers after the entry has been fully read,
                // which is why the content is drained first.
                if (entry.getCertificates() == null || entry.getCertificates().length == 0) {
                    throw new UcfException("'" + serviceUrl.toExternalForm() + "ucf-installer.dll' signature verification " + 
                                            "failed: '" + entry.getName() + "' not signed.");                    
                }
    
                // Only the first certificate, the signer's own, is checked for the organization
                // name. The issuers are covered by the chain check.
                if (!issuedToEmc(entry.getCertificates()[0])) {
                    throw new UcfException("'" + serviceUrl.toExternalForm() + "ucf-installer.dll' signature verification " + 
                                            "failed: '" + entry.getName() + "' not signed by EMC.");
                }
                
                verifyCertificateChain(ucfInstallerJar.getAbsolutePath(), entry);
            }
        } finally {
            jar.close();
        }
    }
    
    private void readEntryContent(InputStream is) throws IOException {
        // slurp content
        byte[] buffer = new byte[8192];
        while (is.read(buffer, 0, buffer.length) != -1) {
            /* ignore data read */
        }

        is.close();        
    }

    /**
     * Accepts only when the subject holds exactly one "O=" attribute and it equals the expected
     * value. For "CN=A,O=B,C=US" the result is "O=B". Two "O=" attributes, or none, give false.
     */
    private boolean issuedToEmc(Certificate certificate) {
        // subject must carry exactly one organization attribute
        String name = ((X509Certificate)certificate).getSubjectX500Principal().getName("RFC2253");
        // RFC 2253 form places attributes comma-separated with no spaces after commas, so each
        // part can be tested with startsWith.
        String[] attributes = name.split(",");
        
        String result = null;
        for (String attribute : attributes) {
            if (attribute.startsWith("O=")) {
                if (result != null) {
                    return false;    
                }
                
                result = attribute;
            }
        }
        
        return "O=EMC Corporation".equals(result);
    }

    private void verifyCertificateChain(String ucfInstaller, JarEntry entry) throws UcfException {
        try {
        
            // step1: create certification validation chain
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The entry's certificates, signer first, become the path to validate.
            CertPath certPath = certificateFactory.generateCertPath(Arrays.asList(entry.getCertificates()));
            
            // step2: setup certification validation rules
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(getCacertsKeyStore(), new X509CertSelector());
            // Revocation lists are not consulted, so validation only checks signatures, validity
            // and trust anchors.
            parameters.setRevocationEnabled(false);
            
            // step3: validate certificates chain
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            // PKIX validation throws a GeneralSecurityException when the chain does not lead to an
            // anchor in the root store.
            validator.validate(certPath, parameters);
            
        } catch (GeneralSecurityException e) {
            // A failure caused only by certificate expiry is swallowed, so an otherwise trusted
            // but expired chain still passes.
            if (isExpiredCertificateException(e)) {
                // expired certificates are accepted

            } else {
                throw new UcfException("'" + ucfInstaller + "' signature verification failed: " + e.getMessage(), e);
            }
        }
    }
    
    private boolean isExpiredCertificateException(GeneralSecurityException e) {
        return e.getCause() != null && e.getCause() instanceof CertificateExpiredException;
    }

    /**
     * Loads the JVM's root certificate store once and caches it in a static field for all later
     * checks. It throws UcfException if the file is missing or can't be read.
     */
    private static KeyStore getCacertsKeyStore() throws UcfException {
        if (CACERTS_STORE == null) {
            if (!CACERTS.exists()) {
                throw new UcfException("Root CA certificates keystore not found: " + CACERTS.getAbsolutePath());
            }

            try {
                FileInputStream fileinputstream = new FileInputStream(CACERTS);
                
                CACERTS_STORE = KeyStore.getInstance("jks");
                // A null password loads the store without checking its integrity, which a
                // read-only root store does not need.
                CACERTS_STORE.load(fileinputstream, null);
                
                fileinputstream.close();
                
            } catch (Exception e) {
                throw new UcfException(e.getMessage(), e);
            }
        }
        return CACERTS_STORE;
    }
    
    /**
     * Verification is on by default. It is turned off only by the system property set to exactly
     * "false", or by the runtime configuration value being Boolean false. A missing configuration
     * value keeps it on.
     */
    private boolean isSignatureVerificationRequired() {
        if ("false".equals(System.getProperty("require.signed.ucf.jars"))) {
            return false;
        }

        return !Boolean.FALSE.equals(ConfigurationBuilder.RUNTIME.getBoolean("require.signed.jars"));
    }
    
    /**
     * Registers the directory before its children. The JVM deletes registered files in reverse
     * order, so children are removed before the directories holding them.
     */
    private void deleteOnExit(File dir) {
        dir.deleteOnExit();
        
        if (dir.isDirectory()) {
            for (String child : dir.list()) {
                deleteOnExit(new File(dir, child));
            }
        }
    }
    
    /**
     * Logs under the UcfConnection category rather than this class's own name.
     */
    private static final Logger logger = Logger.getLogger(UcfConnection.class.getName());
    /**
     * Points at the platform's default root certificate store under the running JVM's home.
     */
    private static final File CACERTS = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts"); 

    // reloading logic is implemented through synchronization
    private static ClassLoader UCF_INSTALLER_LOADER;
    
    private final String m_cookiesHeader;
    private final URL m_serviceUrl;
    
    // tied to UCF_INSTALLER_LOADER version
    private Object m_localConnector;

    /**
     * Lazily filled by getCacertsKeyStore and shared across instances.
     */
    private static KeyStore CACERTS_STORE;
}
