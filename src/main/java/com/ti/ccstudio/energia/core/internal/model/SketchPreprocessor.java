package com.ti.ccstudio.energia.core.internal.model;

import com.ti.ccstudio.energia.core.internal.EnergiaCoreInitializer;
import com.ti.ccstudio.energia.core.internal.EnergiaCorePlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * This implements the subset of the Arduino preprocessor needed in Energia.
 */
public class SketchPreprocessor {
	//This is used to find a block comment in a code source
	private static final String RGX__COMMENT = "/\\*.*?\\*/";

	//This is used to pull include files from a code source
	private static final String RGX__INCLUDE = "#include\\s*[<\"](\\S+)[\">]";

	//This is used to find the prototypes (if any) in the code.
	private static final String RGX__PROTOTYPE =
		"[\\w\\[\\]\\*]+\\s+[&\\[\\]\\*\\w\\s]+\\([&,\\[\\]\\*\\w\\s]*\\)(?=\\s*;)";

	//This is used to find the function definitions (if any) in the code.
	private static final String RGX__FUNCTION =
		"[\\w\\[\\]\\*]+\\s+[&\\[\\]\\*\\w\\s]+\\([&,\\[\\]\\*\\w\\s]*\\)(?=\\s*\\{)";

	private final Board board;

	public SketchPreprocessor(Board board) {
		this.board = board;
	}

	/**
	 * Writes the sketch source with comments removed, non-ASCII characters escaped,
	 * the Energia header included and prototypes for all defined functions added.
	 *
	 * @param code Sketch source code.
	 * @param destFolder Build folder (unused).
	 * @param buildTarget File the generated source is written to.
	 * @throws CoreException if the source contains an un-terminated string literal.
	 */
	public void write(String code, File destFolder, File buildTarget) throws CoreException {
		code = SketchPreprocessor.scrubComments(code);

		code = substituteUnicode(code);

		// gobble up function definitions
		List<String> functionPrototypes = prototypes(code);

		//Construct the header
		PrintStream bos = null;

		try {
			// Generate the source file
			OutputStream outputStream = new FileOutputStream(buildTarget);
			bos = new PrintStream(new BufferedOutputStream(outputStream));

			// Offset past leading whitespace and block comments. The header and prototypes go
			// there, ahead of any sketch statement.
			int firstStatement = firstStatement(code);

			bos.print(code.substring(0, firstStatement)); // write leading whitespace and comments
			// The explicit "\n" plus println leaves one blank line after the include.
			bos.println("#include \"Energia.h\"\n");

			// Prototypes precede the body, so functions can be called before their definition.
			for (int i = 0; i < functionPrototypes.size(); i++) {
				bos.println(functionPrototypes.get(i));
			}

			bos.println();
			bos.println(code.substring(firstStatement));
		} catch (Exception x) {
			// A target that cannot be opened fails the code generation.
			throw new CoreException(EnergiaCorePlugin.createStatus(IStatus.ERROR, 0, x.getMessage(), x));
		} finally {
			// Closing also flushes the buffered stream. Without it the file may be left empty or
			// truncated.
			if (bos != null) {
				bos.close();
			}
		}
	}

