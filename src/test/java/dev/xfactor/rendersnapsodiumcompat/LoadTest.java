/*
 * Checks that the class path's descriptors name exactly one client entrypoint, and that running it
 * makes a Rendersnap VideoPage give way to Sodium's VideoSettingsScreen. The test calls
 * onInitializeClient itself, between two openings of the page. The first opening must survive the
 * queued tasks, and the second must be replaced once they run.
 */
package dev.xfactor.rendersnapsodiumcompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import org.junit.jupiter.api.Test;
import rendersnap.star.end.client.menu.VideoPage;

class LoadTest {
    @Test
    void theEntrypointInTheModsDescriptorMakesTheVideoPageRedirect() {
        final List<ClientModInitializer> entrypoints =
                FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class);
        // There must be exactly one entrypoint, so get(0) below is the one under test.
        assertEquals(1, entrypoints.size());
        final Minecraft client = new Minecraft(427, 240);
        final Screen options = new OptionsScreen(new TitleScreen());

        // Before the entrypoint runs, the page stays open.
        client.setScreen(new VideoPage(options));
        // The page is expected to be swapped only when queued tasks run, not inside setScreen, so
        // the check follows runAllTasks.
        client.runAllTasks();
        assertInstanceOf(VideoPage.class, client.screen);

        entrypoints.get(0).onInitializeClient();
        client.setScreen(new VideoPage(options));
        client.runAllTasks();
        assertInstanceOf(VideoSettingsScreen.class, client.screen);
    }
}
