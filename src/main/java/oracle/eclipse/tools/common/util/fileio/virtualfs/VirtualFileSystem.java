package oracle.eclipse.tools.common.util.fileio.virtualfs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public final class VirtualFileSystem
{
    /**
    Pattern segment used by search() and unlink().
    The pattern matches only the names of direct children of the parent path.
    Pattern: '/a/*' matches '/a/b' but neither '/a' nor '/a/b/c'.
    */
    public static final String PAT_DIRECT_DESC = "*"; //$NON-NLS-1$

    /**
    Pattern segment used by search() and unlink().
    The pattern matches the names of direct children of the parent path and of the parent path itself.
    Pattern: '/a/.*' matches '/a' and '/a/b' but not '/a/b/c'.
    */
    public static final String PAT_DIRECT_DESC_OR_SELF = ".*"; //$NON-NLS-1$

    /**
    Pattern segment used by search() and unlink().
    The pattern matches the names of all descendents of the parent path.
    Pattern: '/a/**' matches '/a/b' and '/a/b/c' but not '/a'.
    */
    public static final String PAT_ALL_DESC = "**"; //$NON-NLS-1$

    /**
    Pattern segment used by search() and unlink().
    The pattern matches the names of all descendents of the parent path and of the parent path itself.
    Pattern: '/a/.**' matches '/a', '/a/b' and '/a/b/c'.
    */
    public static final String PAT_ALL_DESC_OR_SELF = ".**"; //$NON-NLS-1$

    /**
     * Path segments are compared ignoring case only when this is true, in both match() and
     * resolve().
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Win"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$

    private final ArrayList<Link> links = new ArrayList<Link>();

    public static final class Link
    {
        private String source;
        private String target;

        private Link(String source, String target)
        {
            if (!new File(source).isAbsolute())
            {
                throw new IllegalArgumentException("Source should be absolute."); //$NON-NLS-1$
            }
            this.source = normalize(source);


            // One leading '/' is dropped so targets count as relative to the virtual root. "/"
            // becomes "", which splits into no segments and so prefixes every path in resolve().
            String t = target;
            if (t.startsWith("/")) //$NON-NLS-1$
            {
                t = t.length() == 1 ? "" : t.substring(1); //$NON-NLS-1$
            }
            // Anything still absolute, such as a drive-letter path on Windows, is rejected.
            if (new File(t).isAbsolute())
            {
                throw new IllegalArgumentException("Target should be relative."); //$NON-NLS-1$
            }
            this.target = normalize(t);
        }

        @Override
        public boolean equals(Object obj)
        {
            // Compares File objects, whose equality follows the platform's case rules. hashCode
            // uses the same File values, so the two stay consistent.
            if (obj instanceof Link)
            {
                Link link = (Link)obj;
                if (this.getSourceFile().equals(link.getSourceFile()) &&
                    this.getTargetFile().equals(link.getTargetFile()))
                {
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return getSourceFile().hashCode() ^ getTargetFile().hashCode();
        }

        public String getSourcePath()
        {
            return source;
        }

        public File getSourceFile()
        {
            return new File(source);
        }

        public String getTargetPath()
        {
            return target;
        }

        public File getTargetFile()
        {
            return new File(target);
        }

        @Override
        public String toString()
        {
            return this.toString(new StringBuilder()).toString();
        }

        private StringBuilder toString(StringBuilder buf)
        {
            buf.append(source);
            buf.append(" = "); //$NON-NLS-1$
            buf.append(target);
            return buf;
        }
    }

    public void link(String source, String target) throws ConflictingPathsException
    {
        Link link = new Link(source, target);
        // An identical link is stored only once.
        if (!links.contains(link))
        {
            links.add(link);
        }
    }

    /**
     * Matching links are collected by search() first and removed afterwards, so the list is never
     * modified while it is being iterated.
     */
    public void unlink(String sourcePattern, String targetPattern)
    {
        Link[] res = this.search(sourcePattern, targetPattern);
        for (int i = 0; i < res.length; i++)
        {
            links.remove(res[i]);
        }
    }

    public Link[] search(String sourcePattern, String targetPattern)
    {
        ArrayList<Link> res = new ArrayList<Link>();
        String[] splitSourcePattern = split(sourcePattern);
        String[] splitTargetPattern = split(targetPattern);
        for (Link link : links)
        {
            String[] splitSource = split(link.getSourcePath());
            String[] splitTarget = split(link.getTargetPath());

            if (match(splitSource, splitSourcePattern) && match(splitTarget, splitTargetPattern))
            {
                res.add(link);
            }
        }
        return res.toArray(new Link[res.size()]);
    }

    /**
     * Segments are compared literally up to the first mismatch, and only then is the pattern
     * segment checked for a wildcard. "**" and ".**" accept whatever remains, while "*" and ".*"
     * need the mismatch to be on the last path segment. A null pattern matches any path.
     */
    private static boolean match(String[] path, String[] pattern)
    {
        if (pattern == null)
        {
            return true;
        }

        boolean isLast;
        int i;
        for (i = 0; i < path.length && i < pattern.length; i++)
        {
            String x = path[i];
            String y = pattern[i];
            if (IS_WINDOWS && !x.equalsIgnoreCase(y) ||
                !IS_WINDOWS && !x.equals(y))
            {
                isLast = i + 1 == path.length;
                if (!(y.equals(PAT_ALL_DESC) ||
                      y.equals(PAT_ALL_DESC_OR_SELF) ||
                      (y.equals(PAT_DIRECT_DESC) && isLast) ||
                      (y.equals(PAT_DIRECT_DESC_OR_SELF) && isLast)))
                {
                    return false;
                }
                return true;
            }
        }
        if (i < path.length) // If pattern is shorter than path.
        {
            return false;
        }
        // Path [a] against pattern [a, .*] arrives here with i = 1. Only a final ".*" or ".**"
        // lets the parent itself match.
        if (i < pattern.length) // If path is shorter than pattern.
        {
            String y = pattern[i];
            isLast = i + 1 == pattern.length;
            if (isLast && (y.equals(PAT_DIRECT_DESC_OR_SELF) ||
                           y.equals(PAT_ALL_DESC_OR_SELF)))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Merges the children of every directory that dir resolves to. The HashSet removes names found
     * under more than one source, and result order is unspecified.
     */
    public String[] list(String dir)
    {
        HashSet<String> res = new HashSet<String>();

        String normalized = normalize(dir);

        for (File f : this.resolve(dir))
        {
            if (!f.isDirectory())
            {
                throw new IllegalArgumentException("not a directory"); //$NON-NLS-1$
            }
            String[] children = f.list();
            for (int j = 0; j < children.length; j++)
            {
                // Children are returned as virtual paths under dir, not as source paths. For dir
                // "/", normalized is "", giving "/name".
                res.add(normalized + "/" + children[j]); //$NON-NLS-1$
            }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Each link whose target is a segment prefix of path maps the rest of path onto its source.
     * For example, link "/srv/web" = "app" resolves "/app/css/x.css" to "/srv/web/css/x.css".
     * Several links can contribute, in insertion order, and files that do not exist are dropped.
     */
    public File[] resolve(String path)
    {
        String[] splitPath = split(path);


        ArrayList<File> res = new ArrayList<File>();

        int j;
        for (Link link : links)
        {
            String[] splitTarget = split(link.getTargetPath());

            for (j = 0; j < splitPath.length && j < splitTarget.length; j++)
            {
                String x = splitPath[j];
                String y = splitTarget[j];
                if (IS_WINDOWS && !x.equalsIgnoreCase(y) ||
                    !IS_WINDOWS && !x.equals(y))
                {
                    break;
                }
            }

            // If linked target matches path segments from index 0 to index j - 1.
            if (j == splitTarget.length)
            {
                // If the path and the linked target match in length.
                if (j == splitPath.length)
                {
                    res.add(new File(link.getSourcePath()));
                }
                else // Otherwise, the path is a descendent of the linked target.
                {
                    String p = link.getSourcePath() + "/" + merge(splitPath, j, splitPath.length - j); //$NON-NLS-1$
                    res.add(new File(p));
                }
            }
        }
        // Discard non-existent source.
        for (Iterator<File> itr = res.iterator(); itr.hasNext(); )
        {
            if (!itr.next().exists())
            {
                itr.remove();
            }
        }
        return res.toArray(new File[res.size()]);
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        for (Link link : links)
        {
            link.toString(buf);
            buf.append(LINE_SEPARATOR);
        }
        return buf.toString();
    }

    // Don't rely on this method to resolve relative paths with ".." or "."
    // in them.
    private static String[] split(String str)
    {
        // A null is passed through, and match() reads a null pattern as matching everything.
        if (str == null)
        {
            return null;
        }

        // Both '/' and '\' separate segments and empty tokens are dropped, so "/a//b/" gives [a,
        // b].
        StringTokenizer tokens = new StringTokenizer(str, "/\\"); //$NON-NLS-1$
        String[] res = new String[tokens.countTokens()];
        for (int i = 0; i < res.length; i++)
        {
            res[i] = tokens.nextToken();
        }
        return res;
    }

    /**
     * A count of 0 yields "".
     */
    private static String merge(String[] strs, int start, int count)
    {
        StringBuilder buf = new StringBuilder();
        for (int i = start, n = start + count; i < n; i++)
        {
            if (i != start)
            {
                buf.append('/');
            }
            buf.append(strs[i]);
        }
        return buf.toString();
    }

    /**
     * Absolute paths are canonicalized, which resolves "." and ".."; an IOException is rethrown
     * unchecked. Separators become '/' and one trailing '/' is removed.
     */
    private static String normalize(String path)
    {
        File f = new File(path);
        if (f.isAbsolute())
        {
            try
            {
                path = f.getCanonicalPath();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
        path = path.replace(File.separatorChar, '/');
        if (path.endsWith("/")) //$NON-NLS-1$
        {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }
}
