package oracle.eclipse.tools.common.content;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.eclipse.tools.common.CommonToolsPlugin;
import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.jdt.core.compiler.IScanner;
import org.eclipse.jdt.core.compiler.ITerminalSymbols;
import org.eclipse.jdt.core.compiler.InvalidInputException;

/**
 * A simple lexer used to scan the top-level class or interface of a source file and provides the the name of any annotations 
 * found in a content description, and possibly the annotation's element value pairs.
 *
 * @see org.eclipse.core.runtime.content.ITextContentDescriber
 */
public final class TopLevelAnnotationLexer {
    /** The global lexer instance. */
    public static final TopLevelAnnotationLexer globalLexer = new TopLevelAnnotationLexer();
    
    /** A map of content type IDs to content type specifications. */
    private final Map<String, AnnotationContentTypeSpec> contentTypeSpecs = new HashMap<String, AnnotationContentTypeSpec>();
    
    /** A map of content type IDs to their persistent annotation descriptors. */
    private final Map<String, AnnotationContentTypeDescription> contentTypeDesc = new HashMap<String, AnnotationContentTypeDescription>();
    
    /** A cached stream used to scan the file. */
    private InputStream cachedStream;
    
    /** A cached reader used to scan the file. */
    private Reader cachedReader;
    
    /** A pattern used to match the beginning of a top-level class or interface. */
    private final Pattern topLevelDeclPattern = Pattern.compile("(?:\\A| )(?:class |[^@ ] *interface )");
    
    /** A pattern used to identify lines that may be ignored during the file scan. */
    private final Pattern ignoreLinePattern = Pattern.compile("\\A\\*|\\A/\\*|\\A//|\\Apackage |\\Aimport ");
    
    /** A JDT scanner used to do the lexical analysis. */
    private final IScanner scanner = ToolFactory.createScanner(false, false, false, "1.5"); //$NON-NLS-1$
    
    /** A map of class names to package names. */
    private final Map<CharBuffer, char[]> nameToPackage = new HashMap<CharBuffer, char[]>();
    
    /** A list of wild card packages. */
    private final List<char[]> wildCardPackages = new ArrayList<char[]>();
    
    /** A package declaration. */
    private StringBuilder packageDecl;
    
    /** A map of annotation names to their element value pairs. */
    private final Map<CharBuffer, char[]> annotationToElementValuePairs = new HashMap<CharBuffer, char[]>();
    
    /** Large block allocation size. */
    protected static final int BLOCK_SIZE = 1024;

    /**
     * Adds a content type specification to the scanner.  The specification will be used on the next describe method
     * invocation.
     *
     * @param spec The new annotation content specification
     */
    protected synchronized void addAnnotationContentTypeSpec(AnnotationContentTypeSpec spec) {
        assert (spec != null) : "AnnotationContentTypeSpec cannot be null";
        // Keyed by content type ID, so re-registering an ID replaces its spec.
        contentTypeSpecs.put(spec.getContentTypeId(), spec);
        // Since a new spec was added, we want to force a rescan -
        cachedStream = null;
        cachedReader = null;
    }
    
    /**
     * Describes the specified content type ID against the given contents, rescanning them if they differ from the cached ones.
     *
     * @param contents The source contents to scan
     * @param contentTypeId The content type ID to match
     * @param description An optional content description.  If non-null, it will be populated with the supported properties
     *
     * @return IContentDescriber.VALID if the content type ID matched, IContentDescriber.INVALID otherwise,
     * possibly populating the content description.
     *
     * @exception IOException
     * @see org.eclipse.core.runtime.content.ITextContentDescriber
     * @see org.eclipse.core.runtime.content.IContentDescription
     */
    protected synchronized int describe(Reader contents, String contentTypeId, IContentDescription description) throws IOException {
        // With no specs registered nothing could match, so the reader is left unread.
        if (contentTypeSpecs.isEmpty()) return IContentDescriber.INVALID;
        
        boolean parseReader = false;
        // Rescan when the last call used a stream or a different Reader object. Identity, not
        // content, decides this. Every describer for one file passes the same reader, so the file
        // is lexed once and each content type ID is answered from the stored results.
        if ((cachedStream != null) || (cachedReader != contents)) {
            parseReader = true;
            cachedReader = contents;
            cachedStream = null;
        }
        
        // describeInternal clears contentTypeDesc before scanning, so results never carry over
        // from earlier contents.
        if (parseReader) describeInternal(contents);
        
        return describeContentType(contentTypeId, description);
    }
    
