/*
 * Loads classes and resources from a list of jar or zip files and directories, after first asking
 * the parent loader. Opening the loader adds each file and then the files named in each jar's
 * manifest Class-Path, depth first and without repeats, and lookups search them in that order.
 * Most lookups open the loader on demand. Close releases the jar handles and any stream that
 * getResourceAsStream handed out and that is still open. The static close walks a chain of loaders
 * and closes each of these loaders it finds.
 */
package oracle.eclipse.tools.common.util.classloader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import oracle.eclipse.tools.common.util.classloader.jarnocache.JarProtocolHandlerWithoutLeak;
import oracle.eclipse.tools.common.util.logging.LoggingService;

public class JarClassLoader extends ClassLoader {

    /**
     * Entries searched by lookups, in search order; null until open runs and null again after
     * close.
     */
    private List<ClassPathEntry> _openFiles;
    /**
     * Files in the order given, with duplicates dropped by the set; kept across close so open can
     * rebuild the entries from them.
     */
    private final LinkedHashSet<File> _files;
    /**
     * Streams handed out by getResourceAsStream and not yet closed.
     */
    private List<JarCLInputStream> _openStreams = new LinkedList<JarCLInputStream>();
    private boolean _open = false;

    public JarClassLoader (List<File> jarFiles) {
        this(jarFiles,null);
    }

    /**
     * With a null parent getParent returns null, so lookups skip the parent step and search only
     * the files.
     */
    public JarClassLoader (List<File> files, ClassLoader parent) {
        super(parent);
        _files = new LinkedHashSet<File>(files);
    }

    /**
     * Returns at once when already open, so the on-demand calls in the lookups cost little after
     * the first. A fresh stream list is started so that streams handed out after a reopen are
     * tracked again.
     */
    public synchronized void open() {
        if (_open)
            return;
        _openFiles = new ArrayList<ClassPathEntry>(_files.size());
        for (File f : _files){
            ClassPathEntry cpEntry = new ClassPathEntry(f);
            cpEntry.open();
            _openFiles.add(cpEntry);
            // Adds this jar's manifest Class-Path files right after it, so a jar's dependencies
            // are searched before the next listed file.
            _recursiveGetManifestJars(cpEntry, _openFiles, true);
        }
        _open = true;
        _openStreams = new LinkedList<JarCLInputStream>();
    }


    public synchronized void close() {
        if (!_open)
            return;
        // Cleared before the streams are closed because each stream's close calls
        // closeInputStream, which only removes from the list while open; this keeps the list
        // unchanged while it is being iterated.
        _open = false;
        for (JarCLInputStream st : _openStreams)
        {
            try
            {
                st.close();
            }
            catch(IOException ioe)
            {
                LoggingService.logException("oracle.eclipse.tools.common",ioe,"Failed to close stream");
            }
        }
        _openStreams = null;
        for (ClassPathEntry cpEntry : _openFiles){
            cpEntry.close();
        }
        _openFiles = null;
    }

    public Collection<File> getReachableJarFiles() {
        return _files;
    }

    public Collection<File> getFiles() {
        return Collections.unmodifiableCollection(_files);
    }

    /**
     * Called from a stream's close. After close the list is null, and the open check keeps this
     * method from using it.
     */
    private synchronized void closeInputStream(JarCLInputStream in) {
        if (_open)
            _openStreams.remove(in);
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        if (!_open)
            open();
        byte[] b = loadClassData(name);
        if (b == null)
            throw new ClassNotFoundException("Could not find class " + name);
        Class<?> clazz = defineClass(name, b, 0, b.length);
        String pkgName = getPackageName(name);
        if (pkgName != null) {
            Package pkg = getPackage(pkgName);
            if (pkg == null) {
                definePackage(pkgName, null, null, null, null, null, null, null);
            }
        }
        return clazz;
    }

    /**
     * For a.b.C returns a.b; returns null when the name has no dot.
     */
    private String getPackageName (String fullyQualifiedName) {
        int index = fullyQualifiedName.lastIndexOf('.');
            if (index != -1)
                return fullyQualifiedName.substring(0, index);
        return null;
    }

