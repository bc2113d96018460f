package oracle.eclipse.tools.common.util.wtp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.eclipse.tools.common.internal.OracleCommonToolsPlugin;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.util.resources.IProjectFilter;
import oracle.eclipse.tools.common.util.ValidateEditUtil;
import oracle.eclipse.tools.common.util.jdt.JavaProjectUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jst.common.internal.modulecore.util.ArchiveManifest;
import org.eclipse.jst.j2ee.application.Application;
import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.internal.operations.UpdateManifestDataModelProvider;
import org.eclipse.jst.j2ee.componentcore.J2EEModuleVirtualComponent;
import org.eclipse.jst.j2ee.componentcore.util.EARArtifactEdit;
import org.eclipse.jst.j2ee.internal.componentcore.JavaEEBinaryComponentHelper;
import org.eclipse.jst.j2ee.project.facet.EARFacetUtils;
import org.eclipse.jst.j2ee.web.project.facet.WebFacetUtils;
import org.eclipse.jst.jee.archive.IArchive;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.internal.operation.CreateReferenceComponentsDataModelProvider;
import org.eclipse.wst.common.componentcore.internal.resources.VirtualArchiveComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFile;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.componentcore.resources.IVirtualResource;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Provides helper methods, that are returning java projects matching certain criteria.
 */
public class WtpProjectUtil extends JavaProjectUtil {

    /** 
     * Checks if the specified project is a dynamic web project
     * @param project the project
     * @return true if the specified project is a dynamic web project, false otherwise
     */
    public static boolean isDynamicWebProject(IProject project) {
        // Delegates to hasProjectFacet, so this is also false when the project is not faceted or
        // the facet lookup throws.
        return WtpProjectUtil.hasProjectFacet(project, WebFacetUtils.WEB_FACET);
    }
    
    /** 
     * Checks if the specified project is an EAR project
     * @param project the project
     * @return true if the specified project is an EAR project, false otherwise
     */
    public static boolean isEarProject(IProject project) { 
        return WtpProjectUtil.hasProjectFacet(project, EARFacetUtils.EAR_FACET);
    }
    
    /** 
     * Checks if the specified project is a utility project
     * @param project the project
     * @return true if the specified project is a utility project, false otherwise
     */
    public static boolean isUtilityProject(IProject project)
    {
        IProjectFacet utilityFacet = ProjectFacetsManager.getProjectFacet( "jst.utility" );  
        return WtpProjectUtil.hasProjectFacet(project, utilityFacet );
    }
    
    /** 
     * Checks if the specified project is a Node.js project
     * @param proj the project
     * @return true if the specified project is a Node.js project, false otherwise
     */
    public static boolean isNodeJsProject(IProject proj) {
        // The only test is whether package.json exists at the project root; no facet is consulted.
        IFile packageJson = proj.getFile("package.json");
        return packageJson.exists();
    }
    
    
    /** 
     * Checks if the specified project is an EJB project
     * @param project the project
     * @return true if the specified project is an EJB project, false otherwise
     */
    public static boolean isEJBProject(IProject project)
    {
        IProjectFacet ejbFacet = ProjectFacetsManager.getProjectFacet("jst.ejb");
        return hasProjectFacet(project, ejbFacet);
    }
    
    /**
     * Checks if the specified project is using the specified facet
     * @param project the project to check
     * @param facet the facet to look for
     * @return true if the specified project is using that facet, false otherwise
     */
    public static boolean hasProjectFacet(IProject project, IProjectFacet facet) {
        
        // A CoreException is logged and reported as false, so callers cannot tell a failed lookup
        // from a missing facet.
        try {
            IFacetedProject fproj = ProjectFacetsManager.create(project);
            // A null faceted project is treated as "does not have the facet".
            if (fproj == null)
                return false;
            
            return fproj.hasProjectFacet(facet);
        } catch (CoreException e) {
            LoggingService.logException("oracle.eclipse.tools.common", e);
        }
        
        return false;
    }
    
    
    /**
     * Returns a list of all EAR projects in the current workspace.
     * @return a new list with 0 or more EAR projects
     */
    public static final List<IProject> findEarProjects() {
        // Every project in the workspace root is checked, and each check goes through
        // ProjectFacetsManager, so the cost grows with workspace size.
        List<IProject> result = new ArrayList<IProject>();
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        for (IProject proj : ws.getRoot().getProjects()) {
            if (WtpProjectUtil.isEarProject(proj))
                result.add(proj);
        }
        
        return result;
    }

