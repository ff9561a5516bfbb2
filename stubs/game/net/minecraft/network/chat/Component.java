// Stand-in for Minecraft's Component: a piece of text shown on screen.
package net.minecraft.network.chat;

public final class Component {
    private final String text;

    private Component(final String text) {
        this.text = text;
    }

    public static Component literal(final String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }
}
