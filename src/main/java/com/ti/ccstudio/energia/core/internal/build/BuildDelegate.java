/*
 * Prepares a sketch project's build folder before each build, and leaves validation and the
 * post-build step as no-ops. preBuildHook first filters out projects that are not sketch projects,
 * have no sketch instance, or whose primary resource is missing or already a .cpp file. It then
 * generates the buildable source into the build directory. For sketches built by an external
 * makefile, it also copies the sketch's sources and headers, a Makefile and a generated
 * Variables.mk. It finishes by refreshing the build folder in the workspace so the new files show
 * up.
 */
package com.ti.ccstudio.energia.core.internal.build;

import com.ti.ccstudio.energia.core.internal.EnergiaCoreInitializer;
import com.ti.ccstudio.energia.core.internal.EnergiaCorePlugin;
import com.ti.ccstudio.energia.core.internal.model.Base;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.energia.core.internal.model.SketchResource;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.common.project.core.internal.build.IBuildDelegate;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class BuildDelegate implements IBuildDelegate {

	/**
	 * Returned by getAbsolutePath for a null folder, so the matching Variables.mk lines end with
	 * an empty value instead of the text "null".
	 */
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
	@Override
	public IStatus preBuildValidate(IProject project, IConfiguration configuration) throws CoreException {
		// dummy implementation
		return Status.OK_STATUS;
	}

	@Override
	public void preBuildHook(IProject project, IConfiguration configuration) throws CoreException {
		if(!EnergiaProjectUtils.isEnergiaSketchProject(project)){
			return;
		}
		SketchResource sketch = SketchResource.getInstance(project);
		if(sketch == null){
			return;
		}
		IFile primaryResource = sketch.getPrimaryResource();
		// A .cpp primary resource ends the hook here, so nothing is generated or copied and the
		// build folder is not refreshed.
		if(primaryResource == null || "cpp".equals(primaryResource.getFileExtension())){ //$NON-NLS-1$
			return;
		}
		
		Board board = EnergiaProjectUtils.getBoard(project);
		// Everything generated below is written into this directory, which is later refreshed as a
		// workspace container.
		File buildDir = CTIProjectCoreUtils.getBuildDirectory(project).toFile();
		
		//Generate the energia sketch file.
		sketch.generateBuildableSourceFile(buildDir);
		
		// Only external-makefile sketches get the makefile setup. Other sketches go straight from
		// source generation to the refresh.
		if(sketch.isExternalMakefileBased()){
			IPath energiaInstall = EnergiaCoreInitializer.getEnergiaInstallLocation();
			if (energiaInstall != null) {
				IPath hardwareDir = energiaInstall.append("hardware"); //$NON-NLS-1$
				
				//replicate the sketch source and header files
				for(File srcFile : sketch.getSourceAndHeaderFiles()){
					sketch.replicateFile(srcFile, buildDir);
				}
				
				//copy main makefile into the build dir
				File makefile = hardwareDir.append("common/Makefile").toFile(); //$NON-NLS-1$
				//1.0.1E0015 overrides
				if(energiaInstall.lastSegment().endsWith("-0101E0015")){ //$NON-NLS-1$
					try {
						URL path = FileLocator.toFileURL(EnergiaCorePlugin.getDefault().getBundle().getEntry("temp/0101E0015/Makefile"));  //$NON-NLS-1$
						makefile = new File(path.getPath());
					} catch (IOException e) {}
				}
				// If no Makefile exists at the chosen path, the copy is skipped and Variables.mk
				// is still written.
				if(makefile.isFile()){
					IFileStore srcFile = EFS.getStore(makefile.toURI());
					IFileStore destFile = EFS.getStore(new File(buildDir, makefile.getName()).toURI());
					srcFile.copy(destFile, EFS.OVERWRITE, null);
					IFileInfo destFileInfo = destFile.fetchInfo();
					// The copy may carry the source's attributes. Clearing read-only keeps the
					// copy writable, and the current time is set as its modification time instead
					// of the source's.
					if(destFileInfo.exists()){
						destFileInfo.setAttribute(EFS.ATTRIBUTE_READ_ONLY, false);
						destFileInfo.setLastModified(System.currentTimeMillis());
						destFile.putInfo(destFileInfo, EFS.SET_ATTRIBUTES | EFS.SET_LAST_MODIFIED, null);
					}
				}
				
				//add variable file
				PrintWriter writer = null;
				try {
					// Lines using "?=" set the make variable only when it has no value yet. Lines
					// using "=" always assign it.
					writer = new PrintWriter(new File(buildDir, "Variables.mk")); //$NON-NLS-1$
					writer.println("CLOSURE ?= " + hardwareDir.append("common")); //$NON-NLS-1$ //$NON-NLS-2$
					writer.println("CCROOT ?= " + hardwareDir.append("tools/lm4f")); //$NON-NLS-1$ //$NON-NLS-2$
					writer.println("MAINSKETCH ?= " + sketch.getGeneratedSourceFileName()); //$NON-NLS-1$
					writer.println("BOARD ?= " + board.getProperty("build.hardware")); //$NON-NLS-1$ //$NON-NLS-2$
					writer.println("PLATFORM ?= " + board.target.id); //$NON-NLS-1$
					// parseBoolean gives false when the preference is missing (null), so the line
					// reads "BUILD_DRVLIB ?= false".
					writer.println("BUILD_DRVLIB ?= " + Boolean.parseBoolean(Base.getPreference("build.drvlib"))); //$NON-NLS-1$ //$NON-NLS-2$
					writer.println("BUILD_BINFILE ?= false"); //$NON-NLS-1$
					StringBuilder sb = new StringBuilder();
					for(File file : sketch.getSourceFiles()){
						// Each relative path gets a leading space, so sources a.cpp and b.c give "
						// a.cpp b.c".
						sb.append(" " + sketch.getRelativePath(file)); //$NON-NLS-1$
					}
					writer.println("EXTRA_SOURCES = " + sb.toString()); //$NON-NLS-1$
					//Contains installation dir
					writer.println("APPLICATION_PATH = " + energiaInstall); //$NON-NLS-1$
					//User specified Sketchbook path
					writer.println("SKETCHBOOK_DIR = " + getAbsolutePath(Base.getSketchbookFolder())); //$NON-NLS-1$
					//User libraries
					writer.println("USER_LIB_PATH = " + getAbsolutePath(Base.getUserFile("libraries"))); //$NON-NLS-1$  //$NON-NLS-2$
					// Serial Port
					writer.println("SERIAL_PORT = " + Base.getPreference("serial.port")); //$NON-NLS-1$ //$NON-NLS-2$
					
				} catch (IOException e) {
					// Covers a failure to create Variables.mk. The error is logged and the hook
					// goes on to the refresh.
					EnergiaCorePlugin.log(e);
				} finally {
					if(writer != null){
						writer.close();
					}
				}
			}
		}
		
		//need to refresh the build folder so that physical changes are revealed in the IDE
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Maps the file-system build directory back to workspace containers. Only the first match
		// is refreshed, and a directory outside the workspace gives no match.
		IContainer[] containers = workspace.getRoot().findContainersForLocationURI(buildDir.toURI());
		if(containers != null && containers.length != 0){
			containers[0].refreshLocal(IResource.DEPTH_INFINITE, null);
		}
	}

	@Override
	public void postBuildHook(IProject project, IConfiguration configuration) throws CoreException {
		// dummy implementation
		
	}

	// Private API
	private String getAbsolutePath(File path) {
		if (path == null) {
			return EMPTY_STRING;
		}
		return path.getAbsolutePath();
	}
	
}
