/*
 * Sorted string-to-string map that loads from and saves to a properties-style text file in
 * ISO-8859-1. read scans characters through a small state machine, splitting each line at its
 * first unescaped '=', trimming and unescaping both sides and putting the pair, which adds to or
 * overwrites current entries. write emits every entry in key order as escaped "key = value" lines,
 * and escape, trim and unescape together let spaces and line breaks survive a write followed by a
 * read.
 */
package oracle.eclipse.tools.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

public final class PropertyMap extends TreeMap<String, String> {

    private static final long serialVersionUID = 1L;

    public void read( final File f ) throws IOException
    {
        // A missing file is not an error; the map is left as it was.
        if( ! f.exists() )
        {
            return;
        }
        
        final int EXPECTING_NAME = 1;
        final int IN_NAME = 2;
        final int IN_VALUE = 3;
        final int IN_COMMENT = 4;
        
        try( final Reader in = new BufferedReader( new InputStreamReader( new FileInputStream( f ), "ISO-8859-1" ) ) )
        {
            int state = EXPECTING_NAME;
            StringBuilder name = null;
            StringBuilder value = null;
            
            int ch = in.read();
            int prev = -1;
            
            // Blank lines and the second half of a \r\n pair arrive while expecting a name and are
            // skipped; any other character there, a space included, starts a name, so '#' opens a
            // comment only as a line's first character.
            while( ch != -1 )
            {
                if( ch == '\n' || ch == '\r' )
                {
                    if( state == IN_VALUE )
                    {
                        put( unescape( trim( name ) ), unescape( trim( value ) ) );
                        state = EXPECTING_NAME;
                    }
                    else if( state == IN_COMMENT )
                    {
                        state = EXPECTING_NAME;
                    }
                    else if( state == IN_NAME )
                    {
                        // A name that reaches the end of its line without an '=' makes the file
                        // malformed.
                        throw new IOException( "Malformed property file." );
                    }
                }
                else if( ch == '=' && prev != '\\' && state == IN_NAME )
                {
                    // Only the first unescaped '=' separates, and ':' never does on reading; later
                    // '=' characters belong to the value, so the line a\=b=c gives name a=b and
                    // value c after unescaping.
                    value = new StringBuilder();
                    state = IN_VALUE;
                }
                else if( ch == '#' && state == EXPECTING_NAME )
                {
                    state = IN_COMMENT;
                }
                else if( state == EXPECTING_NAME )
                {
                    name = new StringBuilder();
                    name.append( (char) ch );
                    state = IN_NAME;
                }
                else if( state == IN_NAME )
                {
                    name.append( (char) ch );
                }
                else if( state == IN_VALUE )
                {
                    value.append( (char) ch );
                }
                
                prev = ch;
                ch = in.read();
            }
            
            // The last line may lack a line break, so a pending value is stored here.
            if( state == IN_VALUE )
            {
                put( unescape( trim( name ) ), unescape( trim( value ) ) );
            }
            else if( state == IN_NAME )
            {
                throw new IOException( "Malformed property file." );
            }
        }
    }
    
    public void write( final File f ) throws IOException {
        final String linesep = System.getProperty( "line.separator" );
        
        try( final Writer out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( f ), "ISO-8859-1" ) ) )
        {
            for( final Map.Entry<String, String> entry : entrySet() )
            {
                out.write( escape( entry.getKey().toString() ) );
                out.write( " = " );
                out.write( escape( entry.getValue().toString() ) );
                out.write( linesep );
            }
        }
    }
    
    /**
     * Escapes ':', space, backslash, '=', '#' and line breaks, so "a b" becomes "a\ b" and a
     * line break becomes "\n".
     */
    private static String escape( final String str )
    {
        final StringBuilder buf = new StringBuilder();
        final int n = str.length();
        
        for( int i = 0; i < n; i++ )
        {
            final char ch = str.charAt( i );
            
            if( ch == ':' )
            {
                buf.append( "\\:" );
            }
            else if( ch == ' ' )
            {
                // Escaping spaces keeps leading or trailing ones from being removed by trim on the
                // next read.
                buf.append( "\\ " );
            }
            else if( ch == '\\' )
            {
                buf.append( "\\\\" );
            }
            else if( ch == '=' || ch == '#' )
            {
                buf.append( '\\' ).append( ch );
            }
            else if( ch == '\n' )
            {
                buf.append( "\\n" );
            }
            else if( ch == '\r' )
            {
                buf.append( "\\r" );
            }
            else
            {
                buf.append( ch );
            }
        }
        
        return buf.toString();
    }
    
    /**
     * Trims like String.trim, but keeps a last space that a backslash escapes ("x\ " stays "x\ ").
     */
    private static String trim( final StringBuilder buf )
    {
        final String str = buf.toString();
        final String trimmed = str.trim();
        // For an empty result indexOf gives 0 and slashes stays 0, so an all-blank buffer becomes
        // the empty string.
        final int end = str.indexOf( trimmed ) + trimmed.length();
        int slashes = 0;
        
        while( slashes < trimmed.length() && trimmed.charAt( trimmed.length() - 1 - slashes ) == '\\' )
        {
            slashes++;
        }
        
        // An odd count means the last backslash escapes the character String.trim cut off after
        // it: for x, one backslash and a space the space is kept, but with two backslashes the
        // pair is one escaped backslash and the space is dropped.
        return slashes % 2 == 1 && end < str.length() ? trimmed + str.charAt( end ) : trimmed;
    }
    
    private static String unescape( final String str )
    {
        final StringBuilder buf = new StringBuilder();
        final int n = str.length();
        
        for( int i = 0; i < n; i++ )
        {
            char ch = str.charAt( i );
            
            // \r, \n and \t become control characters, any other escaped character stands for
            // itself (so backslash-space gives a space), and a lone backslash at the very end is
            // kept.
            if( ch == '\\' && i + 1 < n )
            {
                ch = str.charAt( ++i );
                
                if( ch == 'r' )
                {
                    ch = '\r';
                }
                else if( ch == 'n' )
                {
                    ch = '\n';
                }
                else if( ch == 't' )
                {
                    ch = '\t';
                }
            }
            
            buf.append( ch );
        }
        
        return buf.toString();
    }
}
