// Stand-in for Fabric Loader: it finds mods as the loader does, from every fabric.mod.json on the
// class path, and creates their entrypoints. Only class-path folders are read, as the build lays
// them out; a mod's root path is the folder that holds its descriptor.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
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

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            final ClassLoader loader = FabricLoader.class.getClassLoader();
            for (final URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    final Map<?, ?> descriptor = (Map<?, ?>) new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).read();
                    final String id = (String) descriptor.get("id");
                    final Object entrypoints = descriptor.get("entrypoints");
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

    /** Reads one JSON document: objects, arrays, strings, numbers, true, false and null. */
    private static final class Json {
        private final String text;
        private int at;

        Json(final String text) {
            this.text = text;
        }

        Object read() {
            final Object value = value();
            if (skip() != -1) throw error("end of text");
            return value;
        }

        private Object value() {
            final int next = skip();
            if (next == '{') {
                final Map<String, Object> object = new LinkedHashMap<>();
                at++;
                if (skip() == '}') {
                    at++;
                    return object;
                }
                do {
                    final String key = string();
                    expect(':');
                    object.put(key, value());
                } while (accept(','));
                expect('}');
                return object;
            }
            if (next == '[') {
                final List<Object> array = new ArrayList<>();
                at++;
                if (skip() == ']') {
                    at++;
                    return array;
                }
                do {
                    array.add(value());
                } while (accept(','));
                expect(']');
                return array;
            }
            if (next == '"') return string();
            for (final String word : List.of("true", "false", "null")) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            final int start = at;
            while (at < text.length() && "+-.0123456789eE".indexOf(text.charAt(at)) >= 0) at++;
            if (start == at) throw error("a value");
            return Double.valueOf(text.substring(start, at));
        }

        private String string() {
            expect('"');
            final StringBuilder out = new StringBuilder();
            while (true) {
                if (at >= text.length()) throw error("closing quote");
                final char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                final char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    }
                    default -> out.append(escaped);
                }
            }
        }

        /** Skips white space and returns the next character, or -1 at the end. */
        private int skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
            return at < text.length() ? text.charAt(at) : -1;
        }

        private boolean accept(final char c) {
            if (skip() != c) return false;
            at++;
            return true;
        }

        private void expect(final char c) {
            if (!accept(c)) throw error("'" + c + "'");
        }

        private IllegalArgumentException error(final String wanted) {
            return new IllegalArgumentException("fabric.mod.json: expected " + wanted + " at offset " + at);
        }
    }
}
