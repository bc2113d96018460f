package oracle.eclipse.tools.common.content;

/**
 * Encapsulates annotation details found by the top-level annotation lexer for content type matching. 
 * 
 *
 * @see org.eclipse.core.runtime.content.IContentType
 * @see org.eclipse.core.runtime.content.ITextContentDescriber
 */
public final class AnnotationContentTypeDescription {
    /** The fully-qualified annotation. */
    private String _annotation = null;
    
    /** The element value pairs. */
    private char[] _elementValuePairs = null;
    
    /**
     * Constructor.
     */
    protected AnnotationContentTypeDescription() {
    }
    
    /**
     * Access to the fully-qualified annotation type.
     * 
     * @return The fully-qualified annotation type (may be null)
     */
    protected String getAnnotation() {
        // Stays null unless the lexer matched a spec whose storeAnnotation flag is true; the
        // describer reads it only under that same flag.
        return _annotation;
    }
    
    /**
     * Sets the fully-qualified annotation type.
     * 
     * @param annotation The fully-qualified annotation type
     */
    protected void setAnnotation(String annotation) {
        assert (annotation != null) : "Annotation type cannot be null";
        this._annotation = annotation;
    }
    
    /**
     * Access to the element value pairs.
     * 
     * @return The element value pairs (maybe null)
     */
    protected char[] getElementValuePairs() {
        // Stays null when the spec does not store pairs or the annotation had no parenthesized
        // block, so callers must check for null before use.
        return _elementValuePairs;
    }
    
    /**
     * Sets the element value pairs.
     * 
     * @param elementValuePairs The element value pairs
     */
    protected void setElementValuePairs(char[] elementValuePairs) {
        assert (elementValuePairs != null) : "Element value pairs cannot be null";
        this._elementValuePairs = elementValuePairs;
    }
}
