/*
 * String constants naming the filter group kinds and rule kinds; groups and rules are chosen and
 * matched by comparing these exact strings.
 */
package oracle.eclipse.tools.common.util.wtp.validation.internal.model;

//Extension Points
public interface ExtensionConstants {
	public interface Rule {
		public static final String projectNature = "projectNature";
		public static final String fileext = "fileext";
		/**
		 * Rule type checked when searching an exclude group for an existing folder exclusion.
		 */
		public static final String file = "file";
		public static final String facet = "facet";
		public static final String contentType = "contentType";

		public static final String pattern = "pattern";
	}

	/**
	 * Only include and exclude map to a group class; any other type name makes group creation
	 * return null.
	 */
	public static final String include = "include";
	public static final String exclude = "exclude";
}
