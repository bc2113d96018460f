package oracle.eclipse.tools.common.wtp.java.core.export;

/**
 * Export context allows to share information between several operations
 * associated with export command.
 * It can initialize directory to archive several projects,
 * Allows to copy project as well as physical file
 *  
 */
public interface IExportContext {
	
	/**
	 * AbstractExportOperation calls this before any contributed operation runs and calls close in
	 * a finally block.
	 */
	void initialize();
	
	/**
	 * returns the processor that copies projects and files to their destinations
	 */
	IArchiveProcessor getArchiveProcessor();
	
	void close();
}
