package oracle.eclipse.tools.common.util;

/**
 * Static helpers for strings: emptiness, simple names of qualified names and the case of a first
 * letter.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * Returns true for null and for "".
     */
    public static boolean isEmpty( String str )
    {
        return str == null || str.length() == 0;
    }

    /**
     * Returns the text after the last '.', so "java.util.List" gives "List"; a name without a dot
     * comes back as given.
     */
    public static String stripPackage( String qualifiedName )
    {
        return qualifiedName.substring( qualifiedName.lastIndexOf( '.' ) + 1 );
    }

    /**
     * "name" gives "Name"; null and "" come back as given.
     */
    public static String capitalizeFirstLetter( String str )
    {
        if( isEmpty( str ) )
        {
            return str;
        }

        return Character.toUpperCase( str.charAt( 0 ) ) + str.substring( 1 );
    }

    /**
     * "Name" gives "name"; null and "" come back as given.
     */
    public static String lowerCaseFirstLetter( String str )
    {
        if( isEmpty( str ) )
        {
            return str;
        }

        return Character.toLowerCase( str.charAt( 0 ) ) + str.substring( 1 );
    }
}
