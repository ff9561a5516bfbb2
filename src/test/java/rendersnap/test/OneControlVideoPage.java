package rendersnap.test;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A test-only Rendersnap Video Settings page whose list holds a single control. */
public class OneControlVideoPage extends Screen {
    private final Screen lastScreen;
    private boolean performanceMode;

    public OneControlVideoPage(final Screen lastScreen) {
        super(Component.literal("Video Settings"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        final OptionsList list = addRenderableWidget(new OptionsList(0, 32, width, height - 64));
        list.addSmall(new Button(0, 0, 150, 20, Component.literal("Performance"),
                button -> performanceMode = !performanceMode), null);
    }
}
