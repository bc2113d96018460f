/*
 * Static helpers that edit an Eclipse project's description, run or schedule builds, and model how
 * workspace projects reference each other. The nature and builder methods each read the
 * description, build a changed copy of the nature array or build spec, and store it back with
 * setDescription. scheduleBuild runs the requested build kind in a workspace job that builds
 * projects in reference order and gathers failures into one status. getProjectReferenceGraph
 * collects each open project's references, then turns them into a forest of Node objects where a
 * node's children are the projects it references; it throws CircularReferencesException when it
 * cannot place every project.
 */
package oracle.eclipse.tools.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.eclipse.tools.common.util.jdt.JavaProjectUtil;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.osgi.util.NLS;

public class ProjectUtil
{

    public static final String DOT_PROJECT_FILE = ".project";

    /**
     * NLS fills the static String fields below from a message bundle whose base name is
     * ProjectUtil's class name, matching each field to the key of the same name.
     */
    private static final class Resources extends NLS
    {

        public static String buildJobName;
        public static String buildFailed;

        static
        {
            initializeMessages(ProjectUtil.class.getName(), Resources.class );
        }
    }

    /**
     * Mutable node of a tree or graph; every method that touches the children is synchronized on
     * the node itself.
     */
    public static class Node<T>
    {
        
        private T element = null;
        private List<Node<T>> children = new ArrayList<Node<T>>();
        /**
         * Read-only view over the same list, so later changes made through addChild or setChildren
         * are visible through it, while callers cannot modify the list through it.
         */
        private List<Node<T>> childrenReadOnly = Collections.unmodifiableList(this.children);
        
        public synchronized T getElement() { return this.element; }

        public synchronized void setElement(T element) { this.element = element; }

        public synchronized boolean hasChildren() { return !(this.children.isEmpty()); }

        /**
         * Collects every descendant depth-first in pre-order, not counting this node; a node
         * reachable through two parents is listed once per path.
         */
        public synchronized Collection<Node<T>> getAllChildren() {
            List<Node<T>> results = new ArrayList<Node<T>>();
            getAllChildren(results);
            return results;
        }

        private synchronized void getAllChildren(final List<Node<T>> results) {
            for (Node<T> node : this.children) {
                results.add(node);
                node.getAllChildren(results);
            }
        }

        /**
         * Returns the live read-only view, not a snapshot.
         */
        public synchronized List<Node<T>> getChildren() { return this.childrenReadOnly; }

        /**
         * Copies into the existing list instead of replacing it, so childrenReadOnly keeps
         * wrapping the list actually in use.
         */
        public synchronized void setChildren(final List<Node<T>> children) {
            this.children.clear();
            this.children.addAll(children);
        }

        public synchronized Node<T> getChild(int index) { return this.children.get(index); }

        public synchronized void setChild(int index, Node<T> node) { this.children.set(index, node); }

        public synchronized void addChild(Node<T> child) { this.children.add(child); }

        public synchronized void removeChild(Node<T> child) { this.children.remove(child); }
        
        /**
         * Rewrites a graph with shared nodes into a tree, working in place: the first visit to a
         * node keeps the node, and any later visit gets a shallow copy. Example: A has children B
         * and C, and both have child D; D is marked under B, so under C it becomes a copy D' and
         * C's child is set to D'. The graph must be acyclic, since a cycle would keep producing
         * copies.
         */
        public synchronized Node<T> convertDagToTree() {
            Set<Node<T>> markedNodes = new HashSet<Node<T>>();
            return convertDagToTree(markedNodes);
        }
        
        private synchronized Node<T> convertDagToTree(final Set<Node<T>> markedNodes) {
            Node<T> node = this;
            // The copy starts with the original's children, so those children are walked again
            // under the copy and copied in turn if already marked.
            if (markedNodes.contains(this)) {
                node = new Node<T>();
                node.setElement(this.element);
                node.setChildren(this.children);
            }
            markedNodes.add(node);
            
            // The count is read once; the loop only replaces entries through setChild, so the size
            // does not change.
            final int n = node.getChildren().size();
            for (int i = 0; i < n; i++) {
                final Node<T> x = node.getChild(i);
                final Node<T> y = x.convertDagToTree(markedNodes);
                // Only a copy differs from x, so the list is written only when a shared node was
                // split off.
                if (x != y) { node.setChild(i, y); }
            }
            return node;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            final StringBuilder buf = new StringBuilder();
            toString(buf, "");
            return buf.toString();
        }
        
