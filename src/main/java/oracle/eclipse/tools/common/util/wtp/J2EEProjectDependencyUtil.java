/*
 * Manages dependencies between Eclipse WTP projects and components: it adds a project to an EAR,
 * records a module dependency by rewriting the source component's META-INF/MANIFEST.MF Class-Path,
 * adds references deployed under /WEB-INF/lib, and converts older-style references stored as
 * classpath project entries, .project references and virtual references. Control flows
 * addDependency → addModuleDependency → updateManifestDependency(component), which finds the
 * physical manifest, → updateManifestDependency(project), which checks the edit is permitted,
 * reads the current Class-Path through getArchiveManifest and runs the update operation. EAR
 * membership is tested by pairing getEARProjects with referencedByEAR. Preconditions are written
 * as assert statements, so they only run when assertions are enabled; callers must otherwise keep
 * them. The static _resourceLoader supplies the error messages.
 */
package oracle.eclipse.tools.common.util.wtp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import oracle.eclipse.tools.common.util.ResourceLoader;
import oracle.eclipse.tools.common.util.jdt.JavaUtil;
import oracle.eclipse.tools.common.util.ValidateEditUtil;
import oracle.eclipse.tools.common.util.jdt.JavaProjectUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.common.internal.modulecore.util.ArchiveManifest;
import org.eclipse.jst.common.internal.modulecore.util.ArchiveManifestImpl;
import org.eclipse.jst.j2ee.application.internal.operations.AddComponentToEnterpriseApplicationDataModelProvider;
import org.eclipse.jst.j2ee.application.internal.operations.UpdateManifestDataModelProvider;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.internal.operation.CreateReferenceComponentsDataModelProvider;
import org.eclipse.wst.common.componentcore.internal.operation.RemoveReferenceComponentsDataModelProvider;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFile;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;

public class J2EEProjectDependencyUtil {
    /**
     * Project-relative path .settings/.component; requires1_0_XModuleDependencyUpdate treats its
     * absence as "no component metadata" and answers false.
     */
    public static final IPath DOT_COMPONENT_PATH = 
        new Path(".settings").append(".component");
    
    /**
     * This utility is for the case where A depends on B and both are part of an Enterprise
     * Application. In that case we add the B dependency to the A project via a manifest update.
     * @param sourceProject project A - may not be null
     * @param targetProject project B - may not be null
     * @param earProject EAR project that A and B are part of - may not be null
     * @param monitor Monitor for long-running operation
     * @throws ExecutionException if something goes wrong
     */
    public static void addDependency(IProject sourceProject, IProject targetProject, IProject earProject,
                                     IProgressMonitor monitor) throws ExecutionException {
        // These checks and the asserts below vanish when assertions are disabled, so nothing here
        // rejects a null, missing or closed project at runtime.
        checkProject(sourceProject, "Source");
        checkProject(targetProject, "Target");
        checkProject(earProject, "EAR");
        assert WtpProjectUtil.isEarProject(earProject) : "EAR project does not have jst.ear facet";        
        
        IVirtualComponent sourceComponent = ComponentCore.createComponent(sourceProject);
        IVirtualComponent targetComponent = ComponentCore.createComponent(targetProject);
        
        // The EAR is only used to verify membership; the dependency itself is recorded in the
        // source component's manifest, not in the EAR.
        List<IProject> earProjects = getEARProjects(earProject);
        assert referencedByEAR(earProjects, sourceProject): "Source project is not referenced by EAR project";
        assert referencedByEAR(earProjects, targetProject): "Target project is not referenced by EAR project";
        
        addModuleDependency(sourceComponent, targetComponent, monitor);
    }

    /**
     * The null check comes first so that, with assertions on, exists() and isOpen() are never
     * called on null.
     */
    protected static void checkProject(IProject project, String label) {
        assert (project != null): label + " project cannot be null";
        assert (project.exists()): label + " project must exist";
        assert (project.isOpen()): label + " project must be open";
    }

