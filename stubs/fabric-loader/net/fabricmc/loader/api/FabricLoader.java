// Stand-in for Fabric Loader: it finds mods as the loader does, from every fabric.mod.json on the
// class path, read with Gson as the game ships it, and creates their entrypoints. Only class-path
// folders are read, as the build lays them out; a mod's root path is the folder that holds its
// descriptor.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.Gson;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            final ClassLoader loader = FabricLoader.class.getClassLoader();
            final Gson gson = new Gson();
            for (final URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    final Map<?, ?> descriptor = gson.fromJson(in, Map.class);
                    final String id = (String) descriptor.get("id");
                    final Object entrypoints = descriptor.get("entrypoints");
                    // A second descriptor with an id already seen is skipped silently here, while
                    // Fabric Loader refuses to start on duplicate mod ids.
                    mods.putIfAbsent(id, new Mod(Path.of(url.toURI()).getParent(),
                            entrypoints instanceof Map<?, ?> map ? map : Map.of()));
                }
            }
        } catch (final IOException error) {
            throw new UncheckedIOException(error);
        } catch (final URISyntaxException error) {
            throw new IllegalStateException(error);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(final String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Creates each entrypoint that a descriptor names under the key, in class-path order. */
    public <T> List<T> getEntrypoints(final String key, final Class<T> type) {
        final List<T> entrypoints = new ArrayList<>();
        for (final Mod mod : mods.values()) {
            if (!(mod.entrypoints().get(key) instanceof List<?> names)) continue;
            for (final Object entry : names) {
                // An entry is a class name, or an object whose value is the class name.
                final Object name = entry instanceof Map<?, ?> map ? map.get("value") : entry;
                try {
                    entrypoints.add(type.cast(Class.forName((String) name, true, FabricLoader.class.getClassLoader())
                            .getDeclaredConstructor().newInstance()));
                } catch (final ReflectiveOperationException | RuntimeException error) {
                    throw new IllegalStateException("Could not create entrypoint " + name + " for " + key, error);
                }
            }
        }
        return entrypoints;
    }

    private record Mod(Path root, Map<?, ?> entrypoints) implements ModContainer {
        @Override
        public List<Path> getRootPaths() {
            return List.of(root);
        }
    }
}