    /**
     * Returns a list of all dynamic Web projects in the current workspace.
     * @return a new list with 0 or more dynamic Web projects
     */
    public static final List<IProject> findDynamicWebProjects() {
        List<IProject> result = new ArrayList<IProject>();
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        for (IProject proj : ws.getRoot().getProjects()) {
            if (WtpProjectUtil.isDynamicWebProject(proj))
                result.add(proj);
        }
        
        return result;
    }
    
    
    /**
     * Tells if the module {@code jarName} in the provided EAR is an EJB module.
     * @param ear the EAR that we want to check the module in
     * @param jarName the name of the module to check
     * @return true if the module found is an EJB, false otherwise
     */
    public static boolean isEjbModule(IProject ear, String jarName) {
        
        // The read edit must be released: the finally block disposes it on every path, including
        // the early returns.
        EARArtifactEdit earEdit = null;
        try {
            earEdit = EARArtifactEdit.getEARArtifactEditForRead(ear);
            if (earEdit == null)
                return false;

            Application application = earEdit.getApplication();
            if (application == null)
                return false;

            // Only the first module matching jarName is examined; a later module with the same
            // name is not considered.
            Module m = application.getFirstModule(jarName);

            if (m == null || !m.isEjbModule())
                return false;
        } finally {
            if (earEdit != null)
                earEdit.dispose();
        }

        // Reached only when a module with that name exists and is an EJB module.
        return true;
    }
    
    /**
     * Tells if the specified binary component is an EJB or not
     * @param aBinaryComponent
     * @return true if the specified binary component is an EJB, false otherwise
     */
    public static boolean isEjbComponent(IVirtualComponent aBinaryComponent)
    {
        JavaEEBinaryComponentHelper helper = null;
        // Any exception while opening or inspecting the archive, including a null archive, is
        // taken to mean "not an EJB".
        try{
            helper = new JavaEEBinaryComponentHelper(aBinaryComponent);
            IArchive archive = null;
        
            archive = helper.accessArchive();
            // check if it contains ejb descriptors or not
            IPath ddPath = new Path("META-INF/ejb-jar.xml");
            // Either the standard ejb-jar.xml or the WebLogic descriptor under META-INF is enough
            // for a true result.
            IPath weblogicDdPath = new Path("META-INF/weblogic-ejb-jar.xml");

            // archive contains either of those descriptors, assume that it
            // is an ejb jar
            if(archive.containsArchiveResource(ddPath) || archive.containsArchiveResource(weblogicDdPath))
                return true;

        }catch(Exception e){
            //just dont do anything. It is not an ejb.
        }finally{
            // Disposing the helper also releases the archive it opened.
            if(helper != null)
                helper.dispose();
        }

        return false;
    }
    
    /**
     * @return {@link IProjectFilter} instance that filters EAR projects
     */
    public static IProjectFilter createEarProjectFilter() {
        IProjectFilter filter = new IProjectFilter()  {
            public boolean check(IProject project) {
                return isEarProject(project);
            }
        };

        return filter;
    }
    
    /**
     * @return {@link IProjectFilter} instance that filters dynamic Web projects
     */
    public static IProjectFilter createDynamicWebProjectFilter() {
        IProjectFilter filter = new IProjectFilter() {
            public boolean check(IProject project) {
                return isDynamicWebProject(project);
            }
        };

        return filter;
    }

