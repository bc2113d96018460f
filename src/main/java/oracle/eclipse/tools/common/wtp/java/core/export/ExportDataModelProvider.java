package oracle.eclipse.tools.common.wtp.java.core.export;

import java.util.Collections;
import java.util.Set;

import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelProvider;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelOperation;

/**
 * Data model for export operations.
 * Currently this data model contains the property with
 * the export context.
 * 
 *
 */
public class ExportDataModelProvider extends AbstractDataModelProvider implements IOracleExportDataModelProperties {

	public static final String DATA_MODEL_ID = "ExportDataModelProvider"; //$NON-NLS-1$

	public ExportDataModelProvider() {
		super();
	}

	public void init() {
		super.init();
	}

	/**
	 * There is no default operation; this model only carries data for operations run elsewhere.
	 */
	public IDataModelOperation getDefaultOperation() {
		return null;
	}

	/**
	 * AbstractExportOperation sets this single property to the shared IExportContext.
	 */
	public Set getPropertyNames() {
		// only one property will be added initially
		return Collections.singleton( EXPORT_CONTEXT );
	}
}
