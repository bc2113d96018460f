/*
 * Contract for builder preferences that can be loaded, cached and saved.
 */
package oracle.eclipse.tools.common.builder;

import org.eclipse.core.runtime.CoreException;

public interface IBuilderPrefs 
{
	public boolean save();
	public void load() throws CoreException;
	public void cachePrefs();
}
