/*
 * Checks that ValidatorUtil's calls change what the running validation framework reports, not only
 * the preferences they write. Each test makes a fresh project with XML files in named folders
 * through freshProject and xmlFile. It calls ValidatorUtil, then asks the framework's XML
 * validator whether it builds or validates a given file, and reads the stored preferences back.
 * The two excluded helpers turn either a live validator or a serialized groups string into a list
 * of exclude patterns, so both sides can be compared with one expected list. The workspace part
 * clears the shared validation store, then removes the added rule through the framework so the
 * pattern is not left behind.
 */
package oracle.eclipse.tools.common.util.wtp;

import static oracle.eclipse.tools.common.util.wtp.ValidatorUtil.XML_VALIDATOR_UNIQUE_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.wst.validation.IMutableValidator;
import org.eclipse.wst.validation.MutableWorkspaceSettings;
import org.eclipse.wst.validation.ValidationFramework;
import org.eclipse.wst.validation.internal.Deserializer;
import org.eclipse.wst.validation.internal.ValidatorMutable;
import org.eclipse.wst.validation.internal.model.FilterGroup;
import org.eclipse.wst.validation.internal.model.FilterRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.service.prefs.Preferences;

/** Turning validators off and excluding files, read back by the served validation framework. */
@SuppressWarnings("restriction")
@RunWith(PlatformTestRunner.class)
public class ValidatorUtilTest
{
    private static IProject freshProject(String name) throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // A project of the name is made, then deleted with what an earlier run left on disk.
        if (!project.exists())
            project.create(null);
        // The delete runs even on a project just created, so the result is the same whether or not
        // it existed. The project is created again and opened because create leaves it closed.
        project.delete(true, null);
        project.create(null);
        project.open(null);
        return project;
    }

    /**
     * Picks the XML validator out of the given validators by id, or returns null if none has that
     * id.
     */
    private static IMutableValidator xml(IMutableValidator[] validators)
    {
        for (IMutableValidator validator : validators)
            if (XML_VALIDATOR_UNIQUE_NAME.equals(validator.getId()))
                return validator;
        return null;
    }

    /** The exclude rules' patterns as the framework holds them. */
    private static List<String> excluded(IMutableValidator validator)
    {
        List<String> patterns = new ArrayList<>();
        // The cast to the internal ValidatorMutable gives access to the filter groups. Include
        // groups are skipped, so only exclude patterns are listed, in group order and then rule
        // order.
        for (FilterGroup group : ((ValidatorMutable) validator).getGroups())
            if (group.isExclude())
                for (FilterRule rule : group.getRules())
                    patterns.add(rule.getPattern());
        return patterns;
    }

    /** The exclude rules' patterns in a serialized groups value, read by the framework's own reader. */
    private static List<String> excluded(String groups)
    {
        List<String> patterns = new ArrayList<>();
        Deserializer des = new Deserializer(groups);
        // Each FilterGroup.create call consumes one serialized group from the deserializer, so the
        // loop reads groups until the string is used up.
        while (des.hasNext())
        {
            FilterGroup group = FilterGroup.create(des);
            if (group.isExclude())
                for (FilterRule rule : group.getRules())
                    patterns.add(rule.getPattern());
        }
        return patterns;
    }

    private static IFile xmlFile(IProject project, String folder) throws Exception
    {
        IFolder parent = project.getFolder(folder);
        if (!parent.exists())
            parent.create(true, true, null);
        IFile file = parent.getFile("a.xml");
        // create fails if a.xml already exists, so each folder gets its file once per fresh
        // project. The content is a minimal well-formed XML document.
        file.create(new ByteArrayInputStream("<a/>".getBytes()), true, null);
        return file;
    }

    @Test
    public void validatorsAreTurnedOffAndFilesExcluded() throws Exception
    {
        ValidationFramework framework = ValidationFramework.getDefault();
        IProject project = freshProject("validation");
        IFile generated = xmlFile(project, "generated");
        IFile build = xmlFile(project, "build");
        // These baselines show the XML validator on for build and willing to validate the
        // generated file, so the later false results come from ValidatorUtil.
        assertTrue(framework.getValidator(XML_VALIDATOR_UNIQUE_NAME, project).isBuildValidation());
        assertTrue(framework.getValidator(XML_VALIDATOR_UNIQUE_NAME, project).shouldValidate(generated, true, false));

        // Disabling gives the project an override and clears build validation, but manual
        // validation stays on. The override also appears as the raw string "true" in the project's
        // preference node.
        ValidatorUtil.disableValidation(project, XML_VALIDATOR_UNIQUE_NAME);
        assertTrue(framework.getProjectSettings(project).getOverride());
        assertFalse(framework.getValidator(XML_VALIDATOR_UNIQUE_NAME, project).isBuildValidation());
        assertTrue(framework.getValidator(XML_VALIDATOR_UNIQUE_NAME, project).isManualValidation());
        IEclipsePreferences projectPrefs = new ProjectScope(project).getNode("org.eclipse.wst.validation");
        assertEquals("true", projectPrefs.get("override", null));

        ValidatorUtil.addExcludeFileToProjectValidator(project, XML_VALIDATOR_UNIQUE_NAME, "generated");
        // The exclusion covers only the generated folder: the a.xml under build is still
        // validated.
        assertFalse(framework.getValidator(XML_VALIDATOR_UNIQUE_NAME, project).shouldValidate(generated, true, false));
        assertTrue(framework.getValidator(XML_VALIDATOR_UNIQUE_NAME, project).shouldValidate(build, true, false));
        // The groups value is stored under vals and then the validator id in the project node. It
        // is parsed with the framework's Deserializer rather than matched as text.
        String stored = projectPrefs.node("vals").node(XML_VALIDATOR_UNIQUE_NAME).get("groups", "");
        assertTrue(excluded(stored).contains("generated"));

        // The workspace, as a fresh one: no validation preferences yet, so the call has the framework
        // write them first, and takes the validator's declared groups as the stored ones.
        IProject other = freshProject("validation-workspace");
        IFile excludedFile = xmlFile(other, "excluded");
        IEclipsePreferences store = framework.getPreferenceStore();
        // Clearing the keys and removing the vals subtree gives the store the state of a fresh
        // workspace, which is the case under test.
        store.clear();
        store.node("vals").removeNode();
        try
        {
            ValidatorUtil.addExcludeFileToWorkspaceV2Validator(XML_VALIDATOR_UNIQUE_NAME, "excluded");
            // The first five patterns are the XML validator's declared exclusions, and the added
            // pattern comes last.
            List<String> declared = List.of("org.eclipse.jst.j2ee.ejb.EJBNature", "org.eclipse.jst.j2ee.EARNature",
                                            ".project", ".classpath", ".settings/", "excluded");
            Preferences node = store.node("vals").node(XML_VALIDATOR_UNIQUE_NAME);
            // The stored preference and the framework's workspace settings must both match this
            // list, so a value that was written but not taken up by the framework fails here.
            assertEquals(declared, excluded(node.get("groups", "")));
            assertEquals(declared, excluded(xml(framework.getWorkspaceSettings().getValidators())));
            // The first group keeps exactly five rules, so the added pattern was not merged into
            // it.
            assertEquals(5, ((ValidatorMutable) xml(framework.getWorkspaceSettings().getValidators()))
                .getGroups()[0].getRules().length);
            // The other project never had an override, so this shows the workspace rule reaching a
            // project.
            assertFalse(framework.getValidator(XML_VALIDATOR_UNIQUE_NAME, other).shouldValidate(excludedFile, true, false));

            // Added twice (the stored rule ignores case): kept once.
            ValidatorUtil.addExcludeFileToWorkspaceV2Validator(XML_VALIDATOR_UNIQUE_NAME, "EXCLUDED");
            assertEquals(declared, excluded(node.get("groups", "")));
        }
        finally
        {
            // The rule is dropped again through the framework, which rewrites its preferences.
            MutableWorkspaceSettings settings = framework.getWorkspaceSettings();
            // Each group that holds the pattern is replaced by a copy without that rule.
            // applyChanges with true persists the settings into the store that was cleared above.
            ValidatorMutable validator = (ValidatorMutable) xml(settings.getValidators());
            for (FilterGroup group : validator.getGroups())
                for (FilterRule rule : group.getRules())
                    if ("excluded".equals(rule.getPattern()))
                        validator.replaceFilterGroup(group, FilterGroup.removeRule(group, rule));
            framework.applyChanges(settings, true);
        }
    }

    /**
     * Naming a validator that does not exist, or passing a closed project, must leave both the
     * preferences and the framework's answers unchanged.
     */
    @Test
    public void unknownValidatorsAndClosedProjectsChangeNothing() throws Exception
    {
        ValidationFramework framework = ValidationFramework.getDefault();
        IProject project = freshProject("validation-unknown");
        IFile generated = xmlFile(project, "generated");
        ValidatorUtil.disableValidation(project, "no.such.validator");
        // The XML validator is the witness here: it must still run on build and still validate the
        // generated file after the calls made with the unknown id.
        assertTrue(framework.getValidator(XML_VALIDATOR_UNIQUE_NAME, project).isBuildValidation());
        ValidatorUtil.addExcludeFileToProjectValidator(project, "no.such.validator", "generated");
        assertTrue(framework.getValidator(XML_VALIDATOR_UNIQUE_NAME, project).shouldValidate(generated, true, false));

        // The workspace call serves the XML validator only.
        ValidatorUtil.addExcludeFileToWorkspaceV2Validator("no.such.validator", "*.xyz");
        assertFalse(framework.getPreferenceStore().node("vals").nodeExists("no.such.validator"));

        IProject closed = freshProject("validation-closed");
        closed.close(null);
        // Both calls are made while the project is closed and checked after it is reopened. The
        // missing override key shows that neither call wrote the project's validation preferences.
        ValidatorUtil.disableValidation(closed, XML_VALIDATOR_UNIQUE_NAME);
        ValidatorUtil.addExcludeFileToProjectValidator(closed, XML_VALIDATOR_UNIQUE_NAME, "generated");
        closed.open(null);
        assertNull(new ProjectScope(closed).getNode("org.eclipse.wst.validation").get("override", null));
        assertTrue(framework.getValidator(XML_VALIDATOR_UNIQUE_NAME, closed).isBuildValidation());
    }
}