    /**
     * Describes the specified content type ID against the given contents, rescanning them if they differ from the cached ones.
     *
     * @param contents The source contents to scan
     * @param contentTypeId The content type ID to match
     * @param description An optional content description.  If non-null, it will be populated with the supported properties
     *
     * @return IContentDescriber.VALID if the content type ID matched, IContentDescriber.INVALID otherwise,
     * possibly populating the supplied content description.
     *
     * @exception IOException
     * @see org.eclipse.core.runtime.content.ITextContentDescriber
     * @see org.eclipse.core.runtime.content.IContentDescription
     */
    protected synchronized int describe(InputStream contents, String contentTypeId, IContentDescription description) throws IOException {
        if (contentTypeSpecs.isEmpty()) return IContentDescriber.INVALID;
        
        boolean parseStream = false;
        // This mirrors the reader case: a previous reader or a different stream object forces a
        // rescan.
        if ((cachedReader != null) || (cachedStream != contents)) {
            parseStream = true;
            cachedStream = contents;
            cachedReader = null;
        }
        
        if (parseStream) {
            // Bytes are decoded with the workspace default encoding.
            String encoding = ResourcesPlugin.getEncoding();
            describeInternal(new InputStreamReader(contents, encoding));
        }
        
        return describeContentType(contentTypeId, description);
    }
    
    /**
     * Describes the content type corresponding to the specified content type ID, possibly populating an IContentDescription if
     * one was provided.
     *
     * @param contentTypeId The content type ID
     * @param description The content description (may be null)
     * 
     * @return IContentDescriber.VALID if the content type corresponding to the ID was found, IContentDescriber.INVALID otherwise.
     * 
     * @exception IOException
     */
    private int describeContentType(String contentTypeId, IContentDescription description) throws IOException {
        // Only specs whose pattern matched during the last scan have an entry here, so a missing
        // entry means INVALID.
        AnnotationContentTypeDescription annotationDesc = contentTypeDesc.get(contentTypeId);
        if (annotationDesc == null) return IContentDescriber.INVALID;
        AnnotationContentTypeSpec spec = contentTypeSpecs.get(contentTypeId);
        if (description != null) {
            // getAnnotation is non-null here, because the scan sets it under this same flag.
            if (spec.storeAnnotation()) {
                description.setProperty(TopLevelAnnotationContentDescriber.ANNOTATION_TYPE_PROPERTY, annotationDesc.getAnnotation());
            }
            
            char[] elementValuePairs = annotationDesc.getElementValuePairs();
            // Pairs are absent when the annotation had no parenthesized block, and then the
            // property is left unset.
            if (spec.storeElementValuePairs() && (elementValuePairs != null)) {
                description.setProperty(TopLevelAnnotationContentDescriber.ELEMENT_VALUE_PAIRS_PROPERTY, new String(elementValuePairs));
            }
        }
        
        return IContentDescriber.VALID;
    }
    
