/*
 * Logs in to a single sign-on server and returns an HTTP connection to a protected download. It
 * also has helpers that save that connection's body to a file. getConnection first calls
 * getSiteToken, which follows redirects from the requested URL by hand to gather two login values,
 * site2pstoretoken and OAM_REQ. It then posts the user name and password with those values to the
 * login handler and follows the resulting redirects, passing each response's cookies on to the
 * next request. Every connection comes from newConnection, and the static debug flag, set by main,
 * controls all tracing.
 */
package oracle.eclipse.tools.common.otn;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class SSOUtil
{

    /**
     * Target of the login form post; the otn.loginHandler system property replaces the default,
     * and it is read once when the class loads.
     */
    private static final String OTN_LOGIN_HANDLER = System.getProperty("otn.loginHandler",
        "https://login.oracle.com/oam/server/sso/auth_cred_submit");

    /**
     * Sent as the User-Agent header on every connection that newConnection opens.
     */
    private static final String USER_AGENT =
        "Mozilla/4.0 (compatible; Windows NT 5.1) OracleEMAgentURLTiming/3.0";

    private static final String GET = "GET";
    private static final String POST = "POST";

    /**
     * Static, so one switch governs every caller; main turns it on for -verbose, and both trace
     * and the inline debug checks read it.
     */
    static boolean debug = false;

    /**
     * Searched for in a lower-cased Location URL, so this key must itself stay lower case to ever
     * match.
     */
    private static String SITE2PSTORETOKEN = "site2pstoretoken";

    /**
     * Result of getSiteToken: either the two login values, or, when the first request already
     * answered 200, an open connection with both values left null.
     */
    static class SiteToken
    {

        String OAM_REQ = null;
        String site2pstoretoken = null;

        /**
         * Set only when no login is needed; getConnection then returns this connection untouched.
         */
        HttpURLConnection urlConnection;

        public boolean
        isComplete
            ()
        {
            // An empty string counts as present here; only null marks a value as missing.
            if (OAM_REQ != null && site2pstoretoken != null)
                return true;
            return false;
        }
    }

    /**
     * Follows the redirect chain from fileUrl to the login host and collects site2pstoretoken
     * (from a Location URL) and OAM_REQ (from a cookie or a hidden form field). It returns null if
     * no redirect carried the token or an OAM_REQ cookie.
     */
    private static SiteToken
    getSiteToken
        (final String fileUrl,
         final Proxy proxy) throws IOException
    {
        SiteToken ret = null;

        // Static setter, so it changes the default for every URLConnection created afterwards in
        // the process, not just these.
        HttpURLConnection.setDefaultAllowUserInteraction(false);

        String site2pstoretoken = null;
        HttpURLConnection urlConnection =
            newConnection(fileUrl, proxy, GET);

        int code = urlConnection.getResponseCode();
        String headerName = null;

        // A 200 on the very first request means the URL needs no login, and the live, unread
        // connection is handed back.
        if (code == 200)
        {
            SiteToken token = new SiteToken();
            token.urlConnection = urlConnection;
            return token;
        }

        // Only statuses 301 to 399 are followed; 300, 2xx other than the first, and any error end
        // the loop with ret possibly still null.
        while (code > 300 && code < 400)
        {
            String location = null;

            trace("================================= site2pstoretoken =============================");
            // Header indexes start at 1 because HttpURLConnection gives the status line at index 0
            // with a null key; the loop ends at the first null key.
            for (int i = 1; (headerName = urlConnection.getHeaderFieldKey(i)) != null; i++)
            {
                trace(headerName + "=" + urlConnection.getHeaderField(i));
                if (headerName.equals("Location"))
                {
                    location = urlConnection.getHeaderField(i);

                    if (location.indexOf("login.oracle.com") > 0)
                    {
                        final String key = SITE2PSTORETOKEN + "=";
                        // Example: for a Location containing ...?a=1&site2pstoretoken=XYZ&b=2, val
                        // becomes XYZ&b=2 and the cut at the ampersand leaves XYZ. The search
                        // ignores case, but the value keeps its case because it is taken from
                        // location itself.
                        int beginIndex = location.toLowerCase().indexOf(key);
                        if (beginIndex > 0)
                        {
                            String val =
                                location.substring(beginIndex + key.length());
                            int n = val.indexOf("&");
                            if (n > 0)
                            {
                                val = val.substring(0, n);
                            }
                            site2pstoretoken = val;

                            if (ret == null)
                                ret = new SiteToken();
                            ret.site2pstoretoken = site2pstoretoken;
                        }
                    }
                }

                if (headerName.equals("Set-Cookie"))
                {
                    String cookie = urlConnection.getHeaderField(i);
                    // The value runs from just after "OAM_REQ=" to the first semicolon or the end,
                    // so OAM_REQ=abc; Path=/ yields abc.
                    if (cookie.startsWith("OAM_REQ"))
                    {
                        int n1 = ("OAM_REQ".length() + 1);
                        int n2 = cookie.indexOf(';');
                        if (ret == null)
                            ret = new SiteToken();
                        ret.OAM_REQ = cookie.substring(n1, ( n2 > 0) ? n2 : cookie.length() );
                    }
                }
            }

            // Stops as soon as both values are known, leaving the current connection open and
            // unread.
            if (ret != null && ret.isComplete())
                return ret;

            // A relative Location is resolved against the current URL before the next hop; a
            // response without one ends the loop.
            if (location != null)
            {
                urlConnection.disconnect();
                urlConnection = newConnection(new URL(urlConnection.getURL(), location).toString(), proxy, GET);
                code = urlConnection.getResponseCode();
            }
            else
                break;
        }

        // When the redirects end on a 200 login page, OAM_REQ may still be missing; it is sought
        // first in that page's Set-Cookie headers, then in its body.
        if (code == 200 && ret != null)
        {
            trace("================================= OAM_REQ =============================");
            for (int i = 1; (headerName = urlConnection.getHeaderFieldKey(i)) != null; i++)
            {
                trace(headerName + "=" + urlConnection.getHeaderField(i));
                if (headerName.equals("Set-Cookie"))
                {
                    String cookie = urlConnection.getHeaderField(i);
                    if (cookie.startsWith("OAM_REQ"))
                    {
                        int n1 = ("OAM_REQ".length() + 1);
                        int n2 = cookie.indexOf(';');
                        ret.OAM_REQ = cookie.substring(n1, ( n2 > 0) ? n2 : cookie.length() );
                    }
                }
            }

            if (ret.OAM_REQ == null)
            {
                // Looks for a hidden input written exactly as name="OAM_REQ" value="..." and takes
                // the text up to the next double quote.
                String html = readResponse(urlConnection);
                String token = "name=\"OAM_REQ\" value=\"";
                int n = html.indexOf(token);
                if (n > 0)
                {
                    String text = html.substring(n + token.length());
                    text = text.substring(0, text.indexOf('\"'));
                    ret.OAM_REQ = text;
                    return ret;
                }
            }

            // ret may still lack a value here; getConnection decides whether that is fatal.
            return ret;
        }
        return ret;
    }

    private static void
    trace
        (final String msg)
    {
        // Prints to standard output only while debug is on.
        if (debug) System.out.println(msg);
    }

    /*
     * Form-encodes a request parameter value
     */
    private static String
    encode
        (final String value) throws IOException
    {
        // A null value becomes the literal text null in the form rather than an empty field.
        if (value == null)
            return "null";
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * Returns a connection to the protected resource, or null when a redirect after login points
     * back to the login host or no redirect follows the login. Throws IOException when the login
     * values cannot be gathered, on a 401, or when the login post answers 200.
     */
    public static HttpURLConnection
    getConnection
        (final String fileUrl,
         final Proxy proxy,
         final String userName,
         final String password) throws IOException
    {
        boolean foundDownloadUrl = false;
        SiteToken token = getSiteToken(fileUrl, proxy);

        // Continues when the token is complete or carries a connection; a partial token without a
        // connection is an error.
        if (token == null || (!token.isComplete() && token.urlConnection == null))
        {
            String msg =
                "Error retrieve OAM_REQ or Site2pstoretoken " +
                    " to Oracel Access Manager " + fileUrl;
            throw new IOException(msg);
        }

        if (token.urlConnection != null)
            return token.urlConnection; // already good
        /*
         * Final authentication step : user name + password
         */
        HttpURLConnection urlConnection =
            newConnection(OTN_LOGIN_HANDLER, proxy, POST);
        // Only the user name and password are form-encoded; both tokens are sent exactly as
        // captured. The leading ampersand yields an empty first pair.
        String urlParameters = "";
        urlParameters += "&ssousername=";
        urlParameters += encode(userName);
        urlParameters += "&password=";
        urlParameters += encode(password);
        urlParameters += "&v=v1.4";
        urlParameters += "&p_submit_url=";
        urlParameters += "/sso/auth";
        urlParameters += "&site2pstoretoken=";
        urlParameters += token.site2pstoretoken;
        urlParameters += "&OAM_REQ=";
        urlParameters += token.OAM_REQ;

        // Content-Length is the body's UTF-8 byte count, and it must be set before the output
        // stream is opened because headers are sent with it.
        urlConnection
            .setRequestProperty(
                "Content-Length",
                "" + Integer.toString(urlParameters.getBytes(StandardCharsets.UTF_8).length));
        urlConnection.setRequestProperty("Content-Language", "en-US");

        // The body must be written and closed before getResponseCode, which sends nothing more and
        // reads the answer.
        DataOutputStream wr =
            new DataOutputStream(urlConnection.getOutputStream());
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();

        int code = urlConnection.getResponseCode();
        String headerName = null;

        if (code == 401)
        {
            throw new IOException(
                "Unauthorized request. Please check your username and password");
        }

        // A 200 here means the login page was served again instead of a redirect, so the post is
        // treated as a failed login.
        if (code == 200)
        {
            for (int i = 1; (headerName = urlConnection.getHeaderFieldKey(i)) != null; i++)
            {
                if (debug)
                {
                    System.out.println(headerName + "="
                        + urlConnection.getHeaderField(i));
                }
            }
            if (debug)
            {
                String html = readResponse(urlConnection);
                System.err.println(html);
            }
            throw new IOException(
                "Unauthorized request. Please check your username and password");
        }

        // Gathers every Set-Cookie of the login response as "value; " pairs, to be sent on the
        // first redirect.
        StringBuilder cookie = new StringBuilder();
        trace("================================= Header =============================");
        for (int i = 1; (headerName = urlConnection.getHeaderFieldKey(i)) != null; i++)
        {
            if (debug)
            {
                System.out.println(headerName + "="
                    + urlConnection.getHeaderField(i));
            }
            if (headerName.equals("Set-Cookie"))
            {
                cookie.append(urlConnection.getHeaderField(i));
                cookie.append(';').append(' ');
            }
            else if (headerName.equals("Location"))
            {
                // A redirect back to the login host means the credentials were refused; the method
                // signals this with null rather than an exception.
                String location = urlConnection.getHeaderField(i);
                if (location.indexOf("login.oracle.com") > 0)
                {
                    if (debug)
                        System.out.println("Unauthorized request. Please check your username and password");
                    return null;
                }
                // Reads the body only so that debug can print it.
                String msg = readResponse(urlConnection);

                if (debug)
                    System.out.println(msg);
            }
        }

        if (code == 200)
        {
            if (debug)
            {
                String html = readResponse(urlConnection);
                System.out.println(html);
            }
            return urlConnection;
        }

        // Each hop sends only the cookies set by the previous response, because the list is
        // rebuilt after every request rather than added to.
        boolean setCookie = true;
        while (code > 300 && code < 400)
        {
            String location = urlConnection.getHeaderField("Location");
            System.err.println(location);

            if (location != null )
            {
                // Any Location marks the result as usable, so the final connection is returned
                // whatever its last status.
                foundDownloadUrl = true;
            }
            else
                break;

            urlConnection.disconnect();
            urlConnection = newConnection(new URL(urlConnection.getURL(), location).toString(), proxy, GET);

            if (setCookie)
            {
                urlConnection.setRequestProperty("Cookie", cookie.toString());
            }

            code = urlConnection.getResponseCode();

            cookie = new StringBuilder();
            for (int i = 1; (headerName = urlConnection.getHeaderFieldKey(i)) != null; i++)
            {
                trace(headerName + "=" + urlConnection.getHeaderField(i));
                if (headerName.equals("Set-Cookie"))
                {
                    cookie.append(urlConnection.getHeaderField(i));
                    cookie.append(';').append(' ');
                }
            }
        }
        // With no redirect at all after the login there is nothing to fetch, so null is returned.
        if (foundDownloadUrl)
            return urlConnection;
        else
            return null;
    }

    /**
     * Creates an unconnected request with fixed browser-like headers; it is sent at the first call
     * that needs the response, such as getResponseCode or getOutputStream.
     */
    private static HttpURLConnection
    newConnection
        (final String location,
         final Proxy proxy, String method) throws IOException
    {
        HttpURLConnection urlConnection = null;
        URL newUrl = new URL(location);

        if (proxy != null)
        {
            urlConnection = (HttpURLConnection) newUrl.openConnection(proxy);
        }
        else
        {
            urlConnection = (HttpURLConnection) newUrl.openConnection();
        }
        urlConnection.setRequestMethod(method);
        urlConnection.setRequestProperty("User-Agent", USER_AGENT);
        urlConnection.setRequestProperty("Accept-Encoding",
            "gzip, deflate, sdch");
        urlConnection.setRequestProperty("Accept",
            "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        // Redirects are handled by the callers so they can read each hop's Location and Set-Cookie
        // headers.
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setAllowUserInteraction(false);

        urlConnection.setUseCaches(false);

        urlConnection.setDoInput(true);
        // Output is enabled on every connection, GETs included, so the POST in getConnection can
        // write its body.
        urlConnection.setDoOutput(true);
        return urlConnection;
    }

    /**
     * Copies the connection's body into destFile in 256 KB reads, overwriting any existing file.
     * It prints a dot for each further megabyte and breaks the line every 80 dots; both streams
     * close on exit, even on error.
     */
    public static void
    writeFile
        (final URLConnection urlConnection,
         final File destFile) throws IOException
    {
        try (InputStream in = urlConnection.getInputStream();
            OutputStream out = new FileOutputStream(destFile); )
        {
            byte[] buffer = new byte[1024 * 256];
            int count = 0, bytesTransfered = 0;
            int n = 1;

            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                bytesTransfered += count;
                // n counts megabytes already marked: at 1.5 MB the total passes 1 MB, n becomes 2
                // and one dot prints, and the next dot waits until the total passes 2 MB. A read
                // that crosses several megabytes still prints only one dot.
                if (bytesTransfered > 1024 * 1024 * n)
                {
                    ++n;
                    System.out.print(".");
                    System.out.flush();
                    if (n%80 == 0) System.out.println();
                }
            }
        }
    }

    /**
     * Reads the whole body into a string, decoding each chunk as UTF-8 on its own, and closes the
     * input stream afterwards.
     */
    private static String
    readResponse
        (final URLConnection urlConnection) throws IOException
    {
        StringBuilder ret = new StringBuilder();

        try (InputStream in = urlConnection.getInputStream())
        {
            byte[] buffer = new byte[1024 * 16];
            int count = 0;

            while ((count = in.read(buffer)) != -1)
            {
                String msg = new String(buffer, 0, count, "UTF-8");
                ret.append(msg);
            }
        }
        return ret.toString();
    }

    /**
     * Downloads from the command line: logs in, then saves the resource in the destination
     * directory under the last path segment of the URL.
     */
    public static void
    main
        (final String[] args) throws IOException
    {
        // With fewer than four arguments only the usage line is printed.
        if (args.length < 4)
        {
            System.out
                .println("SSOUtil [url] [userName] [passwd] [destination directory] [-verbose]");
        }
        else
        {
            String url = args[0];
            String userName = args[1];
            String password = args[2];
            File destDir = new File(args[3]);

            if (args.length > 4)
            {
                if ("-verbose".equals(args[4])) debug = true;
            }

            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            Proxy proxy = null;

            // When http.proxyHost is set, a missing http.proxyPort means port 80, as for the JDK;
            // a set one must be a number, or parseInt throws NumberFormatException.
            if (proxyHost != null)
            {
                proxy =
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
                        proxyPort == null ? 80 : Integer.parseInt(proxyPort)));
            }

            System.err.println(url);

            URLConnection urlConnection =
                SSOUtil.getConnection(url, proxy, userName, password);

            // A null connection means the login was refused or nothing redirected after it, and
            // nothing is written.
            if (urlConnection != null)
            {
                int size = urlConnection.getContentLength();

                System.out.println("Downloading from : "
                    + urlConnection.getURL().toString());
                // getContentLength returns -1 when the size is unknown, and integer division then
                // prints 0MB; sizes under 1 MB also print 0MB.
                System.out.println("Total size = " + (size/(1024*1024)) + "MB");

                String fileName = url.substring(url.lastIndexOf('/') + 1);
                SSOUtil.writeFile(urlConnection, new File(destDir, fileName));
            }
        }
    }

}
