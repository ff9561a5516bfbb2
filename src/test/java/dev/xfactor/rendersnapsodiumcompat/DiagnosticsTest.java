/*
 * Checks that the mod's debug logging depends on a system property. It launches the game's Main in
 * a child JVM twice, once with -Drendersnap.sodium.compat.debug=true and once without, and
 * searches the combined output of each run. start builds the command from the running JVM's own
 * java binary and class path, so the child loads the same classes, and it fails unless the child
 * exits with 0.
 */
package dev.xfactor.rendersnapsodiumcompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the game's start in its own JVM, since the mod reads the debug property once. */
class DiagnosticsTest {
    @Test
    void debugLinesArePrintedOnlyWithTheProperty() throws Exception {
        final String debug = start("-Drendersnap.sodium.compat.debug=true");
        assertTrue(debug.contains("[debug] Redirected Rendersnap Video Settings to Sodium."), debug);

        // The plain run must still print the load line, so a missing debug line cannot come from a
        // run that printed nothing.
        final String plain = start();
        assertTrue(plain.contains("Loaded 1.0.14."), plain);
        assertFalse(plain.contains("[debug]"), plain);
    }

    private static String start(final String... options) throws Exception {
        final List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // Options go before -cp and the main class, because the java launcher passes anything
        // after the main class to the program as arguments.
        command.addAll(List.of(options));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main"));
        // redirectErrorStream merges standard error into the one stream read here. Reading it to
        // the end before waitFor keeps the child from blocking on a full pipe.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
