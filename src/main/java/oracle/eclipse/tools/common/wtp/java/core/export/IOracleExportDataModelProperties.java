package oracle.eclipse.tools.common.wtp.java.core.export;

import org.eclipse.wst.common.frameworks.datamodel.IDataModelProperties;

/*
 * Defines the properties of the export data model.
 */
public interface IOracleExportDataModelProperties extends IDataModelProperties {

	// Property Ids

	/* (IExportContext) the context shared by the export operations */
	public static final String EXPORT_CONTEXT = "IOracleExportDataModelProperties.EXPORT_CONTEXT"; //$NON-NLS-1$

	
}
