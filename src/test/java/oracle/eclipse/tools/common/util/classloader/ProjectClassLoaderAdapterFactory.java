package oracle.eclipse.tools.common.util.classloader;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The calling plug-in's factory (registered in fragment.xml): a project adapts to a class loader
 * over its classpath jars and to a Greeter found in them, until ProjectInfo sees the jars change.
 */
public class ProjectClassLoaderAdapterFactory extends AbstractClassLoaderAdapterFactory
{
    private final Map<String, ProjectInfo> infos = new HashMap<>();
    private final Map<String, Set<File>> jars = new HashMap<>();

    @Override
    protected Key getCacheKey(Object adaptableObject, Class adapterType)
    {
        IProject project = (IProject) adaptableObject;
        try
        {
            ProjectInfo info = new ProjectInfo(JavaCore.create(project), getClass().getClassLoader());
            jars.put(project.getName(), info.getJarFiles());
            boolean changed = !info.equals(infos.put(project.getName() + "/" + adapterType.getName(), info));
            return new Key(adapterType, changed, adaptableObject);
        }
        catch (JavaModelException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected URL[] getClasspathURLsForAdapter(Object adaptableObject)
    {
        return jars.get(((IProject) adaptableObject).getName()).stream().map(this::fileToURL).toArray(URL[]::new);
    }

    @Override
    protected ClassLoader getClassLoaderFor(Object adaptableObject)
    {
        return getClass().getClassLoader();
    }

    @Override
    protected String getImplementationType(String adapterTypeName)
    {
        return Greeter.class.getName().equals(adapterTypeName) ? "fixture.Hello" : null;
    }
}