    /**
     * Returns a set of EAR projects within the application that references the specified one.
     * @param project the project that we search referencing ear projects for
     * @return a new set, containing 0 or more EAR projects
     */
    public static final Set<IProject> findReferencingEarProjects(IProject project) {
        // Collects every referencing EAR rather than only the first, always including non-manifest
        // references.
        Set<IProject> referencing = new HashSet<IProject>();
        for (IProject ear : WtpProjectUtil.findEarProjects()) {
            if (WtpProjectUtil.findProjectsReferencedByEar(ear).contains(project)) {
                referencing.add(ear);
            }
        }
        
        // The set is unmodifiable; callers must copy it before changing it.
        return Collections.unmodifiableSet(referencing);
    }
    
    /**
     * Returns the first EAR project that references the specified product. This method will try
     * to find referencing projects not only in the EAR manifest, but also in the other
     * locations like java build path. Use findReferencingEarProject(project, true) if you are
     * interested to skip those non-manifest based cases.
     * @param project the project of interest
     * @return an EAR project referencing {@code project} or null
     */
    public static final IProject findReferencingEarProject(IProject project) {
        return findReferencingEarProject(project, false);
    }

    /**
     * Returns the first EAR project that references the specified product. If {@code skipNonManifestReferences} is false,
     * this method will try
     * to find referencing projects not only in the EAR manifest, but also in the other
     * locations like java build path.
     * @param project the project of interest
     * @param skipNonManifestReferences indicates that non manifest based reference should not be taken into account.
     * @return an EAR project referencing {@code project} or null
     */
    public static final IProject findReferencingEarProject(IProject project, boolean skipNonManifestReferences) {
        
        // When several EARs reference the project, the workspace's project order decides which one
        // is returned.
        for (IProject ear : WtpProjectUtil.findEarProjects()) {
            if (WtpProjectUtil.findProjectsReferencedByEar(ear, skipNonManifestReferences).contains(project)) {
                return ear;
            }
        }

        return null;
    }

    /**
     * Returns a list of projects that are referenced (contained) within a specific EAR.
     * @param earProject the EAR
     * @return a new set, containing 0 or more projects
     */
    public static final Set<IProject> findProjectsReferencedByEar(IProject earProject) {
        return findProjectsReferencedByEar(earProject, false);
    }
    
    /**
     * Returns a list of projects that are referenced (contained) within a specific EAR.
     * @param earProject the EAR
     * @param skipNonManifestReferences indicates if we should not look for references others than into MANIFEST.MF. This implies that some project references
     * might not be taken into account if this parameter is set to true
     * @return a new set, containing 0 or more projects
     */
    public static final Set<IProject> findProjectsReferencedByEar(IProject earProject, boolean skipNonManifestReferences) {
        Set<IProject> result = new HashSet<IProject>();
        
        // Nesting is followed one level only. Projects referenced by a web module inside the EAR
        // are added, but references from those nested projects are not followed further.
        for (IProject refpj : findReferencedProjects(earProject, skipNonManifestReferences)) {
            result.add(refpj);

            // Web projects might reference other projects themselves, so let's find them here
            if ( isDynamicWebProject(refpj) ){
                // The nested lookup uses the same skipNonManifestReferences flag as the EAR
                // lookup.
                result.addAll(findReferencedProjects(refpj, skipNonManifestReferences));
            }
        }
        
        return Collections.unmodifiableSet(result);
    }
    
    
    /**
     * Returns a list of projects that a specific Web project has hard references to.
     * @param webProject the Web project
     * @return a new set, containing 0 or more projects
     */
    public static final Set<IProject> findProjectsReferencedByWebApp(IProject webProject) {
        return findReferencedProjects(webProject);
    }
    
    /**
     * Returns a list of projects that a specific Web project has hard references to.
     * @param webProject the Web project
     * @param includeExternalRefs if true, add references to other projects in the EAR to the result
     * @param includeWebInfLibRefs if true, add references to other projects in WEB-INF/lib to the result.
     * @return a new set, containing 0 or more projects
     */
    public static final Set<IProject> findProjectsReferencedByWebApp(final IProject webProject,
                                                                     final boolean includeExternalRefs,
                                                                     final boolean includeWebInfLibRefs) {
        // The base filter first keeps only references backed by a project. After that, a
        // WEB-INF/lib reference passes only with includeWebInfLibRefs, and any other reference
        // only with includeExternalRefs. With both flags false the result is always empty.
        IVirtualReferenceFilter filter = new ValidProjectReferenceFilter() {
            public boolean check(IVirtualReference ref) {
                boolean res = super.check(ref);
                if ( res ) {
                    boolean isWebInfLibRef = WtpProjectUtil.isWebInfLibReference(ref);
                    res = ( includeExternalRefs && !isWebInfLibRef ) ||
                          ( includeWebInfLibRefs && isWebInfLibRef );
                }
                return res;
            }
        };
        // Passing false keeps Java build path and fuzzy EAR references in the lookup.
        return findReferencedProjects(webProject, filter, false);
    }
    