    public static void addWebLibDependency(IVirtualComponent sourceComp, IVirtualComponent targetComp, boolean projectRef,
                                           boolean webLibRef, IProgressMonitor monitor) throws ExecutionException {
        assert sourceComp != null: "Source IVirtualComponent cannot be null";
        assert targetComp != null: "Target IVirtualComponent cannot be null";
        assert WtpProjectUtil.isDynamicWebProject(sourceComp.getProject()): "Source project does not have jst.web facet"; 

        // Builds a create-reference operation that links targetComp into sourceComp with the
        // deploy path /WEB-INF/lib, so the target is packaged as a library of the web module.
        IDataModel refdm = DataModelFactory
            .createDataModel(new CreateReferenceComponentsDataModelProvider());
        // The model's own default target list is fetched, extended with targetComp and set back,
        // so the operation sees whatever the list already held plus the new target.
        List targetCompList =
            (List) refdm.getProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT");
        targetCompList.add(targetComp);
        refdm.setProperty("ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT", sourceComp);
        refdm.setProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT", targetCompList);
        refdm.setProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT_DEPLOY_PATH", "/WEB-INF/lib");
        refdm.getDefaultOperation().execute(monitor, null);
    }

    public static void addModuleDependency(IVirtualComponent sourceComp, IVirtualComponent targetComp,
                                           IProgressMonitor monitor) throws ExecutionException {
        assert sourceComp != null: "Source IVirtualComponent cannot be null";
        assert targetComp != null: "Target IVirtualComponent cannot be null";

        updateManifestDependency(sourceComp, targetComp, monitor);

    }
    

