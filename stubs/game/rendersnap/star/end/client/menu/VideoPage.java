// Stand-in for Rendersnap's Video Settings page: a list holding its two controls, each flipping a
// setting of the page and showing it in its label, and Done back to the screen it was opened from.
package rendersnap.star.end.client.menu;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoPage extends Screen {
    private final Screen lastScreen;
    private boolean performanceMode;
    private boolean visualQuality = true;

    public VideoPage(final Screen lastScreen) {
        super(Component.literal("Video Settings"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        final OptionsList list = addRenderableWidget(new OptionsList(0, 32, width, height - 64));
        list.addSmall(
                new Button(0, 0, 150, 20, label("Performance", performanceMode), button -> {
                    performanceMode = !performanceMode;
                    button.setMessage(label("Performance", performanceMode));
                }),
                new Button(0, 0, 150, 20, label("Visual Quality", visualQuality), button -> {
                    visualQuality = !visualQuality;
                    button.setMessage(label("Visual Quality", visualQuality));
                }));
        addRenderableWidget(new Button(width / 2 - 100, height - 27, 200, 20, Component.literal("Done"),
                button -> minecraft.setScreen(lastScreen)));
    }

    private static Component label(final String name, final boolean on) {
        return Component.literal(name + ": " + (on ? "On" : "Off"));
    }
}
