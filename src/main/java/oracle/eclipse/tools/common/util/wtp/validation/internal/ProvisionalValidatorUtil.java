package oracle.eclipse.tools.common.util.wtp.validation.internal;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.util.wtp.validation.IValidatorUtil;
import oracle.eclipse.tools.common.util.wtp.validation.internal.model.ExtensionConstants;
import oracle.eclipse.tools.common.util.wtp.validation.internal.model.FilterGroups;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.wst.validation.IMutableValidator;
import org.eclipse.wst.validation.MutableProjectSettings;
import org.eclipse.wst.validation.MutableWorkspaceSettings;
import org.eclipse.wst.validation.ValidationFramework;
import org.eclipse.wst.validation.internal.ValidatorMutable;
import org.eclipse.wst.validation.internal.model.FilterGroup;
import org.eclipse.wst.validation.internal.model.FilterRule;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Utility class to disable validation on a specified project
 * 
 */
@SuppressWarnings("restriction")
public class ProvisionalValidatorUtil implements IValidatorUtil {

	@Override
	public synchronized void disableValidation(IProject project, String... validatorsToDisable)
			throws CoreException {
		// Asserts only fire with assertions enabled; otherwise a null project fails at the
		// exists() call below.
		assert project != null : "Must specify a non-null Project"; //$NON-NLS-1$
		assert validatorsToDisable.length > 0 : "Must specify a validator to disable"; //$NON-NLS-1$

		// if the project doesn't exist or is closed, bail
		if (!project.exists() || !project.isOpen()) {
			LoggingService.logInfo("oracle.eclipse.tools.common", //$NON-NLS-1$
					"Unable to disable validators since the project is inaccessible"); //$NON-NLS-1$
			return;
		}

		try {
			ValidationFramework validationFramework = ValidationFramework.getDefault();
			// When the workspace does not allow project overrides, this returns without error and
			// nothing is disabled.
			MutableWorkspaceSettings workspaceSettings = validationFramework.getWorkspaceSettings();

			// if the workspace settings don't allow project overrides, don't do
			// anything
			if (workspaceSettings.getOverride() == false) {
				return;
			}

			MutableProjectSettings oldSettings = validationFramework.getProjectSettings(project);
			// The merged array follows workspace order, and each entry is replaced by the
			// project's copy when one exists. Project-only validators are not carried into the new
			// settings.
			IMutableValidator[] validators = replaceValidators(oldSettings.getValidators(),
					workspaceSettings.getValidators());

			// we only want to disable validators that are already enabled in the
			// workspace
			for (String id : validatorsToDisable) {
				// Ids with no matching validator are skipped silently.
				IMutableValidator validator = this.getValidator(id, validators);
				if (validator != null) {
					validator.setBuildValidation(false);
				}
			}

			MutableProjectSettings newSettings = new MutableProjectSettings(project, validators);
			// force project to be explicitly enabled
			newSettings.setOverride(true);
			// Keep the project's existing suspend state instead of resetting it.
			newSettings.setSuspend(oldSettings.getSuspend());
			validationFramework.applyChanges(newSettings, true /*
																 * only build
																 * validation
																 * changes
																 */);

			// still need to fix the preferences for validators we disabled
			fixDisabledValidatorPreferences(project, validatorsToDisable);
		}
		catch (InvocationTargetException x) {
			// The reflective failure is wrapped so callers only need to handle CoreException.
			IStatus status = new Status(IStatus.ERROR, "oracle.eclipse.tools.common", IStatus.ERROR, x.getMessage(), x); //$NON-NLS-1$
			throw new CoreException(status);
		}
	}

