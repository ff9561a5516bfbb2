// Stand-in for Minecraft's OptionsScreen, the vanilla Options menu.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;

    public OptionsScreen(final Screen lastScreen) {
        super(Component.literal("Options"));
        this.lastScreen = lastScreen;
    }
}
