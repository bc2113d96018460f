/*
 * Annotation processor factory that declares no options and no annotation types, so JDT APT can
 * list the plug-in as a factory source while it never processes anything.
 */
package oracle.eclipse.tools.common.util.jdt;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

/** Makes the plug-in (through its test fragment) an annotation processor plug-in for JDT APT. */
public class NoAnnotationProcessorFactory implements AnnotationProcessorFactory
{
    public Collection<String> supportedOptions()
    {
        return Collections.emptyList();
    }

    public Collection<String> supportedAnnotationTypes()
    {
        return Collections.emptyList();
    }

    /**
     * Returns null for every set of declarations, since no annotation type is claimed.
     */
    public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env)
    {
        return null;
    }
}