        /**
         * The hash code is printed beside the element so that copies holding the same element can
         * be told apart; each level adds two spaces of indent.
         */
        private void toString(final StringBuilder buf, final String indent) {
            buf.append(indent);
            buf.append(this.element == null ? "<null>" : this.element.toString());
            buf.append(' ');
            buf.append(hashCode());
            buf.append('\n');
            final String childIndent = indent + "  ";
            for (Node<T> child : this.children) { child.toString(buf, childIndent); }
        }
        
    }

    /**
     * Thrown by getProjectReferenceGraph when a whole round places no project.
     */
    public static final class CircularReferencesException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Replaces every occurrence of the old id, keeping its position: [a, b, a] with a replaced by
     * c gives [c, b, c]. The array is copied only at the first match, and the description is
     * stored only if there was a match.
     */
    public static void replaceNature(final IProject project, final String oldNatureId, final String newNatureId) throws CoreException {
        IProjectDescription pdesc = project.getDescription();

        final String[] oldNatureIds = pdesc.getNatureIds();
        String[] newNatureIds = null;
        for (int i = 0; i < oldNatureIds.length; i++) {
            final String natureId = oldNatureIds[i];
            if (natureId.equals(oldNatureId)) {
                if (newNatureIds == null) {
                    newNatureIds = new String[oldNatureIds.length];
                    System.arraycopy(oldNatureIds, 0, newNatureIds, 0, oldNatureIds.length);
                }
                newNatureIds[i] = newNatureId;
            }
        }

        if (newNatureIds != null) {
            pdesc.setNatureIds(newNatureIds);
            project.setDescription(pdesc, null);
        }

    }
    
    /**
     * Prepends the nature, so [x, y] becomes [n, x, y]; nothing is written when the id is already
     * present, and the write passes IResource.FORCE.
     */
    public static void addNature(final IProject proj, final String natureId) throws CoreException  
    {  
        IProjectDescription description = proj.getDescription();  

        String[] prevNatures = description.getNatureIds();
        boolean addNature = true;
        for( int i = 0; i < prevNatures.length; i++ )
        {
            String nature = prevNatures[ i ];
            if( nature.equals( natureId ) )
            {
                addNature = false;
                break;
            }
        }
        if( addNature )
        {
            String[] newNatures = new String[ prevNatures.length + 1 ];  
            System.arraycopy( prevNatures, 0, newNatures, 1, prevNatures.length );  
            newNatures[ 0 ] = natureId;  
            description.setNatureIds(newNatures);  
            proj.setDescription(description, IResource.FORCE, null);  
        }  
    }
    
    /**
     * Removes only the first occurrence. Example: [a, b, c] without b gives i = 1, copies a, then
     * copies c into index 1 for [a, c].
     */
    public static void removeNature(final IProject project, final String oldNatureId) throws CoreException {
        IProjectDescription pdesc = project.getDescription();

        final String[] oldNatureIds = pdesc.getNatureIds();
        String[] newNatureIds = null;
        for (int i = 0; i < oldNatureIds.length; i++) {
            final String natureId = oldNatureIds[i];
            if (natureId.equals(oldNatureId) && (newNatureIds == null)) {
                newNatureIds = new String[oldNatureIds.length - 1];
                System.arraycopy(oldNatureIds, 0, newNatureIds, 0, i);
                // When the match is the last element, there is nothing after it to copy.
                if (i < oldNatureIds.length - 1) {
                    System.arraycopy(oldNatureIds, i + 1, newNatureIds, i, oldNatureIds.length - i - 1);
                }
                break;
            }
        }

        if (newNatureIds != null) {
            pdesc.setNatureIds(newNatureIds);
            project.setDescription(pdesc, null);
        }
    }

    /**
     * Commands with no builder name are skipped rather than compared.
     */
    public static boolean hasBuilder(final IProject project, final String builderId) throws CoreException {
        IProjectDescription pdesc = project.getDescription();
        for (ICommand cmd : pdesc.getBuildSpec()) {
            String bid = cmd.getBuilderName();
            if ((bid != null) && bid.equals(builderId)) { return true; }
        }

        return false;
    }

