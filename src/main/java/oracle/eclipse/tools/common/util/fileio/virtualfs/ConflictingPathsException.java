package oracle.eclipse.tools.common.util.fileio.virtualfs;

/**
 * Declared by VirtualFileSystem.link for a link whose paths conflict with the links already held.
 */
public final class ConflictingPathsException extends Exception
{
    private static final long serialVersionUID = 1L;
}
