package oracle.eclipse.tools.common.util.wtp.validation.internal.model;

import java.lang.reflect.Method;

import org.eclipse.wst.validation.internal.Deserializer;
import org.eclipse.wst.validation.internal.Serializer;

/**
 * A rule of a filter group. Each rule holds the validation framework's own rule, which reads and
 * writes the serialized form that the framework keeps in its preferences.
 */
@SuppressWarnings("restriction")
public class FilterRule {
	/**
	 * The validation framework's rule
	 */
	protected final org.eclipse.wst.validation.internal.model.FilterRule _rule;

	private FilterRule(org.eclipse.wst.validation.internal.model.FilterRule rule) {
		_rule = rule;
	}

	/**
	 * Factory method for creating a rule from a deserializer. The framework's own reader is not
	 * public, so it is called by reflection.
	 * 
	 * @param des
	 * @return the rule, or null if its type is unknown
	 */
	public static FilterRule create(Deserializer des) {
		org.eclipse.wst.validation.internal.model.FilterRule rule;
		try {
			Method create = org.eclipse.wst.validation.internal.model.FilterRule.class
					.getDeclaredMethod("create", Deserializer.class); //$NON-NLS-1$
			create.setAccessible(true);
			rule = (org.eclipse.wst.validation.internal.model.FilterRule) create.invoke(null, des);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (rule instanceof org.eclipse.wst.validation.internal.model.FilterRule.File) {
			return new File(rule);
		}
		return rule == null ? null : new FilterRule(rule);
	}

	/**
	 * Factory method for a file rule
	 * 
	 * @param pattern the file or folder name
	 * @param caseSensitive
	 * @param fileType 1 file, 2 folder, 3 full path
	 * @return
	 */
	public static File createFileRule(String pattern, boolean caseSensitive, int fileType) {
		return new File(org.eclipse.wst.validation.internal.model.FilterRule.createFile(pattern, caseSensitive, fileType));
	}

	public String getType() {
		return _rule.getType();
	}

	public String getPattern() {
		return _rule.getPattern();
	}

	/**
	 * Serializes the rule using the provided serializer
	 * 
	 * @param ser
	 */
	public void save(Serializer ser) {
		_rule.save(ser);
	}

	/**
	 * A file or folder rule
	 */
	public static final class File extends FilterRule {
		private File(org.eclipse.wst.validation.internal.model.FilterRule rule) {
			super(rule);
		}

		public boolean isCaseSensitive() {
			return ((org.eclipse.wst.validation.internal.model.FilterRule.File) _rule).isCaseSensitive();
		}
	}
}