    /**
     * Appends the new command at the end of the build spec, so it runs after the existing
     * builders.
     */
    public static void addBuilder(final IProject project, final String builderId) throws CoreException {
        IProjectDescription pdesc = project.getDescription();
        ICommand[] existingBuildSpec = pdesc.getBuildSpec();

        // If we already have the builder, we're done
        for (ICommand cmd : existingBuildSpec) {
            if (cmd.getBuilderName().equals(builderId)) { return; }
        }

        ICommand[] newBuildSpec = new ICommand[existingBuildSpec.length + 1];
        System.arraycopy(existingBuildSpec, 0, newBuildSpec, 0, existingBuildSpec.length);

        ICommand newCommand = pdesc.newCommand();
        newCommand.setBuilderName(builderId);
        newBuildSpec[newBuildSpec.length - 1] = newCommand;
        pdesc.setBuildSpec(newBuildSpec);

        project.setDescription(pdesc, null);
    }

    /**
     * Drops every command with that id and keeps the rest in order; the description is written
     * even when nothing was removed.
     */
    public static void removeBuilder(final IProject project, final String builderId) throws CoreException {
        IProjectDescription pdesc = project.getDescription();
        List<ICommand> newBuildSpec = new ArrayList<ICommand>();
        for (ICommand cmd : pdesc.getBuildSpec()) {
            final String bid = cmd.getBuilderName();
            if ((bid == null) || !bid.equals(builderId)) {
                newBuildSpec.add(cmd);
            }
        }

        ICommand[] newBuildSpecArray = newBuildSpec.toArray(new ICommand[newBuildSpec.size()]);

        pdesc.setBuildSpec(newBuildSpecArray);
        project.setDescription(pdesc, null);
    }

