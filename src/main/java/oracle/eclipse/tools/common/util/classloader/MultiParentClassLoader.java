package oracle.eclipse.tools.common.util.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * This class creates a classloader from several parent classloaders,
 * which are searched in order.
 */
public final class MultiParentClassLoader extends ClassLoader {

    /**
     * Parents in search order; the first one is also getParent().
     */
    private final List<ClassLoader> _parents;
    /**
     * @param parents - the first parent in the arg list is passed to
     *  the super constructor. So be mindful which one of your parents
     *  is above the other in order precedence.
     */
    public MultiParentClassLoader(
        ClassLoader ... parents) {
        // An empty array throws here. Null entries are kept and skipped by every lookup.
        super(parents[0]);
        _parents = new ArrayList<ClassLoader>(parents.length);
        for (int i = 0; i < parents.length; ++i) {
            _parents.add(parents[i]);
        }
    }

    /**
     * A call with exactly one loader binds to this constructor. A null parent is not stored, so
     * every lookup then fails.
     */
    public MultiParentClassLoader(
        ClassLoader parent) {
        super(parent);
        _parents = new ArrayList<ClassLoader>();
        if (parent != null) {
            _parents.add(parent);
        }
    }

    /**
     * Returns a copy, so callers cannot change the search list.
     */
    public ClassLoader[] getAllParents() {
        return _parents.toArray(new ClassLoader[_parents.size()]);
    }

    /**
     * Returns the first parent's hit.
     */
    @Override
    public URL findResource(String name) {
        for(ClassLoader p : _parents){
            URL resource = (p != null) ? p.getResource(name) : null;
            if(resource != null){
                return resource;
            }
        }
        return null;
    }

    /**
     * Concatenates every parent's results in parent order without removing duplicates.
     */
    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        List<URL> resources = new ArrayList<URL>();
         for(ClassLoader p : _parents){
            Enumeration<URL> rsrcs = (p != null) ? p.getResources(name) : Collections.<URL>emptyEnumeration();
            while(rsrcs.hasMoreElements()){
                resources.add(rsrcs.nextElement());
            }
        }
        return Collections.enumeration(resources);
    }

    /**
     * Loads the class from the first non-null parent that can load it.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve)
                                            throws ClassNotFoundException {
	    // First, check if the class has already been loaded
	    Class<?> c = findLoadedClass(name);
        if (c == null) {
            for (ClassLoader p : _parents) {
                try {
                    if (p != null) {
                        c = p.loadClass(name);
                        break;
                    }
                } catch (ClassNotFoundException e) {
                }
            }
        }
        if (c == null) {
            throw new ClassNotFoundException(name);
        }
        if (resolve) {
    	    resolveClass(c);
        }
        return c;
    }

    /**
     * URLClassLoader parents are listed by the file part of each URL; other parents use their own
     * toString, and a null parent prints as "null". A blank line separates parents.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\n");
        for (ClassLoader cl : getAllParents()) {
            if (cl instanceof URLClassLoader) {
                URLClassLoader rcl = (URLClassLoader)cl;
                URL[] urls = rcl.getURLs();
                for (URL url : urls){
                    sb.append(url.getFile());
                    sb.append("\n");
                }
            } else {
                sb.append(cl);
                sb.append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

}