    /**
     * Returns a list of items that the specific project is referencing
     * @param project the project we need to scan for references from
     * @return a list of 0 or more project
     */
    public static final Set<IProject> findReferencedProjects(IProject project) {
        return findReferencedProjects(project, new ValidProjectReferenceFilter(), false);
    }

    /**
     * Returns a list of items that the specific project is referencing
     * @param project the project we need to scan for references from
     * @param skipNonManifestReferences indicates if we should not look for references others than into MANIFEST.MF. This implies that some project references
     * might not be taken into account if this parameter is set to true
     * @return a list of 0 or more project
     */
    public static final Set<IProject> findReferencedProjects(IProject project, boolean skipNonManifestReferences) {
        return findReferencedProjects(project, new ValidProjectReferenceFilter(), skipNonManifestReferences);
    }
    
    /**
     * Returns a list of items that the specific project is referencing
     * @param project the project we need to scan for references from
     * @param filter the filter which will tell us if a virtual reference should be included in
     * the result list or not
     * @return a list of 0 or more projects
     */
    private static final Set<IProject> findReferencedProjects(IProject project, IVirtualReferenceFilter filter, boolean skipNonManifestReferences) {
        Set<IProject> result = new HashSet<IProject>();
    
        final IVirtualComponent component = ComponentCore.createComponent(project);
        if (component != null) {
            
            IVirtualReference[] references = null;
            // The options map is only passed for J2EEModuleVirtualComponent. Other component types
            // always return all their references, even when skipNonManifestReferences is true.
            if (skipNonManifestReferences && component instanceof J2EEModuleVirtualComponent) {
                
                Map<String, Object> options = new HashMap<String, Object>();
                options.put(J2EEModuleVirtualComponent.GET_JAVA_REFS, Boolean.FALSE);
                options.put(J2EEModuleVirtualComponent.GET_FUZZY_EAR_REFS, Boolean.FALSE);
                
                references = component.getReferences(options);
            } else {
                references = component.getReferences();
            }
            
            for (IVirtualReference ref : references) {
                if (filter.check(ref)) {
                    // The set collapses duplicates when several references point to the same
                    // project.
                    result.add(ref.getReferencedComponent().getProject());
                }
            }
        }
        
        // A project with no virtual component yields an empty, unmodifiable set.
        return Collections.unmodifiableSet(result);
    }
    
    /**
     * Tells if the virtual reference points to a project that is under WEB-INF/lib or elsewhere
     * in the EAR
     * @param ref the virtual reference to check
     * @return true if the reference points to a project under WEB-INF/lib, false otherwise
     */
    public static boolean isWebInfLibReference(IVirtualReference ref) {
        // This is an exact path comparison with /WEB-INF/lib, so a runtime path pointing to a
        // subfolder of it does not count.
        return ref.getRuntimePath().equals(WEB_INF_LIB_PATH);
    }
    
