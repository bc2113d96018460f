package oracle.eclipse.tools.common.util.classloader;

/** What the classes in the test jars implement, so tests can call them across loaders. */
public interface Greeter
{
    String greet();
}
