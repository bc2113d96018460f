package oracle.eclipse.tools.common.util.ast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Wrapper around a TreeMap, in order to apply a specific 
 * attribute ordering.
 * 
 * For example, we want the jpa annnotation attributes ordered thusly:
 * 
 * 
 *  @Entity
 *  @Table( 
 *      name="USERS",                           <-- these four attributes
 *      schema="TEST",                          <--   should be ordered like this
 *      catalog="XE",                           <--   so we apply this ordering
 *      uniqueConstraints={ @UniqueConstraint( <-- UC conditional. can ignore
 *          columnNames={"FIRST_COL", ...
 *          } 
 *      ) 
 *  )
 *  public class User ...
 * 
 */
public class OrderedAttributeMap extends TreeMap<String, String> {

	/**
	 * The comparator below keeps state, so a serialized map only restores correctly if it carries
	 * the names added while the map was in use.
	 */
	private static final long serialVersionUID = 3303194122474943171L;

	// Defines an attribute order comparator that
	// is seeded with the names in advance
	private static class AttributeComparator implements Comparator<String> {
		
		// an order list to store the attributes in
		private List<String> _order;
		
		// constructor takes an array of attributes names
		// to be ordered as the constructor is called
		private AttributeComparator(String[] preferredOrder) {
			
			assert preferredOrder != null;
			// Each preferred name's rank is its array index; a name repeated in the array keeps
			// the rank of its first occurrence, since indexOf returns the first match.
			_order = new ArrayList<String>(preferredOrder.length);
			for (String attr : preferredOrder) {
				_order.add(attr);
			}
		}
		
		// Sometimes we are going to get asked to order
		// an attribute that wasn't in our ordered list.
		// ensure() will deal with this but adding the
		// attribute to our list if we've not seen it
		private void ensure(String attr) {
			// Unknown names are appended, so they rank after every preferred name, in the order
			// they were first compared.
			if (! _order.contains(attr)) {
				_order.add(attr);
			}
		}
		
		@Override
		public int compare(String o1, String o2) {
			ensure(o1);
			ensure(o2);
			// With order {"name","schema","catalog"}, comparing "uniqueConstraints" to "name"
			// first appends it at index 3, giving 3 vs 0 and a result of 1.
			int idx1 = _order.indexOf(o1);
			int idx2 = _order.indexOf(o2);
			if (idx1 < idx2) {
				return -1;
			}
			else if (idx2 < idx1) {
				return 1;
			}
			else {
				// Indices are equal only for equal strings, so distinct keys never collapse into
				// one map entry.
				return 0;
			}
		}
	}
	
	/**
	 * CTOR - passes back an ordered Map to the caller (clearly a TreeMap)
	 *        where the arg order indicates how TreeMap will order its 
	 *        attributes. 
	 * 
	 * @param preferredOrder Array of Strings that define the attribute ordering.
	 */
	public OrderedAttributeMap(String[] preferredOrder) {
		// Each map gets its own comparator, so names appended by one map never change another
		// map's ordering.
		super(new AttributeComparator(preferredOrder));		
	}
}
