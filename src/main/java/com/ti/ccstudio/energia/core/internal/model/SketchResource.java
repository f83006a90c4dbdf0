/*
 * A sketch whose files live in a workspace project. getInstance builds one only when the project
 * has both a primary sketch file and a board, and hands that file's filesystem location to Sketch.
 * getBuildArtifactLocation picks the output path from the active build configuration.
 * getRelevantFiles gathers the sketch folder's files for each extension and drops any that map to
 * a generated or build-excluded workspace file.
 */
package com.ti.ccstudio.energia.core.internal.model;

import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Sketch backed by a workspace project.
 *
 */
public class SketchResource extends Sketch {

	/**
	 * Get a new instance of a sketch represented by the specified project.
	 *
	 * @param project sketch project
	 * @return sketch wrapper, null for not sketch
	 */
	public static SketchResource getInstance(IProject project) {
		IFile primarySketchFile = EnergiaProjectUtils.findPrimarySketchFile(project);

		// A project without a primary sketch file is not treated as a sketch, so callers must
		// handle null.
		if (primarySketchFile == null) {
			return null;
		}

		Board board = EnergiaProjectUtils.getBoard(project);

		if (board == null) {
			return null;
		}

		return new SketchResource(project, primarySketchFile, board);
	}

	private final IProject project;

	private final IFile primaryResource;

	private SketchResource(IProject project, IFile sketchFile, Board board) {
		super(sketchFile.getLocation().toFile(), board);

		this.project = project;
		primaryResource = sketchFile;
	}

	public IProject getProject() {
		return project;
	}

	public IFile getPrimaryResource() {
		return primaryResource;
	}

	public IPath getBuildArtifactLocation() {
		IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);

		// With no active configuration there is no build directory to resolve, so null is
		// returned.
		if (configuration == null) {
			return null;
		}

		if (isExternalMakefileBased()) {
			// External makefile builds name the output after the generated source, for example
			// "blink" becomes "<buildDir>/blink.elf".
			return CTIProjectCoreUtils.getBuildDirectory(configuration)
				.append(getGeneratedSourceFileName() + ".elf");
		} else {
			return ProjectCoreUtils.getBuildArtifactLocation(configuration);
		}
	}

	@Override
	protected List<File> getRelevantFiles(Set<String> includeExtensions) {
		List<File> files = new LinkedList<File>();

		for (String ext : includeExtensions) {
			for (File f : EnergiaProjectUtils.findFilesInFolder(folder, ext, true)) {
				boolean ignoreFile = false;
				// One location can map to several workspace files. The file is skipped if any of
				// them is generated or excluded from the build.
				IFile[] rs = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(f.toURI());

				if (rs != null) {
					for (IFile r : rs) {
						if (CTIProjectCoreUtils.isGeneratedResource(r) ||
								CTIProjectCoreUtils.isExcludedFromBuild(r)) {
							ignoreFile = true;
							break;
						}
					}
				}

				if (!ignoreFile) {
					files.add(f);
				}
			}
		}

		return files;
	}

}
