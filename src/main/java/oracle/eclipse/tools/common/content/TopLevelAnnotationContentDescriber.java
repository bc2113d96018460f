package oracle.eclipse.tools.common.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.ITextContentDescriber;

/**
 * A Eclipse content type describer that performs a top-level annotation lexical scan to help
 * in the determination of a content type.  The describer is configured by passing the
 * following parameters:
 * <ul>
 * <li><code>storeElementValuePairs</code> - Whether to store the element value pairs
 *     of an annotation in the content description; the default is false.</li>
 * <li><code>annotationRegExp</code> - The regular expression to match in annotations found
 *     in identifying if the candidate content type should be assigned to the file
 *     being described.  There is no default.</li>
 * <li><code>storeAnnotation</code> - Whether to store the fully-qualified name of an annotation matching
 *     the <code>annotationRegExp</code> found in the candidate content type.</li>
 * </ul>
 * This describer is used in the <code>org.eclipse.core.runtime.content</code> as follows:
 * <pre>
 * &lt;extension point="org.eclipse.core.runtime.contentTypes"&gt;
 *     &lt;content-type
 *         id="example.sample.TestType1"
 *         name="Test Type"
 *         base-type="org.eclipse.core.runtime.xml"
 *         priority="high"&gt;
 *         &lt;describer 
 *             class="oracle.eclipse.tools.common.content.TopLevelAnnotationContentDescriber"&gt;
 *             &lt;parameter
 *                 name="storeElementValuePairs"
 *                 value="true"&gt;
 *             &lt;/parameter&gt;
 *             &lt;parameter
 *                 name="annotationRegExp"
 *                 value="^(javax\.annotation\.)?Managed(Bean)?$"&gt;
 *             &lt;/parameter&gt;
 *             &lt;parameter
 *                 name="storeAnnotation"
 *                 value="true"&gt;
 *             &lt;/parameter&gt;
 *         &lt;/describer&gt;
 *     &lt;/content-type&gt;
 * &lt;/extension&gt;
 * </pre>
 *
 * @see org.eclipse.core.runtime.content.IContentType
 * @see org.eclipse.core.runtime.content.ITextContentDescriber
 * @see org.eclipse.core.runtime.QualifiedName
 * @see org.eclipse.core.runtime.content.IContentDescription
 */
public class TopLevelAnnotationContentDescriber implements ITextContentDescriber, IExecutableExtension {
    /** Parameter ID for the annotation regular expression. */
    public static final String ANNOTATION_REGEXP = "annotationRegExp"; //$NON-NLS-1$
    
    /** Parameter ID for whether the annotation should be stored as a property. */
    public static final String STORE_ANNOTATION = "storeAnnotation"; //$NON-NLS-1$
    
    /** Qualified name for the fully-qualified annotation name. */
    public static final QualifiedName ANNOTATION_TYPE_PROPERTY = new QualifiedName("oracle.eclipse.tools.common.content", "annotationType"); //$NON-NLS-1$ //$NON-NLS-2$
    
    /** Parameter ID for whether the element value pairs should be stored as a property. */
    public static final String STORE_ELEMENT_VALUE_PAIRS = "storeElementValuePairs"; //$NON-NLS-1$
    
    /** Qualified name for element value pairs. */
    public static final QualifiedName ELEMENT_VALUE_PAIRS_PROPERTY = new QualifiedName("oracle.eclipse.tools.common.content","elementValuePairs"); //$NON-NLS-1$ //$NON-NLS-2$
    
    /** The content type specification. */
    private AnnotationContentTypeSpec spec;
    
    /**
     * Sets the initialization data for this describer.
     *
     * @param config The configuration element
     * @param propertyName The property name
     * @param data The initialization data
     *
     * @exception CoreException 
     * @see org.eclipse.core.runtime.IExecutableExtension
     * @see org.eclipse.core.runtime.IConfigurationElement
     */
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
        // Expect data to be a hashtable of store annotation, store element value pairs, and annotation regexp properties -
        boolean storeElementValuePairs = false;
        boolean storeAnnotationType = false;
        String annotationRegexp = null;
        // Any data that is not a Hashtable, including null, leaves spec null. Both describe
        // methods then answer INVALID without consulting the lexer.
        if (data != null && data instanceof Hashtable) {
            @SuppressWarnings("unchecked")
			Hashtable<String, String> params = (Hashtable<String, String>) data;
            // Boolean.parseBoolean returns false for a missing parameter, so both store flags
            // default to false. Only "true", in any letter case, turns a flag on.
            if (Boolean.parseBoolean(params.get(STORE_ELEMENT_VALUE_PAIRS))) {
                storeElementValuePairs = true;
            }
            annotationRegexp = params.get(ANNOTATION_REGEXP);
            if (Boolean.parseBoolean(params.get(STORE_ANNOTATION))) {
                storeAnnotationType = true;
            }
            
            // The ID is the namespace and the id attribute joined by a dot. The same string keys
            // the spec in the lexer and is passed back on every describe call, so the two always
            // agree.
            spec = new AnnotationContentTypeSpec(
                config.getNamespace() + "." + config.getAttribute("id"), //$NON-NLS-1$ //$NON-NLS-2$
                annotationRegexp, storeAnnotationType, storeElementValuePairs);
            // All describers share one lexer, so a file is scanned once per reader or stream and
            // the result serves every registered content type. Registering a spec also forces the
            // next describe to rescan.
            TopLevelAnnotationLexer.globalLexer.addAnnotationContentTypeSpec(spec);
        }       
    }

    /**
     * Determines whether the given reader contains a matching candidate content type.
     *
     * @param reader The reader to check the contents of 
     * @param description The content type description (may be null)
     *
     * @return VALID if matched, or INVALID if no match could be made
     *
     * @exception IOException         
     * @see org.eclipse.core.runtime.content.IContentDescriber
     * @see org.eclipse.core.runtime.content.IContentType
     */
    public int describe(Reader reader, IContentDescription description) throws IOException {
        // Without a spec there is nothing to match.
        if (spec == null) return INVALID;
        // The same Reader object is passed through unchanged. The lexer skips rescanning when it
        // sees that object again, so one reader must not be reused for different contents.
        return TopLevelAnnotationLexer.globalLexer.describe(reader, spec.getContentTypeId(), description);
    }

    /**
     * Determines whether the given input stream contains a matching candidate content type.
     *
     * @param is The input stream
     * @param description The content type description (may be null)
     *
     * @return VALID if matched, or INVALID if no match could be made
     *
     * @exception IOException         
     * @see org.eclipse.core.runtime.content.IContentDescriber
     * @see org.eclipse.core.runtime.content.IContentType
     */
    public int describe(InputStream is, IContentDescription description) throws IOException {
        if (spec == null) return INVALID;
        // The lexer decodes the stream itself, and it caches by stream identity in the same way as
        // for readers.
        return TopLevelAnnotationLexer.globalLexer.describe(is, spec.getContentTypeId(), description);
    }

    /**
     * Gets a list of supported options.
     *
     * @return An empty QualifiedName array
     *
     * @see org.eclipse.core.runtime.content.IContentDescriber
     * @see org.eclipse.core.runtime.content.IContentType
     */
    public QualifiedName[] getSupportedOptions() {
        // No describer options are declared. Properties are still set on the description when the
        // spec asks for them.
        return new QualifiedName[0];
    }
}