	@Override
	public synchronized void addExcludeFileToProjectValidator(IProject project, String validatorID,
			String relativeDirectoryToExclude) throws CoreException {
		assert project != null : "Must specify a non-null Project"; //$NON-NLS-1$
		assert validatorID != null : "Must specify a validator ID to exclude"; //$NON-NLS-1$
		assert relativeDirectoryToExclude != null : "Must specify a relative directory to exclude"; //$NON-NLS-1$

		// if the project doesn't exist or is closed, bail
		if (!project.exists() || !project.isOpen()) {
			LoggingService.logInfo("oracle.eclipse.tools.common", //$NON-NLS-1$
					"Unable to disable validators since the project is inaccessible"); //$NON-NLS-1$
			return;
		}

		try {
			ValidationFramework validationFramework = ValidationFramework.getDefault();
			MutableWorkspaceSettings workspaceSettings = validationFramework.getWorkspaceSettings();

			// if the workspace settings don't allow project overrides, don't do
			// anything
			if (workspaceSettings.getOverride() == false) {
				return;
			}

			MutableProjectSettings oldSettings = validationFramework.getProjectSettings(project);
			IMutableValidator[] validators = replaceValidators(oldSettings.getValidators(),
					workspaceSettings.getValidators());

			// A null validator or a non-ValidatorMutable one fails the instanceof test, so nothing
			// is changed or applied.
			IMutableValidator validator = this.getValidator(validatorID, validators);

			boolean modif = false;
			if (validator instanceof org.eclipse.wst.validation.internal.ValidatorMutable) {
				ValidatorMutable vm = (ValidatorMutable) validator;
				for (FilterGroup group : vm.getGroups()) {
					if (group.isExclude()) {
						// Only the first exclude group gets the rule. If there is no exclude
						// group, modif stays false and nothing is saved.
						FilterRule rule = FilterRule.createFile(relativeDirectoryToExclude,
								false /* case sensitive */, FilterRule.File.FileTypeFolder);

						// FilterGroup.addRule returns a new group, so it must be swapped into the
						// validator to take effect.
						FilterGroup newGroup = FilterGroup.addRule(group, rule);
						vm.replaceFilterGroup(group, newGroup);
						modif = true;
						break;
					}
				}
			}

			// Settings are applied only when a rule was actually added, which avoids rewriting
			// unchanged project settings.
			if (modif) {
				MutableProjectSettings newSettings = new MutableProjectSettings(project, validators);

				// force project to be explicitly enabled
				newSettings.setOverride(true);
				newSettings.setSuspend(oldSettings.getSuspend());

				validationFramework.applyChanges(newSettings, true /*
																	 * only build
																	 * validation
																	 * changes
																	 */);
			}
		}
		catch (InvocationTargetException x) {
			IStatus status = new Status(IStatus.ERROR, "oracle.eclipse.tools.common", IStatus.ERROR, x.getMessage(), x); //$NON-NLS-1$
			throw new CoreException(status);
		}
	}

