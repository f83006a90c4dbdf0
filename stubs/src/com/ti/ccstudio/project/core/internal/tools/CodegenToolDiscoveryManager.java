package com.ti.ccstudio.project.core.internal.tools;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.tools.AToolDiscoveryManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the host IDE's code generation tool discovery. A tool is a folder under a
 * discovery path entry with bin/&lt;prefix&gt;-gcc (GNU) or bin/cl430, bin/armcl, bin/cl2000 (TI);
 * its family comes from the compiler's name, its version is the first x.y.z that
 * "&lt;compiler&gt; --version" prints.
 */
public class CodegenToolDiscoveryManager extends AToolDiscoveryManager {

    public static final CodegenToolDiscoveryManager INSTANCE = new CodegenToolDiscoveryManager();

    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    private final List<CodegenToolDescriptor> tools = new ArrayList<>();

    @Override
    public synchronized void discoverTools(IProgressMonitor monitor) {
        tools.clear();
        for (PathEntry entry : getToolDiscoveryPath()) {
            File[] toolDirs = entry.path.toFile().listFiles(File::isDirectory);
            for (File toolDir : toolDirs == null ? new File[0] : toolDirs) {
                File[] compilers = new File(toolDir, "bin").listFiles();
                for (File compiler : compilers == null ? new File[0] : compilers) {
                    CodegenToolDescriptor tool = describe(toolDir, compiler);
                    if (tool != null) {
                        tools.add(tool);
                    }
                }
            }
        }
    }

    private static CodegenToolDescriptor describe(File toolDir, File compiler) {
        String name = compiler.getName();
        ICommonTypes.ToolChain toolChain = name.endsWith("-gcc") ? ICommonTypes.ToolChain.GNU : ICommonTypes.ToolChain.TI;
        String familyName;
        if (name.equals("msp430-gcc") || name.equals("cl430")) {
            familyName = "MSP430";
        } else if ((name.startsWith("arm") && name.endsWith("-gcc")) || name.equals("armcl")) {
            familyName = "TMS470";
        } else if (name.equals("cl2000")) {
            familyName = "C2000";
        } else {
            return null;
        }
        ISAFamily family = ISAFamily.getInstance(familyName);
        Matcher m = VERSION.matcher(run(compiler));
        if (family == null || !m.find()) {
            return null;
        }
        Version version = new Version(toolChain, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)));
        return new CodegenToolDescriptor(family, version, Path.fromOSString(toolDir.getAbsolutePath()));
    }

    private static String run(File compiler) {
        try {
            Process process = new ProcessBuilder(compiler.getAbsolutePath(), "--version").redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /** The discovered tools of the family (null: of every family); the boolean is not modelled here. */
    public synchronized List<CodegenToolDescriptor> getCodegenTools(ISAFamily family, boolean discover) {
        List<CodegenToolDescriptor> result = new ArrayList<>();
        for (CodegenToolDescriptor tool : tools) {
            if (family == null || tool.getFamily() == family) {
                result.add(tool);
            }
        }
        return result;
    }

    /** The highest version of the family and tool-chain, or {@link Version#ZERO} itself when none. */
    public synchronized Version getHighestAvailableToolVersion(ISAFamily family, ICommonTypes.ToolChain toolChain) {
        Version highest = Version.ZERO;
        for (CodegenToolDescriptor tool : getCodegenTools(family, false)) {
            if (tool.getVersion().toolChain == toolChain && tool.getVersion().compareTo(highest) > 0) {
                highest = tool.getVersion();
            }
        }
        return highest;
    }
}
