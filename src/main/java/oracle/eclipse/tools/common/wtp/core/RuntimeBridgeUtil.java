/*
 * Converts a runtime between the server-framework and facet-framework representations in either
 * direction, each overload delegating to FacetUtil.getRuntime; the private constructor keeps the
 * class static-only.
 */
package oracle.eclipse.tools.common.wtp.core;

import org.eclipse.jst.server.core.FacetUtil;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;

public final class RuntimeBridgeUtil
{
	public static IRuntime bridge( final org.eclipse.wst.server.core.IRuntime rt )
	{
		return FacetUtil.getRuntime( rt );
	}

	public static org.eclipse.wst.server.core.IRuntime bridge( final IRuntime rt )
	{
		return FacetUtil.getRuntime( rt );
	}
	
	private RuntimeBridgeUtil()
	{
	}
}
