/*
 * Keeps process-wide static state derived from an install directory: the directory itself, a
 * lazily resolved sketchbook folder, and a preferences map. initialize resets all of this, purges
 * cached Target and Board instances, and reloads them. It loads preferences first, then hardware
 * packages from the install and from the sketchbook. Because the path getters read this shared
 * state, they depend on initialize having run. The default target and board are looked up by name
 * from the preferences.
 */
package com.ti.ccstudio.energia.core.internal.model;

import com.ti.common.core.CoreUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public abstract class Base {

	public static final int REVISION = 101;
	public static final int EREVISION = 13;
	private static File energiaInstallDir;
	private static File sketchbookFolder;
	/**
	 * Filled by loadPreferences from up to two files read into the same map. It is emptied
	 * whenever initialize runs with null or with a new directory.
	 */
	private static final Map<String, String> preferences = new HashMap<String, String>();

	/**
	 * Drains the process output on its own thread so the child process cannot block on a full pipe
	 * while waitFor runs. The output is decoded with the platform charset.
	 */
	private static class StreamReader extends Thread {
		private Reader is;
		private StringWriter sw;

		public StreamReader(InputStream is) {
			this.is = new InputStreamReader(is);
			sw = new StringWriter();
		}

		/**
		 * Reads one character at a time until end of stream. A read error ends the loop and keeps
		 * whatever was collected so far.
		 */
		public void run() {
			try {
				int c;
				while ((c = is.read()) != -1)
					sw.write(c);
			} catch (IOException e) {
			}
		}

		public String getResult() {
			return sw.toString();
		}
	}
	
	public static void initialize(IPath energiaInstallDir){
		// A null install clears all cached state.
		if (energiaInstallDir == null) {
			Base.energiaInstallDir = null;
			sketchbookFolder = null;
			preferences.clear();
			Target.purgeInstances();
			Board.purgeInstances();
			return;
		}
		File installDir = energiaInstallDir.toFile();
		// Re-initializing with the same install directory keeps the current state and skips all
		// reloading.
		if(Base.energiaInstallDir != null && Base.energiaInstallDir.equals(installDir)){
			return;
		}
		
		Base.energiaInstallDir = installDir;
		// The old sketchbook, preferences and cached instances are cleared before loading.
		// Preferences are loaded before hardware, and the install's hardware is loaded before the
		// user's.
		sketchbookFolder = null;
		preferences.clear();
		Target.purgeInstances();
		Board.purgeInstances();
		loadPreferences();
		loadHardware(getContentFile("hardware")); //$NON-NLS-1$
		loadHardware(getUserFile("hardware")); //$NON-NLS-1$
	}
	
	private static void loadPreferences(){
		preferences.clear();
		Utils.loadPreferences(getContentFile("lib/preferences.txt"), preferences); //$NON-NLS-1$

		try {
			//Load preferences from file specified by "settings.path" attribute
			String settingsFolder = preferences.get("settings.path"); //$NON-NLS-1$
			if(settingsFolder != null){
				Utils.loadPreferences(new File(settingsFolder, "preferences.txt"), preferences); //$NON-NLS-1$
				
			}else if("linux".equals(Platform.getOS())){ //$NON-NLS-1$
				File directory = CoreUtils.instance().getUserHomeDir().toFile();
				Utils.loadPreferences(new File(directory,".energia/preferences.txt"), preferences); //$NON-NLS-1$
			}else if("win32".equals(Platform.getOS())){//$NON-NLS-1$
				// Runs "reg query" for the AppData value and keeps the trimmed text after
				// "REG_SZ". For example, "AppData REG_SZ C:\Data" yields C:\Data. Output without
				// REG_SZ gives an empty result, and nothing more is loaded.
				String command = "reg query " + '"' + "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders" + '"' + " /v AppData"; //$NON-NLS-1$ //$NON-NLS-2$
				Process process = Runtime.getRuntime().exec(command);
				StreamReader reader = new StreamReader(process.getInputStream());
				reader.start();
				// waitFor and then join ensure the reader has consumed all output before getResult
				// is called.
				process.waitFor();
				reader.join();
				String result = reader.getResult();
				int p = result.indexOf("REG_SZ"); //$NON-NLS-1$
				if (p == -1) {
					result = ""; //$NON-NLS-1$
				}else{
					result = result.substring(p + "REG_SZ".length()).trim(); //$NON-NLS-1$
				}
				
				if(!result.isEmpty()){
					Utils.loadPreferences(new File(result,"Energia/preferences.txt"), preferences); //$NON-NLS-1$
				}
				
			}
		}catch (Exception e) { }
	}
	
	private static void loadHardware(File hardwareFolder){

		if (hardwareFolder == null || !hardwareFolder.isDirectory()) {
			return;
		}

		// Accepts only subdirectories, leaving out names that start with '.' and any entry named
		// CVS.
		String packageList[] = hardwareFolder.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.charAt(0) == '.') {
					return false;
				}
				if (name.equals("CVS")) {
					return false;
				}
				return new File(dir, name).isDirectory();
			}
		});
		
		if(packageList == null){
			return;
		}

		// Sorting case-insensitively gives a stable creation order, for example "avr" before
		// "Msp430".
		Arrays.sort(packageList, String.CASE_INSENSITIVE_ORDER);
		for(String pkgName : packageList){
			File pkgFolder = new File(hardwareFolder, pkgName);
			// Creates one Target per package folder. The instance is not stored here.
			new Target(pkgName, pkgFolder);
		}
	}
	
	public static Target getDefaultTarget(){
		return Target.findInstance(preferences.get("target")); //$NON-NLS-1$
	}
	
	public static Board getDefaultBoard(){
		return Board.findInstance(preferences.get("board")); //$NON-NLS-1$
	}
	
	/**
	 * Resolves the path against the install directory set by initialize.
	 */
	public static File getContentFile(String path){
		return new File(energiaInstallDir, path);
	}
	
	/**
	 * Returns null when no sketchbook.path preference is set.
	 */
	public static File getUserFile(String name){
		File sketchbookFolder = getSketchbookFolder();
		if(sketchbookFolder != null){
			return new File(sketchbookFolder, name);
		}
		return null;
	}
	
	public static IPath getBaseRelativePath(File location){
		// With install /opt/e, the location /opt/e/hardware/x gives hardware/x. A location outside
		// the install is returned as an absolute path.
		IPath locationPath = Path.fromOSString(location.getAbsolutePath());
		IPath installPath = Path.fromOSString(energiaInstallDir.getAbsolutePath());
		
		if(installPath.isPrefixOf(locationPath)){
			return locationPath.makeRelativeTo(installPath);
		}
		return locationPath;
		
	}
	
	public static File getSketchbookFolder() {
		// Resolved once from sketchbook.path and cached until initialize clears it.
		if (sketchbookFolder == null) {
			String sketchbookPath = preferences.get("sketchbook.path"); //$NON-NLS-1$
			if (sketchbookPath == null) {
				return null;
			}
			sketchbookFolder = new File(sketchbookPath);
		}
		return sketchbookFolder;
	}
	
	public static String getPreference(String key){
		return preferences.get(key);
	}
}
