/*
 * Obtains a UCF connection id from a server, either as a command-line process that writes the id
 * to a file, or as an object built from a server URL and cookies. On the object path, the
 * constructor merges the given cookies into a name-keyed map. If no JSESSIONID cookie is among
 * them, it calls two AgentService REST methods in turn, to get a session id and then a target
 * deployment id, merging any cookies each response returns. It then asks a connector from
 * UcfIdRetrieverFactory for the id, using the URL with a trailing slash and the merged cookie
 * header. Logging setup is guarded by a static flag, so the first caller's level settings apply
 * for the whole process.
 */
package com.emc.documentum.fs.rt.ucf;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class UcfConnection
    {
    /**
     * These four fields are filled only by parseArgs on the command-line path; the constructors
     * use the fields declared at the bottom of the class instead.
     */
    private String m_IpcFileName = null;
    private String m_UcfServerUrl = null;
    private String m_CookieHeader = null;
    private String m_logLevel = null;
    
    /**
     * Shared by every instance; once true, later initLogging calls return at once, so a different
     * level passed by a later caller is ignored.
     */
    private static boolean isLoggingInitialized = false;
    
    /**
     * UcfIdRetrieverFactory asks for a logger with this same name, so it gets the same Logger, and
     * the level and file handler set here apply to its messages too.
     */
    final private static Logger LOG = Logger.getLogger(UcfConnection.class.getName());

    /**
     * Retrieve a UCF id using the IUcfConnector interface.
     * When done write the UCF id to an .ipc file.
     * The file name is specified on the command line.
     * Possible errors are logged and the process exits with status 1.
     * An exception is not thrown.
     */
    static public void main(String[] args)
        {
        try
            {
            UcfConnection app = new UcfConnection();
            // parse cmd params {0} "-IpcFileName", {1} file name, {2} "-UcfServerUrl", {3} server url, {4} "-CookieHeader", {5} cookie header
            app.parseArgs(args);
            
            // Logging is set up after parsing because a -LogLevel argument decides the level; an
            // argument error thrown before this point is logged before any file handler exists.
            app.initLogging();
            
            //system property: dot.net.is.invoker=true
            System.setProperty("dot.net.is.invoker", "true");
            
            // The property set above makes UcfIdRetrieverFactory.dotNetIsInvoker true, so unless
            // installer download is disabled this process always gets a DownloadedUcfConnector.
            LOG.log(Level.FINER, "Parsed, IpcFileName: "+app.m_IpcFileName + ", UcfServerUrl: "+ app.m_UcfServerUrl + ", CookieHeader: "+app.m_CookieHeader);
            // create the retriever
            String uid = app.retrieveUcfId();
            LOG.log(Level.FINER, "Retrieved UCF id: "+uid);
            // write the id to the ipc file
            app.outputActivityID(uid);
            System.exit(0);
            }
        catch (Throwable e)
            {
            LOG.log(Level.SEVERE, "Exception while retrieveing UCF id: ", e);
            // Any Throwable, including a missing argument, ends the process with status 1, so the
            // invoker learns of failure only through the exit code and the log.
            System.exit(1);
            }
        }

    /**
     * Create IUcfConnector and retrieve the UCF id using the retriever.
     *
     * @throws MalformedURLException
     * @throws UcfException
     *
     * @returns String containing the UCF id
     */
    private String retrieveUcfId() throws MalformedURLException, UcfException
        {
        // Unlike the constructor path, the URL is used exactly as given, without an added trailing
        // slash, and the cookie header is passed as the raw argument string; an invalid
        // -UcfServerUrl throws MalformedURLException here.
        IUcfConnector retriever = UcfIdRetrieverFactory.getRetriever(new URL(m_UcfServerUrl), m_CookieHeader);
        // retrieve the ucf id
        return retriever.getUcfId();
        }
    
    private void outputActivityID(String activityID) throws IOException
        {
        // FileWriter creates or truncates the file and writes with the platform default charset;
        // the id is written with no trailing newline.
        FileWriter fileWriter = new FileWriter(m_IpcFileName);
        try
            {
            fileWriter.write(activityID);
            fileWriter.flush();
            }
        finally
            {
            // Closing in finally releases the file even when the write fails; that IOException
            // still reaches main, which exits with status 1.
            fileWriter.close();
            }
        
        }

    /**
     * Parse the command line args.
     *
     * @throws IllegalArgumentException
     *
     * @param args String[]
     */
    private void parseArgs(String[] args)
        {
        // Flags match case-insensitively, so "-ipcfilename" works too; unknown arguments are
        // skipped, and a value flag given as the last argument makes args[++i] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; ++i)
            {
            String arg = args[i];
            if (arg.compareToIgnoreCase("-IpcFileName") == 0)
                {
                m_IpcFileName = args[++i];
                }
            else if (arg.compareToIgnoreCase("-UcfServerUrl") == 0)
                {
                m_UcfServerUrl = args[++i];
                }
            else if (arg.compareToIgnoreCase("-CookieHeader") == 0)
                {
                m_CookieHeader = args[++i];
                }
            
            // The value after -DeploymentID is consumed but not stored; for "-DeploymentID x
            // -UcfServerUrl u", i moves past "x" and the next pass reads "-UcfServerUrl".
            if(arg.compareToIgnoreCase("-DeploymentID") == 0) {
                i++;
            }
            
            if(arg.compareToIgnoreCase("-SignedUcfJars") == 0) {
                // The value is passed on as a system property rather than kept in a field.
                System.setProperty("require.signed.ucf.jars", args[++i]);
            }
            
            if (arg.compareToIgnoreCase("-LogLevel") == 0) {
                m_logLevel = args[++i];
            }
            }

        // Only the server URL and cookie header are required here; -IpcFileName is not checked.
        if (m_UcfServerUrl == null)
            {
                throw new IllegalArgumentException("parseArgs: missing command line arg -UcfServerUrl");
            }
        if (m_CookieHeader == null)
            {
        		throw new IllegalArgumentException("parseArgs: missing command line arg -UcfServerSessionID");
            }
        }
    
    private void initLogging() {
        if (isLoggingInitialized) return; //ensure logging is initialized once
        
        // An explicit -LogLevel wins; otherwise the dfs.ucf.logging.level system property is used,
        // defaulting to OFF. Level.parse accepts names such as "FINE" or integer values.
        if (m_logLevel == null) {
            String levelStr = System.getProperty("dfs.ucf.logging.level", "OFF");
            LOG.setLevel(Level.parse(levelStr));
        } else {
            try {
                LOG.setLevel(Level.parse(m_logLevel));
            } catch (Exception e) {
                // An unparsable -LogLevel falls back to SEVERE with a warning, whereas an
                // unparsable system property value is not caught and leaves the flag unset.
                LOG.setLevel(Level.SEVERE);
                LOG.warning("Invalid logging level is set: " + m_logLevel);
            }
        }
        
        // This is logged at SEVERE so that it appears at every level except OFF.
        LOG.severe("DFS UCF Integration Logging Enabled....");
        
        if (!Level.OFF.equals(LOG.getLevel())) {
            try {
                // The log goes to a new temp file whose name starts with "dfs-ucf-java-"; a
                // failure here is only logged, so connection setup still goes ahead.
                File logFile = File.createTempFile("dfs-ucf-java-", ".log");
                FileHandler fh = new FileHandler(logFile.getAbsolutePath());
                fh.setFormatter(new SimpleFormatter());
                LOG.addHandler(fh);
                LOG.severe("Log file is saved at " + logFile.getAbsolutePath());
            } catch (Exception e) {
               LOG.log(Level.SEVERE, "Error in setting logging file handler", e);
            }
        }
        
        // Environment details are written only at FINE or a finer level.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Java home: " + System.getProperty("java.home"));
            LOG.fine("Java VM / runtime version / arch: " +
                     System.getProperty("java.vm.version") +"/" +
                     System.getProperty("java.runtime.version") + "/" +
                     System.getProperty("sun.arch.data.model"));
            
            LOG.fine("OS name / version / arch: " + 
                     System.getProperty("os.name") + " " +
                     System.getProperty("os.version") + " " +
                     System.getProperty("os.arch"));
        }
        
        // The flag is set only at the end, so if initLogging throws earlier, the next call tries
        // again.
        isLoggingInitialized = true;
    }

    /**
     * Used only by main; it leaves the cookie map empty and all ids null.
     */
    private UcfConnection() {
        
    }

    public UcfConnection(URL ucfServerUrl, String cookieHeader, String targetDeploymentId) throws UcfException {
        initLogging();
        
        // A null URL is rejected before any network call.
        if (ucfServerUrl == null) {
            throw new UcfException("E_UCF_INIT_NULL_URL");
        }
        
        try {
            // Cookies are merged before the session check so that getJsessionId can see a
            // JSESSIONID the caller supplied.
            addCookies(cookieHeader);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Creating UCF connection for server: " + ucfServerUrl 
                + " deployment id: " + targetDeploymentId
                + " cookies: " + m_cookies );
            
            LOG.fine("Creating UCF connection for server: " + ucfServerUrl 
                    + " deployment id: " + targetDeploymentId
                    + " cookies: " + m_cookies );
            
            // This value may be overwritten by executeAgentServiceAndKeepResults when AgentService
            // is called.
            m_targetDeploymentId = targetDeploymentId;
            
            // AgentService is only called when no JSESSIONID cookie is present, so a caller who
            // supplies a session keeps whatever deployment id they passed, even null.
            if (getJsessionId() == null) {
                LOG.fine("Session ID is not found from cookies, trying to obtain a new one...");
                executeAgentServiceAndKeepResults(ucfServerUrl);
            }
    
            final URL serverUrlWithSlash = suffixSlash(ucfServerUrl);
            // The header is rebuilt from the map, so it includes any cookies merged from
            // AgentService responses.
            final String cookieHeaderValue = Cookie.toCookieHeader(m_cookies.values());
            
            LOG.fine(String.format("Requesting UCF connection ID with server url: %s and cookie header: %s ...", serverUrlWithSlash, cookieHeaderValue));
            
            m_ucfId = UcfIdRetrieverFactory.getRetriever(serverUrlWithSlash, cookieHeaderValue).getUcfId();
            
            LOG.fine("Obtained UCF connection ID: " + m_ucfId);
        }
         catch (UcfException e) {
            LOG.fine("Exception occurred while retrieving UCF id: " + e.getMessage() 
                    + " for cookies: " + cookieHeader 
                    + " and deployment id: " + targetDeploymentId);
            
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Exception occured while retrieving UCF id: " + e.getMessage() 
                + " cookies: " + cookieHeader 
                + " deployment id: " + targetDeploymentId);
            
            // The UcfException is rethrown unchanged after logging. A MalformedURLException from
            // AgentService arrives as a RuntimeException and is not caught here.
            throw e;
        }
    }
    
    public UcfConnection(URL ucfServerUrl, String targetDeploymentId, Cookie... cookies) throws UcfException {
        // The cookies are joined into one header string, which addCookies parses back into the
        // map.
        this(ucfServerUrl, Cookie.toCookieHeader(cookies), targetDeploymentId);
    }
    
    public UcfConnection(URL ucfServerUrl, String targetDeploymentId, javax.servlet.http.Cookie... cookies ) throws UcfException {
        // Servlet cookies are converted by name and value only.
        this(ucfServerUrl, Cookie.toCookieHeader(getUcfCookies(cookies)), targetDeploymentId );
    }
    
    public UcfConnection(URL ucfServerUrl) throws UcfException {
        // No cookie header and no deployment id are passed, so a deployment id can only come from
        // AgentService.
        this(ucfServerUrl, null, (String)null);
    }
    
    public String getUid() {
        return m_ucfId;
    }
    
    public String getJsessionId() {
        // The header is rebuilt from the current cookie map on each call, so the result reflects
        // cookies merged after construction.
        return getJSessionIdFromHttpHeader(Cookie.toCookieHeader(m_cookies.values()));
    }
    
    private String getJSessionIdFromHttpHeader(String cookieHeader) {
        if (cookieHeader != null) {
            // The header is split on ';' and then each pair on '='. A pair must yield exactly two
            // parts, so a value that itself contains '=' never matches. For "a=1; JSESSIONID=AB12"
            // the result is "AB12".
            String[] cookiePairs = cookieHeader.split(";");
            for (String cookiePair: cookiePairs) {
                String[] keyValue = cookiePair.split("=");
                if (keyValue != null && keyValue.length == 2 && "JSESSIONID".equalsIgnoreCase(keyValue[0].trim())) {
                    return keyValue[1].trim();
                }
            }
        }
        return null;
    }
    
    public String getTargetDeploymentId() {
        return m_targetDeploymentId;
    }
    
    public String getCookies() {
        return Cookie.toCookieHeader(m_cookies.values());
    }

    /**
     * Cookies from Set-Cookie response headers are preferred; when there are none, the request's
     * own Cookie header is used instead, so the cookies already sent are kept.
     */
    private Collection<Cookie> getCookies(URLConnection con) {
        List<String> cookieHeaders = con.getHeaderFields().get("Set-Cookie");
        if (cookieHeaders == null) { //no Set-Cookie in response, fall back to the request's cookies
            LOG.fine("Connection " + con.getURL() + " has not 'Set-Cookie' header in response.");
            LOG.fine("Seeking cookies from the request header instead...");
            cookieHeaders = Arrays.asList(con.getRequestProperty("Cookie"));
        } else {
            LOG.fine("Connection " + con.getURL() + " has 'Set-Cookie' header in response.");
        }
        return Cookie.parse(cookieHeaders);
    }

    private void setCookies(URLConnection con, Collection<Cookie> cookies) {
        // An empty or null collection sends no Cookie header. This must run before getInputStream,
        // because request properties cannot be changed once the connection is open.
        if (cookies != null && !cookies.isEmpty()) {
            LOG.fine("Setting cookie header to the request " + con.getURL() + ":" + Cookie.toCookieHeader(cookies));
            con.setRequestProperty("Cookie", Cookie.toCookieHeader(cookies));
        }
    }

    /**
     * Appends '/' when it is missing; if the new URL is somehow malformed, the original URL is
     * returned unchanged.
     */
    private URL suffixSlash(URL path) {
        String result = path.toExternalForm();
        if (! result.endsWith( "/" )) {
            try {
                return new URL(result + "/");
            } catch (MalformedURLException e) {}
        }
        return path;
    }
    
    private URLConnection createURLConnection(URL ucfServerUrl, boolean isGetDeploymentId) throws IOException {
            //http://localhost:8080/dfs/services + runtime/AgentService.rest?method=getHttpSessionId
            //http://localhost:8080/dfs/services + runtime/AgentService.rest?method=getDeploymentId
            return new URL(getAgentServiceUrl(ucfServerUrl, isGetDeploymentId)).openConnection();
    }

    private String getAgentServiceUrl(URL ucfServerUrl, boolean isGetDeploymentId) {
        String agentServiceUrl = ucfServerUrl.toExternalForm() + "runtime/AgentService.rest";
        return agentServiceUrl 
            + "?method=" 
            + (isGetDeploymentId ? "getDeploymentId" : "getHttpSessionId");
    }

    private URLConnection createGetSessionIdURLConnection(URL ucfServerUrl) throws IOException {
        //http://localhost:8080/dfs/services + runtime/AgentService.rest?method=getHttpSessionId
        String agentServiceGetSesIdUrl = ucfServerUrl.toExternalForm() + "runtime/AgentService.rest" + "?method=getHttpSessionId";
        return new URL(agentServiceGetSesIdUrl).openConnection();
    }

    private URLConnection createGetDeploymentIdURLConnection(URL ucfServerUrl) throws IOException {
        //http://localhost:8080/dfs/services + runtime/AgentService.rest?method=getDeploymentId
        String agentServiceGetDepIdUrl = ucfServerUrl.toExternalForm() + "runtime/AgentService.rest" + "?method=getDeploymentId";
        return new URL(agentServiceGetDepIdUrl).openConnection();
    }

    /**
     * Skips null and swallows IOException, so closing in a finally block cannot replace the
     * exception already being thrown.
     */
    private void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            //ignore silently. No need to bother user 
        }
    }

    static private Cookie[] getUcfCookies(javax.servlet.http.Cookie[] cookies) {
        // Returns null for a null array, an empty array or a single null element; only name and
        // value are copied, so domain and path are dropped.
        if (cookies == null || cookies.length == 0 || (cookies.length == 1 && cookies[0] == null)) {
            return null;
        }
        Cookie[] result = new Cookie[cookies.length];
        for (int i = 0; i < cookies.length; i++) {
            result[i] = new Cookie(cookies[i].getName(), cookies[i].getValue());
        }
        return result;
    }

    private void addCookies(String cookieHeader) {
        // A header with no '=' is taken as a bare session id; for example, "AB12" becomes the
        // cookie JSESSIONID=AB12.
        if (cookieHeader != null && cookieHeader.indexOf('=') == -1) {
            addCookies(Arrays.asList(new Cookie("JSESSIONID", cookieHeader)));
        }else {
            addCookies(Cookie.parse(cookieHeader));
        }
    }
    
    private void addCookies(Collection<Cookie> newCookies) {
        if (newCookies != null) {
            for(Cookie cookie: newCookies) {
                // The map is keyed by exact name, so a later cookie replaces an earlier one with
                // the same name; note that the JSESSIONID lookups elsewhere ignore case.
                m_cookies.put(cookie.getName(), cookie); //latest takes it over, assuming overwriting same name without Domain / Path attribute
            }
        }
    }
    
    /**
     * Runs two GETs in order: getHttpSessionId, only when no session id is held yet, and then
     * getDeploymentId. Each sends the current cookies and merges the cookies from its response, so
     * the second request carries the session set up by the first.
     */
    private void executeAgentServiceAndKeepResults(URL ucfServerUrl) throws UcfException {
        BufferedReader bufferedReader = null;
        try {
            ucfServerUrl = suffixSlash(ucfServerUrl);
            
            if(isSessionNotObtained()){
                URLConnection connection = createGetSessionIdURLConnection(ucfServerUrl);
                LOG.fine("Requesting connection for url:" + connection.getURL());
                setCookies(connection, m_cookies.values());
                close(bufferedReader);
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // The first line of the response body is the session id; it is null when the body
                // is empty.
                m_sessionId = bufferedReader.readLine();
                LOG.fine("Obtained http session ID:" + m_sessionId);
                
                Collection<Cookie> newCookies = getCookies(connection);
                
                // When the server sets no JSESSIONID cookie, the id from the body is added as one,
                // so later requests and the connector carry the session.
                if (!hasJsessionIdCookie(newCookies) ) {
                    LOG.fine("Adding http session ID to cookie as the last sort:" + m_sessionId);
                    newCookies.add(new Cookie("JSESSIONID", m_sessionId));
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine(String.format("Calling AgentService.getHttpSessionId Response: %s, %s.", m_sessionId, Cookie.toCookieHeader(newCookies)));
                    }
                }
                addCookies(newCookies);
            }
            
            URLConnection connection = createGetDeploymentIdURLConnection(ucfServerUrl);
            LOG.fine("Requesting connection for url:" + connection.getURL());
            setCookies(connection, m_cookies.values());
            close(bufferedReader);
            bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // The first line of the body is the deployment id; a null or blank value means the
            // server supplied none, which is only logged.
            m_targetDeploymentId = bufferedReader.readLine();
            LOG.fine("Obtained target deployment ID:" + m_targetDeploymentId);
            if (m_targetDeploymentId == null) {
                LOG.fine("No target deployment ID found from AgentService.getDeploymentId Response, DFS 6.0SP1 detected.");
            }
            Collection<Cookie> newCookies = getCookies(connection);
            addCookies(newCookies);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(String.format("Calling AgentService.getDeploymentId Response: %s, %s.", m_targetDeploymentId, Cookie.toCookieHeader(newCookies)));
            }
            
            if (isNullOrEmpty(m_targetDeploymentId) && LOG.isLoggable(Level.FINE)) LOG.fine("DFS 6.0SP1 detected");
            
            addCookies(newCookies);
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown unchecked, while any other IOException is wrapped in a
            // UcfException with the same message and cause.
            throw new RuntimeException(e.getMessage(), e);
        } catch (IOException e) {
            throw new UcfException(e.getMessage(), e);
        } finally {
            // Closes whichever reader was opened last, even when a request fails.
            close(bufferedReader);
        }
    }

    private boolean isSessionNotObtained() {
        // A whitespace-only value also counts as not obtained.
        return m_sessionId == null || m_sessionId.trim().length() == 0;
    }

    private static boolean hasJsessionIdCookie(Collection<Cookie> cookies) {
        boolean hasJsessionId = false;
        if (cookies != null) {
            Cookie cookie;
            Iterator<Cookie> iter = cookies.iterator();
            while (iter.hasNext()) {
                cookie = iter.next();
                // The name comparison ignores case, unlike the keys of the cookie map.
                if ("JSESSIONID".equalsIgnoreCase(cookie.getName())) {
                    hasJsessionId = true;
                    break;
                }
            }
        }
        return hasJsessionId;
    }

    private boolean isNullOrEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Initialised at its declaration, so the map already exists when the constructors add cookies;
     * the command-line path never fills it.
     */
    private Map<String, Cookie> m_cookies = new HashMap<String, Cookie>();
    private String m_targetDeploymentId, m_sessionId, m_ucfId;
    
    
    }
