/*
 * Tests how Sketch turns the .ino files of a sketch folder into one buildable .cpp, plus a
 * main.cpp for makefile-based boards, and two SketchPreprocessor helpers that find and add
 * includes. generate writes files into temp/Two, builds a Sketch for Two.ino on the given board
 * and returns the generated file's text. Each test starts with a fresh temp folder.
 */
package com.ti.ccstudio.energia.core.internal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.energia.core.TestRuntime;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SketchTest {

    private File temp;

    @BeforeEach
    void start() throws Exception {
        TestRuntime.start();
        temp = Files.createTempDirectory("sketch").toFile();
    }

    /**
     * Files come as name, content pairs; calling with none reuses what is already on disk, which
     * the staleness test relies on.
     */
    private String generate(String board, String... files) throws Exception {
        for (int i = 0; i < files.length; i += 2) {
            TestRuntime.write(temp, "Two/" + files[i], files[i + 1]);
        }
        Sketch sketch = new Sketch(new File(temp, "Two/Two.ino"), Board.findInstance(board));
        return Utils.loadFile(sketch.generateBuildableSourceFile(new File(temp, "build")));
    }

    /**
     * The #line directive expected before each file's code; it names that .ino in portable path
     * form, so compiler messages point back to it.
     */
    private static String marker(File file) {
        return "#line 1 \"" + Path.fromOSString(file.getAbsolutePath()) + "\"\n";
    }

    @Test
    void turnsATwoFileSketchIntoBuildableCpp() throws Exception {
        String cpp = generate("lpmsp430g2553",
                "Two.ino", "#include <Servo.h>\n/* led\n   pin */\nint led = 2; // the LED\nvoid setup() {\n  blink(\"caf\u00e9\u00a0!\");\n}\nvoid loop() {}\n",
                "Helper.ino", "void blink(const char *s) {\n}\n");
        String expected = "#include \"Energia.h\"\n\n"
                + "void setup();\nvoid loop();\nvoid blink(const char *s);\n\n"
                + marker(new File(temp, "Two/Two.ino"))
                + "#include <Servo.h>\n\n\nint led = 2; \nvoid setup() {\n  blink(\"caf\\u00e9 !\");\n}\nvoid loop() {}\n\n\n"
                + marker(new File(temp, "Two/Helper.ino"))
                + "void blink(const char *s) {\n}\n\n\n\n";
        assertEquals(expected, cpp);
    }

    @Test
    void writesMainForMakefileBasedBoards() throws Exception {
        // After its marker comment line, main.cpp gets extern declarations for each setup and loop
        // pair, their count, a table of the pairs and the loop names as task names.
        generate("MSP-EXP432P401R", "Two.ino", "void setup() {}\nvoid loop() {}\n", "Blue.ino", "void setupBlue() {}\nvoid loopBlue() {}\n");
        String main = Utils.loadFile(new File(temp, "build/main.cpp"));
        String inserted = "extern void setup();\nextern void loop();\nextern void setupBlue();\nextern void loopBlue();\n\n"
                + "#define NUM_SKETCHES 2\nvoid (*func_ptr[NUM_SKETCHES][2])(void) = {\n\t{setup, loop},\n\t{setupBlue, loopBlue}\n};\n"
                + "const char *taskNames[] = {\n\t\"loop\",\n\t\"loopBlue\"\n};\n";
        assertTrue(main.contains("769d20fcd7a0eedaf64270f591438b01: the sketch's setups and loops are declared after this line */\n" + inserted));

        File unequal = Files.createTempDirectory("sketch").toFile();
        // One setup against two loops: with unequal counts the .cpp is still written, but no
        // main.cpp is.
        TestRuntime.write(unequal, "One/One.ino", "void setup() {}\nvoid loop() {}\nvoid loopRed() {}\n");
        new Sketch(new File(unequal, "One/One.ino"), Board.findInstance("MSP-EXP432P401R")).generateBuildableSourceFile(new File(unequal, "build"));
        assertTrue(new File(unequal, "build/One.cpp").isFile());
        assertFalse(new File(unequal, "build/main.cpp").exists());
    }

    @Test
    void skipsDeclaredPrototypesAndRegeneratesOnlyWhenStale() throws Exception {
        // twice is already declared, so only setup and loop get prototypes.
        String cpp = generate("lpmsp430g2553", "Two.ino", "int twice(int x);\nvoid setup() {}\nvoid loop() {}\nint twice(int x) { return 2 * x; }\n");
        assertTrue(cpp.startsWith("#include \"Energia.h\"\n\nvoid setup();\nvoid loop();\n\n#line"));

        File generated = new File(temp, "build/Two.cpp");
        Utils.saveFile("old", generated);
        // With the .ino ten seconds older than the output, generation keeps "old"; with it ten
        // seconds newer, the file is written anew.
        new File(temp, "Two/Two.ino").setLastModified(generated.lastModified() - 10000);
        assertEquals("old", generate("lpmsp430g2553"));
        new File(temp, "Two/Two.ino").setLastModified(generated.lastModified() + 10000);
        assertTrue(generate("lpmsp430g2553").contains("int twice(int x) { return 2 * x; }"));
    }

    @Test
    void failsOnUnterminatedStringsAndComments() throws Exception {
        String cpp = generate("lpmsp430g2553", "Two.ino", "char q = '\"'; // one\nchar *s = \"a \\\" // b\"; // c\nvoid loop() {}\n");
        // A quote in a char literal, an escaped quote and // inside a string are all kept as code;
        // only the trailing // comments are removed.
        assertTrue(cpp.contains("char q = '\"'; \nchar *s = \"a \\\" // b\"; \n"), cpp);
        // A fresh folder keeps the next call from reusing the output generated above.
        temp = Files.createTempDirectory("sketch").toFile();
        CoreException e = assertThrows(CoreException.class, () -> generate("lpmsp430g2553", "Two.ino", "char *s = \"open\nvoid loop() {}\n"));
        assertEquals("Un-terminated string literal detected during code-generation!", e.getStatus().getMessage());
        temp = Files.createTempDirectory("sketch").toFile();
        // An open block comment throws a RuntimeException instead of the CoreException an open
        // string gives.
        RuntimeException r = assertThrows(RuntimeException.class, () -> generate("lpmsp430g2553", "Two.ino", "void loop() {}\n/* open\n"));
        assertEquals("Missing the */ from the end of a /* comment */", r.getMessage());
    }

    @Test
    void findsIncludesAndTheirLibraries() throws Exception {
        TestRuntime.write(temp, "Two/Two.ino", "#include <Servo.h>\n#include \"Local.h\"\n#include <Servo.h>\n");
        // A header included twice is reported once, and the <> and "" forms are found alike.
        assertEquals(Set.of("Servo.h", "Local.h"), SketchPreprocessor.findIncludes(Utils.loadFile(new File(temp, "Two/Two.ino"))));
        Sketch sketch = new Sketch(new File(temp, "Two/Two.ino"), Board.findInstance("lpmsp430g2553"));
        // Only Servo.h matches a library, the sample's msp430 Servo folder; Local.h adds none.
        assertEquals(Set.of(new File(TestRuntime.SAMPLE, "hardware/msp430/libraries/Servo")), sketch.getImportedLibraries());
    }

    @Test
    void addsIncludesAfterCoreHeadersBeforeOthersAfterTheFirstCommentOrOnTop() {
        Set<String> includes = new LinkedHashSet<>(List.of("Servo.h", "Wire.h"));
        // Servo.h goes after the core header Energia.h, and a blank line is added after the new
        // includes.
        assertEquals("#include <Energia.h>\n#include <Servo.h>\n#include <Wire.h>\n\n\nvoid f() {}\n",
                SketchPreprocessor.addIncludes("#include <Energia.h>\n\nvoid f() {}\n", includes));
        // Here Servo.h goes after the leading comment and before the existing Wire.h, which isn't
        // repeated, and the CRLF line ends are kept.
        assertEquals("// c\r\n#include <Servo.h>\r\n#include <Wire.h>\r\nvoid f() {}\r\n",
                SketchPreprocessor.addIncludes("// c\r\n#include <Wire.h>\r\nvoid f() {}\r\n", includes));
        // The includes go after the first block comment, not the one inside the function body.
        assertEquals("/* head */\n\n#include <Servo.h>\n#include <Wire.h>\n\nvoid f() {\n  /* body */\n}\n",
                SketchPreprocessor.addIncludes("/* head */\nvoid f() {\n  /* body */\n}\n", includes));
        // With no includes or comments, the includes go on top.
        assertEquals("#include <Servo.h>\n#include <Wire.h>\n\n\nvoid f() {}\n", SketchPreprocessor.addIncludes("void f() {}\n", includes));
    }
}
