package oracle.eclipse.tools.common.content;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Defines a specification for a content type to match while lexing the top-level annotation.  The
 * specification indicates the <code>contentTypeId</code> as well as a regular expression to apply
 * while lexing an annotation to determine if a content type should be associated.  The specification
 * also indicates, if the annotation matches the regular expression, whether the annotation should
 * be stored as a persistent property in the corresponding {@link org.eclipse.core.runtime.content.IContentDescription}.
 * <p>
 * A boolean to indicate whether the element value pairs, if they exist, should be similarly stored
 * is also supported.
 *
 * @see org.eclipse.core.runtime.content.IContentDescription
 * @see org.eclipse.core.runtime.content.ITextContentDescriber
 */
public final class AnnotationContentTypeSpec {
    /** The content type identifier. */
    private final String _contentTypeId;
    
    /** The qualified name of the content type corresponding to the content type ID. */
    private final QualifiedName _qualifiedName;
    
    /** The annotation regular expression. */
    private final String _annotationRegExp;
    
    /** A pattern used to match the annotation regular expression. */
    private final Pattern _annotationPattern;
    
    /** Whether the annotation should be stored as a content property. */
    private final boolean _storeAnnotation;
    
    /** Whether the element value pairs should be stored as a content property. */
    private final boolean _storeElementValuePairs;
    
    /**
     * Constructor.
     *
     * @param contentTypeId The content type ID
     * @param annotationRegExp A regular expression to match to determine if the content type should be associated
     * @param storeAnnotation Indication whether the annotation should be stored as a property in the content description
     * @param storeElementValuePairs Indication whether the element value pairs, if any, should be stored as a property in the content description
     */
    protected AnnotationContentTypeSpec(String contentTypeId, String annotationRegExp, boolean storeAnnotation, boolean storeElementValuePairs) {
        // These asserts are checked only when the JVM runs with assertions enabled.
        assert (contentTypeId != null) : "contentTypeID cannot be null";
        assert (annotationRegExp != null) : "annotationRegExp cannot be null";
        this._contentTypeId = contentTypeId;
        // The whole ID forms the local name, and the qualifier is left null.
        this._qualifiedName = new QualifiedName(null, contentTypeId);
        this._annotationRegExp = annotationRegExp;
        // Compiled once here, so a malformed expression fails at construction with a
        // PatternSyntaxException rather than during a scan.
        this._annotationPattern = Pattern.compile(annotationRegExp);
        this._storeAnnotation = storeAnnotation;
        this._storeElementValuePairs = storeElementValuePairs;
    }

    /**
     * Access to the content type ID.
     *
     * @return The content type ID  (will not be null)
     */
    protected String getContentTypeId() {
        // The lexer also stores this spec under this ID, so a second spec with the same ID
        // replaces this one.
        return _contentTypeId;
    }
    
    /**
     * Access to the qualified name constructed from the content type ID.
     *
     * @return The qualified name (will not be null)
     */
    protected QualifiedName getQualifiedName() {
        return _qualifiedName;
    }
    
    /**
     * Access to the annotation regular expression.
     * 
     * @return The annotation regular expression (will not be null)
     */
    protected String getAnnotationRegExp() {
        return _annotationRegExp;
    }

    /**
     * Access to the compiled annotation regular expression.
     *
     * @return The annotation pattern (will not be null)
     */
    protected Pattern getAnnotationPattern() {
        // The lexer applies this with find(). An unanchored expression therefore matches any
        // fully-qualified name that merely contains it, so use ^ and $ for an exact name.
        return _annotationPattern;
    }

    /**
     * Indication whether an annotation should be stored as a property in the content description.
     *
     * @return <code>true</code> if it should
     */
    protected boolean storeAnnotation() {
        // When true, the lexer records the qualified name it matched, and the describer copies it
        // into ANNOTATION_TYPE_PROPERTY.
        return _storeAnnotation;
    }
    
    /**
     * Indication whether the element value pairs for an annotation should be stored as a property
     * in the content description.
     * 
     * @return <code>true</code> if they should 
     */
    protected boolean storeElementValuePairs() {
        // Takes effect only when the matched annotation had a parenthesized block; otherwise no
        // pairs exist to store.
        return _storeElementValuePairs;
    }
    
    /**
     * Provides a string representation of this annotation specification.
     *
     * @return The annotation specification in string form
     */
    @Override
    public String toString() {
        // Produces multi-line text with each setting on its own tab-indented line.
        StringBuilder buff = new StringBuilder();
        buff.append("Specification for content type ID: " + _contentTypeId);
        buff.append("\n\tAnnotation regexp: " + _annotationRegExp);
        buff.append("\n\tStore annotation: " + _storeAnnotation);
        buff.append("\n\tStore element value pairs: " + _storeElementValuePairs);
        return buff.toString();
    }
}
