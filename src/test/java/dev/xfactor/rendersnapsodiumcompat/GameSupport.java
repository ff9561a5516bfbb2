/*
 * Helpers shared by the test classes. controls and button pull widgets off a screen, assertBounds
 * checks a widget's box, and standardErrorOf swaps System.err for a buffer while an action runs.
 */
package dev.xfactor.rendersnapsodiumcompat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;

/** Test help: finds widgets on the stand-in screens and captures warnings. */
final class GameSupport {
    private GameSupport() {
    }

    /** The controls in the page's options list. */
    static List<AbstractWidget> controls(final Screen page) {
        // Returns the first OptionsList's own children list rather than a copy, so callers hold
        // the very widget objects they later look for on another screen. Throws
        // NoSuchElementException when the screen has no OptionsList.
        return page.children().stream()
                .filter(OptionsList.class::isInstance)
                .map(OptionsList.class::cast)
                .findFirst().orElseThrow()
                .children();
    }

    /**
     * Searches only the screen's top-level children, not widgets inside an OptionsList, and
     * matches the label exactly. No match throws NoSuchElementException, and a match that is not a
     * Button throws ClassCastException.
     */
    static Button button(final Screen screen, final String label) {
        return (Button) screen.children().stream()
                .filter(widget -> widget.getMessage().getString().equals(label))
                .findFirst().orElseThrow();
    }

    static void assertBounds(final AbstractWidget widget, final int x, final int y, final int width, final int height) {
        // Comparing two lists puts all four values into one failure message, in the order [x, y,
        // width, height].
        assertEquals(List.of(x, y, width, height),
                List.of(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()));
    }

    /** Runs the action and returns what it printed to standard error. */
    static String standardErrorOf(final Runnable action) {
        final PrintStream original = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The finally block restores System.err even when the action throws, so later output is
        // not lost into this buffer. In that case the exception propagates and the capture is
        // discarded.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