    /**
     * Returns the WEB-INF/lib folder for the given project
     * @param project the Web project
     * @return WEB-INF/lib folder
     */
    public static final IFolder findWebInfLibFolder(IProject project) {
        final IVirtualComponent component = ComponentCore.createComponent(project);
        // Looks up the string form of the same path held by WEB_INF_LIB_PATH; the two constants
        // must stay in step.
        IVirtualResource resource = component.getRootFolder().findMember(WEB_INF_LIB_PATH_STR);
        return (IFolder) resource.getUnderlyingResource();
    }
    
    
    /**
     * This method will add the moduleProject to the earProject, plus create the reference
     * accordingly into the EAR's .component virtual component file.
     * 
     * @param earProject the EAR project
     * @param moduleProject the module being added
     * @throws CoreException 
     */
    public static void addProjectToEar(IProject earProject, IProject moduleProject) throws CoreException {
        try {
            // addEARDependency which does the necessary manifest.mf work.
            // will also create the physical component reference between two projects.
            J2EEProjectDependencyUtil.addEARDependency(earProject, moduleProject, null);
        }
        catch (ExecutionException e) {
            throw new CoreException(OracleCommonToolsPlugin.createErrorStatus(e));
        }
    }
    
    /**
     * Removes the project {@code moduleProject} reference from the EAR
     * @param earProject the EAR
     * @param moduleProject the module to be removed from the EAR
     * @throws CoreException 
     */
    public static void removeProjectFromEar(IProject earProject, IProject moduleProject) throws CoreException {
    
        final IVirtualComponent earComp = ComponentCore.createComponent(earProject);
        final List<IVirtualReference> newRefs = new ArrayList<IVirtualReference>();
        for (IVirtualReference ref : earComp.getReferences()) {
            boolean skip = false;
            
            if (ref != null) {
                final IVirtualComponent refTarget = ref.getReferencedComponent();
                
                // Only non-binary references whose project is moduleProject are dropped. Archive
                // references and null entries are copied through unchanged.
                skip = !refTarget.isBinary() && refTarget.getProject().equals(moduleProject);
            }
            
            if (!skip) {
                newRefs.add(ref);
            }
        }
        
        // The component's references are replaced as a whole by the filtered array, keeping their
        // original order.
        earComp.setReferences(newRefs.toArray(new IVirtualReference[newRefs.size()]));
    }

    
    /**
     * This is different from addProjectToEar() where we explicitly add it as a project ref.
     * Here we are putting it as archive/binary ref.
     * 
     * @param earProject the EAR project
     * @param archiveLocation the location of the archive
     * @throws CoreException
     */
    public static void addArchiveToEar(IProject earProject, IPath archiveLocation) throws CoreException {
    
        final IVirtualComponent earComp = ComponentCore.createComponent(earProject);
        final List<IVirtualReference> newRefs = new ArrayList<IVirtualReference>();
        // Matching uses java.io.File equality, which compares abstract pathnames rather than
        // canonical files. Two spellings of the same file therefore do not match.
        final File archiveLocationFile = archiveLocation.toFile();
        
        boolean found = false;
        
        for (IVirtualReference ref : earComp.getReferences()) {

            if (ref != null) {
                
                final IVirtualComponent refTarget = ref.getReferencedComponent();

                if (refTarget.isBinary()) {
                    
                    // Binary references are assumed to be VirtualArchiveComponent, so their disk
                    // file can be compared with the requested location.
                    final File location = ((VirtualArchiveComponent) refTarget).getUnderlyingDiskFile();
                    
                    if (archiveLocationFile.equals(location)) {
                        // This archive already resides in this EAR as a reference!! No need to add it again.
                        found = true;
                        // Breaking here leaves newRefs only partly filled, which is harmless
                        // because the list is used only when no match was found.
                        break;
                    }
                }
            }
            
            newRefs.add(ref);
        }
        
        if (!found) {
            
            // The archive component name is the literal prefix "lib/" followed by the path's
            // string form.
            IVirtualComponent archiveComponent = ComponentCore.createArchiveComponent(earProject, "lib/" + archiveLocation.toString());
            
            // add it to the component session.
            final IVirtualReference ref = ComponentCore.createReference(earComp, archiveComponent);
            
            newRefs.add(ref);
            
            // References are rewritten only when a new archive was appended; if the archive is
            // already present, the EAR is left untouched.
            earComp.setReferences(newRefs.toArray(new IVirtualReference[newRefs.size()]));
        }
    }