	@Override
	public void addExcludeFileToWorkspaceV2Validator(String validatorID, String relativeDirectoryToExclude) {

		// only support XML Validator for now
		if (!"org.eclipse.wst.xml.core.xml".equals(validatorID)) { //$NON-NLS-1$
			return;
		}

		ValidationFramework validationFramework = ValidationFramework.getDefault();

		IEclipsePreferences preferences = validationFramework.getPreferenceStore();

		int keys = 0;
		try {
			// If reading keys fails, keys stays 0 and the initialization below is attempted.
			keys = preferences.keys().length;
		}
		catch (BackingStoreException x) {
		}

		// if there are no preferences should initialize them
		if (keys == 0) {
			try {
				// workaround to get preferences
				MutableWorkspaceSettings workspaceSettings = validationFramework.getWorkspaceSettings();
				// Applying the current workspace settings makes the framework write its
				// preferences, so the node read below holds real values.
				validationFramework.applyChanges(workspaceSettings, true);
			}
			catch (InvocationTargetException x) {
			}
		}

		boolean changed = false;
		Preferences node = preferences.node("vals").node(validatorID);//$NON-NLS-1$

		// Used only when the validator node has no "groups" key yet, so a first exclude is added
		// on top of these groups rather than an empty list.
		final String defaultValue = "0107include05111contentType128org.eclipse.core.runtime.xmlT111contentType134org.eclipse.wst.xml.core.xmlsourceT111contentType134org.eclipse.wst.xml.core.xslsourceT111contentType134org.eclipse.jst.jsp.core.tldsourceT07fileext03xmlF0107exclude05113projectNature134org.eclipse.jst.j2ee.ejb.EJBNature113projectNature130org.eclipse.jst.j2ee.EARNature04file08.projectT0104file110.classpathT0104file110.settings/T02"; //$NON-NLS-1$

		changed = addExcludeToValidatorPreferences(node, relativeDirectoryToExclude, defaultValue);

		// Flush only when a rule was added; a flush failure is logged.
		if (changed) {
			try {
				preferences.flush();
			}
			catch (BackingStoreException e) {
				LoggingService.logException("oracle.eclipse.tools.common", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Replace any validators in <code>workspaceValidators</code> with those
	 * found in <code>projectValidators</code>
	 * 
	 * @param projectValidators
	 * @param workspaceValidators
	 * @return
	 */
	@SuppressWarnings("restriction")
	private IMutableValidator[] replaceValidators(IMutableValidator[] projectValidators,
			IMutableValidator[] workspaceValidators) {
		// Builds a new array so neither input array is modified.
		List<IMutableValidator> validators = new ArrayList<IMutableValidator>();

		for (IMutableValidator validator : workspaceValidators) {
			IMutableValidator tempValidator = this.getValidator(validator.getId(),
					projectValidators);
			if (tempValidator != null) {
				validator = tempValidator;
			}
			validators.add(validator);
		}

		return validators.toArray(new IMutableValidator[0]);
	}

	/**
	 * Retrieve the validator with specified <code>id</code> in
	 * <code>validators</code>
	 * 
	 * @param id
	 * @param validators
	 * @return
	 */
	@SuppressWarnings("restriction")
	private IMutableValidator getValidator(String id, IMutableValidator[] validators) {
		for (IMutableValidator validator : validators) {
			// The id must be non-null. The first match wins, and null is returned when nothing
			// matches.
			if (id.equals(validator.getId())) {
				return validator;
			}
		}

		return null;
	}

	/**
	 * Fix disabled validators from saving their build preference.
	 * 
	 * @param project
	 * @param validatorsToDisable
	 */
	@SuppressWarnings("restriction")
	private void fixDisabledValidatorPreferences(IProject project, String... validatorsToDisable)
			throws CoreException {
		boolean changed = false;

		IScopeContext context = new ProjectScope(project);
		IEclipsePreferences preferences = context.getNode("org.eclipse.wst.validation"); //$NON-NLS-1$

		for (String id : validatorsToDisable) {
			if (fixDisabledValidatorPreference(id, preferences)) {
				changed = true;
			}
		}

		try {
			// Preferences are written to disk only if at least one entry was removed.
			if (changed) {
				preferences.flush();
			}
		}
		catch (BackingStoreException e) {
			IStatus status = new Status(IStatus.ERROR, "oracle.eclipse.tools.common", IStatus.ERROR, e.getMessage(), e); //$NON-NLS-1$
			throw new CoreException(status);
		}
	}

	/**
	 * Remove an entry from the USER_BUILD_PREFERENCE preference
	 * 
	 * @param id
	 * @param preferences
	 * @return
	 */
	private boolean fixDisabledValidatorPreference(String id, IEclipsePreferences preferences) {
		boolean changed = false;
		final String USER_BUILD_PREFERENCE_KEY = "USER_BUILD_PREFERENCE"; //$NON-NLS-1$
		String build = preferences.get(USER_BUILD_PREFERENCE_KEY, ""); //$NON-NLS-1$
		String validatorEntry = (id + ";"); //$NON-NLS-1$
		int index = build.indexOf(validatorEntry);
		if (index != -1) {
			// if beginning of build, remove next char
			final int startIndex = (index == 0) ? 0 : index - 1;

			// bounds seem off, but they aren't
			build = build.substring(0, startIndex)
					+ build.substring(startIndex + validatorEntry.length());
			preferences.put(USER_BUILD_PREFERENCE_KEY, build);
			changed = true;
		}
		return changed;
	}

	private boolean addExcludeToValidatorPreferences(Preferences validatorNode, String relativeDirectoryToExclude,
			String defaultValue) {
		final String GROUP_PREF_KEY = "groups"; //$NON-NLS-1$

		String groups = validatorNode.get(GROUP_PREF_KEY, defaultValue);

		FilterGroups groupPrefs = new FilterGroups(groups);

		List<oracle.eclipse.tools.common.util.wtp.validation.internal.model.FilterGroup> filterGroups = groupPrefs.getGroups();

		// look for exclude group
		oracle.eclipse.tools.common.util.wtp.validation.internal.model.FilterGroup group = null;
		// There is no break, so when several exclude groups exist the last one is used.
		for (oracle.eclipse.tools.common.util.wtp.validation.internal.model.FilterGroup currentGroup : filterGroups) {
			if (ExtensionConstants.exclude.equals(currentGroup.getType())) {
				group = currentGroup;
			}
		}
		// if we didn't have an exclude group, create one and add it to the end
		if (group == null) {
			// A newly created exclude group is appended after any existing groups.
			group = groupPrefs.createGroup(ExtensionConstants.exclude);
		}

		// if we have a group and can't find a file rule, create one
		if (group != null && !fileRuleExists(group, relativeDirectoryToExclude)) {
			oracle.eclipse.tools.common.util.wtp.validation.internal.model.FilterRule.File fileRule = oracle.eclipse.tools.common.util.wtp.validation.internal.model.FilterRule.createFileRule(
					relativeDirectoryToExclude, false /* case sensitive */,
					FilterRule.File.FileTypeFolder);

			group.addRule(fileRule);

			// The whole group list is re-serialized, not just the new rule.
			validatorNode.put(GROUP_PREF_KEY, groupPrefs.getSerializedValue());

			return true;
		}

		return false;
	}

	private boolean fileRuleExists(
			oracle.eclipse.tools.common.util.wtp.validation.internal.model.FilterGroup group, String file) {
		for (oracle.eclipse.tools.common.util.wtp.validation.internal.model.FilterRule rule : group.getRules()) {
			if (ExtensionConstants.Rule.file.equals(rule.getType())) {
				oracle.eclipse.tools.common.util.wtp.validation.internal.model.FilterRule.File fileRule = (oracle.eclipse.tools.common.util.wtp.validation.internal.model.FilterRule.File) rule;
				// Each existing rule is compared using its own case-sensitivity flag.
				if (fileRule.isCaseSensitive() && fileRule.getPattern().equals(file)
						|| !fileRule.isCaseSensitive() && fileRule.getPattern().equalsIgnoreCase(file)) {
					return true;
				}
			}
		}
		return false;
	}
}
