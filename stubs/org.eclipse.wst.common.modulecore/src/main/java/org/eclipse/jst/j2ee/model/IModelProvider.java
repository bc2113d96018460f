/*
 * Stand-in for the J2EE model (org.eclipse.jst.j2ee.model): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.model;

/** Gives the deployment descriptor model of a project. */
public interface IModelProvider
{
    /** The model of the project's descriptor, or null when it has none. */
    Object getModelObject();
}
