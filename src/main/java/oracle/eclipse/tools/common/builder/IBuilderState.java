package oracle.eclipse.tools.common.builder;

/**
 * interface for build state holder.
 * 
 */
public interface IBuilderState {
    // no methods here, it's just for convenience.
	// Subclasses hold state.
}
