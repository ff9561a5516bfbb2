// Stand-in for Minecraft's OptionsList: a list whose rows hold option widgets.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class OptionsList extends AbstractWidget {
    private final List<AbstractWidget> children = new ArrayList<>();
    private int rows;

    public OptionsList(final int x, final int y, final int width, final int height) {
        super(x, y, width, height, Component.literal(""));
    }

    /** Adds a row of 150-wide widgets centred in the list; the right one may be null. */
    public void addSmall(final AbstractWidget left, final AbstractWidget right) {
        final int rowY = y + 4 + rows++ * 25;
        place(left, x + width / 2 - 155, rowY);
        if (right != null) place(right, x + width / 2 + 5, rowY);
    }

    public List<AbstractWidget> children() {
        return children;
    }

    private void place(final AbstractWidget widget, final int widgetX, final int widgetY) {
        widget.setX(widgetX);
        widget.setY(widgetY);
        widget.setWidth(150);
        children.add(widget);
    }
}
