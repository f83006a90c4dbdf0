package com.ti.ccstudio.host;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.energia.core.internal.EnergiaCoreInitializer;
import com.ti.ccstudio.energia.core.internal.build.BuildDelegate;
import com.ti.ccstudio.energia.core.internal.build.ProjectStateListener;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.energia.core.internal.model.Target;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.energia.core.services.SketchCreator;
import com.ti.ccstudio.energia.core.services.SketchImporter;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.common.project.core.services.AServiceCallback;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Stand-in for the host IDE: starts the Eclipse runtime with this plug-in, runs the tool discovery
 * participant, then carries out, one line each from standard input, what a user does in the IDE:
 * boards, examples BOARD, create NAME BOARD, import PATH BOARD [NAME], add-library PROJECT
 * LIBRARY..., build PROJECT [full|clean|auto], show PROJECT.
 */
public class HostExample {

    private static final IServiceCallback CALLBACK = new AServiceCallback() {
        @Override
        public void handleError(String errMsg, int errCode, Object... args) {
            System.out.println("ERROR: " + errMsg);
        }
    };

    public static void main(String[] args) throws Exception {
        File area = Files.createTempDirectory("ide-host").toFile();
        EclipseRuntime.start(area, "fwk");
        try {
            new EnergiaCoreInitializer().preInitialize();
            CodegenToolDiscoveryManager.INSTANCE.discoverTools(null);
            System.out.println("Energia install: " + EnergiaCoreInitializer.getEnergiaInstallLocation());
            for (CodegenToolDescriptor tool : CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(null, false)) {
                System.out.println("Tool: " + tool);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null;) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                System.out.println("> " + line.trim());
                try {
                    run(words);
                } catch (Exception e) {
                    System.out.println("ERROR: " + e);
                }
            }
        } finally {
            EclipseRuntime.stop();
        }
    }

    private static void run(String[] w) throws Exception {
        switch (w[0]) {
        case "boards":
            for (Target target : Target.getInstances()) {
                System.out.println(target.name + " (" + target.id + ")");
                for (Board board : target.getAvailableBoards()) {
                    System.out.println("  " + board.id + ": " + board.name + " [" + board.device + "]");
                }
            }
            break;
        case "examples":
            print(board(w[1]).target.getExampleSketches(), "");
            break;
        case "create":
            System.out.println("Created: " + SketchCreator.INSTANCE.createSketch(
                    new SketchCreator.SketchCreateCommand(w[1], board(w[2])), CALLBACK));
            break;
        case "import":
            SketchImporter.SketchImportCommand cmd = new SketchImporter.SketchImportCommand(new File(w[1]), board(w[2]));
            cmd.sketchName = w.length > 3 ? w[3] : null;
            System.out.println("Imported: " + SketchImporter.INSTANCE.importSketch(cmd, CALLBACK));
            break;
        case "add-library":
            IProject project = project(w[1]);
            Board board = EnergiaProjectUtils.getBoard(project);
            Set<File> libraries = new LinkedHashSet<>();
            for (String name : Arrays.copyOfRange(w, 2, w.length)) {
                for (File library : board == null ? Set.<File>of() : board.target.getKnownLibraries()) {
                    if (library.getName().equals(name)) {
                        libraries.add(library);
                    }
                }
            }
            SketchImporter.INSTANCE.importLibraries(new SketchImporter.LibrariesImportCommand(libraries, project), CALLBACK);
            System.out.println("Libraries asked for: " + libraries);
            break;
        case "build":
            build(project(w[1]), w.length > 2 ? w[2] : "full");
            break;
        case "show":
            show(project(w[1]));
            break;
        default:
            System.out.println("ERROR: unknown command " + w[0]);
        }
    }

    private static Board board(String id) {
        Board board = Board.findInstance(id);
        if (board == null) {
            throw new IllegalArgumentException("no board " + id);
        }
        return board;
    }

    private static IProject project(String name) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    private static void print(Target.ExampleSketchDescriptor.Group group, String indent) {
        System.out.println(indent + group.getLabel());
        for (Target.ExampleSketchDescriptor example : group.examples) {
            System.out.println(indent + "  " + example.getLabel());
        }
        for (Target.ExampleSketchDescriptor.Group subgroup : group.subgroups) {
            print(subgroup, indent + "  ");
        }
    }

    /** What the host's build does around the compiler: the interceptor, then the build delegate. */
    private static void build(IProject project, String kind) throws Exception {
        int buildKind = "clean".equals(kind) ? IncrementalProjectBuilder.CLEAN_BUILD
                : "auto".equals(kind) ? IncrementalProjectBuilder.AUTO_BUILD : IncrementalProjectBuilder.FULL_BUILD;
        new ProjectStateListener().onProjectBuildIntercepted(List.of(project.getActiveBuildConfig()), buildKind);
        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
        BuildDelegate delegate = new BuildDelegate();
        System.out.println("Validate: " + delegate.preBuildValidate(project, configuration).getMessage());
        delegate.preBuildHook(project, configuration);
        delegate.postBuildHook(project, configuration);
        System.out.println("Built " + project.getName() + " (" + kind + ")");
    }

    private static void show(IProject project) throws Exception {
        System.out.println("Project " + project.getName() + (project.exists() ? "" : " does not exist"));
        if (!project.exists()) {
            return;
        }
        project.accept(proxy -> {
            if (proxy.getType() == IResource.FILE) {
                IResource file = proxy.requestResource();
                System.out.println("  file " + file.getProjectRelativePath() + (file.isLinked() ? " -> " + file.getRawLocationURI() : ""));
            }
            return true;
        }, IResource.NONE);
        for (IProject reference : project.getReferencedProjects()) {
            System.out.println("  references " + reference.getName());
        }
        Board board = EnergiaProjectUtils.getBoard(project);
        System.out.println("  board " + (board == null ? null : board.id) + ", sketch "
                + EnergiaProjectUtils.isEnergiaSketchProject(project) + ", library "
                + EnergiaProjectUtils.isEnergiaLibraryProject(project));
        ManagedBuildManager.ManagedProject record = ManagedBuildManager.getManagedProject(project);
        if (record == null) {
            return;
        }
        System.out.println("  device " + record.device + ", output " + record.outputType + ", tools " + record.toolVersion
                + ", connection " + record.connection);
        for (ManagedBuildManager.Configuration c : record.getConfigurations()) {
            System.out.println("  configuration " + c.getName() + ": makefiles " + c.generateMakefiles + ", artifact ."
                    + c.artifactExtension + ", hex tool " + c.hexToolEnabled);
            for (Map.Entry<String, List<String>> e : c.buildOptions.entrySet()) {
                System.out.println("    " + e.getKey() + ": " + String.join(" ", e.getValue()));
            }
            for (ManagedBuildManager.FileInfo info : c.getFileInfos().values()) {
                for (var tool : info.getTools()) {
                    for (var output : tool.getOutputTypes()) {
                        System.out.println("    custom build step " + info.getPath() + " -> " + String.join(",", output.getOutputNames()));
                    }
                    if (tool.getOutputTypes().length == 0) {
                        System.out.println("    custom build step " + info.getPath());
                    }
                }
            }
        }
    }
}
