// Stand-in for Minecraft's client: the screen shown, its task queue and the joined world.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.screens.Screen;

public final class Minecraft {
    private final int scaledWidth;
    private final int scaledHeight;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    public Screen screen;
    /** The joined world and its server connection, null until a world is joined. */
    public Object level;
    public Object connection;

    public Minecraft(final int scaledWidth, final int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public void setScreen(final Screen screen) {
        // Unlike Minecraft's, the old screen is never told it was removed.
        this.screen = screen;
        if (screen != null) screen.init(this, scaledWidth, scaledHeight);
    }

    /** Queues the task for the game loop. */
    public void execute(final Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, as the game loop does once a frame. */
    public void runAllTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
    }

    public Object getConnection() {
        return connection;
    }
}
