package oracle.eclipse.tools.common.util.wtp.validation.internal.model;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.wst.validation.internal.Deserializer;
import org.eclipse.wst.validation.internal.Serializer;

/**
 * Base class for Filter Groups. A filter group is a container for a list of
 * rules. Currently, only two groups exist - an include group and an exclude
 * group. The group relays the type of group to the client.
 */
@SuppressWarnings("restriction")
public abstract class FilterGroup {
	private static final int SerializationVersion = 1;

	/**
	 * Rules pointed to be the group
	 */
	private FilterRule[] _rules;

	private FilterGroup(FilterRule[] rules) {
		// The array is kept as given; addRule replaces it instead of mutating it.
		_rules = rules;
	}

	/**
	 * Returns a non-aliased list of filter rules
	 * 
	 * @return
	 */
	public final FilterRule[] getRules() {
		// A copy is returned so callers cannot change the group's rules through the returned
		// array.
		FilterRule[] rules = new FilterRule[_rules.length];

		System.arraycopy(_rules, 0, rules, 0, _rules.length);

		return rules;
	}

	public void addRule(FilterRule rule) {
		// A new array one slot longer is built, leaving arrays returned earlier by getRules
		// unchanged.
		FilterRule[] rules = new FilterRule[_rules.length + 1];

		System.arraycopy(_rules, 0, rules, 0, _rules.length);

		rules[rules.length - 1] = rule;

		_rules = rules;
	}

	/**
	 * Return the filter group type. Return null if unknown
	 * 
	 * @return
	 */
	public abstract String getType();

	/**
	 * Factory method for creating group from deserializer
	 * 
	 * @param des
	 * @return
	 */
	public static FilterGroup create(Deserializer des) {
		// The version is read only to advance past it and is not checked. The read order must
		// match save().
		des.getInt(); // serialization version
		String type = des.getString(); // type
		int numberRules = des.getInt(); // number of rules
		List<FilterRule> list = new LinkedList<FilterRule>();

		for (int i = 0; i < numberRules; i++) {
			FilterRule rule = FilterRule.create(des);

			// Rules that FilterRule.create cannot build are dropped, so a later save writes a
			// smaller rule count.
			if (rule != null) {
				list.add(rule);
			}
		}

		FilterRule[] rules = new FilterRule[list.size()];

		list.toArray(rules);

		// Returns null when the type is neither include nor exclude.
		return create(type, rules);
	}

	/**
	 * Factory group creator, when type is known
	 * 
	 * @param name
	 * @param rules
	 * @return
	 */
	public static FilterGroup create(String name, FilterRule[] rules) {
		if (ExtensionConstants.include.equals(name)) {
			return new FilterIncludeGroup(rules);
		} else if (ExtensionConstants.exclude.equals(name)) {
			return new FilterExcludeGroup(rules);
		} else {
			return null;
		}
	}

	/**
	 * The include group
	 */
	public static final class FilterIncludeGroup extends FilterGroup {
		/**
		 * Private constructor
		 * 
		 * @param filters
		 */
		private FilterIncludeGroup(FilterRule[] filters) {
			super(filters);
		}

		/**
		 * Returns the type of filter group
		 * 
		 * @return
		 */
		@Override
		public String getType() {
			return ExtensionConstants.include;
		}
	}

	/**
	 * The exclude group
	 */
	public static final class FilterExcludeGroup extends FilterGroup {
		/**
		 * Private constructor
		 * 
		 * @param filters
		 */
		private FilterExcludeGroup(FilterRule[] filters) {
			super(filters);
		}

		/**
		 * Returns the type of filter group
		 * 
		 * @return
		 */
		@Override
		public String getType() {
			return ExtensionConstants.exclude;
		}
	}

	/**
	 * Serializes the filter group using the provided serializer
	 * 
	 * @param ser
	 */
	public void save(Serializer ser) {
		// The field order (version, type, rule count, rules) must match what create(Deserializer)
		// reads.
		ser.put(SerializationVersion); // serialization
										// version
		ser.put(getType()); // type
		ser.put(_rules.length); // number of rules

		for (FilterRule rule : _rules) {
			rule.save(ser);
		}
	}

}
