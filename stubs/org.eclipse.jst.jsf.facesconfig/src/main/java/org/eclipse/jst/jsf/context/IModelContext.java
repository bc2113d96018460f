/*
 * Stand-in for org.eclipse.jst.jsf.common's org.eclipse.jst.jsf.context (no registry serves it):
 * only what the plug-in's code uses, the type itself.
 */
package org.eclipse.jst.jsf.context;

/**
 * A context of a model.
 */
public interface IModelContext
{
}