    private byte [] loadClassData(String name) {
        // a.b.C becomes the resource name a/b/C.class.
        name = name.replace('.','/');
        name += ".class";
        try (InputStream input = getResourceAsStreamInternal(name)) {
            if (input == null)
                return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0 ) {
                baos.write(buf,0,len);
            }
            baos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            // treated as class not found
            return null;
        }
    }

    /**
     * Returns the first hit: the parent's stream if it has one, otherwise the stream from the
     * first entry in search order that holds the name. The raw stream is not registered for
     * closing here.
     */
    private synchronized InputStream getResourceAsStreamInternal(String name) {

        InputStream input = null;
        // let delegate take a crack if it has one
        if (getParent() != null)
            input = getParent().getResourceAsStream(name);
        if (input != null) {
            return input;
        }
        else {
            if (!_open)
                open();
            Iterator<ClassPathEntry> iterator = _openFiles.iterator();
            InputStream inStream;
            while (iterator.hasNext()) {
                ClassPathEntry file = iterator.next();
                inStream = file.getResourceAsStream(name);
                if (inStream != null)
                    return inStream;
            }
            return null;
        }
    }

    @Override
    public synchronized InputStream getResourceAsStream(String name) {
        InputStream is = getResourceAsStreamInternal(name);
        if (is != null) {
            JarCLInputStream result = new JarCLInputStream(is);
            if (!_open)
                open();
            _openStreams.add(result);
            return result;
        }
        return null;
    }

    @Override
    protected synchronized URL findResource(String name) {
        URL parentURL = null;
        if (getParent() != null)
            parentURL = getParent().getResource(name);
        if (parentURL != null)
            return parentURL;
        else{
            if (!_open)
                open();
            Iterator<ClassPathEntry> iterator = _openFiles.iterator();
            URL url;
            while (iterator.hasNext()) {
                ClassPathEntry f = iterator.next();
                url = f.findResource(name);
                if(url != null){
                    return url;
                }
            }
            return null;
        }
    }

    @Override
    protected synchronized Enumeration<URL> findResources(String name) throws IOException {
        if (!_open)
            open();
        Vector<URL> urls = new Vector<URL>();
        for(ClassPathEntry file : _openFiles){
            URL url = file.findResource(name);
            if(url != null){
                urls.add(url);
            }
        }
        return urls.elements();
    }


    /**
     * One classpath file: a jar or zip opened as a JarFile, or else treated as a directory whose
     * resources are files beneath it. Equality is by file, which lets the manifest scan skip files
     * already listed.
     */
    private static class ClassPathEntry {
        private JarFile _jarfile;
        private final File _file;
        private boolean _open = false;
        public ClassPathEntry(File file) {
            _file = file;
        }
        public JarFile getJarFile(){
            return _jarfile;
        }
        public File getFile() {
            return _file;
        }

        /**
         * The flag is set before the attempt and reset if the JarFile cannot be created, so a
         * later call tries again. A directory or other non-jar file ends up open with no JarFile.
         */
        public void open() {
            if (_open)
                return;
            _open = true;
            if (isJarFile(_file))
            {
                try {
                    _jarfile = new JarFile(_file);
                } catch (IOException ioe) {
                    LoggingService.logException("oracle.eclipse.tools.common",ioe,"Unable to create JarFile for file: "+_file);
                    _open = false;
                }
            }
        }

        public void close() {
            if (!_open)
                return;
            _open = false;
            try {
                if (_jarfile != null)
                    _jarfile.close();
                _jarfile = null;
            } catch (IOException ioe) {
                LoggingService.logException("oracle.eclipse.tools.common",ioe,"Failed to close jar: "+_jarfile);
            }
        }

        /**
         * True only when a JarFile was opened, opening it on demand. A directory or a jar that
         * failed to open gives false.
         */
        public boolean isJarFile() {
            if (!_open)
                open();
            if (_jarfile != null) {
                return true;
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ClassPathEntry) {
                File f = ((ClassPathEntry)o)._file;
                if (f == null && _file == null)
                    return true;
                if (f != null && _file != null)
                    return _file.equals(f);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (_file == null) {
                return 0;
            }
            return _file.hashCode();
        }

        private boolean isJarFile(File file) {
            try{
                // Decided by the name alone: any non-directory whose name ends in jar or zip.
                if(file != null && !file.isDirectory() && (file.getName().endsWith("jar") || file.getName().endsWith("zip"))){
                    return true;
                }
            } catch(Exception e){ }
            return false;
        }

        public URL findResource(String name){
            if (!_open)
                open();
            try {
                if (_jarfile != null){
                    ZipEntry entry = _jarfile.getEntry(name);
                    if (entry != null) {
                        // For /lib/a.jar and x/y.txt this builds jar:file:/lib/a.jar!/x/y.txt,
                        // served by JarProtocolHandlerWithoutLeak. When the jar is open but lacks
                        // the entry, the result is null and the directory form is not tried.
                        String fileUrl = _file.toURI().toURL().toExternalForm();
                        return new URL("jar", "", -1, fileUrl + "!/" + name, new JarProtocolHandlerWithoutLeak());
                    }
                    return null;
                }
            } catch (MalformedURLException e) {
                return null;
            }

            //directory style
            try {
                if(_file == null) return null;
                // Reached when there is no JarFile: the name resolves beneath the file, as
                // dir/x/y.txt.
                File file = new File(_file, name);
                if(! file.exists()) return null;
                return file.toURI().toURL();
            } catch (MalformedURLException e) {
                return null;
            }
        }

        /**
         * Returns the raw entry or file stream, which the caller must close. An IOException from
         * the jar is logged and gives null.
         */
        public synchronized InputStream getResourceAsStream(String name) {
            if (!_open)
                open();

            if(_jarfile != null){
                try
                {
                    ZipEntry entry = _jarfile.getEntry(name);
                    if (entry == null)
                        return null;
                    return _jarfile.getInputStream(entry);
                }
                catch(IOException ioe)
                {
                    LoggingService.logException("oracle.eclipse.tools.common",ioe,"Unable to get entry from jar: "+_jarfile);
                }
            } else if(_file != null) {
                // directory style
                try {
                    File file = new File(_file, name);
                    if(! file.exists())
                        return null;
                    return new BufferedInputStream(new FileInputStream(file));
                }catch(FileNotFoundException e){
                    return null;
                }
            }
            return null;
        }

    }

    /**
     * Passes every read to the wrapped stream and, on close, removes itself from the owning
     * loader's tracked list.
     */
    private class JarCLInputStream extends InputStream {
        private boolean _closed= false;
        private final InputStream _input;
        public JarCLInputStream(InputStream origInput) {
            _input = origInput;
        }

        @Override
        public void close() throws IOException {
            // A second close does nothing. The flag is set only after the wrapped stream closed
            // without error.
            if (_closed)
                return;
            try{
                super.close();
                if(_input != null)
                    _input.close();
                _closed=true;
            } finally {
                // Runs even when closing the wrapped stream fails, so the loader stops tracking it
                // in either case.
                closeInputStream(this);
            }
        }

        @Override
        public int read() throws IOException {
            return _input.read();
        }
        @Override
        public int available() throws IOException {
            return _input.available();
        }
        @Override
        public synchronized void mark(int readlimit) {
             _input.mark(readlimit);
        }
        @Override
        public boolean markSupported() {
            return _input.markSupported();
        }
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
           return _input.read(b,off,len);
        }
        @Override
        public int read(byte[] b) throws IOException {
            return _input.read(b);
        }
        @Override
        public synchronized void reset() throws IOException {
            _input.reset();
        }
        @Override
        public long skip(long n) throws IOException {
            return _input.skip(n);
        }
    }

    /**
     * Reads the jar's manifest Class-Path, resolves each space-separated path against the jar's
     * directory, and adds each existing file not already listed, then recurses into it. The
     * contains check stops cycles, for example a.jar naming b.jar, which names a.jar. Non-jars,
     * jars without a manifest or the attribute, and manifest read errors add nothing.
     */
    private void _recursiveGetManifestJars(ClassPathEntry jarFile, List<ClassPathEntry> manifestJars, boolean openJars) {
        if(! jarFile.isJarFile())
            return;
        JarFile jar = null;

        try {
            jar = jarFile.getJarFile();
            Manifest mf = jar.getManifest();
            if(mf == null)
                return;
            String classpath = mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if(classpath == null)
                return;
            File parent = jarFile.getFile().getParentFile();
            for(String path : classpath.split(" ")) {
                if(path.length() == 0)
                    continue;
                File file = new File(parent, path);
                if(file.exists()) {
                    ClassPathEntry cpEntry = new ClassPathEntry(file);
                    if (!manifestJars.contains(cpEntry))
                    {
                        if (openJars)
                            cpEntry.open();
                        manifestJars.add(cpEntry);
                        // Nested levels pass false for openJars, but the isJarFile check in the
                        // nested call opens the entry anyway to read its manifest.
                        _recursiveGetManifestJars(cpEntry, manifestJars);
                    }
                }
            }
        } catch (IOException e) {
        }

    }

    private void _recursiveGetManifestJars(ClassPathEntry jarFile, List<ClassPathEntry> manifestJars) {
        _recursiveGetManifestJars(jarFile, manifestJars, false);
    }

    /**
     * A JarClassLoader closes itself and then its parent, a MultiParentClassLoader closes each of
     * its parents, and any other loader passes on to its parent. The check that the parent is not
     * the loader itself stops a loop on the same loader.
     */
    public static final void close(ClassLoader loader) {
        if (loader == null)
            return;
        if (loader instanceof JarClassLoader ) {
            ((JarClassLoader)loader).close();
            if (loader.getParent() != null && loader.getParent() != loader)
                close(loader.getParent());
        } else if (loader instanceof MultiParentClassLoader) {
            ClassLoader[] parents = ((MultiParentClassLoader)loader).getAllParents();
            if (parents != null)
                for (ClassLoader parent : parents) {
                    close(parent);
                }
        } else if (loader.getParent() != null && loader.getParent() != loader) {
            close(loader.getParent());
        }

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\n");
        for (File f : _files) {
            sb.append(f.getAbsolutePath());
            sb.append("\n");
        }
        if (getParent() != null) {
            sb.append("\n[Parent Classloader]\n");
            sb.append(getParent().toString());
        }
        return sb.toString();
    }

}