    /**
     * Returns true when a non-EAR project with component metadata has a virtual reference whose
     * target project also appears as a project entry in its raw classpath; for example, A
     * referencing B with a classpath entry /B gives true.
     */
    @SuppressWarnings("unchecked")
    public static boolean requires1_0_XModuleDependencyUpdate(IProject project) throws CoreException {
        // Short-circuits to false before any component is created if the nature or the .component
        // file is missing.
        if (!project.hasNature("org.eclipse.wst.common.modulecore.ModuleCoreNature") ||
            project.findMember(DOT_COMPONENT_PATH) == null) {
            return false;
        }

        // EAR projects never need this update
        if (WtpProjectUtil.isEarProject(project)) {
            return false;
        }
        
        boolean isJavaProject = JavaProjectUtil.isJavaProject(project);
        IVirtualComponent source = ComponentCore.createComponent(project);
        
        for (IVirtualReference ref:source.getReferences()) {
            IVirtualComponent target = ref.getReferencedComponent();
            IProject targetProject = target.getProject();
            // For a non-Java project the reference loop runs but never matches, so the result is
            // false; for a Java project the raw classpath is read again for each reference.
            if (isJavaProject) {
                IJavaProject javaProject = JavaCore.create(project);
                IClasspathEntry[] entries = javaProject.getRawClasspath();
                for (IClasspathEntry entry:entries) {
                    if (entry.getEntryKind() == IClasspathEntry.CPE_PROJECT) {
                        // Project classpath entries hold the workspace full path, for example
                        // "/B", which is why they are compared with getFullPath().
                        if (entry.getPath().equals(targetProject.getFullPath())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Converts each virtual reference of a non-EAR project: web-library references only lose their
     * classpath entry, while every other reference is removed from .project, the classpath and the
     * component model. EAR projects are returned from unchanged.
     */
    @SuppressWarnings("unchecked")
    public static void update1_0_XModuleDependencies(IProject project, IProgressMonitor monitor) throws CoreException,
                           ExecutionException {
        checkProject(project, "source");
        if (WtpProjectUtil.isEarProject(project)) {
            return;
        }
        
        boolean isJavaProject = JavaProjectUtil.isJavaProject(project);
        boolean isWeb = WtpProjectUtil.isDynamicWebProject(project);
        IVirtualComponent source = ComponentCore.createComponent(project);
        for (IVirtualReference ref:source.getReferences()) {
            IVirtualComponent target = ref.getReferencedComponent();
            IProject targetProject = target.getProject();
            
            // A web project's reference deployed at /WEB-INF/lib is kept as a virtual reference;
            // only a duplicate classpath entry is dropped before skipping to the next reference.
            if (isWeb && ref.getRuntimePath().equals(new Path("/WEB-INF/lib"))) {
                if (isJavaProject) {
                    IJavaProject javaProject = JavaCore.create(project);
                    JavaUtil.removeFromClasspath(javaProject, targetProject.getFullPath());    
                }
                continue;
            }
            
            //remove from dotproject
            IProjectDescription desc = project.getDescription();
            IProject[] projectRefs = desc.getReferencedProjects();
            List<IProject> newRefs = new ArrayList<IProject>();
            for (IProject p : projectRefs) {
                if (!p.equals(targetProject)) {
                    newRefs.add(p);
                }
            }
            desc.setReferencedProjects(newRefs.toArray(new IProject[newRefs.size()]));
            project.setDescription(desc, monitor);

            //remove from classpath
            if (isJavaProject) {
                IJavaProject javaProject = JavaCore.create(project);
                JavaUtil.removeFromClasspath(javaProject, targetProject.getFullPath());
            }
            //remove virtual reference
            {                
          // Removes the virtual reference from source to target with the same property keys used
          // for creation, mutating the model's own target list.
          IDataModel model = DataModelFactory.createDataModel(new RemoveReferenceComponentsDataModelProvider());
          model.setProperty("ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT",source);
          List modHandlesList  = (List) model.getProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT");
          modHandlesList.add(target);
          model.setProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT", modHandlesList);
          model.getDefaultOperation().execute(monitor, null);
            }            
        }
    }

    public static void addEARDependency(IProject earProject, IProject targetProject, IProgressMonitor monitor) throws ExecutionException {
        checkProject(earProject, "EAR");
        checkProject(targetProject, "Target");
        assert WtpProjectUtil.isEarProject(earProject) : "EAR project does not have jst.ear facet";        
        
        IVirtualComponent earComp = ComponentCore.createComponent(earProject);
        IVirtualComponent targetComp = ComponentCore.createComponent(targetProject);
        
        assert earComp != null: "EAR project does not have ModuleCoreNature";
        assert targetComp != null: "Target project does not have ModuleCoreNature";
        
        // Returns early when the target is already referenced by the EAR, so calling this twice
        // does not add a second reference.
        List<IProject> earProjects = getEARProjects(earProject);
        if (referencedByEAR(earProjects, targetProject)) {
            return;
        }
        IDataModel dm = DataModelFactory.createDataModel(new AddComponentToEnterpriseApplicationDataModelProvider());
        dm.setProperty("ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT",earComp);
        // A fresh list is used here, so the operation receives exactly one target component.
        List depList = new ArrayList();
        depList.add(targetComp);
        dm.setProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT", depList);
        dm.getDefaultOperation().execute(monitor, null);        
    }

    public static void updateManifestDependency(IVirtualComponent sourceComp, IVirtualComponent targetComp, IProgressMonitor monitor) throws ExecutionException {
        // The manifest is looked up through the component's root folder, which may map to zero,
        // one or several physical files.
        IVirtualFile vf = sourceComp.getRootFolder().getFile(new Path("META-INF/MANIFEST.MF"));
        IFile manifestmf = null;
        
        // if there's exactly 1 manifest.mf in the source project, get it
        IFile[] files = vf.getUnderlyingFiles();
        // With exactly one underlying file it is taken without an existence check; with zero or
        // several, the first existing one wins.
        if (files.length !=1) //otherwise take the first physical file that exists
        {
        for (IFile f: files) {
            if (f.exists()) {
                manifestmf =f;
                break;
            }
        }
      }else {
          manifestmf =files[0];
        }
        
        // Reached when there are no underlying files or none of several exists.
        if (manifestmf == null) {
            throw new ExecutionException(_resourceLoader.resource("error-reading-manifest"));
        }

        updateManifestDependency(sourceComp.getProject(), targetComp.getProject(), manifestmf, monitor);
    }    
    
    
    public static void updateManifestDependency(IProject dependentProject, IProject targetProject, IFile manifestmf, IProgressMonitor monitor) throws ExecutionException {
        // Runs before any model is built, so a refused edit throws with the status message and
        // leaves the manifest untouched.
        IStatus status = ValidateEditUtil.validateEdit(new IFile[]{manifestmf});
        if (! status.isOK()) {
            throw new ExecutionException (status.getMessage());
        }
        IDataModel updateManifestDataModel = DataModelFactory.createDataModel(new UpdateManifestDataModelProvider());
        updateManifestDataModel.setProperty(
            "UpdateManifestDataModel.PROJECT_NAME", dependentProject.getName());
        // The list handed over below holds all existing Class-Path entries plus the target, not
        // just the new entry.
        updateManifestDataModel.setBooleanProperty("UpdateManifestDataModel.MERGE", false);
        updateManifestDataModel.setProperty("UpdateManifestDataModel.MANIFEST_FILE", manifestmf);
        ArchiveManifest manifest = getArchiveManifest(manifestmf);
        String[] cp = manifest.getClassPathTokenized();
        List cpList = new ArrayList();
        //we add the targetProject to the list, but we have to make sure there's no dupes,
        //so first we'll look to see if this is already in the classpath
        //if so, remove it and add to the end so it is fresh
        String newCp = targetProject.getName() + ".jar";
        // Example: Class-Path [a.jar, B.jar, c.jar] with target B yields [a.jar, c.jar, B.jar]; an
        // empty Class-Path yields [B.jar].
        for (int i=0;i<cp.length;i++) {
            if (!cp[i].equals(newCp)) {
                cpList.add(cp[i]);                  
            }
        }
        //now add the target jar to the end (again)
        cpList.add(newCp);
        updateManifestDataModel.setProperty(
                "UpdateManifestDataModel.CLASSPATH_LIST", cpList);        
        updateManifestDataModel.getDefaultOperation().execute(monitor, null);        
    }

    /**
     * Reads the file with try-with-resources so the stream is closed on every path; CoreException
     * and IOException both become an ExecutionException with the same message and the original
     * cause attached.
     */
    public static ArchiveManifest getArchiveManifest(IFile manifestFile) throws ExecutionException {
        try {
                   try (InputStream in = manifestFile.getContents()) {
                       return new ArchiveManifestImpl(new Manifest(in));
                   }
               } catch (CoreException ce) {
                   throw new ExecutionException(_resourceLoader.resource("error-reading-manifest"), ce);
               } catch (IOException io) {
                    throw new ExecutionException(_resourceLoader.resource("error-reading-manifest"), io);
                }
    } 

    /**
     * Linear equals() scan; an empty list gives false.
     */
    protected static boolean referencedByEAR(List<IProject> earProjects, IProject project) {
        for (IProject earProject : earProjects) {
          if (earProject.equals(project)) {
            return true;
          }
        }
        return false;
    }      
    
    /**
     * Collects the project behind each EAR reference, skipping references with no component or no
     * project; a project referenced twice appears twice, and the returned list cannot be modified.
     */
    public static final List<IProject> getEARProjects(IProject earProject) {
      checkProject(earProject, "EAR");
      
      List<IProject> result = new ArrayList<IProject>();
      IVirtualComponent component = ComponentCore.createComponent(earProject);
      IVirtualReference[] refComponents = component.getReferences();
      
      for (IVirtualReference ref : refComponents) {
    	IVirtualComponent comp = ref.getReferencedComponent();
        if (comp != null && comp.getProject() != null) {
          IProject refProject = comp.getProject();
          result.add(refProject);
        }
      }
      return Collections.unmodifiableList(result);
    }
    
    /**
     * Resolves message keys such as "error-reading-manifest" relative to this class for the
     * exceptions thrown above.
     */
    private static ResourceLoader _resourceLoader = new ResourceLoader(J2EEProjectDependencyUtil.class);    
}
