/*
 * Test page with fewer than two controls, used to check that the redirect then leaves the page
 * open. Its init replaces VideoPage's init entirely, so the page has no second control and no Done
 * button.
 */
package rendersnap.test;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import rendersnap.star.end.client.menu.VideoPage;

/** A test-only Rendersnap Video Settings page whose list holds a single control. */
public class OneControlVideoPage extends VideoPage {
    public OneControlVideoPage(final Screen lastScreen) {
        super(lastScreen);
    }

    @Override
    protected void init() {
        // With a null right slot addSmall places only the left widget, so the list holds exactly
        // one child. Its handler does nothing.
        addRenderableWidget(new OptionsList(0, 32, width, height - 64))
                .addSmall(new Button(0, 0, 150, 20, Component.literal("Performance"), button -> { }), null);
    }
}
