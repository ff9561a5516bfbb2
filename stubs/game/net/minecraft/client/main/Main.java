// Stand-in for the game's client start: it runs the client entrypoints that the loader finds, goes
// from the title screen through Options to Video Settings as a player would, runs the client's
// tasks and prints the screen then shown with each of its widgets.
package net.minecraft.client.main;

import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import rendersnap.star.end.client.menu.VideoPage;

public final class Main {
    private Main() {
    }

    public static void main(final String[] args) {
        loadClientMods();
        // An 854x480 window at GUI scale 2.
        final Minecraft client = new Minecraft(427, 240);
        client.setScreen(new TitleScreen());
        client.setScreen(new OptionsScreen(client.screen));
        client.setScreen(new VideoPage(client.screen));
        client.runAllTasks();

        System.out.println("Screen shown: " + client.screen.getTitle().getString()
                + " (" + client.screen.getClass().getName() + ')');
        for (final AbstractWidget widget : client.screen.children()) {
            System.out.println(String.format(Locale.ROOT, "  %s \"%s\" x=%d y=%d w=%d h=%d",
                    widget.getClass().getSimpleName(), widget.getMessage().getString(),
                    widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()));
        }
    }

    /** Runs the client entrypoints that the loader finds. */
    public static void loadClientMods() {
        for (final ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
    }
}
