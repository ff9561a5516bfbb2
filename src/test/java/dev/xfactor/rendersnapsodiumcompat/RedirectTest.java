/*
 * Runs the client entrypoints once for the class, then twice opens a VideoPage from Options. On
 * each pass it checks that, after the queued tasks run, Sodium's VideoSettingsScreen has taken the
 * page's place. That screen must still hold the page's two controls after a re-init, place them in
 * a column beside the coffee button, keep their handlers working, and lead back to the same
 * Options screen through Done.
 */
package dev.xfactor.rendersnapsodiumcompat;

import static dev.xfactor.rendersnapsodiumcompat.GameSupport.assertBounds;
import static dev.xfactor.rendersnapsodiumcompat.GameSupport.button;
import static dev.xfactor.rendersnapsodiumcompat.GameSupport.controls;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rendersnap.star.end.client.menu.VideoPage;

class RedirectTest {
    @BeforeAll
    static void loadMods() {
        Main.loadClientMods();
    }

    @Test
    void sodiumReplacesThePageCarryingItsControlsAndReturnsToOptions() {
        final Minecraft client = new Minecraft(427, 240);
        client.setScreen(new TitleScreen());
        final Screen options = new OptionsScreen(client.screen);
        client.setScreen(options);

        // A second pass checks that the redirect happens again after Done has returned to Options.
        for (int open = 1; open <= 2; open++) {
            client.setScreen(new VideoPage(options));
            // Taken while the VideoPage is still shown. AbstractWidget does not override equals,
            // so containsAll below checks that these same objects moved.
            final List<AbstractWidget> controls = controls(client.screen);
            client.runAllTasks();

            assertInstanceOf(VideoSettingsScreen.class, client.screen, "open " + open);
            assertTrue(client.screen.children().containsAll(controls), "open " + open);
            // A resize lays the screen out anew; the controls are laid out with it.
            client.screen.init(client, 427, 240);
            assertTrue(client.screen.children().containsAll(controls), "resize " + open);
            // Coffee button at x 5, width 100: the column starts at 5 + 100 + 6, as wide as the
            // button, at the search row's y 6 and height 20, rows 6 apart.
            assertBounds(controls.get(0), 111, 6, 100, 20);
            // The second row sits one button height plus the gap lower: 6 + 20 + 6 = 32.
            assertBounds(controls.get(1), 111, 32, 100, 20);

            final Button performance = (Button) controls.get(0);
            assertEquals("Performance: Off", performance.getMessage().getString());
            // performanceMode starts false. Pressing the moved button flips it and relabels the
            // button, so the page's own handler is still attached.
            performance.onPress();
            assertEquals("Performance: On", performance.getMessage().getString());

            // Sodium's Done opens the screen it was built with, so assertSame proves the Options
            // screen was passed as its parent.
            button(client.screen, "Done").onPress();
            assertSame(options, client.screen, "open " + open);
        }
    }
}
