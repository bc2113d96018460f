/*
 * Logs in to a single sign-on service with a username and password over HttpURLConnection, then
 * opens a connection to a download URL; main saves that download into a directory. getConnection
 * calls handleSSO, which calls getSiteToken to harvest the two login tokens from the redirect
 * chain, posts the credentials, and follows the post-login redirects. getConnection then visits
 * the download page and finally the file URL. Redirects are never followed automatically: every
 * hop is a new connection from newConnection, and a single cookie set is filled by addCookies and
 * sent on each later request. The static debug flag decides whether trace output is printed.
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
import java.util.Set;
import java.util.TreeSet;

public class OTNDownloadUtil
{
  /**
   * These addresses can be overridden through system properties, but they are read once when the
   * class initializes, so properties set later have no effect.
   */
  public static final String ADF_DOWNLOAD_URL = System.getProperty( "otn.adfDownloadUrl",
    "http://www.oracle.com/technetwork/developer-tools/adf/downloads/index.html" );
  private final static String OTN_LOGIN_HANDLER = System.getProperty( "otn.loginHandler", "https://login.oracle.com/oam/server/sso/auth_cred_submit" );
  private final static String SSO_REDIRECT_URL = System.getProperty( "otn.ssoRedirectUrl",
    "http://www.oracle.com/webapps/redirect/signon?nexturl=http://www.oracle.com/technetwork/developer-tools/adf/downloads/index.html" );

  /**
   * A fixed browser User-Agent, sent by newConnection on every request.
   */
  private final static String USER_AGENT = "Mozilla/5.0 (Windows NT 5.1; rv:14.0) Gecko/20100101 Firefox/14.0";

  private final static String GET = "GET";
  private final static String POST = "POST";

  /**
   * Set by main when -verbose is passed; gates trace output and the extra response dumps in
   * handleSSO.
   */
  static boolean debug = false;

  private static String SITE2PSTORETOKEN = "site2pstoretoken";

  /**
   * Holds the two values the login POST needs; both left null means the first request already
   * returned 200.
   */
  static class SiteToken
  {
    String OAM_REQ = null;
    String site2pstoretoken = null;

    public boolean isComplete()
    {
      if(this.OAM_REQ != null && this.site2pstoretoken != null)
      {
        return true;
      }

      return false;
    }
  }

  /**
   * Requests the redirect address and walks its 3xx chain, taking site2pstoretoken from a Location
   * header and OAM_REQ from a Set-Cookie header. It returns as soon as both are known. If the
   * chain ends in 200 with only part of the token, it looks for OAM_REQ again in that page's
   * cookies and then in its HTML. Returns null if neither value was ever seen.
   */
  private static SiteToken getSiteToken( Proxy proxy )
    throws IOException
  {
    SiteToken ret = null;
    // This is the static default, so it applies to every HttpURLConnection created afterwards in
    // the JVM, not just this one.
    HttpURLConnection.setDefaultAllowUserInteraction( false );
    // obtain the redirection url after login
    String site2pstoretoken = null;
    HttpURLConnection urlConnection =
        newConnection( SSO_REDIRECT_URL, proxy, GET );

    // Each fixed entry already ends in ';', so toString can simply concatenate them into one
    // Cookie header; the TreeSet orders them by string value.
    Set<String> cookies = new TreeSet<String>();
    cookies.add(" gpw_e24=http%3A%2F%2Fwww.oracle.com%2Ftechnetwork%2Fdeveloper-tools%2Fadf%2Fdownloads%2Findex.html;");
    cookies.add(" s_cc=true;");
    cookies.add(" testSessionCookie=Enabled;");
    cookies.add(" oraclelicense=accept-dbindex-cookie;");
    cookies.add(" s_sq=oracleotnlive%2Coracleglobal%3D%2526pid%253Dotn%25253Aen-us%25253A%25252Fdeveloper-tools%25252Fadf%25252Fdownloads%25252F%2526pidt%253D1%2526oid%253Dfunctiononclick(event)%25257BacceptAgreement(window.self)%25253B%25257D%2526oidt%253D2%2526ot%253DRADIO;");
    cookies.add(" ARU_LANG=US;");
    urlConnection.addRequestProperty("Cookie", toString(cookies));

    urlConnection.connect();
    int code = urlConnection.getResponseCode();
    String headerName = null;
    // An immediate 200 yields an empty SiteToken, which handleSSO reads as already authenticated.
    if( code == 200 )
    {
      // Already authenticated
      SiteToken token = new SiteToken();
      return token;
    }

    // Only codes 301 to 399 are followed; 300 and 400 both end the loop.
    while( code > 300 && code < 400 )
    {
      String location = null;

      // Loop through all the response headers
      trace( "================================= site2pstoretoken =============================" );
      // Header keys are read by index until one is null; starting at 1 skips the status line entry
      // at index 0.
      for( int i = 1; ( headerName = urlConnection.getHeaderFieldKey( i ) ) != null; i++ )
      {
        trace( headerName + "=" + urlConnection.getHeaderField( i ) );
        if( headerName.equals( "Location" ) )
        {
          location = urlConnection.getHeaderField( i );

          if( location.indexOf( "login.oracle.com" ) > 0 )
          {
            String key = SITE2PSTORETOKEN + "=";
            // The search runs on a lowercased copy but the substring is cut from the original. For
            // "...&site2pstoretoken=ABC&x=1", val becomes "ABC" once the text from the next '&' is
            // dropped.
            int beginIndex = location.toLowerCase().indexOf( key );
            if( beginIndex > 0 )
            {
              String val = location.substring( beginIndex + key.length() );
              int n = val.indexOf( "&" );
              if( n > 0 )
              {
                val = val.substring( 0, n );
              }
              site2pstoretoken = val;
              if( ret == null )
              {
                ret = new SiteToken();
              }
              ret.site2pstoretoken = site2pstoretoken;
            }
          }
        }

        if( headerName.equals( "Set-Cookie" ) )
        {
          String val = urlConnection.getHeaderField( i );
          // Strip other attributes like domain etc
          int semicolon = val.indexOf( ';' );
          if( semicolon >= 0 )
          {
            val = val.substring( 0, semicolon );
          }

          String cookie = val;
          // n1 is 8, which skips "OAM_REQ=". The value has already been cut at the first ';', so
          // n2 is -1 and the whole rest is kept: "OAM_REQ=xyz" gives "xyz".
          if( cookie.startsWith( "OAM_REQ" ) )
          {
            // Obtain new OAM_REQ
            int n1 = ( "OAM_REQ".length() + 1 );
            int n2 = cookie.indexOf( ';' );
            if( ret == null )
            {
              ret = new SiteToken();
            }
            ret.OAM_REQ = cookie.substring( n1, n2 > 0 ? n2 : cookie.length() );
          }
        }
      }

      if( ret != null && ret.isComplete() )
      {
        return ret;
      }

      if( location != null )
      {
        urlConnection.disconnect();
        // A relative Location is resolved against the URL of the current connection.
        urlConnection = newConnection( new URL( urlConnection.getURL(), location ).toString(), proxy, GET );
        urlConnection.connect();
        code = urlConnection.getResponseCode();
      }
      else
      {
        // A 3xx response with no Location stops the walk; the code and partial token fall through
        // to the checks below.
        break;
      }
    }

    // Reached when the chain ends in 200 with at least one token value, or when the loop breaks
    // while the code is still 3xx.
    if( code == 200 && ret != null )
    {
      trace( "================================= OAM_REQ =============================" );
      for( int i = 1; ( headerName = urlConnection.getHeaderFieldKey( i ) ) != null; i++ )
      {
        trace( headerName + "=" + urlConnection.getHeaderField( i ) );
        if( headerName.equals( "Set-Cookie" ) )
        {
          String val = urlConnection.getHeaderField( i );
          // Strip other attributes like domain etc
          int semicolon = val.indexOf( ';' );
          if( semicolon >= 0 )
          {
            val = val.substring( 0, semicolon );
          }

          String cookie = val;
          if( cookie.startsWith( "OAM_REQ" ) )
          {
            // Obtain new OAM_REQ
            int n1 = ( "OAM_REQ".length() + 1 );
            int n2 = cookie.indexOf( ';' );
            ret.OAM_REQ = cookie.substring( n1, n2 > 0 ? n2 : cookie.length() );
          }
        }
      }
      
      if( ret.OAM_REQ == null )
      {
        String html = readResponse( urlConnection );
        // As a fallback, OAM_REQ is taken from an HTML form field: the text after this marker, up
        // to the next double quote.
        String token = "name=\"OAM_REQ\" value=\"";
        int n = html.indexOf( token );
        if( n > 0 )
        {
          String text = html.substring( n + token.length() );
          text = text.substring( 0, text.indexOf( '\"' ) );
          ret.OAM_REQ = text;
        }
      }
      
      return ret;
    }

    return ret;
  }

  private static void trace( String msg )
  {
    if( debug )
    {
      System.out.println( msg );
    }
  }

  // Form-encodes a request parameter value
  private static String encode( String value )
    throws IOException
  {
    // A null value is sent as the literal text "null".
    return value == null ? "null" : URLEncoder.encode( value, "UTF-8" );
  }
  
  /**
   * Returns true when getSiteToken reports the user as already authenticated, or when the
   * post-login redirect chain ends in 200. It throws IOException on a 401, on a direct 200 (the
   * login form served again), or when the token is null or incomplete. It returns false for any
   * other outcome. Cookies gathered from the redirect responses are added to the caller's set.
   */
  public static boolean handleSSO( Proxy proxy, String userName, String password, Set<String> cookies )
    throws IOException
  {
    boolean ret = false;
    SiteToken token = getSiteToken( proxy );
    if( token != null && token.OAM_REQ == null && token.site2pstoretoken == null )
    {
      // Already authenticated
      return true;
    }
    if( token != null && token.isComplete() )
    {
      HttpURLConnection urlConnection =
          newConnection( OTN_LOGIN_HANDLER, proxy, POST );

      String urlParameters = "";
      urlParameters += "&ssousername=";
      urlParameters += encode( userName );
      urlParameters += "&password=";
      urlParameters += encode( password );
      urlParameters += "&v=v1.4";
      urlParameters += "&p_submit_url=/sso/auth";
      urlParameters += "&site2pstoretoken=";
      urlParameters += token.site2pstoretoken;
      urlParameters += "&OAM_REQ=";
      urlParameters += token.OAM_REQ;

      // The length is the UTF-8 byte count of the parameter string.
      urlConnection.setRequestProperty( "Content-Length",
                                        Integer.toString( urlParameters.getBytes( StandardCharsets.UTF_8 ).length ) + "" );
      urlConnection.setRequestProperty( "Content-Language", "en-US" );

      // Send post request
      DataOutputStream wr =
        new DataOutputStream( urlConnection.getOutputStream() );
      wr.writeBytes( urlParameters );
      wr.flush();
      wr.close();

      int code = urlConnection.getResponseCode();
      String headerName = null;
      if( code == 401 )
      {
        throw new IOException( "Unauthorized request. Please check your username and password" );
      }
      else if( code == 200 )
      {
        // Loop through all the response headers
        for( int i = 1; ( headerName = urlConnection.getHeaderFieldKey( i ) ) != null; i++ )
        {
          if( debug )
          {
            System.out.println( headerName + "=" + urlConnection.getHeaderField( i ) );
          }
        }
        
        if( debug )
        {
          String html = readResponse( urlConnection );
          System.err.println(html);
        }
        throw new IOException( "Unauthorized request. Please check your username and password" );
      }
      else if( code == 302 )
      {
        // Auth successfully
        // Collect all cookies here
        addCookies( urlConnection, cookies );
        String location = null;
        // Unlike the other loops, only 302 is followed here; any other code, including other 3xx,
        // ends the loop.
        while( code == 302 )
        {
          location = urlConnection.getHeaderField( "Location" );
          if( location != null )
          {
            if( location.indexOf( "osso_login_success" ) > 0 )
            {
              trace( "osso_login_success" );
            }
          }
          else
          {
            break;
          }

          urlConnection.disconnect();
          urlConnection = newConnection( new URL( urlConnection.getURL(), location ).toString(), proxy, GET );
          urlConnection.addRequestProperty("Cookie",toString(cookies));
          urlConnection.connect();
          code = urlConnection.getResponseCode();

          addCookies( urlConnection, cookies );
        }
        if( code == 200 )
        {
          return true;
        }
      }
    }
    else
    {
      String msg = "Error retrieve OAM_REQ or Site2pstoretoken from Oracel Access Manager ";
      throw new IOException( msg );
    }

    return ret;
  }

  /**
   * Returns a connection whose response to fileUrl, after redirects, is 200. Returns null if
   * handleSSO returns false or the final code is anything else. Login cookies and the fixed
   * entries share one set, so every request carries both.
   */
  public static HttpURLConnection getConnection( String fileUrl, Proxy proxy,
                                                 String userName, String password )
    throws IOException
  {
    // Add all cookies here
    Set<String> cookies = new TreeSet<String>();
    boolean loginSuccessfully = handleSSO( proxy, userName, password, cookies );
    if( loginSuccessfully )
    {
      String location = ADF_DOWNLOAD_URL;
      cookies.add(" gpw_e24=http%3A%2F%2Fwww.oracle.com%2Ftechnetwork%2Fdeveloper-tools%2Fadf%2Fdownloads%2Findex.html;");
      cookies.add(" s_cc=true;");
      cookies.add(" testSessionCookie=Enabled;");
      cookies.add(" oraclelicense=accept-dbindex-cookie;");
      cookies.add(" s_sq=oracleotnlive%2Coracleglobal%3D%2526pid%253Dotn%25253Aen-us%25253A%25252Fdeveloper-tools%25252Fadf%25252Fdownloads%25252F%2526pidt%253D1%2526oid%253Dfunctiononclick(event)%25257BacceptAgreement(window.self)%25253B%25257D%2526oidt%253D2%2526ot%253DRADIO;");
      cookies.add(" ARU_LANG=US;");
      HttpURLConnection urlConnection = newConnection( location, proxy, GET );
      // Set cookies earlier
      urlConnection.addRequestProperty("Cookie",toString(cookies));
      // getResponseCode connects implicitly, so no explicit connect is needed here.
      int code = urlConnection.getResponseCode();
      // Now we are also authenticated to .oracle.com. So the following request should succeed
      while( code > 300 && code < 400 )
      {
        // Cookies from each redirect response are stored before the next hop so that hop can send
        // them.
        addCookies( urlConnection, cookies );

        location = urlConnection.getHeaderField( "Location" );
        if( location != null )
        {
          // Send another request
          urlConnection.disconnect();
          urlConnection = newConnection( new URL( urlConnection.getURL(), location ).toString(), proxy, GET );
          urlConnection.addRequestProperty("Cookie",toString(cookies));
          urlConnection.connect();
          code = urlConnection.getResponseCode();
        }
        else
        {
          break;
        }
      }

      // This time it should succeed
      location = fileUrl;
      // The download page's final status is not checked; the file request is made regardless.
      urlConnection = newConnection( location, proxy, GET );
      // Set cookies
      urlConnection.addRequestProperty("Cookie",toString(cookies));
      urlConnection.connect();
      code = urlConnection.getResponseCode();

      while( code > 300 && code < 400 )
      {
        addCookies( urlConnection, cookies );

        location = urlConnection.getHeaderField( "Location" );
        if( location != null )
        {
          // Send another request
          urlConnection.disconnect();
          urlConnection = newConnection( new URL( urlConnection.getURL(), location ).toString(), proxy, GET );
          // Set cookies
          urlConnection.addRequestProperty("Cookie",toString(cookies));
          urlConnection.connect();          
          code = urlConnection.getResponseCode();
        }
        else
        {
          break;
        }
      }

      if( code == 200 )
      {
        return urlConnection;
      }
    }

    return null;
  }

  /**
   * Concatenates the entries in set order; each entry supplies its own separator, either ';' from
   * the fixed values or "; " from addCookies.
   */
  private static String toString(Set<String> cookies)
  {
    StringBuilder sb = new StringBuilder();
    for(String s: cookies)
    {
      sb.append(s);
    }
    return sb.toString();
  }
  
  /**
   * Reduces each Set-Cookie header to its name=value part and adds it with a trailing "; ". An
   * identical name=value pair collapses into the existing entry.
   */
  private static void addCookies( HttpURLConnection urlConnection,
                                  Set<String> cookies )
  {
    String headerName;
    for( int i = 1; ( headerName = urlConnection.getHeaderFieldKey( i ) ) != null; i++ )
    {
      trace( headerName + "=" + urlConnection.getHeaderField( i ) );
      if( headerName.equals( "Set-Cookie" ) )
      {
        String val = urlConnection.getHeaderField( i );
        // Strip other attributes like domain etc
        int semicolon = val.indexOf( ';' );
        if( semicolon >= 0 )
        {
          val = val.substring( 0, semicolon );
        }

        if(val.startsWith( "OHS-edelivery.oracle.com-80" ))
        {
          trace( "Found OHS cookie =" + val );
        }
        cookies.add( val + "; " );
      }
    }
  }

  /**
   * Builds an unconnected request with browser-like headers. Automatic redirects are disabled so
   * callers see every 3xx and can attach cookies themselves. Output is enabled only for POST.
   */
  private static HttpURLConnection newConnection( String location,
                                                  Proxy proxy, String method )
    throws IOException
  {
    trace( "=============================================================================" );
    trace( method + " " + location );
    trace( "=============================================================================" );

    HttpURLConnection urlConnection = null;
    URL newUrl = new URL( location );
    if( proxy != null )
    {
      urlConnection = (HttpURLConnection)newUrl.openConnection( proxy );
    }
    else
    {
      urlConnection = (HttpURLConnection)newUrl.openConnection();
    }

    urlConnection.setRequestMethod( method );
    urlConnection.setRequestProperty( "User-Agent", USER_AGENT );
    urlConnection.setRequestProperty( "Accept",
                                      "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8" );

    urlConnection.setInstanceFollowRedirects( false );
    urlConnection.setAllowUserInteraction( false );
    urlConnection.setUseCaches( false );
    urlConnection.setDoInput( true );

    if( POST.equals( method ) )
    {
      urlConnection.setDoOutput( true );
    }

    return urlConnection;
  }

  public static void writeFile( URLConnection urlConnection, File destFile )
    throws IOException
  {
    try( InputStream in = urlConnection.getInputStream(); )
    {
      try( OutputStream out = new FileOutputStream( destFile ); ) 
      {
        byte[] buffer = new byte[256 * 1024 ];
        int count = 0;
        int n = 1;
        int bytesTransfered = 0;

        while( ( count = in.read( buffer ) ) != -1 )
        {
          out.write( buffer, 0, count );
          bytesTransfered += count;
          if( bytesTransfered > ( n * 1024 * 1024 ) )
          {
            n++;
            System.out.print( "." );
            System.out.flush();

            if( n % 80 == 0 )
            {
              System.out.println();
            }
          }
        }
      }
    }
  }
  
  /**
   * Reads the whole body and decodes each read chunk as UTF-8 before appending it.
   */
  private static String readResponse( URLConnection urlConnection )
    throws IOException
  {
    StringBuilder ret = new StringBuilder();
    try( InputStream in = urlConnection.getInputStream(); )
    {
      byte[] buffer = new byte[16 * 1024 ];
      int count = 0;

      while( ( count = in.read( buffer ) ) != -1 )
      {
        String msg = new String(buffer, 0, count, "UTF-8");
        ret.append(msg);
      }
    }
    
    return ret.toString();
  }

  /**
   * Expects url, user name, password and destination directory, with optional -verbose as the
   * fifth argument. A proxy is used only when http.proxyHost is set; the port defaults to 80 when
   * http.proxyPort is missing.
   */
  public static void main( String[] args )
    throws IOException
  {
    if( args.length < 4 )
    {
      System.out.println( "OTNDownloadUtil [url] [userName] [passwd] [destination directory] [-verbose]" );
    }
    else
    {
      String url = args[0];
      String userName = args[1];
      String password = args[2];
      File destDir = new File( args[3] );

      if( args.length > 4 )
      {
        if( "-verbose".equals( args[4] ) )
        {
          debug = true;
        }
      }

      String proxyHost = System.getProperty( "http.proxyHost" );
      String proxyPort = System.getProperty( "http.proxyPort" );

      Proxy proxy = null;
      if( proxyHost != null )
      {
        proxy =
            new Proxy( Proxy.Type.HTTP, new InetSocketAddress( proxyHost, proxyPort == null ? 80 : Integer.parseInt( proxyPort ) ) );
      }
      System.err.println(url);
      URLConnection urlConnection =
        getConnection( url, proxy, userName, password );
      if( urlConnection != null )
      {
        int size = urlConnection.getContentLength();
        System.out.println( "Downloading from : " +
                            urlConnection.getURL().toString() );
        // Integer division truncates: 52428800 bytes prints "50MB", and an unknown length of -1
        // prints "0MB".
        System.out.println( "Total size = " + ( size / ( 1024 * 1024 ) ) +
                            "MB" );
        String fileName =
          url.substring( url.lastIndexOf( '/' ) + 1 );
        writeFile( urlConnection, new File( destDir, fileName ) );
      }
      else
      {
        System.out.println( "Downloading URL not found" );
      }
    }
  }
}
