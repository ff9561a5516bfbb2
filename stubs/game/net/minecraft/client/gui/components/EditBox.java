// Stand-in for Minecraft's EditBox: a text box, here only its bounds and hint.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    public EditBox(final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
    }
}