	public void writeMain(String code, File destFolder) {
		// Generates main.cpp from the board's main.template, declaring each
		// setup/loop pair found in the sketch and listing them in func_ptr and taskNames.

		code = collapseBraces(strip(code));

		String mainCpp = "";

		try {
			// The board's target id fills both {0} slots, giving
			// hardware/<id>/cores/<id>/main.template.
			String arch = board.target.id;

			IPath mainTemplateFilePath =
				EnergiaCoreInitializer.getEnergiaInstallLocation().append(MessageFormat
					.format("hardware/{0}/cores/{0}/main.template", arch));

			// "\Z" as the delimiter makes the whole file one token. If the file is missing, this
			// is only logged and mainCpp stays "".
			Scanner scanner = new Scanner(mainTemplateFilePath.toFile());
			mainCpp = scanner.useDelimiter("\\Z").next();
			scanner.close();

		} catch (FileNotFoundException e) {
			EnergiaCorePlugin.log(e);
		}

		StringBuilder mainCppBuffer = new StringBuilder(mainCpp);

		// The generated code is inserted after the line holding the anchor marker
		// in the template file.

		int insertPoint = mainCpp.indexOf("769d20fcd7a0eedaf64270f591438b01");
		// Generated text starts on the line after the marker. With no marker, indexOf gives -1,
		// which the second indexOf treats as 0.
		insertPoint = mainCpp.indexOf("\n", insertPoint) + 1;

		//Does the current sketch contain any loops/setups
		Pattern patFcnFinder =
			Pattern.compile("\\s*void\\s+([a-zA-Z_]*[lL]oop\\w*)\\s*\\(\\s*(void)?\\s*\\)");

		//Loops
		List<String> loopFunctions = new ArrayList<>();
		List<String> setupFunctions = new ArrayList<>();

		// The code has been stripped and brace-collapsed, so only top-level names are seen, e.g.
		// loop, ledLoop, blinkLoop2.
		Matcher m = patFcnFinder.matcher(code);

		while (m.find()) {
			//The 1st match element has the actual name of the function
			String loopFcn = m.group(1);
			loopFunctions.add(loopFcn);
		}

		//Setups
		patFcnFinder =
			Pattern.compile("\\s*void\\s+([a-zA-Z_]*[sS]etup\\w*)\\s*\\(\\s*(void)?\\s*\\)");
		m = patFcnFinder.matcher(code);

		while (m.find()) {
			//The 1st match element has the actual name of the function
			String setupFcn = m.group(1);
			// The i-th setup is paired with the i-th loop, purely by order of appearance.
			setupFunctions.add(setupFcn);
		}

		// now build up the prototypes
		//At this point, we will have the ordered loop and setup function lists so they match and should be in the same order

		//Setups and loops must pair up
		if (setupFunctions.size() != loopFunctions.size()) {
			// Unequal counts leave main.cpp unwritten.
			return;
		}

		String prototypes = "";
		String fcnList = "";
		String taskList = "";

		//Build up the prototypes
		for (int i = 0; i < loopFunctions.size(); i++) {
			// For setup/loop and setupBlink/loopBlink this gives "\t{setup, loop},\n\t{setupBlink,
			// loopBlink}" and NUM_SKETCHES 2.
			prototypes = prototypes + "extern void " + setupFunctions.get(i) + "();\n";
			prototypes = prototypes + "extern void " + loopFunctions.get(i) + "();\n";
			fcnList = fcnList + "\t{" + setupFunctions.get(i) + ", " + loopFunctions.get(i) + "}";
			taskList = taskList + "\t" + "\"" + loopFunctions.get(i) + "\"";

			// Separators go only between entries, so neither array gets a trailing comma.
			if (i < loopFunctions.size() - 1) {
				fcnList = fcnList + ",\n";
				taskList = taskList + ",\n";
			}
		}

		String definitions = "\n#define NUM_SKETCHES " + loopFunctions.size() + "\n";
		String fcn_ptrs = "void (*func_ptr[NUM_SKETCHES][2])(void) = {\n";
		String fcn_ends = "\n};\n";

		// Each insert moves insertPoint by the inserted length. The blocks then follow in order:
		// prototypes, NUM_SKETCHES, func_ptr, taskNames.
		mainCppBuffer.insert(insertPoint, prototypes);
		insertPoint = insertPoint + prototypes.length();

		mainCppBuffer.insert(insertPoint, definitions);
		insertPoint = insertPoint + definitions.length();

		mainCppBuffer.insert(insertPoint, fcn_ptrs);
		insertPoint = insertPoint + fcn_ptrs.length();

		mainCppBuffer.insert(insertPoint, fcnList);
		insertPoint = insertPoint + fcnList.length();

		mainCppBuffer.insert(insertPoint, fcn_ends);
		insertPoint = insertPoint + fcn_ends.length();

		//Taskizing
		taskList = "const char *taskNames[] = {\n" + taskList;
		mainCppBuffer.insert(insertPoint, taskList);
		insertPoint = insertPoint + taskList.length();

		// The same "\n};\n" closes the taskNames array.
		mainCppBuffer.insert(insertPoint, fcn_ends);

		try {
			PrintWriter mainFcn = new PrintWriter(new File(destFolder, "main.cpp"));
			mainFcn.print(mainCppBuffer.toString());
			mainFcn.close();
		} catch (FileNotFoundException e) {
			EnergiaCorePlugin.log(e);
		}
	}

