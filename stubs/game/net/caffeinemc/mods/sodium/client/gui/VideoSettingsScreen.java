// Stand-in for Sodium's options screen: a search row at the top, a "Buy us a coffee" button at the
// lower left and Done, back to the screen it was opened from. The options themselves are left out.
package net.caffeinemc.mods.sodium.client.gui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends Screen {
    private final Screen prevScreen;
    private EditBox searchWidget;

    public VideoSettingsScreen(final Screen prevScreen) {
        super(Component.literal("Sodium Options"));
        this.prevScreen = prevScreen;
    }

    @Override
    protected void init() {
        searchWidget = addRenderableWidget(new EditBox(width / 2 + 5, 6, width / 2 - 10, 20, Component.literal("Search options...")));
        // The game would open the donation page in a browser; nothing here does that.
        addRenderableWidget(new Button(5, height - 25, 100, 20, Component.literal("Buy us a coffee"), button -> { }));
        addRenderableWidget(new Button(width - 105, height - 25, 100, 20, Component.literal("Done"),
                button -> minecraft.setScreen(prevScreen)));
    }
}