    /**
     * Removes references to the archives located at the specified path from the given EAR project
     * @param earProject the EAR
     * @param archiveLocation the location of the archive
     * @throws CoreException 
     */
    public static void removeArchiveFromEar(IProject earProject, IPath archiveLocation) throws CoreException {
    
        final IVirtualComponent earComp = ComponentCore.createComponent(earProject);
        final List<IVirtualReference> newRefs = new ArrayList<IVirtualReference>();
        final File archiveLocationFile = archiveLocation.toFile();
        
        for (IVirtualReference ref : earComp.getReferences()) {
            boolean skip = false;
            if (ref != null) {
                
                final IVirtualComponent refTarget = ref.getReferencedComponent();

                if (refTarget.isBinary()) {
                    
                    final File location = ((VirtualArchiveComponent) refTarget).getUnderlyingDiskFile();
                    
                    if (archiveLocationFile.equals(location)) {
                        // This reference points to the archive being removed, drop it.
                        skip = true;
                    }
                }
            }
            
            if (!skip) {
                newRefs.add(ref);
            }
        }
        
        // Every binary reference to that disk file is removed, so duplicates all go. setReferences
        // runs even when nothing matched.
        earComp.setReferences(newRefs.toArray(new IVirtualReference[newRefs.size()]));
    }
    
    /**
     * Add a virtual reference between a WAR and JAR. 
     * 
     * @param webProject the Web project
     * @param utilProject the JAR
     * @throws CoreException 
     */
    public static void addProjectToWebApp(IProject webProject, IProject utilProject) throws CoreException {
        final IVirtualComponent webComponent = ComponentCore.createComponent(webProject);
        final IVirtualComponent utilComponent = ComponentCore.createComponent(utilProject);
        final IDataModel refdm = DataModelFactory.createDataModel(new CreateReferenceComponentsDataModelProvider());
        // The target list is read from the data model, mutated, and then set back, so any entries
        // already in it are kept alongside utilComponent.
        final List targetCompList = (List) refdm.getProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT");
        
        targetCompList.add(utilComponent);
        
        refdm
            .setProperty(
                    "ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT", 
                    webComponent);
        refdm
            .setProperty(
                    "ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT",
                    targetCompList);
        // A deploy path of /WEB-INF/lib makes the new reference one that isWebInfLibReference
        // recognizes.
        refdm
            .setProperty(
                    "ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT_DEPLOY_PATH",
                    "/WEB-INF/lib");
        
        try {
            // Runs with no progress monitor and no adapt info; failures are rethrown as
            // CoreException.
            refdm.getDefaultOperation().execute(null, null);
        } catch (ExecutionException e) {
            throw new CoreException(OracleCommonToolsPlugin.createErrorStatus(e));
        }
    }
    
    /**
     * Adds a dependency declaration in the MANIFEST.MF file of the source project to the
     * target library. This method basically declares the target framework into the
     * classpath specified in the manifest.
     *  
     * @param source the source project
     * @param target the target library to add the declaration
     * @throws ExecutionException 
     */
    public static void addManifestDependency(final IProject source, final IProject target, IProgressMonitor monitor)  
        throws ExecutionException {
        
        // The project is mapped to a jar name by appending ".jar", so a project named util becomes
        // util.jar. This must match how the jar is listed in Class-Path.
        addManifestDependency(source, target.getName()+".jar", monitor);
    }
    
    /**
     * Adds a dependency declaration in the MANIFEST.MF file of the source project to the
     * target library. This method basically declares the target framework into the
     * classpath specified in the manifest.
     *  
     * @param source the source project
     * @param libraryName the target library to add the declaration
     * @throws ExecutionException 
     */    
    public static void addManifestDependency(final IProject source, final String libraryName, IProgressMonitor monitor)  
        throws ExecutionException {
        
        updateManifestDependency(source, libraryName, false, monitor);
    }
    
    /**
     * Removes a dependency declaration in the MANIFEST.MF file of the source project to the
     * target library. Basically this is the opposite of the method addManifestDependency.
     *  
     * @param source the source project
     * @param target the target library to remove
     * @throws ExecutionException 
     */
    public static void removeManifestDependency(final IProject source, final IProject target, IProgressMonitor monitor)  
        throws ExecutionException {
        
        removeManifestDependency(source, target.getName()+".jar", monitor);
    }


