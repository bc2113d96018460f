/*
 * Builds real faceted projects and checks how WtpProjectUtil classifies them and edits the
 * references between them. module creates each project, optionally as a Java project, and installs
 * one facet version. text and classPath read back the files the utility writes, so the printed
 * output and the assertions show the component settings, application.xml and manifest. The member
 * test builds one EAR with web, EJB and utility modules, a library inside the web module, an
 * archive reference and manifest entries. Each step's expected counts depend on the references the
 * earlier steps left.
 */
package oracle.eclipse.tools.common.util.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.classloader.TestJars;
import oracle.eclipse.tools.common.util.fileio.FileUtil;
import oracle.eclipse.tools.common.util.fileio.ZipUtilTest;
import oracle.eclipse.tools.common.util.jdt.TestProjects;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Kinds of WTP project, and the references between them. */
@RunWith(PlatformTestRunner.class)
public class WtpProjectUtilTest
{
    /** A new project with the facet installed (and the Java nature with source folder src). */
    public static IProject module(String name, String facet, String version, boolean java) throws CoreException
    {
        // A null facet id skips the facet install entirely, which gives the plain project that
        // kindsPlain needs.
        IProject p = java ? TestProjects.javaProject(name).getProject() : TestProjects.project(name);
        if (facet != null)
            ProjectFacetsManager.create(p, true, null).installProjectFacet(
                ProjectFacetsManager.getProjectFacet(facet).getVersion(version), null, null);
        return p;
    }

    public static String text(IFile f) throws Exception
    {
        // getContents with force true reads the file even if the workspace is out of sync with the
        // file system.
        return FileUtil.readFile(f.getContents(true));
    }

    /** The Class-Path entries of the manifest, printed as a list. */
    public static String classPath(IFile mf) throws ExecutionException
    {
        // Prints the Class-Path tokens in order, for example [x.jar, membersUtil.jar], so the
        // tests compare order as well as content.
        return Arrays.toString(J2EEProjectDependencyUtil.getArchiveManifest(mf).getClassPathTokenized());
    }

    @Test
    public void kindsOfProjectAndFindingThem() throws Exception
    {
        IProject web = module("kindsWeb", "jst.web", "3.0", false);
        IProject ear = module("kindsEar", "jst.ear", "5.0", false);
        IProject util = module("kindsUtil", "jst.utility", "1.0", true);
        IProject ejb = module("kindsEjb", "jst.ejb", "3.0", true);
        IProject plain = module("kindsPlain", null, null, false);
        // kindsPlain has no facets and gets a package.json at its root. It is expected to count as
        // a Node.js project, while web, which has no such file, is not.
        plain.getFile("package.json").create(new java.io.ByteArrayInputStream("{}".getBytes()), true, null);

        // Each kind is checked against a project of another kind, so a predicate that accepted
        // every faceted project would fail.
        assertTrue(WtpProjectUtil.isDynamicWebProject(web) && !WtpProjectUtil.isDynamicWebProject(ear));
        assertTrue(WtpProjectUtil.isEarProject(ear) && !WtpProjectUtil.isEarProject(util));
        assertTrue(WtpProjectUtil.isUtilityProject(util) && !WtpProjectUtil.isUtilityProject(ejb));
        assertTrue(WtpProjectUtil.isEJBProject(ejb) && !WtpProjectUtil.isEJBProject(web));
        assertTrue(WtpProjectUtil.isNodeJsProject(plain) && !WtpProjectUtil.isNodeJsProject(web));
        // A project without facets has none, and is neither kind.
        assertFalse(WtpProjectUtil.hasProjectFacet(plain, ProjectFacetsManager.getProjectFacet("jst.web")));
        assertFalse(WtpProjectUtil.isEarProject(plain));

        // The find methods take no project, so their results can include projects made by other
        // tests; only membership is asserted.
        assertTrue(WtpProjectUtil.findEarProjects().contains(ear));
        assertFalse(WtpProjectUtil.findEarProjects().contains(web));
        assertTrue(WtpProjectUtil.findDynamicWebProjects().contains(web));
        assertFalse(WtpProjectUtil.findDynamicWebProjects().contains(util));
        assertTrue(WtpProjectUtil.createEarProjectFilter().check(ear));
        assertFalse(WtpProjectUtil.createEarProjectFilter().check(web));
        assertTrue(WtpProjectUtil.createDynamicWebProjectFilter().check(web));
        assertFalse(WtpProjectUtil.createDynamicWebProjectFilter().check(plain));
    }

