/*
 * Runs before a build to prepare each sketch project in the requested configurations. Projects
 * that are not sketch projects or have no sketch instance are skipped. Every remaining sketch has
 * its files preprocessed. Library import then runs only for sketches without an external makefile,
 * and only for build kinds other than clean and auto.
 */
package com.ti.ccstudio.energia.core.internal.build;

import com.ti.ccstudio.energia.core.internal.model.SketchResource;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.energia.core.services.SketchImporter;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.IProjectEventInterceptor;

import java.util.List;

import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;

@SuppressWarnings("restriction")
public class ProjectStateListener extends AProjectStateAdapter implements IProjectEventInterceptor {

	@Override
	public String onProjectImportIntercepted(IProject newProject) throws CoreException {
		// Returns null for every imported project and takes no action.
		return null;
	}

	@Override
	public void onProjectBuildIntercepted(List<IBuildConfiguration> configs, int kind) throws CoreException {
		for(IBuildConfiguration config : configs){
			IProject project = config.getProject();
			
			if(!EnergiaProjectUtils.isEnergiaSketchProject(
					project)){
				continue;
			}
			SketchResource sketch = SketchResource.getInstance(project);
			if(sketch == null){
				continue;
			}

			// Preprocessing happens before the external-makefile check, so those sketches are
			// preprocessed too.
			SketchImporter.preProcessSketchFiles(sketch);
			
			//external makefile based sketches need no modification of the sketch project
			if(sketch.isExternalMakefileBased()){
				continue;
			}
			//Don't import library files in clean and auto build
			if(kind != IncrementalProjectBuilder.CLEAN_BUILD && kind != IncrementalProjectBuilder.AUTO_BUILD){
				
				SketchImporter.LibrariesImportCommand cmd = 
						new SketchImporter.LibrariesImportCommand(sketch.getImportedLibraries(), sketch);
				cmd.generateCoreLibrary = true;
				cmd.avoidModifyingSketchProject = true;
				cmd.donotModifyPrimarySketchFile = true;
				// The command carries the sketch's imported libraries and the three flags set
				// above. Both remaining arguments are passed as null.
				SketchImporter.INSTANCE.importLibraries(cmd, null, null);
			}
		}
	}
}