    /**
     * Removes a dependency declaration in the MANIFEST.MF file of the source project to the
     * target library. Basically this is the opposite of the method addManifestDependency.
     *  
     * @param source the source project
     * @param libraryName the target library to remove
     * @throws ExecutionException 
     */
    public static void removeManifestDependency(final IProject source, final String libraryName, IProgressMonitor monitor)  
        throws ExecutionException {
        
        updateManifestDependency(source, libraryName, true, monitor);
    }

    private static void updateManifestDependency(final IProject dependentProject, 
                                                   final String libraryName,
                                                   final boolean removeDependency,
                                                   final IProgressMonitor monitor)
        throws ExecutionException
    {
        final IVirtualComponent sourceComp = ComponentCore.createComponent(dependentProject);

        final IVirtualFile vf = sourceComp.getRootFolder().getFile(new Path("META-INF/MANIFEST.MF"));

        IFile manifestmf = null;
        final IFile[] files = vf.getUnderlyingFiles();
        // There may be multiple files in the case where the project is not a web project,
        // some of which may not exist. So we will search for the file that actually exists.
        if (files.length != 1) {
            for (IFile f : files) {
                if (f.exists()) {
                    manifestmf = f;
                    break;
                }
            }
        }
        else {
            manifestmf = files[0];
        }

        if (manifestmf == null) {
            throw new ExecutionException("error-reading-manifest");
        }
        
        // Edit validation runs before any write, so a read-only or managed file can be made
        // writable. A non-OK status aborts with its message.
        final IStatus status = ValidateEditUtil.validateEdit(new IFile[] { manifestmf });
        if (!status.isOK()) {
            throw new ExecutionException(status.getMessage());
        }

        final IDataModel updateManifestDataModel = 
            DataModelFactory.createDataModel(new UpdateManifestDataModelProvider());

        updateManifestDataModel.setProperty("UpdateManifestDataModel.PROJECT_NAME", dependentProject.getName());
        // With MERGE false, the list given below replaces the whole Class-Path, which is why every
        // existing entry is copied into it.
        updateManifestDataModel.setBooleanProperty("UpdateManifestDataModel.MERGE", false);   // overwrite always
        updateManifestDataModel.setProperty("UpdateManifestDataModel.MANIFEST_FILE", manifestmf);

        final ArchiveManifest manifest = J2EEProjectDependencyUtil.getArchiveManifest(manifestmf);
        final String [] cp = manifest.getClassPathTokenized();
        final List cpList = new ArrayList();
        // Entries equal to libraryName are dropped first. Adding then never duplicates it, and
        // removing clears every copy. For example, "a.jar b.jar a.jar" plus a.jar becomes "b.jar
        // a.jar", with the added entry placed last.
        for (int i=0; i<cp.length; i++) {
            if (!cp[i].equals(libraryName)) {
                cpList.add(cp[i]);
            }
        }
        if (!removeDependency) {
            cpList.add(libraryName);
        }
        updateManifestDataModel.setProperty("UpdateManifestDataModel.CLASSPATH_LIST", cpList);

        updateManifestDataModel.getDefaultOperation().execute(monitor, null);
    }
    
    /**
     * Path form of WEB_INF_LIB_PATH_STR; both must name the same folder.
     */
    public static final IPath WEB_INF_LIB_PATH = new Path("/WEB-INF/lib");
    public static final String WEB_INF_LIB_PATH_STR = "/WEB-INF/lib";
    
    private static interface IVirtualReferenceFilter {
        boolean check(IVirtualReference ref);
    }
    
    private static class ValidProjectReferenceFilter implements IVirtualReferenceFilter {
        
        private ValidProjectReferenceFilter() {
        }

        /**
         * Rejects references whose component or project is null, so the result sets never receive
         * a null project.
         */
        public boolean check(IVirtualReference ref) {
            final IVirtualComponent comp = ref.getReferencedComponent();
            
            if(comp != null && comp.getProject() != null) {
                return true;
            }
            return false;
        }
    }
}
