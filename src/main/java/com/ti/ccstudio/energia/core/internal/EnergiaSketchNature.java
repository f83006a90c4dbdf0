package com.ti.ccstudio.energia.core.internal;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Eclipse project nature for Energia Sketches. 
 */
public class EnergiaSketchNature implements IProjectNature
{
    /**
     * The project extension to associate TI Energia project nature.
     */
    public static final String ID = "com.ti.ccstudio.energia.sketchNature"; //$NON-NLS-1$

    private IProject project;

    public EnergiaSketchNature()
    {
    }

    /**
     * Adds the Energia sketch project nature to the passed project.
     * 
     * @param project the project to add the nature to.
     */
    public static void addSketchNature(final IProject project)
    {
        try
        {
            // don't do anything if the nature already exists
            if (project.hasNature(ID))
            {
                return;
            }

            IWorkspace ws = ResourcesPlugin.getWorkspace();

            ws.run(new IWorkspaceRunnable() {

                public void run(IProgressMonitor monitor) throws CoreException
                {
                    // The description is read inside the runnable so the change applies to the
                    // state held under the modify rule.
                    IProjectDescription projectDescription = project.getDescription();
                    List<String> natures = new LinkedList<String>(Arrays.asList(projectDescription.getNatureIds()));
                    // Inserted first so this nature precedes existing ones in the project's nature
                    // order.
                    natures.add(0, ID);
                    projectDescription.setNatureIds(natures.toArray(new String[natures.size()]));
                    // AVOID_NATURE_CONFIG skips configure(), which does nothing here anyway.
                    project.setDescription(projectDescription, IResource.AVOID_NATURE_CONFIG, monitor);                    
                }
                
            }, ws.getRuleFactory().modifyRule(project), IWorkspace.AVOID_UPDATE, null);
        }
        catch (CoreException cx)
        {
            // hasNature throws on a closed or missing project; that error is logged and the nature
            // is not added.
            EnergiaCorePlugin.log(cx);
        }
    }

    /**
     * @see IProjectNature#configure()
     */
    @Override
    public void configure() throws CoreException
    {

    }

    /**
     * @see IProjectNature#deconfigure()
     */
    @Override
    public void deconfigure() throws CoreException
    {

    }

    /*
     * @see IProjectNature#setProject(IProject)
     */
    @Override
    public void setProject(IProject project)
    {
        this.project = project;
    }

    /*
     * @see IProjectNature#getProject()
     */
    @Override
    public IProject getProject()
    {
        return this.project;
    }
}
