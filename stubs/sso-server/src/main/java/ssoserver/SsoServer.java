/*
 * Stand-in for the vendor's single sign-on service and download site, which no run may reach: a
 * small HTTP server on this machine. It plays what the download code expects of them:
 *
 *   /signon?nexturl=U          the sign-on redirect: without a session, 302 to the sign-on page
 *                              with a request token (site2pstoretoken in the Location query);
 *                              with a session, 200
 *   /login.oracle.com/sso/signon?site2pstoretoken=T
 *                              the sign-on page: 200, the OAM_REQ token as a cookie and a hidden
 *                              form field (its path names the sign-on host, which is how the code
 *                              tells sign-on redirects apart)
 *   /login.oracle.com/oam/server/sso/auth_cred_submit
 *                              the form handler (POST): right user, password and tokens give a
 *                              302 back to the page first asked for, with a session cookie;
 *                              anything else gives the sign-on page again (200)
 *   /downloads/index.html      the download page's old address: 302 to /downloads/
 *   /downloads/                the download page, only with the session cookie; without it, 302 to
 *                              the sign-on page
 *   /files/NAME                a file of the site folder's files/, served (GET) only with the
 *                              session cookie; without it, 302 to the sign-on page; 404 if missing
 *   /public/NAME               a file of the site folder's public/, served (GET) to anyone
 *   /moved?to=U                a 302 to U; without to, a 302 without a Location header, as a
 *                              misconfigured site gives
 *
 * With {@link #setRequestCookieOnRedirect}, every redirect to the sign-on page also sets an OAM_REQ
 * cookie for its request token, ahead of its Location header.
 *
 * Only GET and HEAD fetch pages and files (other methods: 405). Every request is recorded as
 * "METHOD path" in {@link #requests()} (and printed, when started by {@link #main}).
 */
package ssoserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SsoServer implements AutoCloseable
{
    public static final String SESSION_COOKIE = "SSO_SESSION";

    private static final String SIGNON_PAGE = "/login.oracle.com/sso/signon";
    private static final String FORM_HANDLER = "/login.oracle.com/oam/server/sso/auth_cred_submit";

    private final String user;
    private final String password;
    private final File site;
    private final ServerSocket socket;
    /** site2pstoretoken -> the address to return to after sign-on */
    private final Map<String, String> requestTokens = new ConcurrentHashMap<>();
    /** OAM_REQ -> its site2pstoretoken */
    private final Map<String, String> oamRequests = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean trace;
    private volatile boolean requestCookieOnRedirect;

    /**
     * Starts serving on the loopback address.
     *
     * @param port the port, or 0 for any free one
     * @param site the folder holding files/ (behind the sign-on) and public/
     */
    public SsoServer(int port, String user, String password, File site) throws IOException
    {
        this.user = user;
        this.password = password;
        this.site = site;
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "sso-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The base address, e.g. http://127.0.0.1:8089 */
    public String base()
    {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** The system properties that point the download code at this server. */
    public Map<String, String> settings()
    {
        Map<String, String> s = new HashMap<>();
        s.put("otn.loginHandler", base() + FORM_HANDLER);
        s.put("otn.adfDownloadUrl", base() + "/downloads/index.html");
        s.put("otn.ssoRedirectUrl", base() + "/signon?nexturl=" + base() + "/downloads/index.html");
        return s;
    }

    public List<String> requests()
    {
        return requests;
    }

    public void setRequestCookieOnRedirect(boolean on)
    {
        requestCookieOnRedirect = on;
    }

    @Override
    public void close() throws IOException
    {
        socket.close();
    }

    private void accept()
    {
        while (!socket.isClosed())
        {
            try
            {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "sso-server-request");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    /** One request on one connection, answered with "Connection: close". */
    private void serve(Socket s)
    {
        try (Socket c = s)
        {
            InputStream in = c.getInputStream();
            String[] requestLine = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in))
            {
                int colon = h.indexOf(':');
                String name = h.substring(0, colon).trim().toLowerCase();
                String value = h.substring(colon + 1).trim();
                headers.merge(name, value, (a, b) -> a + "; " + b);
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String method = requestLine[0];
            String target = requestLine[1];
            requests.add(method + " " + target);
            if (trace)
                System.out.println(method + " " + target);
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = form(q < 0 ? "" : target.substring(q + 1));
            if (method.equals("POST"))
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            Map<String, String> cookies = form(headers.getOrDefault("cookie", "").replace(';', '&').replace(" ", ""));
            respond(c.getOutputStream(), method, path, params, sessions.contains(cookies.getOrDefault(SESSION_COOKIE, "")));
        }
        catch (Exception e)
        {
            // the client went away
        }
    }

    private void respond(OutputStream out, String method, String path, Map<String, String> params,
        boolean signedOn) throws IOException
    {
        if (path.equals(FORM_HANDLER) && method.equals("POST"))
        {
            String token = params.get("site2pstoretoken");
            String returnTo = token == null ? null : requestTokens.get(token);
            if (user.equals(params.get("ssousername")) && password.equals(params.get("password"))
                && returnTo != null && token.equals(oamRequests.get(params.get("OAM_REQ"))))
            {
                String session = token();
                sessions.add(session);
                write(out, "302 Found", List.of("Location: " + returnTo,
                    "Set-Cookie: " + SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly"), "text/html", new byte[0]);
            }
            else
                signOnPage(out, token, "Sign-on failed: wrong user name or password.");
            return;
        }
        if (!method.equals("GET") && !method.equals("HEAD"))
        {
            write(out, "405 Method Not Allowed", List.of("Allow: GET, HEAD"), "text/plain", new byte[0]);
            return;
        }
        if (path.equals("/signon") && !signedOn)
            redirectToSignOn(out, params.get("nexturl"));
        else if (path.equals("/downloads/index.html"))
            write(out, "302 Found", List.of("Location: " + base() + "/downloads/"), "text/html", new byte[0]);
        else if (path.equals("/downloads/") && !signedOn)
            redirectToSignOn(out, base() + path);
        else if (path.equals("/signon") || path.equals("/downloads/"))
            write(out, "200 OK", List.of(), "text/html", "<html><body>Downloads</body></html>".getBytes(StandardCharsets.UTF_8));
        else if (path.equals(SIGNON_PAGE))
            signOnPage(out, params.get("site2pstoretoken"), "");
        else if (path.equals("/moved"))
            write(out, "302 Found", params.containsKey("to") ? List.of("Location: " + params.get("to")) : List.of(),
                "text/html", new byte[0]);
        else if (path.startsWith("/files/") && !signedOn)
            redirectToSignOn(out, base() + path);
        else if (path.startsWith("/files/") || path.startsWith("/public/"))
        {
            File file = new File(site, path.substring(1));
            if (file.isFile() && !path.contains(".."))
                write(out, "200 OK", List.of(), "application/octet-stream", Files.readAllBytes(file.toPath()));
            else
                write(out, "404 Not Found", List.of(), "text/plain", new byte[0]);
        }
        else
            write(out, "404 Not Found", List.of(), "text/plain", new byte[0]);
    }

    private void redirectToSignOn(OutputStream out, String returnTo) throws IOException
    {
        String token = token();
        requestTokens.put(token, returnTo);
        List<String> headers = new ArrayList<>();
        if (requestCookieOnRedirect)
        {
            String oamReq = token();
            oamRequests.put(oamReq, token);
            headers.add("Set-Cookie: OAM_REQ=" + oamReq + "; Path=/");
        }
        headers.add("Location: " + base() + SIGNON_PAGE + "?site2pstoretoken=" + token + "&p_submit_url=%2Fsso%2Fauth");
        write(out, "302 Found", headers, "text/html", new byte[0]);
    }

    private void signOnPage(OutputStream out, String token, String error) throws IOException
    {
        String oamReq = token();
        if (token != null)
            oamRequests.put(oamReq, token);
        String html = "<html><body><p>" + error + "</p><form method=\"post\" action=\"" + FORM_HANDLER + "\">"
            + "<input type=\"hidden\" name=\"OAM_REQ\" value=\"" + oamReq + "\">"
            + "<input name=\"ssousername\"><input type=\"password\" name=\"password\"></form></body></html>";
        write(out, "200 OK", List.of("Set-Cookie: OAM_REQ=" + oamReq + "; Path=/"), "text/html",
            html.getBytes(StandardCharsets.UTF_8));
    }

    /** A fresh random token for a session, a request or an OAM_REQ. */
    private static String token()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void write(OutputStream out, String status, List<String> headers, String type, byte[] body)
        throws IOException
    {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        for (String h : headers)
            head.append(h).append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length)
            .append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read())
        {
            if (b < 0)
                throw new IOException("connection closed");
            if (b != '\r')
                buf.write(b);
        }
        return buf.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> form(String encoded)
    {
        Map<String, String> result = new HashMap<>();
        for (String pair : encoded.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    /**
     * SsoServer port user password siteFolder: serves until stopped, after printing the settings
     * that point the download code here.
     */
    public static void main(String[] args) throws Exception
    {
        SsoServer server = new SsoServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        server.trace = true;
        StringBuilder settings = new StringBuilder();
        server.settings().forEach((k, v) -> settings.append(" -D").append(k).append('=').append(v));
        System.out.println("Serving " + server.base() + " (sign-on user " + args[1] + ", site " + args[3] + ")");
        System.out.println("Settings:" + settings);
        Thread.currentThread().join();
    }
}
