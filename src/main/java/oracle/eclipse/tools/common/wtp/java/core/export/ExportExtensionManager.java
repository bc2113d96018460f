/*
 * Reads the "export" extension point of the CommonWtpJavaExtensionsPlugin id on the first
 * getExportOperations call. Each exportOperation element that has both priority and type becomes
 * an ExportOperationElement, filed under its archive type. Each type's list is then sorted by
 * ascending priority, so lower numbers run first in AbstractExportOperation. The single instance
 * is created in a static initializer, and its map is built only once. Pre and post operation
 * classes are instantiated when an element is read; a failure there is logged and leaves the
 * operation null.
 */
package oracle.eclipse.tools.common.wtp.java.core.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.eclipse.tools.common.wtp.java.core.internal.CommonWtpJavaExtensionsPlugin;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelOperation;

public class ExportExtensionManager {

	public static final String PRE_OPERATION_CLASS = "preOperationClass"; //$NON-NLS-1$
	public static final String POST_OPERATION_CLASS = "postOperationClass"; //$NON-NLS-1$
	// the constructor is private to prevent direct creation of instances and ensure that there is only one instance
	private Map<OperationType, List<ExportOperationElement>> allOperations;
	/**
	 * Set in a finally block, so a failure while reading the registry is never retried, and later
	 * calls see whatever had been filed before the failure.
	 */
	private boolean initialized;
	private static ExportExtensionManager instance;
	
	static {
		instance = new ExportExtensionManager();
	}

	public enum OperationType {
		EAR, WAR, EJB, GAR
	};

	private ExportExtensionManager() {
		super();
		allOperations = new HashMap<OperationType, List<ExportOperationElement>>();
	}

	public static ExportExtensionManager getInstance() {
		return instance;
	}

	public List<ExportOperationElement> getExportOperations(OperationType type) {
		ensureInitialized();
		if (allOperations.containsKey(type)) {
			// Returns the manager's own list, not a copy.
			return allOperations.get(type);
		}
		// An empty list for a type with no registrations.
		return Collections.emptyList();
	}

	private void ensureInitialized() {
		if (!initialized) {
			try {
				IExtensionRegistry registry = Platform.getExtensionRegistry();
				IExtensionPoint point = registry.getExtensionPoint(CommonWtpJavaExtensionsPlugin.PLUGIN_ID, "export");
				IExtension[] extensions = point.getExtensions();

				for (int i = 0; i < extensions.length; i++) {
					processExtension(extensions[i]);
				}

				for ( List<ExportOperationElement> operations : allOperations.values() ) {
					Collections.sort(operations, new Comparator<ExportOperationElement>() {
						public int compare(ExportOperationElement e1, ExportOperationElement e2) {
							// Subtracting priorities orders them ascending: 10 against 50 gives
							// -40, so 10 sorts first. Collections.sort is stable, so equal
							// priorities keep registry order.
							return e1.getPriority() - e2.getPriority();
						}
					});
				}
				
			} finally {
				initialized = true;
			}
		}

	}

	private void processExtension(IExtension extension) {

		for (IConfigurationElement element : extension.getConfigurationElements()) {
			// now the extension is in category of exporting: look for exportOperation
			if ("exportOperation".equals(element.getName())) { //$NON-NLS-1$
				String priority = element.getAttribute("priority"); //$NON-NLS-1$
				String type = element.getAttribute("type"); //$NON-NLS-1$

				// An element missing either attribute is skipped without a log entry.
				if (priority != null && type != null) {
					try {
						// A non-numeric priority such as "high" throws here; the exception is
						// logged and the element is dropped.
						int pri = Integer.parseInt(priority);
						// Matching is case-sensitive, and any type other than "EAR", "EJB" or "GAR"
						// is filed under WAR.
						OperationType opType = OperationType.WAR;
						if (type.equals("EAR")) { //$NON-NLS-1$
							opType = OperationType.EAR;
						} else if (type.equals("EJB")) //$NON-NLS-1$
						{
							opType = OperationType.EJB;
						} else if (type.equals("GAR")) //$NON-NLS-1$
						{
							opType = OperationType.GAR;
						}

						addOperation(new ExportOperationElement(element, pri, opType));
					} catch (NumberFormatException nfe) {
						CommonWtpJavaExtensionsPlugin.logException(nfe);
					}
				}
			}
		}
	}

	private void addOperation(ExportOperationElement element) {
		// A null element is ignored; otherwise the type's list is created on first use.
		if (element != null) {
			List<ExportOperationElement> elements = allOperations.get(element.getType());
			if (elements == null) {
				elements = new ArrayList<ExportOperationElement>();
				allOperations.put(element.getType(), elements);
			}
			elements.add(element);
		}
	}

	public static class ExportOperationElement {

		private IDataModelOperation preOperation;
		private IDataModelOperation postOperation;
		/**
		 * The default of 100 is always replaced by the constructor argument.
		 */
		private int priority = 100;
		private ExportExtensionManager.OperationType type;

		public ExportOperationElement(IConfigurationElement element, int priority, ExportExtensionManager.OperationType type) {

			this.priority = priority;
			this.type = type;

			try {
				// An invalid configuration element yields neither operation.
				if (element.isValid()) {
					if (element.getAttribute(ExportExtensionManager.PRE_OPERATION_CLASS) != null) {
						// use extensions instead operation directly to reduce exposure to startup
						// and load only if necessary
						preOperation = (IDataModelOperation) element.createExecutableExtension(ExportExtensionManager.PRE_OPERATION_CLASS);
					}
					if (element.getAttribute(ExportExtensionManager.POST_OPERATION_CLASS) != null) {
						// If creating the pre operation throws, the catch also skips this line, so
						// the post operation stays null as well.
						postOperation = (IDataModelOperation) element.createExecutableExtension(ExportExtensionManager.POST_OPERATION_CLASS);
					}
				}

			} catch (Exception e) {
				CommonWtpJavaExtensionsPlugin.logException(e);
			}
		}

		public int getPriority() {
			return priority;
		}

		public ExportExtensionManager.OperationType getType() {
			return type;
		}

		public IDataModelOperation getPreOperation() {
			return preOperation;
		}

		public IDataModelOperation getPostOperation() {
			return postOperation;
		}
	}

}