	public static Set<String> findIncludes(String source) {
		// Keeps first-seen order and drops repeated file names.
		Set<String> includes = new LinkedHashSet<>();

		String[][] results = matchAll(source, RGX__INCLUDE);

		// matchAll returns null, not an empty array, when nothing matches.
		if (results != null) {
			for (int i = 0; i < results.length; i++) {
				//Group 1 holds the included file name
				includes.add(results[i][1]);
			}
		}

		return includes;
	}

	public static String addIncludes(String original, Set<String> includes) {
		//Figure out what includes already exist
		final Set<String> current = findIncludes(original);

		//Subtraction
		includes = new LinkedHashSet<>(includes);

		includes.removeAll(current);

		//Make an insertion point and pad appropriately
		String newline = System.getProperty("line.separator");

		// New lines use the file's own line ending, falling back to the system separator.
		if (original.contains("\r\n")) {
			newline = "\r\n";
		} else if (original.contains("\n")) {
			newline = "\n";
		}

		Pattern p = Pattern.compile(RGX__INCLUDE, Pattern.MULTILINE | Pattern.DOTALL);

		Matcher m = p.matcher(original);

		int last = -1;
		boolean usedArduinoHeader = false;

		// Leading Energia.h/Arduino.h includes are skipped. New includes go before the first other
		// include, or after the last core header if no other follows.
		while (m.find()) {
			String incText = original.substring(m.start(), m.end());

			if (incText.contains("Energia.h") || incText.contains("Arduino.h")) {
				usedArduinoHeader = true;
				last = m.end();
				continue;
			}

			last = m.start();
			usedArduinoHeader = false;
			break;
		}

		if (last != -1) {
			int pos = last;

			// Only after a core header can whitespace follow last. That whitespace is replaced by
			// the newline padding below.
			while (pos < original.length() && Character.isWhitespace(original.charAt(pos))) {
				pos++;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(original.substring(0, last));

			if (usedArduinoHeader) {
				sb.append(newline);
			}

			for (String toImport : includes) {
				String lineText = MessageFormat.format("#include <{0}>", toImport);
				sb.append(lineText + newline);
			}

			if (usedArduinoHeader) {
				sb.append(newline + newline);
			}

			sb.append(original.substring(pos));
			return sb.toString();
		}

		// Try to find a starting comment
		p = Pattern.compile(RGX__COMMENT, Pattern.MULTILINE | Pattern.DOTALL);
		m = p.matcher(original);

		int target = -1;

		if (m.find()) {
			target = m.end();
		}

		// Without includes, new ones go after the line on which the matched comment ends.
		if (target != -1) {
			// Seek to the first newline after the end of the comment, or to the last char
			while (target < original.length() && original.charAt(target) != '\n') {
				// advance by one char
				if (original.length() > target + 1) {
					target++;
				} else {
					break;
				}
			}

			StringBuilder sb = new StringBuilder();
			sb.append(original.substring(0, target));
			sb.append(newline + newline);

			for (String include : includes) {
				String lineText = MessageFormat.format("#include <{0}>", include);
				sb.append(lineText + newline);
			}

			sb.append(original.substring(target));
			return sb.toString();
		}

		// All else has failed.
		// Insert before original body
		StringBuilder sb = new StringBuilder();

		for (String toImport : includes) {
			String lineText = MessageFormat.format("#include <{0}>", toImport);
			sb.append(lineText + newline);
		}

		// Last resort: the includes go at the very top, then two line breaks.
		sb.append(newline + newline + original);

		return sb.toString();
	}

	private static String substituteUnicode(String program) {
		// check for non-ascii chars
		char[] c = program.toCharArray();
		int unicodeCount = 0;
		for (int i = 0; i < c.length; i++) {
			if (c[i] > 127) {
				unicodeCount++;
			}
		}
		if (unicodeCount != 0) {
			int index = 0;
			char[] c2 = new char[c.length + unicodeCount * 5]; // each unicode
																														// char will
																														// be replaced by \ u 0 0 0 0
																														// , increases 6 chars to 1
																														// char

			for (int i = 0; i < c.length; i++) {
				if (c[i] < 128) {
					c2[index++] = c[i];
				} else if (c[i] == 160) { // unicode for non-breaking space
					c2[index++] = ' ';
				} else {
					int what = c[i];
					c2[index++] = '\\';
					c2[index++] = 'u';
					char[] hex = Integer.toHexString(what).toCharArray();
					for (int j = 0; j < 4 - hex.length; j++) {
						c2[index++] = '0';
					}
					System.arraycopy(hex, 0, c2, index, hex.length);
					index += hex.length;
				}
			}
			// Non-breaking spaces take one slot instead of six, so only the filled part is used.
			return new String(c2, 0, index);
		}
		return program;
	}

	private int firstStatement(String program) {
		// skips leading whitespace and block comments

		String r = "\\s+"; // whitespace
		r += "|" + "(/\\*[^*]*(?:\\*(?!/)[^*]*)*\\*/)"; // multi-line comments

		Pattern p = Pattern.compile(r, Pattern.MULTILINE);
		Matcher m = p.matcher(program);

		int len = 0;

		// Only matches that begin exactly where the previous one ended count. The first gap stops
		// the scan, so code at offset 0 gives 0.
		while (m.find()) {
			if (m.start() != len) {
				break;
			}

			len = m.end();
		}

		return len;
	}

	/**
	 * Replaces quoted characters and strings, comments and preprocessor directives
	 * each with a single space.
	 *
	 * @param str Original program.
	 * @return Regions stripped, each by a single char.
	 */
	private String strip(String str) {
		// Each region becomes one space. Strings are tried before comments, so "//" inside a
		// literal is consumed as part of the string.
		String r = "('\\\\?.')"; // remove chars quoted by single quotes, escaped or not
		r += "|" + "(\"(?:[^\"\\\\]|\\\\.)*\")"; // remove variable-length chars or strings quoted by
																							// double quotes
		r += "|" + "(//.*?$)|(/\\*[^*]*(?:\\*(?!/)[^*]*)*\\*/)"; // remove both kinds of comments
		r += "|" + "(^\\s*#.*?$)"; // remove preprocessor directives

		// MULTILINE makes ^ and $ match at line ends, so line comments and directives stop at
		// their own line.
		Pattern p = Pattern.compile(r, Pattern.MULTILINE);
		Matcher m = p.matcher(str);

		return m.replaceAll(" ");
	}

	/**
	 * Produces "collapsed" code--that is, with the text inside each top-level
	 * pair of braces removed.
	 *
	 * @param program The original code.
	 * @return <code>program</code> with all nested braced blocks removed.
	 */
	private String collapseBraces(String program) {
		// Outer braces are kept and their contents dropped, e.g. "void f(){ a{b} }" becomes "void
		// f(){}".
		StringBuffer newProgram = new StringBuffer();

		int nesting = 0;
		int lastNestingEnd = 0;

		for (int i = 0; i < program.length(); i++) {
			if (program.charAt(i) == '{') {
				if (nesting == 0) {
					newProgram.append(program.substring(lastNestingEnd, i + 1));
				}

				nesting++;
			}

			if (program.charAt(i) == '}') {
				nesting--;

				if (nesting == 0) {
					// Points at the closing brace, so the next append starts with "}".
					lastNestingEnd = i;
				}
			}
		}

		newProgram.append(program.substring(lastNestingEnd));
		return newProgram.toString();
	}

	/**
	 * Return list of prototypes for defined functions that are not declared yet.
	 * @param program program copy
	 * @return ArrayList<> of function prototype strings.
	 */
	private ArrayList<String> prototypes(String program) {
		String sNoComments = strip(program);
		String sCollapsedBraces = collapseBraces(sNoComments);

		// Regular expressions for function prototypes (definitions and declarations)
		Pattern pattern_decl = Pattern.compile(SketchPreprocessor.RGX__PROTOTYPE);
		// Both patterns are alike except for the lookahead: ';' marks a declaration, '{' a
		// definition.
		Pattern pattern_def = Pattern.compile(SketchPreprocessor.RGX__FUNCTION);

		ArrayList<String> declaredFunctions = new ArrayList<String>();
		ArrayList<String> definedFunctions = new ArrayList<String>();
		Matcher m = pattern_decl.matcher(sCollapsedBraces);

		while (m.find()) {
			declaredFunctions.add(m.group(0) + ";");
		}

		m = pattern_def.matcher(sCollapsedBraces);

		while (m.find()) {
			definedFunctions.add(m.group(0) + ";");
		}

		// Runs backwards so removing an entry does not shift entries not yet checked. A match
		// needs identical text, whitespace included.
		for (int i = definedFunctions.size() - 1; i >= 0; i--) {
			for (int x = 0; x < declaredFunctions.size(); x++) {
				if (definedFunctions.get(i).equals(declaredFunctions.get(x))) {
					definedFunctions.remove(i);
					break;
				}
			}
		}

		return definedFunctions;
	}

	/**
	 * Removes line and block comments from the program text, keeping the newlines
	 * of block comments.
	 *
	 * @param what Program text.
	 * @return Scrubbed result.
	 * @throws CoreException if an un-terminated string literal is found.
	 */
	private static String scrubComments(String what) throws CoreException {
		StringBuilder sb = new StringBuilder();
		char[] p = what.toCharArray();

		boolean withinString = false;
		for (int index = 0; index < p.length; ) {

			// Track whether this character is inside a String. Outside one, a double quote right
			// after ' or \ is the character literal '"' or '\"' and starts no String.
			if (p[index] == '"' && (withinString || index == 0 || (p[index - 1] != '\'' && p[index - 1] != '\\'))) {
				// Any other double quote flips the state.
				withinString = !withinString;
			}

			if (withinString) {
				// Add the current char and advance the position.
				if ((p[index] == '\r' || p[index] == '\n') && p[index - 1] != '\\') {
					throw new CoreException(EnergiaCorePlugin.createStatus(IStatus.ERROR,
						0,
						"Un-terminated string literal detected during code-generation!", null));
				}

				// An escape is copied with the char it escapes, so \" does not end the String.
				if (p[index] == '\\' && index < p.length - 1) {
					sb.append(p[index++]);
				}
				sb.append(p[index++]);
				continue;
			}

			// Line comment: skip to the end of the line
			if (p[index] == '/' && index < p.length - 1 && p[index + 1] == '/') {
				index++; // Advance last slash.
				index++; // Advance next char.

				// Stops on the newline without consuming it, so line numbering is kept.
				while (index < p.length && p[index] != '\n') {
					index++;
				}

				continue;
			}

			if (p[index] == '/' && index < p.length - 1 && p[index + 1] == '*') {
				index++; // Advance last slash.
				index++; // Advance next char.

				// Found a long comment; look for end or EOF to switch back.
				boolean endOfRainbow = false;

				// The bound keeps p[index + 1] inside the array.
				while (index < p.length - 1) {
					if (p[index] == '*' && p[index + 1] == '/') {
						index++;
						index++;
						endOfRainbow = true;
						break;
					}

					// Add the newlines to keep errors correct.
					if (p[index] == '\n') {
						sb.append(p[index++]);
						continue;
					}

					index++;
				}

				if (!endOfRainbow) {
					// Unchecked, so write() lets it propagate as is.
					throw new RuntimeException("Missing the */ from the end of a /* comment */");
				}

				continue;
			}

			sb.append(p[index++]);
		}

		return sb.toString();
	}

	/**
	 * Matches all instances of the regular expression in the text.
	 *
	 * @param what Text to search.
	 * @param regexp Regular expression.
	 * @return The groups of each match, or null if nothing matched.
	 */
	private static String[][] matchAll(String what, String regexp) {
		Pattern p = Pattern.compile(regexp, Pattern.MULTILINE | Pattern.DOTALL);
		Matcher m = p.matcher(what);

		List<String[]> results = new ArrayList<String[]>();
		// Group 0, the whole match, is stored ahead of the capture groups.
		int count = m.groupCount() + 1;

		while (m.find()) {
			String[] groups = new String[count];

			for (int i = 0; i < count; i++) {
				groups[i] = m.group(i);
			}

			results.add(groups);
		}

		if (results.isEmpty()) {
			return null;
		}

		String[][] matches = new String[results.size()][count];

		for (int i = 0; i < matches.length; i++) {
			matches[i] = results.get(i);
		}

		return matches;
	}
}
