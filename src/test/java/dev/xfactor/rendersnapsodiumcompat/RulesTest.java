/*
 * Checks the redirect's edge cases, with the client entrypoints run once for the class and the
 * refusal case ordered first. With a world joined and a TitleScreen parent, the page stays and a
 * warning is printed. A page whose parent is not Options returns to the last Options screen shown.
 * On a narrow window the controls flip left of the coffee button. A one-control page stays open
 * and warns only once. Two pages opened before the tasks run give one switch that carries the
 * first page's controls.
 */
package dev.xfactor.rendersnapsodiumcompat;

import static dev.xfactor.rendersnapsodiumcompat.GameSupport.assertBounds;
import static dev.xfactor.rendersnapsodiumcompat.GameSupport.button;
import static dev.xfactor.rendersnapsodiumcompat.GameSupport.controls;
import static dev.xfactor.rendersnapsodiumcompat.GameSupport.standardErrorOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import rendersnap.star.end.client.menu.VideoPage;
import rendersnap.test.OneControlVideoPage;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RulesTest {
    @BeforeAll
    static void loadMods() {
        Main.loadClientMods();
    }

    // First, because once an Options screen has been seen it takes the title screen's place.
    @Test
    @Order(1)
    void aLiveWorldWithTheTitleScreenAsParentIsRefused() {
        final Minecraft client = new Minecraft(427, 240);
        // Any non-null objects will do; only non-null level and connection fields are needed, as
        // after joining a world.
        client.level = new Object();
        client.connection = new Object();
        final VideoPage page = new VideoPage(new TitleScreen());

        // Both steps run inside the capture, because the warning may be printed at either one.
        final String warnings = standardErrorOf(() -> {
            client.setScreen(page);
            client.runAllTasks();
        });

        // The page itself is still shown, not replaced.
        assertSame(page, client.screen);
        assertTrue(warnings.contains("Refused to route Video Settings back to net.minecraft.client.gui.screens.TitleScreen"),
                warnings);
    }

    @Test
    void theLastOptionsScreenIsTheParentWhenThePagesParentIsAnotherScreen() {
        final Minecraft client = new Minecraft(427, 240);
        final Screen options = new OptionsScreen(new TitleScreen());
        client.setScreen(options);
        // The page's parent is a new TitleScreen, but the Options screen was shown just before,
        // and Done must lead back to that Options screen.
        client.setScreen(new VideoPage(new TitleScreen()));
        client.runAllTasks();

        assertInstanceOf(VideoSettingsScreen.class, client.screen);
        button(client.screen, "Done").onPress();
        assertSame(options, client.screen);
    }

    @Test
    void onANarrowWindowTheColumnFlipsLeftOfTheCoffeeButtonAndIsClamped() {
        final Minecraft client = new Minecraft(200, 240);
        client.setScreen(new VideoPage(new OptionsScreen(new TitleScreen())));
        final List<AbstractWidget> controls = controls(client.screen);
        client.runAllTasks();

        // At 111 the 100-wide column would pass 200 - 5, so it flips to 5 - 100 - 6 and is
        // clamped to 5.
        assertBounds(controls.get(0), 5, 6, 100, 20);
        // Only x changes on the narrow window; the rows keep y 6 and 32.
        assertBounds(controls.get(1), 5, 32, 100, 20);
    }

    @Test
    void aPageWithOneControlStaysOpenAndWarnsOnce() {
        final Minecraft client = new Minecraft(427, 240);
        final Screen options = new OptionsScreen(new TitleScreen());

        final String warnings = standardErrorOf(() -> {
            // Opens a new page twice with the same parent, so the single warning proves the second
            // refusal stays silent.
            for (int open = 0; open < 2; open++) {
                client.setScreen(new OneControlVideoPage(options));
                client.runAllTasks();
                assertInstanceOf(OneControlVideoPage.class, client.screen);
            }
        });

        // Counts occurrences: with limit -1 split keeps trailing empty pieces, so pieces minus one
        // is the count even when the message ends the output. For example, "aXbX" split on X gives
        // ["a", "b", ""], length 3, count 2.
        assertEquals(1, warnings.split("Could not find exactly two Rendersnap controls", -1).length - 1, warnings);
    }

    @Test
    void aSecondPageWhileTheSwitchIsPendingIsIgnored() {
        final Minecraft client = new Minecraft(427, 240);
        final Screen options = new OptionsScreen(new TitleScreen());
        client.setScreen(new VideoPage(options));
        // Captured before the second setScreen replaces the page. The Sodium screen must end up
        // with these controls, not the second page's.
        final List<AbstractWidget> first = controls(client.screen);
        client.setScreen(new VideoPage(options));
        client.runAllTasks();

        assertInstanceOf(VideoSettingsScreen.class, client.screen);
        assertTrue(client.screen.children().containsAll(first));
    }
}
