/*
 * Runs javac in process from the test, with ServerCommandsProcessor as annotation processor, over
 * the rpc sources and over a small probe source written on the fly. The first test checks that the
 * generated DastineServerActors dispatcher has a case for every @Command name found by a regex in
 * the sources, and that the generated file compiles on its own. The second shows that an empty
 * command name fails compilation with a processor error. compile returns the diagnostics and
 * passes javac's result back through a one-element array.
 */
package ir.co.quaberex.dastinemodule.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Test;

/** The processor run by javac on the real rpc/ sources, with the project's class path. */
public class ServerCommandsProcessorTest {
    private static final Path RPC = Path.of("src/main/java/ir/co/quaberex/dastinemodule/rpc");
    /**
     * Uses the surefire test class path when run under that plugin, and falls back to
     * java.class.path otherwise, so the processor and the annotations resolve either way.
     */
    private static final String CLASS_PATH = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

    /** Compiles the sources, running the processor when given; returns the diagnostics. */
    private static DiagnosticCollector<JavaFileObject> compile(List<File> sources, Path out, boolean process, boolean[] ok) throws Exception {
        // getSystemJavaCompiler needs a JDK; the task writes generated sources to gen/ and classes
        // to classes/ under the given directory.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        Files.createDirectories(out.resolve("gen"));
        Files.createDirectories(out.resolve("classes"));
        List<String> options = new ArrayList<>(Arrays.asList("-classpath", CLASS_PATH, "-d", out.resolve("classes").toString(),
                "-s", out.resolve("gen").toString(), "-proc:" + (process ? "only" : "none")));
        if (process)
            options.addAll(Arrays.asList("-processor", ServerCommandsProcessor.class.getName()));
        try (StandardJavaFileManager files = javac.getStandardFileManager(diagnostics, Locale.ROOT, null)) {
            // The success flag goes out through ok[0] because the return value is the diagnostics
            // collector.
            ok[0] = javac.getTask(null, files, diagnostics, options, null, files.getJavaFileObjectsFromFiles(sources)).call();
        }
        return diagnostics;
    }

    @Test
    public void generatesADispatcherWithACaseForEveryCommandThatCompiles() throws Exception {
        // Each run gets a new temporary directory under target, so outputs from earlier runs
        // cannot satisfy the checks.
        Path out = Files.createTempDirectory(Path.of("target"), "processor");
        List<File> sources = Files.list(RPC).map(Path::toFile).collect(Collectors.toList());
        boolean[] ok = {false};
        DiagnosticCollector<JavaFileObject> diagnostics = compile(sources, out, true, ok);
        assertTrue(diagnostics.getDiagnostics().toString(), ok[0]);

        Path generated = out.resolve("gen/ir/co/quaberex/dastinemodule/service/DastineServerActors.java");
        String dispatcher = Files.readString(generated);
        // \w+ needs at least one word character, so only non-empty literal names are counted and
        // checked against the dispatcher's case labels.
        Pattern command = Pattern.compile("@Command\\(\"(\\w+)\"\\)");
        int commands = 0;
        for (File source : sources) {
            Matcher m = command.matcher(Files.readString(source.toPath()));
            while (m.find()) {
                commands++;
                assertTrue(m.group(1), dispatcher.contains("case \"" + m.group(1) + "\""));
            }
        }
        // The rpc sources must declare 38 commands in total; adding or removing one changes this
        // count.
        assertEquals(38, commands);

        // The generated file is compiled alone against the class path, which proves that it
        // compiles outside the processing round.
        DiagnosticCollector<JavaFileObject> build = compile(List.of(generated.toFile()), out, false, ok);
        assertTrue(build.getDiagnostics().toString(), ok[0]);
        assertTrue(Files.exists(out.resolve("classes/ir/co/quaberex/dastinemodule/service/DastineServerActors.class")));
    }

    @Test
    public void anEmptyCommandNameIsACompileError() throws Exception {
        Path out = Files.createTempDirectory(Path.of("target"), "processor");
        Path source = out.resolve("Empty.java");
        Files.writeString(source, "package probe;\n"
                + "import ir.co.quaberex.dastinemodule.rpc.DastineRPC;\n"
                + "@ir.co.quaberex.dastinemodule.annotations.Command(\"\")\n"
                + "public interface Empty {\n"
                + "  class Request extends DastineRPC {}\n"
                + "  class Response extends DastineRPC { public Response(Request r) {} }\n"
                + "}\n");
        // ok starts true, so the assertion below proves that javac set it to false.
        boolean[] ok = {true};
        DiagnosticCollector<JavaFileObject> diagnostics = compile(List.of(source.toFile()), out, true, ok);
        assertFalse(ok[0]);
        // The processor must report an ERROR naming the type, as "command cannot be empty
        // probe.Empty".
        assertTrue(diagnostics.getDiagnostics().stream().anyMatch(d -> d.getKind() == Diagnostic.Kind.ERROR
                && d.getMessage(Locale.ROOT).contains("command cannot be empty probe.Empty")));
    }
}
