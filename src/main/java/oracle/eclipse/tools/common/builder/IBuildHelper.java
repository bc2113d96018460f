package oracle.eclipse.tools.common.builder;

/**
 * Shared by cleaners and builders: an optional start message and its progress size.
 */
public interface IBuildHelper {

	/**
	 * Returns a message to be reported at the start of the build process, or
	 * null if no message is to be shown. See also {@link #getProgressSize()}.
	 */
	String getBeginResource();

	/**
	 * See {@link #getBeginResource()}.
	 */
	int getProgressSize();
}
