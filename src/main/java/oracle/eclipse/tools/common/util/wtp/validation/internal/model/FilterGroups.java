package oracle.eclipse.tools.common.util.wtp.validation.internal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.wst.validation.internal.Deserializer;
import org.eclipse.wst.validation.internal.Serializer;

/**
 * Serializable list of filter groups. Should only be used to update the
 * serialized values in the preferences
 */
public class FilterGroups {
	/**
	 * Groups list, serialized one group after another.
	 */
	private ArrayList<FilterGroup> filterGroups = new ArrayList<FilterGroup>();

	/**
	 * @param serializedValue
	 */
	public FilterGroups(String serializedValue) {
		// A blank or whitespace-only value yields an empty list of groups.
		if (serializedValue.trim().length() > 0) {
			Deserializer deserialize = new Deserializer(serializedValue);

			while (deserialize.hasNext()) {
				// Groups are read back to back until the deserializer runs out of input, so order
				// is preserved.
				FilterGroup group = FilterGroup.create(deserialize);
				filterGroups.add(group);
			}
		}
	}

	/**
	 * Updates and returns the serialized value
	 * 
	 * @return
	 */
	public String getSerializedValue() {
		Serializer serializer = new Serializer(500);

		// The output is rebuilt from the current groups on every call, so rules added to a group
		// through addRule are included.
		for (FilterGroup group : filterGroups) {
			group.save(serializer);
		}

		return serializer.toString();
	}

	/**
	 * Retrieve a list of Filter Groups.
	 * 
	 * @return
	 */
	public List<FilterGroup> getGroups() {
		// The list is read-only, but the groups in it are the live objects and can still take new
		// rules.
		return Collections.unmodifiableList(filterGroups);
	}

	/**
	 * Create a group whose type match name. The created group is appended to
	 * the end of the collection of filter groups.
	 * 
	 * @param name
	 * @return
	 */
	public FilterGroup createGroup(String name) {
		FilterGroup group = FilterGroup.create(name, new FilterRule[0]);

		// Unknown names produce no group and leave the list unchanged; the caller receives null.
		if (group != null) {
			filterGroups.add(group);
		}

		return group;
	}
}