    /**
     * This method does the work of populating the description of the content type.
     *
     * @param contents The lines of text found when reading the content in
     *
     * @exception IOException
     */
    private void describeInternal(Reader contents) throws IOException {
        // One LineNumberReader serves both passes. readFully continues from where peek stopped and
        // prepends the peeked characters, so the second scan sees the whole file in order.
        LineNumberReader reader = new LineNumberReader(contents);
        char[] content = peek(reader);
        // The first pass lexes only the lines up to the first top-level declaration line.
        scanner.setSource(content);
        // Cleared before each pass so that state from the partial scan does not mix with the full
        // one.
        initDataStructures();
        
        // Attempt to find top-level annotations
        boolean hitTopLevel = false;
        try {
            hitTopLevel = findTopLevelAnnotationTypes();
        }
        catch (InvalidInputException iie) {
            // No specific action here since it will be followed by a fully read
            hitTopLevel = false;
        }
        catch (Exception e) {
            // Any other exception is worth logging since it represents an
            // inconsistency in the parsing algorithm
            LoggingService.logError(CommonToolsPlugin.getDefault(), 
                CommonToolsPlugin.getResourceString("error-finding-annotations"));
            // contentTypeDesc is already cleared at this point, so after a logged failure every
            // content type is INVALID for this content until a rescan.
            return;
        }
        
        // If we could not reach the top-level fields of the annotation,
        // reset the content with a fully-read stream and try the search
        // again.
        if (!hitTopLevel) {
            // Reached when the peeked text held no class, interface, enum or @interface keyword,
            // or when the scanner rejected it.
            content = readFully(reader, content);
            scanner.setSource(content);
            
            initDataStructures();
            
            // Search for top-level annotations -
            try {
                hitTopLevel = findTopLevelAnnotationTypes();
            }
            catch (InvalidInputException iie) {
                // No recovery possible for this particular one type at the moment
                return;
            }
            catch (Exception e) {
                LoggingService.logError(CommonToolsPlugin.getDefault(), 
                    CommonToolsPlugin.getResourceString("error-finding-annotations"));
                return;
            }
            // With no top-level keyword anywhere, nothing is recorded and every content type stays
            // INVALID.
            if (!hitTopLevel) return;
        }
        
        // Each annotation name may expand to several candidate qualified names, and a spec matches
        // if any one of them does.
        for (CharBuffer annotationType : annotationToElementValuePairs.keySet()) {
            List<CharSequence> fullyQualifiedAnnotationTypes = qualifyAnnotationType(annotationType);
            for (CharSequence fullyQualifiedAnnotationType : fullyQualifiedAnnotationTypes) {
                synchronized (contentTypeSpecs) {
                    for (AnnotationContentTypeSpec spec : contentTypeSpecs.values()) {
                        Matcher matcher = spec.getAnnotationPattern().matcher(fullyQualifiedAnnotationType);
                        // find() accepts a match anywhere in the name. A later match for the same
                        // spec replaces the earlier description, and the unspecified HashMap order
                        // decides which match comes last.
                        if (matcher.find()) {
                            AnnotationContentTypeDescription annotationDesc = new AnnotationContentTypeDescription();
                            contentTypeDesc.put(spec.getContentTypeId(), annotationDesc);
                            if (spec.storeAnnotation()) {
                                annotationDesc.setAnnotation(fullyQualifiedAnnotationType.toString());
                            }
                            char[] elementValuePairs = annotationToElementValuePairs.get(annotationType);
                            if (spec.storeElementValuePairs() && (elementValuePairs != null)) {
                                annotationDesc.setElementValuePairs(elementValuePairs);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Initializes various data structures used to track top-level annotations.
     */
    private void initDataStructures() {
        contentTypeDesc.clear();
        nameToPackage.clear();
        wildCardPackages.clear();
        annotationToElementValuePairs.clear();
        packageDecl = new StringBuilder();
    }
    
    /**
     * Qualifies the specified annotation type with a package derived from the current imports and package declaration (if any)
     *
     * @param annotationType The annotation type to qualify
     *
     * @return A list of fully-qualified potential annotation types
     */
    private List<CharSequence> qualifyAnnotationType(CharBuffer annotationType) {
        // array() returns the whole backing array. Every key is CharBuffer.wrap of a full array,
        // so this holds exactly the name.
        char[] annotationTypeChars = annotationType.array();
        int lastIndex = CharOperation.lastIndexOf('.', annotationTypeChars);
        List<CharSequence> qualifiedTypes = new ArrayList<CharSequence>();
        // For example, with import javax.annotation.Managed the name Managed yields
        // javax.annotation.Managed.
        if (lastIndex < 0) {
            // No package prefix - may be able to resolve if import identifies the class
            char[] pkg = nameToPackage.get(annotationType);
            if (pkg != null) {
                qualifiedTypes.add(getQualifiedType(annotationTypeChars, pkg));
            }
            else {
                // No identified package, just add based on import wildcards and package declaration
                addPackageAndWildCards(qualifiedTypes, annotationTypeChars);
            }
        }
        else {
            // Already qualified; anything at least 2 levels deep is assumed to be correct -
            qualifiedTypes.add(annotationType);
            int firstIndex = CharOperation.indexOf('.', annotationTypeChars);
            // With exactly one dot, the prefix may be an imported type. For example, Outer.Inner
            // with import p.Outer gives p.Outer.Inner, and the written name is kept as well.
            if (firstIndex == lastIndex) {
                // Single-level qualification
                char[] pkg = nameToPackage.get(annotationType.subSequence(0, firstIndex));
                if (pkg != null) {
                    qualifiedTypes.add(getQualifiedType(annotationTypeChars, pkg));
                }
                else {
                    // No identified package, just add based on import wildcards and package declaration
                    addPackageAndWildCards(qualifiedTypes, annotationTypeChars);
                }
            }
        }
        return qualifiedTypes;
    }
    
    /**
     * Adds potential packages corresponding to wildcards and the package declaration
     *
     * @param qualifiedTypes The list to add them to
     * @param annotationType The annotation type (in character array form)
     */
    private void addPackageAndWildCards(List<CharSequence> qualifiedTypes, char[] annotationType) {
        // Every wildcard package is a candidate, and so is the file's own package. For example,
        // with import p.q.* and package r, Managed gives p.q.Managed and r.Managed.
        for (char[] pkg : wildCardPackages) {
            qualifiedTypes.add(getQualifiedType(annotationType, pkg));
        }
        qualifiedTypes.add(getQualifiedType(annotationType, packageDecl.toString().toCharArray()));
    }
    
    /**
     * Builds a fully-qualified name from an annotation type an a package
     *
     * @param name The annotation type in character array form
     * @param pkg The package in character form
     *
     * @return The fully-qualified name as a character buffer (<code>CharBuffer</code>)
     *
     * @see java.nio.CharBuffer
     */
    private CharSequence getQualifiedType(char[] name, char[] pkg) {
        // For example, p.q and Managed are joined with the separator into p.q.Managed.
        return CharBuffer.wrap(CharOperation.concat(pkg, name, '.'));
    }
    
    /**
     * Reads lines up to interesting class declarations
     *
     * @param reader The reader used to peek at the lines of text
     *
     * @return The array of characters in a StringBuilder representing the lines read in
     *
     * @exception IOException
     * @see java.lang.StringBuilder
     */
    private char[] peek(BufferedReader reader) throws IOException {
        StringBuilder buff = new StringBuilder();
        String line;
        // Every line read is kept, including comment, package and import lines, and its line
        // terminator is replaced by a newline.
        while ( (line = reader.readLine()) != null) {
            String trimmed = line.trim();
            buff.append(line);
            buff.append("\n");
            // Comment, package and import lines never end the peek, even when they contain the
            // word class.
            if (ignoreLinePattern.matcher(trimmed).find()) continue;
            // The declaring line is included before reading stops. An @interface line does not
            // stop it, because the pattern needs a character other than @ or space before
            // interface.
            if (topLevelDeclPattern.matcher(trimmed).find()) break;
        }
        
        return buff.toString().toCharArray();
    }
    
    /**
     * Reads lines up to interesting class declarations where performance is important (but care must be taken
     * if any line is longer than the initial character buffer length!); for files or streams that could be
     * quite large, <code>peek(BufferedReader)</code> could be substantially slower than this method.
     *
     * Additionally, the current problem with using this method comes from trying to handle comment lines
     * when those lines precede top-level annotations on the line just before the annotation.  This could
     * be handled if the algorithm:
     * <ul>
     * <li>identified the initial bounds on a line that is committed to be parsed (e.g., perhaps by maintaining
     *     a current beginning line end tag and checking the character array until either EOF or an end-of-line
     *     character is reached</li>
     * <li>checks the corresponding lines for comments.</li>
     * </ul>
     *
     * @param reader The reader used to peek at the lines of text
     *
     * @return The array of characters in a StringBuilder representing the lines read in
     *
     * @exception IOException
     * @see #peek(BufferedReader reader)
     * @see java.lang.StringBuilder
     */
    private char[] peekFast(BufferedReader reader) throws IOException {
        int length = 0;
        char[] content = new char[BLOCK_SIZE * 2];
        char[] temp = new char[BLOCK_SIZE];
        int numRead = 0;
        int lineEnd = 0;
        while ((numRead = reader.read(temp)) >= 0) {
            if (numRead > 0) {
                if (content.length - length - numRead < 0) {
                    // We need to resize
                    char[] newContent = new char[content.length + BLOCK_SIZE * 2];
                    System.arraycopy(content, 0, newContent, 0, length);
                    content = newContent;
                }
                System.arraycopy(temp, 0, content, length, numRead);
                length += numRead;
                
                // Check the characters to see whether we can terminate
                for (int i = lineEnd+1; i < length; i++) {
                        // Check for double characters for \r\n support
                        if ((content[i] == '\n') || ((content[i] == '\r') && ((i+1) < content.length) && (content[i+1] == '\n'))) {
                            // End of the line has been reached so check for the various characters
                            // that tell us whether to continue or not
                            char[] lineChars = new char[i-lineEnd];
                            System.arraycopy(content, lineEnd+1, lineChars, 0, lineChars.length);
                            String lineStr = new String(lineChars).trim();
                            if (ignoreLinePattern.matcher(lineStr).find()) {
                                    lineEnd = i;
                                    continue;
                            }
                            if (topLevelDeclPattern.matcher(lineStr).find()) {
                                return stripOffUnread(content, length);
                            }
                            else {
                                lineEnd = i;
                            }
                        }
                }
            }
        }
        
        return stripOffUnread(content, length);
    }
    
    /**
     * Trims the input character array to the specified length
     *
     * @param content The content to trim
     * @param numRead The number of characters to use in constructing a new array
     *
     * @return The trimmed array of characters
     */
    private char[] stripOffUnread(char[] content, int numRead) {
        if (content.length > numRead) {
            char[] newContent = new char[numRead];
            System.arraycopy(content, 0, newContent, 0, numRead);
            content = newContent;
        }
        return content;
    }
    
    /**
     * Reads the input <code>reader</code> of <code>currentlyRead</code> (if non-null),
     * and returns the read characters in an array.
     *
     * @param reader The reader to read characters from
     * @param currentlyRead Optional characters that have been previously read
     *
     * @return An array of all read characters
     *
     * @exception IOException
     */
    protected char[] readFully(Reader reader, char[] currentlyRead) throws IOException {
        int length = 0;
        char[] content = null;
        
        // If previously read characters (perhaps in the peek method), use
        // as the base content array, otherwise create a new one -
        if (currentlyRead != null) {
            // The array has room for the peeked prefix plus two blocks; for example, 3000 peeked
            // chars give an array of 5048.
            content = new char[currentlyRead.length + BLOCK_SIZE * 2];
            System.arraycopy(currentlyRead, 0, content, 0, currentlyRead.length);
            length = currentlyRead.length;
        }
        else {
            content = new char[BLOCK_SIZE * 2];
        }
        
        char[] temp = new char[BLOCK_SIZE];
        int numRead = 0;
        while ((numRead = reader.read(temp)) >= 0) {
            if (numRead > 0) {
                // Each read returns at most one block and each resize adds two blocks, so one
                // resize always makes enough room.
                if (content.length - length - numRead < 0) {
                    // We need to resize
                    char[] newContent = new char[content.length + BLOCK_SIZE * 2];
                    System.arraycopy(content, 0, newContent, 0, length);
                    content = newContent;
                }
                System.arraycopy(temp, 0, content, length, numRead);
                length += numRead;
            }
        }
        
        // Trimmed to the exact length so that the scanner sees no unused slots at the end.
        if (content.length > length) {
            char[] newContent = new char[length];
            System.arraycopy(content, 0, newContent, 0, length);
            content = newContent;
        }
        
        return content;
    }
    
    /**
     * Scans either the entire content, if a preliminary peek did not identify any valid tokens, or
     * the entire content if a valid token or tokens were found prior to hitting an invalid one.
     *
     * This method returns true if top-level annotations could be determined.
     *
     * @return <code>true</code> if top-level annotations could be determined (even if
     * no appropriate annotations were found)
     *
     * @exception InvalidInputException
     */
    private boolean findTopLevelAnnotationTypes() throws InvalidInputException {
        boolean hitAt = false;
        boolean buildingAnnotationType = false;
        boolean buildingPackage = false;
        boolean buildingImport = false;
        boolean skippingExtraIdentifiers = false;
        char[] importChars = null;

        char[] annotationTypeChars = null;
        short parenCount = 0;
        int elementValueStartIndex = 0;
        
        boolean hitClassOrInterface = false;
        boolean hitTopLevel = false;
        int nextToken = ITerminalSymbols.TokenNameWHITESPACE;
        do {
            int lastToken = nextToken;
            // The scanner was created without comment or whitespace tokens, so only code tokens
            // arrive here.
            nextToken = scanner.getNextToken();
            if (nextToken == ITerminalSymbols.TokenNameEOF) break; // end of file
            
            // Package name calculation -
            if (buildingPackage) {
                // Either we are building the package, or we moved beyond
                if ((nextToken == ITerminalSymbols.TokenNameIdentifier) || (nextToken == ITerminalSymbols.TokenNameDOT)) {
                    // The package name is built from identifier and dot tokens in source order.
                    packageDecl.append(scanner.getCurrentTokenSource());
                    continue;
                }
                // Any other token ends the package name and is then handled by the checks below.
                buildingPackage = false;
            }
            if (buildingImport) {
                if (nextToken == ITerminalSymbols.TokenNamestatic) continue; // static
                
                if ((nextToken == ITerminalSymbols.TokenNameIdentifier) || (nextToken == ITerminalSymbols.TokenNameDOT) ||
                    (nextToken == ITerminalSymbols.TokenNameMULTIPLY)) {
                    importChars = CharOperation.concat(importChars, scanner.getCurrentTokenSource());
                    continue;
                }

                // End of the statement so resolve the type and class and add to the import class map if not
                // a wildcard, using the package name (everything up to the class name) as the value.
                if (importChars != null) {
                    int lastIndex = CharOperation.lastIndexOf('.', importChars);
                    // For example, javax.annotation.Managed maps Managed to javax.annotation, and
                    // javax.annotation.* adds javax.annotation as a wildcard package. An import
                    // without a dot is ignored.
                    if (lastIndex > 0) {
                        char[] name = CharOperation.subarray(importChars, lastIndex+1, -1);
                        char[] pkg = CharOperation.subarray(importChars, 0, lastIndex);
                        if ((name.length == 1) && (name[0] == '*')) {
                            wildCardPackages.add(pkg);
                        }
                        else {
                            nameToPackage.put(CharBuffer.wrap(name), pkg);
                        }
                    }
                }
                // The token that ended the import falls through to the checks below.
                buildingImport = false;
            }
            
            // Annotations -
            if (hitAt) {
                if (nextToken == ITerminalSymbols.TokenNameIdentifier) { // identifier
                    annotationTypeChars = scanner.getCurrentTokenSource();
                    buildingAnnotationType = true;
                }
                else if (nextToken == ITerminalSymbols.TokenNameinterface) { // interface
                    // This marks a top-level annotation type declaration, which ends the scan like
                    // class or interface.
                    hitTopLevel = true;
                    break;
                }
                hitAt = false;
                continue;
            }
            if (buildingAnnotationType) {
                // A qualified name arrives as alternating identifier and dot tokens. The same kind
                // twice in a row means the name has ended, and the repeated token is not appended.
                if ( (nextToken == ITerminalSymbols.TokenNameIdentifier || nextToken == ITerminalSymbols.TokenNameDOT) && !skippingExtraIdentifiers) {
                    if (lastToken == nextToken) {
                        // Something like @Managed Bean body literal - for now just cycle past the remaining
                        // tokens until we reach an end we actually care about
                        skippingExtraIdentifiers = true;
                        continue;
                    }
                    annotationTypeChars = CharOperation.concat(annotationTypeChars, scanner.getCurrentTokenSource());
                    continue;
                }
                // Any other token ends the name. It is then tested as the start of a block and,
                // failing that, handled by the switch.
                buildingAnnotationType = false;
                skippingExtraIdentifiers = false;
                if (nextToken == ITerminalSymbols.TokenNameLPAREN) {
                    // Beginning of an element value pairs block -
                    elementValueStartIndex = scanner.getCurrentTokenStartPosition();
                    parenCount++;
                    continue;
                }
                else {
                    // Just an annotation type so add it to the map with a null element value pairs array
                    if (annotationTypeChars != null) {
                        annotationToElementValuePairs.put(CharBuffer.wrap(annotationTypeChars), null);
                        annotationTypeChars = null;
                    }
                }
            }
            
            // While inside a block only nesting is tracked, so the state is otherwise unchanged
            // until the count returns to zero.
            if (parenCount > 0) {
                if (nextToken == ITerminalSymbols.TokenNameRPAREN) {
                    parenCount--;
                    if (parenCount == 0) {
                        // End of the value pairs -
                        char[] elementValuePairs = new char[scanner.getCurrentTokenEndPosition() - elementValueStartIndex + 1];
                        System.arraycopy(scanner.getSource(), elementValueStartIndex, elementValuePairs, 0, elementValuePairs.length);
                        annotationToElementValuePairs.put(CharBuffer.wrap(annotationTypeChars), elementValuePairs);
                        annotationTypeChars = null;
                        elementValueStartIndex = 0;
                    }
                }
                else if (nextToken == ITerminalSymbols.TokenNameLPAREN) {
                    parenCount++;
                }
                continue;
            }
            
            // Leading statements in a compilation unit -
            switch (nextToken) {
                case ITerminalSymbols.TokenNameimport: // import
                    buildingImport = true;
                    importChars = null;
                    break;
                case ITerminalSymbols.TokenNamepackage: // package
                    buildingPackage = true;
                    break;
                // The first class, interface or enum keyword ends the scan, so annotations inside
                // the body are never seen.
                case ITerminalSymbols.TokenNameclass: // class
                case ITerminalSymbols.TokenNameinterface: // interface
                    hitClassOrInterface = true;
                    hitTopLevel = true;
                    break;
                case ITerminalSymbols.TokenNameenum: // enum
                    hitClassOrInterface = true;
                    hitTopLevel = true;
                    break;
                // These tokens keep the annotations gathered so far.
                case ITerminalSymbols.TokenNamestatic:
                case ITerminalSymbols.TokenNameabstract:
                case ITerminalSymbols.TokenNamefinal:
                case ITerminalSymbols.TokenNameprivate:
                case ITerminalSymbols.TokenNameprotected:
                case ITerminalSymbols.TokenNamepublic:
                case ITerminalSymbols.TokenNamestrictfp:
                    // Modifiers are skipped
                    break;
                case ITerminalSymbols.TokenNameAT: // @
                    hitAt = true;
                    annotationTypeChars = null;
                    break;
                // This branch also catches the token that ends a package or import statement, so
                // only annotations after the last such token survive.
                default:
                    // Otherwise we have hit something unexpected so clear out any
                    // map that was built, in case a valid top-level annotation
                    // appears later in the input.
                    annotationToElementValuePairs.clear();
            }
            
            if (hitClassOrInterface) break;
        } while (true);
        
        // Also true after an enum or @interface, which end the loop as well.
        return hitTopLevel;
    }
}
