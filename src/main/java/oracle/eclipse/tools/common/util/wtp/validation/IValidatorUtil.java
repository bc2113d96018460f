package oracle.eclipse.tools.common.util.wtp.validation;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * A utility used to disable validation on a project
 */
public interface IValidatorUtil {
	/**
	 * Disable the validation of the specified project.
	 * 
	 * @param project
	 *            The project to disable validation on
	 * @param validatorsToDisable
	 *            The ids of validators to disable on the project
	 * @throws CoreException
	 */
	void disableValidation(IProject project, String... validatorsToDisable) throws CoreException;

	/**
	 * Add a directory to be excluded from validator v2 validation.
	 * 
	 * @param validatorID
	 *            The ID of the validator
	 * @param relativeDirectoryToExclude
	 *            The relative path to exclude from validation
	 */
	void addExcludeFileToWorkspaceV2Validator(String validatorID, String relativeDirectoryToExclude);

	/**
	 * Add a directory to be excluded from project validator validation.
	 * 
	 * @param project
	 *            The project to add exclusion to
	 * @param validatorID
	 *            The ID of the validator
	 * @param relativeDirectoryToExclude
	 *            The relative path to exclude from validation
	 * @throws CoreException
	 */
	void addExcludeFileToProjectValidator(IProject project, String validatorID, String relativeDirectoryToExclude)
			throws CoreException;
}
