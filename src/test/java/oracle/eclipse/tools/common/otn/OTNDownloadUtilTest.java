package oracle.eclipse.tools.common.otn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;

import ssoserver.SsoServer;

/**
 * A file behind the sign-on, downloaded by the program and by its library calls from the
 * stand-in sign-on service and download site (stubs/sso-server) on this machine, with the
 * program's classes as the platform loads them from the plug-in. The addresses are pointed at the
 * stand-in through system properties before the classes are first used.
 */
@RunWith(PlatformTestRunner.class)
public class OTNDownloadUtilTest
{
    private static final String UNAUTHORIZED = "Unauthorized request. Please check your username and password";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private static SsoServer server;
    private static String base;

    @BeforeClass
    public static void startTheStandIn() throws IOException
    {
        File site = tmp.newFolder("site");
        new File(site, "files").mkdir();
        new File(site, "public").mkdir();
        Files.writeString(new File(site, "files/app.zip").toPath(), "secret payload");
        Files.writeString(new File(site, "public/readme.txt").toPath(), "open payload");
        server = new SsoServer(0, "scott", "tiger", site);
        server.settings().forEach(System::setProperty);
        base = server.base();
    }

    @AfterClass
    public static void stopTheStandIn() throws IOException
    {
        server.settings().keySet().forEach(System::clearProperty);
        server.close();
    }

    private static String run(String... args) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try
        {
            OTNDownloadUtil.main(args);
        }
        finally
        {
            System.setOut(stdout);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void theProgramDownloadsAFileBehindTheSignOn() throws Exception
    {
        File dest = tmp.newFolder();
        server.requests().clear();
        String out = run(base + "/files/app.zip", "scott", "tiger", dest.getPath());
        assertTrue(out, out.contains("Downloading from : " + base + "/files/app.zip"));
        assertEquals("secret payload", Files.readString(new File(dest, "app.zip").toPath()));
        // The download page redirects; the session goes along, so the sign-on page is not asked again.
        List<String> requests = server.requests();
        assertTrue(requests.toString(), requests.subList(requests.indexOf("POST /login.oracle.com/oam/server/sso/auth_cred_submit"),
            requests.size()).stream().noneMatch(r -> r.startsWith("GET /login.oracle.com/sso/signon")));
    }

    @Test
    public void theProgramWritesNoFileWithoutSignOnOrFile() throws Exception
    {
        File dest = tmp.newFolder();
        try
        {
            run(base + "/files/app.zip", "scott", "wrong", dest.getPath());
            fail();
        }
        catch (IOException e)
        {
            assertEquals(UNAUTHORIZED, e.getMessage());
        }
        assertTrue(run(base + "/files/none.zip", "scott", "tiger", dest.getPath()).contains("Downloading URL not found"));
        // A redirect without a Location ends the download instead of looping.
        assertTrue(run(base + "/moved", "scott", "tiger", dest.getPath()).contains("Downloading URL not found"));
        assertEquals(0, dest.list().length);
        // Too few arguments give the usage line.
        assertTrue(run(base + "/files/app.zip").startsWith("OTNDownloadUtil [url]"));
    }

    @Test
    public void theLibrarySignsOnAndWritesTheFile() throws Exception
    {
        server.requests().clear();
        HttpURLConnection connection = SSOUtil.getConnection(base + "/files/app.zip", null, "scott", "tiger");
        File file = new File(tmp.newFolder(), "app.zip");
        SSOUtil.writeFile(connection, file);
        assertEquals("secret payload", Files.readString(file.toPath()));
        assertEquals("GET /files/app.zip", server.requests().get(0));

        // A file that needs no sign-on comes at once, without a sign-on.
        server.requests().clear();
        connection = SSOUtil.getConnection(base + "/public/readme.txt", null, "scott", "tiger");
        assertEquals(200, connection.getResponseCode());
        assertEquals(1, server.requests().size());

        // Signing on through the download page collects the session cookie.
        Set<String> cookies = new TreeSet<>();
        assertTrue(OTNDownloadUtil.handleSSO(null, "scott", "tiger", cookies));
        assertTrue(cookies.toString(), cookies.stream().anyMatch(c -> c.startsWith(SsoServer.SESSION_COOKIE + "=")));

        // The sign-on redirect may set the OAM_REQ cookie ahead of the Location with the site token.
        server.setRequestCookieOnRedirect(true);
        try
        {
            assertEquals(200, SSOUtil.getConnection(base + "/files/app.zip", null, "scott", "tiger").getResponseCode());
            assertTrue(OTNDownloadUtil.handleSSO(null, "scott", "tiger", new TreeSet<>()));
        }
        finally
        {
            server.setRequestCookieOnRedirect(false);
        }
    }

    @Test
    public void theLibraryFailsOnBadCredentialsAndMissingFiles() throws Exception
    {
        try
        {
            SSOUtil.getConnection(base + "/files/app.zip", null, "scott", "wrong");
            fail();
        }
        catch (IOException e)
        {
            assertEquals(UNAUTHORIZED, e.getMessage());
        }

        // A missing file: the connection reached after the sign-on fails to read, and no file is made.
        HttpURLConnection connection = SSOUtil.getConnection(base + "/files/none.zip", null, "scott", "tiger");
        assertEquals(404, connection.getResponseCode());
        File file = new File(tmp.newFolder(), "none.zip");
        try
        {
            SSOUtil.writeFile(connection, file);
            fail();
        }
        catch (FileNotFoundException e)
        {
            assertTrue(!file.exists());
        }

        // A redirect without a Location, or to a page that needs no sign-on, ends the search for the
        // sign-on tokens.
        for (String url : List.of(base + "/moved", base + "/moved?to=" + base + "/public/readme.txt"))
        {
            try
            {
                SSOUtil.getConnection(url, null, "scott", "tiger");
                fail();
            }
            catch (IOException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Error retrieve OAM_REQ"));
            }
        }
    }
}