    /**
     * Builds only the named builder incrementally, passing the arguments stored in its build
     * command; nothing happens if the builder is not in the build spec.
     */
    public static void runBuilder(final IProject project, final String builderId, final IProgressMonitor monitor) throws CoreException {
        ICommand builder = getCommand(project, builderId);

        if (builder != null) {
            project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, builderId, builder.getArguments(), monitor);
        }
    }

    public static void scheduleIncrementalBuild(final Set<IProject> projects) {
        scheduleBuild(projects, IncrementalProjectBuilder.INCREMENTAL_BUILD);
    }

    public static void scheduleFullBuild(final Set<IProject> projects) {
        scheduleBuild(projects, IncrementalProjectBuilder.FULL_BUILD);
    }

    public static void scheduleCleanBuild(final Set<IProject> projects) {
        scheduleBuild(projects, IncrementalProjectBuilder.CLEAN_BUILD);
    }

    public static void scheduleBuild(final Set<IProject> projects, final int buildKind) {
        final IWorkspace ws = ResourcesPlugin.getWorkspace();
        // The job is anonymous and captures projects and buildKind, so the set must not change
        // before the job has run.
        Job job = new WorkspaceJob(Resources.buildJobName) {

            @Override
            public boolean belongsTo(final Object family) {
                // Joining the manual-build family, so operations on that job family, such as
                // waiting for or cancelling it, also cover this job.
                return family.equals(ResourcesPlugin.FAMILY_MANUAL_BUILD);
            }

            @Override
            public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
                MultiStatus errors = null;

                // Each project gets 1000 units, matching the 1000 passed per build below; three
                // projects give 3000.
                monitor.beginTask("", projects.size() * 1000);

                try {
                    // Get the project order so we build the references
                    IProject[] projectArray = projects.toArray(new IProject[projects.size()]);
                    // computeProjectOrder places referenced projects before the projects that
                    // reference them.
                    IWorkspace.ProjectOrder order = ws.computeProjectOrder(projectArray);

                    for (IProject project : order.projects) {
                        // Errors while building child projects should not terminate the build
                        try {
                            project.build(buildKind, ProgressMonitorUtil.submon(monitor, 1000));
                        }
                        catch (CoreException e) {
                            // The build continues with the next project; each failure is merged
                            // into the combined status.
                            errors = recordError(errors, e);
                        }
                    }
                }
                finally {
                    // In the finally block, so the monitor is closed even if computing the order
                    // or a build throws an unchecked exception.
                    monitor.done();
                }

                return errors == null ? Status.OK_STATUS : errors;
            }

            // Creates the ERROR MultiStatus on the first failure only, then merges each failure's
            // status into it.
            private MultiStatus recordError(final MultiStatus errors, final CoreException error) {
                MultiStatus newErrors = errors;
                if (errors == null) {
                    newErrors = new MultiStatus("oracle.eclipse.tools.common", IStatus.ERROR, Resources.buildFailed, null);
                }
                newErrors.merge(error.getStatus());

                return newErrors;
            }
        };

        // The build rule keeps the job from running at the same time as operations whose rules
        // conflict with a workspace build.
        job.setRule(ws.getRuleFactory().buildRule());

        job.schedule();
    }

    /**
     * Returns the first build command with the given builder name, or null if there is no
     * description or no match.
     */
    private static ICommand getCommand(final IProject project, final String builderId) throws CoreException {
        IProjectDescription description = project.getDescription();

        if (description == null) { return null; }

        ICommand[] commands = description.getBuildSpec();
        for (int i = 0; i < commands.length; ++i) {
            if (commands[i].getBuilderName().equals(builderId)) { return commands[i]; }
        }
        return null;
    }

    /**
     * A project gets a node only after all its references already have nodes. Its node takes those
     * nodes as children, and they leave the top-level list, so the returned list holds only roots.
     * Example: A references B. If A comes first, it waits. B has no references and is added. In
     * the next round, A gets B as its child and replaces it at the top level. A project referenced
     * by two others ends up as one node shared by both parents.
     */
    public static List<Node<IProject>> getProjectReferenceGraph() throws CoreException, CircularReferencesException {
        // Map the project reference for each project
        Map<IProject, Set<IProject>> projectReferences = new HashMap<IProject, Set<IProject>>();
        IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();

        for (IProject project : wsroot.getProjects()) {
            if (!project.isAccessible()) {
                continue;
            }

            Set<IProject> references = new HashSet<IProject>();
            projectReferences.put(project, references);

            // References declared in the project description; inaccessible ones are left out, so
            // the map only points at projects it also holds as keys.
            for (IProject refpj : project.getDescription().getReferencedProjects()) {
                if (refpj.isAccessible()) {
                    references.add(refpj);
                }
            }

            if (JavaProjectUtil.isJavaProject(project)) {
                IJavaProject jproj = JavaCore.create(project);

                // Passing true skips unresolvable entries; for a project entry the first path
                // segment is the referenced project's name.
                for (IClasspathEntry cpe : jproj.getResolvedClasspath(true)) {
                    if (cpe.getEntryKind() == IClasspathEntry.CPE_PROJECT) {
                        String refpjname = cpe.getPath().segment(0);
                        IProject refpj = wsroot.getProject(refpjname);

                        if (refpj.isAccessible()) {
                            references.add(refpj);
                        }
                    }
                }
            }
        }

        // Build the dependency graph
        List<Node<IProject>> graph = new ArrayList<Node<IProject>>();
        while (!projectReferences.isEmpty()) {
            // Keep list of projects for which we processed dependencies
            List<IProject> toRemove = new ArrayList<IProject>();

            for (Map.Entry<IProject, Set<IProject>> entry : projectReferences.entrySet()) {
                IProject project = entry.getKey();

                List<Node<IProject>> refnodes = new ArrayList<Node<IProject>>();
                boolean foundAll = true;
                for (IProject refpj : entry.getValue()) {
                    // Within a round, nodes added earlier in the same pass count too, so the
                    // number of rounds depends on the HashMap iteration order.
                    Node<IProject> refpjnode = findProjectInGraph(graph, refpj);

                    if (refpjnode == null) {
                        // The referenced project wasn't found in the graph. This means that we failed to process all its depedencies. We
                        // need to process the reference project later.
                        foundAll = false;
                        break;
                    }
                    else {
                        refnodes.add(refpjnode);
                    }
                }

                if (foundAll) {
                    // We found all referenced projects, time to add a new node
                    Node<IProject> pjnode = new Node<IProject>();
                    pjnode.setElement(project);
                    pjnode.setChildren(refnodes);

                    // Remove sub-trees, now that this node has been added
                    graph.removeAll(refnodes);
                    graph.add(pjnode);

                    // Don't process this project anymore
                    toRemove.add(project);
                }
            }

            // Example: if A references B and B references A, neither can ever find the other's
            // node, so the round adds nothing.
            if (toRemove.isEmpty()) {
                // This means that we spent a whole round failing to process any project. For sure there's a circular reference.
                throw new CircularReferencesException();
            }

            // Removal is deferred until after the loop, because removing from the map while
            // iterating its entrySet would throw ConcurrentModificationException.
            for (IProject project : toRemove) {
                projectReferences.remove(project);
            }
        }

        return graph;
    }

    /**
     * Depth-first search by element equality that returns the first match; a shared subtree is
     * searched once per parent that holds it.
     */
    private static Node<IProject> findProjectInGraph(final List<Node<IProject>> graph, final IProject project) {
        for (Node<IProject> node : graph) {
            if (node.getElement().equals(project)) {
                return node;
            }
            else {
                Node<IProject> res =  findProjectInGraph(node.getChildren(), project);
                
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

}