    @Test
    public void earMembersWebLibrariesAndManifestDependencies() throws Exception
    {
        IProject ear = module("membersEar", "jst.ear", "5.0", false);
        IProject web = module("membersWeb", "jst.web", "3.0", false);
        IProject ejb = module("membersEjb", "jst.ejb", "3.0", true);
        IProject util = module("membersUtil", "jst.utility", "1.0", true);
        IProject lib = module("membersLib", "jst.utility", "1.0", true);

        WtpProjectUtil.addProjectToEar(ear, web);
        WtpProjectUtil.addProjectToEar(ear, ejb);
        WtpProjectUtil.addProjectToEar(ear, util);
        WtpProjectUtil.addProjectToWebApp(web, lib);
        System.out.println("EAR component settings:\n" + text(ear.getFile(".settings/org.eclipse.wst.common.component")));
        System.out.println("application.xml:\n" + text(ear.getFile("EarContent/META-INF/application.xml")));
        System.out.println("web component settings:\n" + text(web.getFile(".settings/org.eclipse.wst.common.component")));
        // The EAR has three references, for web, ejb and util. The library goes into the web
        // module, not the EAR.
        assertEquals(3, ComponentCore.createComponent(ear).getReferences().length);

        // The web module's own references are followed one level.
        assertEquals(Set.of(web, ejb, util, lib), WtpProjectUtil.findProjectsReferencedByEar(ear));
        // lib is reached only through web, yet its EAR is still found. The EAR itself is
        // referenced by no EAR, so the lookup gives null.
        assertEquals(ear, WtpProjectUtil.findReferencingEarProject(web));
        assertEquals(Set.of(ear), WtpProjectUtil.findReferencingEarProjects(lib));
        assertNull(WtpProjectUtil.findReferencingEarProject(ear));
        // EJB modules are named by their archive name, the project name followed by .jar. The
        // lookup is against the EAR's modules, so asking the web project gives false.
        assertTrue(WtpProjectUtil.isEjbModule(ear, "membersEjb.jar"));
        assertFalse(WtpProjectUtil.isEjbModule(ear, "membersWeb.war"));
        assertFalse(WtpProjectUtil.isEjbModule(web, "membersEjb.jar"));

        // The web module's only reference is the library added by addProjectToWebApp, which is why
        // index 0 is used.
        IVirtualReference libRef = ComponentCore.createComponent(web).getReferences()[0];
        assertTrue(WtpProjectUtil.isWebInfLibReference(libRef));
        assertEquals(Set.of(lib), WtpProjectUtil.findProjectsReferencedByWebApp(web));
        // The flags select which references count. lib, a WEB-INF/lib reference, is found with the
        // second flag set and not found with only the first.
        assertEquals(Set.of(), WtpProjectUtil.findProjectsReferencedByWebApp(web, true, false));
        assertEquals(Set.of(lib), WtpProjectUtil.findProjectsReferencedByWebApp(web, false, true));
        assertEquals(web.getFolder("WebContent/WEB-INF/lib"), WtpProjectUtil.findWebInfLibFolder(web));

        WtpProjectUtil.removeProjectFromEar(ear, ejb);
        // Removing the EJB drops only that module; lib stays because it is reached through web.
        assertEquals(Set.of(web, util, lib), WtpProjectUtil.findProjectsReferencedByEar(ear));

        // An archive reference: added once, recognised as an EJB jar by its descriptor, removed.
        File jar = ZipUtilTest.zipOf(File.createTempFile("ejb", ".jar"), "META-INF/ejb-jar.xml", "");
        // After the EJB is removed, two references remain. The count of three below shows the same
        // path added twice gives a single reference.
        WtpProjectUtil.addArchiveToEar(ear, new Path(jar.getPath()));
        WtpProjectUtil.addArchiveToEar(ear, new Path(jar.getPath()));
        IVirtualReference[] refs = ComponentCore.createComponent(ear).getReferences();
        assertEquals(3, refs.length);
        // The archive is expected last, and its META-INF/ejb-jar.xml makes it an EJB component;
        // refs[0] is a project module and is not.
        assertTrue(WtpProjectUtil.isEjbComponent(refs[2].getReferencedComponent()));
        assertFalse(WtpProjectUtil.isEjbComponent(refs[0].getReferencedComponent()));
        // The check leaves the jar file closed.
        assertEquals(0, TestJars.openHandles(jar));
        // Removing by the same path takes the count back to the two project references.
        WtpProjectUtil.removeArchiveFromEar(ear, new Path(jar.getPath()));
        assertEquals(2, ComponentCore.createComponent(ear).getReferences().length);

        // Manifest Class-Path entries: added last and once, removed everywhere.
        IFile mf = web.getFile("WebContent/META-INF/MANIFEST.MF");
        // The order of calls is util, then x.jar, then util again. The result [x.jar,
        // membersUtil.jar] shows the repeated project ends up as one entry after x.jar, named as
        // the project name with .jar.
        WtpProjectUtil.addManifestDependency(web, util, null);
        WtpProjectUtil.addManifestDependency(web, "x.jar", null);
        WtpProjectUtil.addManifestDependency(web, util, null);
        System.out.println("MANIFEST.MF:\n" + text(mf));
        assertEquals("[x.jar, membersUtil.jar]", classPath(mf));
        WtpProjectUtil.removeManifestDependency(web, util, null);
        assertEquals("[x.jar]", classPath(mf));
        // The temporary jar is deleted only once the EAR no longer references it.
        jar.delete();
    }
}
