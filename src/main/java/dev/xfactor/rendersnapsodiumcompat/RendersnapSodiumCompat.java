/*
 * Redirects a Rendersnap video-settings page to Sodium's options screen on a Fabric client,
 * reaching every outside API through reflection. A listener registered for Fabric's screen
 * after-init event hands each screen to onAfterScreenInit. That method remembers vanilla
 * OptionsScreens, picks two buttons from the Rendersnap page by scoring labels and callback
 * owners, creates a Sodium screen with a checked return parent and queues the switch on the
 * client. When that Sodium screen initializes, attachPendingButtons positions the two buttons
 * beside the donation button or search row and adds them. Volatile static fields carry this state
 * between calls, and SESSION_LOCK guards building the cached creator and resolver.
 */
package dev.xfactor.rendersnapsodiumcompat;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;

public final class RendersnapSodiumCompat implements ClientModInitializer {
    private static final String TAG = "[Rendersnap Sodium Menu Compat] ";
    /**
     * Read once at class load from the system property, so debug output cannot be switched on
     * later in the session; when false, debug() prints nothing and only log, warnOnce and error
     * produce output.
     */
    private static final boolean DEBUG = Boolean.getBoolean("rendersnap.sodium.compat.debug");

    /**
     * Exact class name checked first by isRendersnapVideoPage; any other rendersnap.* class
     * qualifies only with "video" in its name and "video settings" in its title.
     */
    private static final String RENDERSNAP_VIDEO_PAGE = "rendersnap.star.end.client.menu.VideoPage";

    /**
     * Fully qualified Sodium screen names used by isSodiumOptionsScreen as a direct match and by
     * createSodiumScreen as its first candidates; a name that does not load there is skipped with
     * a debug message.
     */
    private static final List<String> KNOWN_SODIUM_SCREEN_CLASSES = List.of(
            "net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen",
            "net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI",
            "net.caffeinemc.mods.sodium.client.gui.SodiumOptionsScreen",
            "net.caffeinemc.mods.sodium.client.gui.screen.SodiumOptionsGUI",
            "net.caffeinemc.mods.sodium.client.gui.screen.SodiumOptionsScreen",
            "net.caffeinemc.mods.sodium.client.gui.options.SodiumOptionsGUI",
            "net.caffeinemc.mods.sodium.client.gui.options.SodiumOptionsScreen");

    /**
     * Class names of Sodium screens that createSodiumScreen actually produced, added after each
     * redirect so isSodiumOptionsScreen recognises that class by name even when it is not in the
     * known list and fails the name heuristic.
     */
    private static final Set<String> discoveredSodiumScreens = new LinkedHashSet<>();
    /**
     * Keys already warned about; warnOnce prints only when add returns true, so each key produces
     * at most one warning per session.
     */
    private static final Set<String> emittedWarnings = Collections.synchronizedSet(new LinkedHashSet<>());

    // Session-only caches; nothing is persisted.
    private static final Object SESSION_LOCK = new Object();
    /**
     * Either an empty list or exactly two captured Rendersnap buttons waiting for the Sodium
     * screen; the field is only ever replaced with an immutable list, so a reader sees either the
     * old list or the new one.
     */
    private static volatile List<Object> pendingButtons = List.of();
    /**
     * The Sodium screen instance the pending buttons belong to; attachPendingButtons compares it
     * by identity, so a different Sodium screen opened later gets no buttons.
     */
    private static volatile Object pendingSodiumScreen;
    /**
     * Most recent vanilla OptionsScreen seen in after-init; used as the return parent when the
     * VideoPage's own parent is not an OptionsScreen.
     */
    private static volatile Object lastOptionsScreen;
    /**
     * Factory or constructor that last produced a Sodium screen; installed under SESSION_LOCK and
     * removed again when a call through it throws.
     */
    private static volatile ScreenCreator cachedSodiumScreenCreator;
    /**
     * Resolver for the y and height of Sodium's search row, reused for later Sodium screens; it
     * may also be a fixed anchor found by discoverSearchAnchor.
     */
    private static volatile SearchAnchorResolver cachedSearchAnchorResolver;
    /**
     * Marks that the one-time reflective resolver lookup in findSearchAnchor has run, even if it
     * found nothing, so it is not repeated.
     */
    private static volatile boolean searchAnchorResolverInitialized;
    /**
     * Set while a screen-switch task is queued, so a re-init of the VideoPage before the switch
     * runs does not capture buttons or create a second Sodium screen; the task's finally block and
     * the outer catch clear it.
     */
    private static volatile boolean redirectPending;
    /**
     * Guards the one-time "session cache ready" log line written by announceCacheReady.
     */
    private static volatile boolean cacheReadyAnnounced;

    @Override
    public void onInitializeClient() {
        // Any failure, such as Fabric's screen event classes not loading, is logged here and the
        // compatibility layer simply stays inactive instead of breaking client start.
        try {
            registerAfterInitListener();
            log("Loaded 1.0.14. Safe screen-parent routing is active. "
                    + "Add -Drendersnap.sodium.compat.debug=true for diagnostics.");
        } catch (final Throwable error) {
            error("Could not register the screen compatibility listener", error);
        }
    }

    /**
     * Looks up Fabric's ScreenEvents.AFTER_INIT and the AfterInit callback interface by name with
     * this class's loader, so the code compiles without the Fabric screen API on its class path.
     */
    private static void registerAfterInitListener() throws ReflectiveOperationException {
        final ClassLoader classLoader = RendersnapSodiumCompat.class.getClassLoader();
        final Class<?> screenEvents = Class.forName(
                "net.fabricmc.fabric.api.client.screen.v1.ScreenEvents", true, classLoader);
        final Class<?> afterInit = Class.forName(
                "net.fabricmc.fabric.api.client.screen.v1.ScreenEvents$AfterInit", true, classLoader);
        final Object event = screenEvents.getField("AFTER_INIT").get(null);

        // A dynamic proxy implements AfterInit; an interface call with at least four arguments is
        // forwarded as client, screen, scaled width and scaled height, the last two unboxed
        // through Number, and calls with fewer or null arguments do nothing.
        final Object listener = Proxy.newProxyInstance(classLoader, new Class<?>[] {afterInit}, (proxy, method, args) -> {
            // Object methods are answered locally, identity-based, so the proxy can be stored,
            // compared and printed by the event without running the screen logic.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "toString" -> TAG + "AfterInit callback";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                };
            }
            if (args != null && args.length >= 4) {
                onAfterScreenInit(args[0], args[1], ((Number) args[2]).intValue(), ((Number) args[3]).intValue());
            }
            return null;
        });

        // Event.register is declared with an erased generic parameter, so it is looked up with
        // Object.class and invoked with the proxy.
        Class.forName("net.fabricmc.fabric.api.event.Event", true, classLoader)
                .getMethod("register", Object.class)
                .invoke(event, listener);
    }

    /**
     * Runs after every screen init. It records the vanilla OptionsScreen, attaches pending
     * controls to a Sodium screen, or replaces a matched Rendersnap VideoPage with Sodium's
     * options screen. Any failure leaves the current screen open and resets redirectPending and
     * pendingButtons.
     */
    private static void onAfterScreenInit(final Object client, final Object screen, final int width, final int height) {
        // Without this check getClass below would throw before the try block can catch it.
        if (screen == null) return;

        final String screenClassName = screen.getClass().getName();
        try {
            // Runs before the Sodium and Rendersnap checks, so an OptionsScreen is remembered even
            // when every later step returns early.
            if (isVanillaOptionsScreen(screen)) {
                lastOptionsScreen = screen;
                debug("Remembered current OptionsScreen as the safe return target.");
            }

            // A Sodium screen only receives pending buttons; everything after this return deals
            // with the Rendersnap page.
            if (isSodiumOptionsScreen(screen)) {
                attachPendingButtons(screen, width, height);
                return;
            }

            // Skipped while a redirect is queued, so re-initializing the VideoPage before the
            // switch neither recaptures buttons nor builds a second Sodium screen.
            if (!isRendersnapVideoPage(screen) || redirectPending) {
                return;
            }

            final List<Object> selected = extractRendersnapButtons(screen, width, height);
            debug("Matched Rendersnap VideoPage; selected=" + selected.size() + '.');
            // Two are required because attachPendingButtons lays out two rows and reads indexes 0
            // and 1; with one or three candidates the original menu stays and the warning appears
            // once per session.
            if (selected.size() != 2) {
                warnOnce("rendersnap-controls-missing",
                        "Could not find exactly two Rendersnap controls; leaving the original menu open.");
                return;
            }

            // The VideoPage's own parent is preferred; if it is not a vanilla OptionsScreen but
            // one was seen earlier, that one replaces it. Example: parent is a Rendersnap hub
            // screen and lastOptionsScreen holds an OptionsScreen, so the OptionsScreen becomes
            // the parent.
            Object parent = findParentScreen(screen);
            final Object mostRecentOptions = lastOptionsScreen;
            if (!isVanillaOptionsScreen(parent) && isVanillaOptionsScreen(mostRecentOptions)) {
                debug("VideoPage parent was " + screenName(parent)
                        + "; using the most recently initialized OptionsScreen instead.");
                parent = mostRecentOptions;
            }

            // Null here means findParentScreen found no parent, or found two different
            // OptionsScreens, and no OptionsScreen had been remembered either.
            if (parent == null) {
                warnOnce("video-parent-missing",
                        "Could not resolve a safe parent for Rendersnap Video Settings; leaving the original menu open.");
                return;
            }

            // Never route back to a top-level menu while a world and connection are still live.
            if (hasLiveWorldAndConnection(client) && isTopLevelMenuScreen(parent)) {
                warnOnce("video-parent-live-world",
                        "Refused to route Video Settings back to " + screenName(parent)
                                + " while a multiplayer world is still active; leaving the original menu open.");
                return;
            }

            // Copied so that later edits to the selection cannot change what attachPendingButtons
            // reads. The list belongs to the Sodium screen created below, so a re-init of that
            // screen, such as a resize, lays the controls out again; any failure resets it.
            pendingButtons = List.copyOf(selected);
            debug("Prepared fresh Rendersnap controls for this Sodium screen: " + summarizeButtons(selected));
            debug("Using Video Settings return parent: " + screenName(parent));

            // Creation runs on this thread before the switch is queued; when no candidate class
            // yields a screen it throws ClassNotFoundException into the outer catch.
            final Object sodiumScreen = createSodiumScreen(parent);
            // Set before the switch so that attachPendingButtons, called from the new screen's
            // after-init, matches this exact instance.
            pendingSodiumScreen = sodiumScreen;
            // Recording the concrete class lets isSodiumOptionsScreen accept this screen by name
            // on its own init and on later opens.
            discoveredSodiumScreens.add(sodiumScreen.getClass().getName());
            debug("Created Sodium options screen: " + sodiumScreen.getClass().getName());

            // Set before queueing; when the client has no execute or tell method, executeOnClient
            // runs the task right here and its finally clears the flag again within this call.
            redirectPending = true;
            // The switch goes through the client's executor instead of happening inside the
            // current after-init callback.
            executeOnClient(client, () -> {
                try {
                    setClientScreen(client, sodiumScreen);
                    debug("Redirected Rendersnap Video Settings to Sodium.");
                } catch (final Throwable error) {
                    // With no switch, no screen should take the captured buttons, so the list is
                    // emptied.
                    pendingButtons = List.of();
                    error("Could not switch to the Sodium options screen", error);
                } finally {
                    redirectPending = false;
                }
            });
        } catch (final Throwable error) {
            // Cleared here as well, so that a failure after the flag was set but before the task
            // ran does not block every later redirect, and controls captured for a screen that
            // was never created are not attached later.
            redirectPending = false;
            pendingButtons = List.of();
            error("Screen integration failed for " + screenClassName, error);
        }
    }

    /**
     * Matches the known class exactly; otherwise a rendersnap.* class with "video" in its name and
     * "video settings" in its title, both compared in lower case. An unreadable title becomes an
     * empty string, so the fallback fails.
     */
    private static boolean isRendersnapVideoPage(final Object screen) {
        final String className = screen.getClass().getName();
        if (className.equals(RENDERSNAP_VIDEO_PAGE)) return true;
        return className.startsWith("rendersnap.")
                && className.toLowerCase(Locale.ROOT).contains("video")
                && readScreenTitle(screen).toLowerCase(Locale.ROOT).contains("video settings");
    }

    /**
     * Name checks come first: discovered and known classes match directly. Otherwise only
     * net.caffeinemc.mods.sodium.* classes qualify, when the name contains "option" or "setting"
     * or the title contains "video settings" or "graphics". Example: a Sodium class without those
     * words in its name but titled "Graphics" matches by title.
     */
    private static boolean isSodiumOptionsScreen(final Object screen) {
        final String className = screen.getClass().getName();
        if (discoveredSodiumScreens.contains(className)) return true;
        if (KNOWN_SODIUM_SCREEN_CLASSES.contains(className)) return true;
        final String lowerClassName = className.toLowerCase(Locale.ROOT);
        if (!lowerClassName.startsWith("net.caffeinemc.mods.sodium.")) return false;
        final String lowerTitle = readScreenTitle(screen).toLowerCase(Locale.ROOT);
        return lowerClassName.contains("option") || lowerClassName.contains("setting")
                || lowerTitle.contains("video settings") || lowerTitle.contains("graphics");
    }

    /**
     * Collects labelled buttons only beneath list widgets, drops navigation labels, scores the
     * rest and then tries three selections in order; each must yield exactly two buttons or the
     * next one is tried, and an empty list means none did.
     */
    private static List<Object> extractRendersnapButtons(final Object screen, final int scaledWidth, final int scaledHeight)
            throws ReflectiveOperationException {
        final List<Object> roots = getScreenWidgets(screen);
        final LinkedHashSet<Object> candidates = new LinkedHashSet<>();

        for (final Object widget : roots) {
            final String className = widget.getClass().getName().toLowerCase(Locale.ROOT);
            // Buttons placed directly on the screen are not searched; only descendants of widgets
            // whose class name contains one of these list names are.
            if (className.contains("optionslist") || className.contains("objectselectionlist")
                    || className.contains("containerobjectselectionlist")) {
                collectUiButtons(widget, candidates);
            }
        }

        // The LinkedHashSet keeps discovery order and drops duplicates, so a widget reached from
        // two list roots is scored once.
        final List<Object> finalistList = new ArrayList<>(candidates);
        // Drop navigation buttons such as Done, Back, Cancel and Apply.
        finalistList.removeIf(button -> isExcludedLabel(readWidgetLabel(button)));
        debug("Direct OptionsList button descendants: " + summarizeButtons(finalistList));

        final List<ScoredButton> scored = new ArrayList<>();
        for (final Object candidate : finalistList) {
            final String label = readWidgetLabel(candidate);
            final String owners = callbackOwnerSummary(candidate);
            final int score = scoreButton(candidate, label, owners, scaledWidth, scaledHeight);
            scored.add(new ScoredButton(candidate, score, label, owners, readIntProperty(candidate, "getY", "y")));
        }
        // Descending by score; List.sort is stable, so buttons with equal scores keep their
        // discovery order.
        scored.sort(Comparator.comparingInt(ScoredButton::score).reversed());
        debug("Button ownership scores: " + summarizeScores(scored));

        // First selection: buttons whose callback owner chain names a rendersnap class; limit(2)
        // takes the two best-scoring, so three owner matches still return the top two.
        final List<Object> ownerMatches = scored.stream()
                .filter(item -> item.owners().toLowerCase(Locale.ROOT).contains("rendersnap"))
                .limit(2)
                .map(ScoredButton::button)
                .toList();
        if (ownerMatches.size() == 2) return new ArrayList<>(ownerMatches);

        // Fall back to label matching when callback owners do not identify Rendersnap.
        final List<Object> labelMatches = scored.stream()
                .filter(item -> hasRendersnapLabel(item.label()))
                .limit(2)
                .map(ScoredButton::button)
                .toList();
        if (labelMatches.size() == 2) return new ArrayList<>(labelMatches);

        // The last selection has no limit, so it succeeds only when exactly two non-navigation
        // buttons remain; three such buttons give an empty result and the menu stays open.
        final List<Object> ruleFallback = scored.stream()
                .filter(item -> !isKnownVanillaNavigationLabel(item.label()))
                .map(ScoredButton::button)
                .toList();
        if (ruleFallback.size() == 2) return new ArrayList<>(ruleFallback);

        return List.of();
    }

    /**
     * Queue entry for the breadth-first walks; depth counts hops from the walk's root, and nodes
     * at depth 6 are not expanded.
     */
    private record UiNode(Object value, int depth) { }
    /**
     * y is kept only for the debug summary and may be null when neither getY nor an int y field
     * exists.
     */
    private record ScoredButton(Object button, int score, String label, String owners, Integer y) { }

    /**
     * Breadth-first walk of an arbitrary object graph, bounded to 1,200 distinct objects, depth 6
     * and 256 children per container. An identity-based visited set stops cycles even for objects
     * with custom equals. A button-like object is recorded when labelled and is not expanded
     * further; any other object is expanded through container contents, container-returning child
     * methods and container-typed fields.
     */
    private static void collectUiButtons(final Object rootObject, final Set<Object> found) {
        final ArrayDeque<UiNode> queue = new ArrayDeque<>();
        final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        queue.add(new UiNode(rootObject, 0));
        int visitedCount = 0;

        // The cap counts distinct objects visited, not queue size; whatever is still queued when
        // it is reached is discarded.
        while (!queue.isEmpty() && visitedCount < 1_200) {
            final UiNode node = queue.removeFirst();
            final Object object = node.value();
            // Checked on removal, so an object enqueued twice is still inspected once.
            if (object == null || !visited.add(object)) continue;
            visitedCount++;

            if (looksLikeButton(object)) {
                if (!readWidgetLabel(object).isBlank()) found.add(object);
                continue;
            }
            // Objects at depth 6 are still tested as buttons above, but their children are not
            // queued.
            if (node.depth() >= 6 || isLeaf(object)) continue;

            if (object.getClass().isArray()) {
                final int limit = Math.min(Array.getLength(object), 256);
                for (int i = 0; i < limit; i++) enqueue(queue, Array.get(object, i), node.depth() + 1);
                continue;
            }
            if (object instanceof Optional<?> optional) {
                optional.ifPresent(value -> enqueue(queue, value, node.depth() + 1));
                continue;
            }
            if (object instanceof Iterable<?> iterable) {
                int count = 0;
                for (final Object value : iterable) {
                    enqueue(queue, value, node.depth() + 1);
                    if (++count >= 256) break;
                }
                continue;
            }
            if (object instanceof Map<?, ?> map) {
                int count = 0;
                for (final Object value : map.values()) {
                    enqueue(queue, value, node.depth() + 1);
                    if (++count >= 256) break;
                }
                continue;
            }

            // Every one of these names that resolves to a container-returning no-arg method is
            // called; overlapping results are removed by the visited set.
            for (final String methodName : List.of("children", "getChildren", "entries", "getEntries", "widgets", "getWidgets")) {
                invokeChildMethod(object, methodName).ifPresent(value -> enqueue(queue, value, node.depth() + 1));
            }

            // The field scan climbs only through Minecraft GUI and rendersnap.* classes; the first
            // superclass outside those stops the climb, so fields declared by other base classes
            // are not read.
            for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                final String typeName = type.getName();
                if (!typeName.startsWith("net.minecraft.client.gui.")
                        && !typeName.startsWith("rendersnap.")) {
                    break;
                }
                for (final Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                    final String name = field.getName().toLowerCase(Locale.ROOT);
                    // Fields whose names point at parents, screens, the client or callbacks are
                    // skipped, so the walk does not wander back up the screen stack or into
                    // handler objects.
                    if (name.contains("parent") || name.contains("screen") || name.contains("minecraft")
                            || name.contains("client") || name.contains("callback") || name.contains("press")) {
                        continue;
                    }
                    final Class<?> fieldType = field.getType();
                    final boolean container = fieldType.isArray() || Iterable.class.isAssignableFrom(fieldType)
                            || Map.class.isAssignableFrom(fieldType) || Optional.class.isAssignableFrom(fieldType);
                    // Only container-typed fields are followed; a single widget held in a plain
                    // field is reached only through a child method or a container.
                    if (!container) continue;
                    try {
                        if (field.trySetAccessible()) enqueue(queue, field.get(object), node.depth() + 1);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // The object graph is undocumented; inspection must never throw.
                    }
                }
            }
        }
        debug("Inspected " + visitedCount + " UI-tree object(s); found " + found.size() + " labelled button(s).");
    }

    /**
     * Searches declared methods from the class upward, excluding Object, for a non-static no-arg
     * method of this name that returns an array, Iterable, Map or Optional, and returns the first
     * successful result. A null result gives an empty Optional; a returned Optional is wrapped
     * again and unwrapped by the walk.
     */
    private static Optional<Object> invokeChildMethod(final Object target, final String methodName) {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (final Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 0
                        || Modifier.isStatic(method.getModifiers())) continue;
                final Class<?> returnType = method.getReturnType();
                final boolean container = returnType.isArray() || Iterable.class.isAssignableFrom(returnType)
                        || Map.class.isAssignableFrom(returnType) || Optional.class.isAssignableFrom(returnType);
                if (!container) continue;
                try {
                    if (method.trySetAccessible()) return Optional.ofNullable(method.invoke(target));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Try the next compatible method.
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Owner evidence dominates: a rendersnap.star.end owner adds 1,000 and any other rendersnap
     * owner 700; a Rendersnap-like label adds 300, performance, quality or visual words 100, a
     * vanilla navigation label subtracts 500 and the lower screen half adds 20. Example: label
     * "Performance", owner rendersnap.star.end.X, y=200 on height 240 scores 1000+300+100+20 =
     * 1420.
     */
    private static int scoreButton(final Object button, final String label, final String owners, final int width, final int height) {
        int score = 0;
        final String lowerLabel = label.toLowerCase(Locale.ROOT);
        final String lowerOwners = owners.toLowerCase(Locale.ROOT);

        if (lowerOwners.contains("rendersnap.star.end")) score += 1_000;
        else if (lowerOwners.contains("rendersnap")) score += 700;
        if (hasRendersnapLabel(label)) score += 300;
        if (lowerLabel.contains("performance") || lowerLabel.contains("quality") || lowerLabel.contains("visual")) score += 100;
        if (isKnownVanillaNavigationLabel(label)) score -= 500;

        final Integer y = readIntProperty(button, "getY", "y");
        if (y != null && y > height / 2) score += 20;
        return score;
    }

    /**
     * Joins with "|" the distinct class names reached from the button's handler-like fields, in
     * discovery order; the result is empty when nothing relevant was found.
     */
    private static String callbackOwnerSummary(final Object button) {
        final LinkedHashSet<String> owners = new LinkedHashSet<>();
        collectRelevantOwnerNames(button, owners, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
        return String.join("|", owners);
    }

    /**
     * Adds the root's class name when it mentions rendersnap, sodium or VideoPage, then follows
     * fields named like press handlers, callbacks, actions or captured lambda arguments (arg$...),
     * or typed as a Button or a synthetic class. Each followed value's class name is added
     * whatever it is, so unrelated names can appear; only the rendersnap substring tests later
     * matter.
     */
    private static void collectRelevantOwnerNames(final Object root, final Set<String> names, final int depth, final Set<Object> visited) {
        if (root == null || depth > 2 || !visited.add(root)) return;
        final Class<?> type = root.getClass();
        final String typeName = type.getName();
        if (typeName.contains("rendersnap") || typeName.contains("sodium") || typeName.contains("VideoPage")) {
            names.add(typeName);
        }
        // Depth 0 is the button, 1 its handler, 2 the handler's captured values; at depth 2 the
        // node's own name is recorded but its fields are not read.
        if (depth == 2 || isLeaf(root)) return;

        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (final Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                final String name = field.getName().toLowerCase(Locale.ROOT);
                final boolean relevant = name.contains("press") || name.contains("callback")
                        || name.contains("action") || name.startsWith("arg$")
                        || field.getType().getName().contains("Button") || field.getType().isSynthetic();
                if (!relevant) continue;
                try {
                    if (!field.trySetAccessible()) continue;
                    final Object value = field.get(root);
                    if (value != null) {
                        names.add(value.getClass().getName());
                        collectRelevantOwnerNames(value, names, depth + 1, visited);
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Field layouts differ across versions and mappings.
                }
            }
        }
    }

    /**
     * True when any class in the chain is the vanilla Button, ends in ".Button", or has "Button"
     * in its simple name; an anonymous subclass matches through its Button superclass.
     */
    private static boolean looksLikeButton(final Object object) {
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            final String name = type.getName();
            if (name.equals("net.minecraft.client.gui.components.Button")
                    || name.endsWith(".Button") || type.getSimpleName().contains("Button")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Types the walks refuse to expand: strings, boxed values, enums, reflection and module
     * objects, threads, class loaders, and classes from java.time, java.util.concurrent and the
     * two logging packages.
     */
    private static boolean isLeaf(final Object object) {
        final Class<?> type = object.getClass();
        if (type.isEnum() || object instanceof String || object instanceof Number || object instanceof Boolean
                || object instanceof Character || object instanceof Class<?> || object instanceof ClassLoader
                || object instanceof Thread || object instanceof Method || object instanceof Field
                || object instanceof Package || object instanceof java.lang.Module) return true;
        final String typeName = type.getName();
        return typeName.startsWith("java.time.") || typeName.startsWith("java.util.concurrent.")
                || typeName.startsWith("org.slf4j.") || typeName.startsWith("org.apache.logging.");
    }

    /**
     * Also true for generic "performance" or "visual quality" text, so it is a hint rather than
     * proof; "Performance Mode" matches, "Quality" alone does not.
     */
    private static boolean hasRendersnapLabel(final String label) {
        final String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("rendersnap") || lower.contains("render snap")
                || lower.contains("performance") || lower.contains("visual quality");
    }

    /**
     * Exact matches after trimming and lower-casing, including the gui.done and options.done key
     * forms; " Done " is excluded, "Done!" is not, and a blank label is always excluded.
     */
    private static boolean isExcludedLabel(final String label) {
        final String lower = label.strip().toLowerCase(Locale.ROOT);
        return lower.isBlank() || lower.equals("done") || lower.equals("back") || lower.equals("cancel")
                || lower.equals("apply") || lower.equals("gui.done") || lower.equals("options.done");
    }

    /**
     * Removes every "..." then trims and lower-cases before an exact set lookup, so "Video
     * Settings..." and "Controls..." match while "Video" does not.
     */
    private static boolean isKnownVanillaNavigationLabel(final String label) {
        final String normalized = label.toLowerCase(Locale.ROOT).replace("...", "").strip();
        return Set.of("video settings", "music & sounds", "controls", "language", "chat settings",
                "resource packs", "accessibility settings", "telemetry data", "credits & attribution",
                "skin customization", "online", "mouse settings", "key binds").contains(normalized);
    }

    /**
     * Positions the two captured controls in a column on the Sodium screen and adds them to its
     * widget list. Only the Sodium screen created for the controls takes them, again on each of
     * its inits; on a failure onAfterScreenInit clears pendingButtons.
     */
    private static void attachPendingButtons(final Object sodiumScreen, final int width, final int height)
            throws ReflectiveOperationException {
        // Read once into a local so the size check and the loop below use the same list even if
        // another thread replaces the field meanwhile.
        final List<Object> buttons = pendingButtons;
        // The identity check leaves any other Sodium screen untouched, as well as this one once
        // pendingButtons has been cleared.
        if (buttons.size() != 2 || sodiumScreen != pendingSodiumScreen) {
            debug("Sodium screen opened without two captured Rendersnap controls.");
            return;
        }

        // The buttons are added to this returned list below, so whether they show up depends on
        // the list Fabric hands back.
        final List<Object> widgets = getScreenWidgets(sodiumScreen);
        final Object coffeeButton = findCoffeeButton(widgets);
        final SearchAnchor searchAnchor = findSearchAnchor(sodiumScreen, widgets, width, height);
        // Vertical gap between the two rows and horizontal gap from the donation button, in scaled
        // pixels.
        final int gap = 6;
        final int rowHeight;
        final int rowWidth;
        final int startX;
        final int startY;
        final String placement;

        final Integer anchorY = searchAnchor == null ? null : searchAnchor.y();
        final Integer anchorHeight = searchAnchor == null ? null : searchAnchor.height();

        if (coffeeButton != null) {
            final int coffeeX = valueOr(readIntProperty(coffeeButton, "getX", "x"), 5);
            final int coffeeY = valueOr(readIntProperty(coffeeButton, "getY", "y"), Math.max(5, height - 52));
            final int coffeeWidth = valueOr(readIntProperty(coffeeButton, "getWidth", "width"), 120);
            final int coffeeHeight = valueOr(readIntProperty(coffeeButton, "getHeight", "height"), 20);

            // Row width follows the donation button clamped to 90..150, and row height follows the
            // search row, else the donation button, clamped to 18..24. Example on width 427 with
            // the button at x=5 and 120 wide: columnX = 5+120+6 = 131, which fits since 131+120 is
            // at most 422, so startX is 131.
            rowWidth = Math.max(90, Math.min(150, coffeeWidth));
            rowHeight = Math.max(18, Math.min(24, valueOr(anchorHeight, coffeeHeight)));

            // Prefer the column to the right of Sodium's donation button; if that
            // would overflow, place the column to its left instead.
            int columnX = coffeeX + coffeeWidth + gap;
            // Example on width 300 with the button at x=180 and 120 wide: 306+120 exceeds 295, so
            // columnX becomes 180-120-6 = 54.
            if (columnX + rowWidth > width - 5) {
                columnX = coffeeX - rowWidth - gap;
            }
            // Whichever side was chosen, the column is kept between x=5 and 5 pixels from the
            // right edge.
            startX = Math.max(5, Math.min(columnX, width - rowWidth - 5));
            // Rows line up with the search row's top when it is known, otherwise with the donation
            // button's top.
            startY = valueOr(anchorY, coffeeY);
            placement = "beside " + readWidgetLabel(coffeeButton)
                    + " and aligned to " + (searchAnchor != null ? searchAnchor.description() : "the coffee button")
                    + " at x=" + startX + ", y=" + startY;
        } else {
            // Width is half the screen minus 17, clamped to 90..150, and the column hugs the right
            // edge with an 8-pixel margin. Example on width 427: (427-34)/2 = 196 gives 150, so
            // startX = 427-150-8 = 269.
            rowHeight = Math.max(18, Math.min(24, valueOr(anchorHeight, 20)));
            rowWidth = Math.min(150, Math.max(90, (width - 34) / 2));
            startX = Math.max(5, width - rowWidth - 8);
            if (anchorY != null) {
                startY = anchorY;
                placement = "in the right-side column aligned to "
                        + searchAnchor.description() + " at x=" + startX + ", y=" + startY;
                debug("Sodium's donation button is disabled or absent; using Sodium's direct search-row anchor.");
            } else {
                // Example at height 240 with 20-pixel rows: totalHeight is 46, so startY =
                // 240-46-32 = 162.
                final int totalHeight = rowHeight * 2 + gap;
                startY = Math.max(5, height - totalHeight - 32);
                placement = "in the lower-right emergency fallback column at x=" + startX + ", y=" + startY;
                debug("Could not read Sodium's search-row dimensions; using emergency fallback placement.");
            }
        }

        int attached = 0;
        // Row i sits at startY + i*(rowHeight+gap); with 20-pixel rows starting at y=40 the rows
        // land at 40 and 66.
        for (int index = 0; index < 2; index++) {
            final Object button = buttons.get(index);
            // Bounds are rewritten on every init, so a resize also moves buttons that are already
            // in the widget list.
            setWidgetBounds(button, startX, startY + index * (rowHeight + gap), rowWidth, rowHeight);
            // A button already present is only repositioned, and the logged count covers only new
            // additions.
            if (!widgets.contains(button)) {
                widgets.add(button);
                attached++;
            }
        }
        debug("Added " + attached + " fresh Rendersnap control(s) " + placement + '.');
        announceCacheReady();
    }

    /**
     * Top y and row height used to align the buttons; createSearchAnchor and the content-rectangle
     * path clamp the height to 18..24, while the dimensions resolver fixes it at 20.
     */
    private record SearchAnchor(int y, int height, String description) { }
    /**
     * Returns null when it cannot read the anchor for the given screen, which lets
     * findSearchAnchor fall back to the next tier.
     */
    @FunctionalInterface
    private interface SearchAnchorResolver {
        SearchAnchor resolve(Object sodiumScreen);
    }

    /**
     * Three tiers: the cached resolver read without locking, then under SESSION_LOCK a one-time
     * resolver built from a searchWidget field or from getDimensions/dim, then
     * discoverSearchAnchor's generic search. The first non-null anchor wins; the re-check inside
     * the lock picks up a resolver another thread installed between the two reads.
     */
    private static SearchAnchor findSearchAnchor(final Object sodiumScreen, final List<Object> widgets, final int width, final int height) {
        final SearchAnchorResolver fast = cachedSearchAnchorResolver;
        if (fast != null) {
            final SearchAnchor anchor = fast.resolve(sodiumScreen);
            if (anchor != null) {
                debug("Using cached Sodium search-row resolver.");
                return anchor;
            }
        }

        synchronized (SESSION_LOCK) {
            final SearchAnchorResolver cached = cachedSearchAnchorResolver;
            if (cached != null) {
                final SearchAnchor anchor = cached.resolve(sodiumScreen);
                if (anchor != null) return anchor;
            }

            // The flag is set before the lookup, so a failed lookup is not retried; later screens
            // rely on discovery instead.
            if (!searchAnchorResolverInitialized) {
                searchAnchorResolverInitialized = true;
                // Field and method handles come from the first Sodium screen's class and are
                // reused for later screens; on a screen where the field cannot be read the
                // resolver returns null.
                final Field searchWidgetField = findField(sodiumScreen.getClass(), "searchWidget");
                if (searchWidgetField != null) {
                    cachedSearchAnchorResolver = screen -> {
                        try {
                            return createSearchAnchor(searchWidgetField.get(screen), "Sodium searchWidget field");
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                            return null;
                        }
                    };
                } else {
                    final Method getDimensions = findNoArgMethodQuietly(sodiumScreen.getClass(), "getDimensions");
                    final Field dimensionsField = findField(sodiumScreen.getClass(), "dim");
                    if (getDimensions != null || dimensionsField != null) {
                        cachedSearchAnchorResolver = screen -> {
                            Object dimensions = null;
                            try {
                                if (getDimensions != null) dimensions = getDimensions.invoke(screen);
                                if (dimensions == null && dimensionsField != null) dimensions = dimensionsField.get(screen);
                            } catch (ReflectiveOperationException | RuntimeException ignored) {
                                // Fall through to the generic discoverer for this screen instance.
                            }
                            final Integer y = readLayoutInt(dimensions, "y");
                            final Integer h = readLayoutInt(dimensions, "height");
                            // A null y makes this resolver return null for that screen; the
                            // content height appears only in the description.
                            return y == null ? null : new SearchAnchor(y, 20,
                                    "Sodium content/search row[y=" + y + ",contentH=" + h + "]");
                        };
                    }
                }

                final SearchAnchorResolver created = cachedSearchAnchorResolver;
                if (created != null) {
                    final SearchAnchor anchor = created.resolve(sodiumScreen);
                    if (anchor != null) return anchor;
                }
            }
        }

        // Discovery runs outside the lock; a found anchor is a fixed y and height that is cached
        // only if no resolver exists, so later screens reuse those numbers whatever their size.
        final SearchAnchor discovered = discoverSearchAnchor(sodiumScreen, widgets, width, height);
        if (discovered != null) {
            synchronized (SESSION_LOCK) {
                // Without a better resolver, reuse the discovered anchor for later screens.
                if (cachedSearchAnchorResolver == null) cachedSearchAnchorResolver = screen -> discovered;
            }
        }
        return discovered;
    }

    /**
     * Tries, in order, a readable searchWidget field, the screen's content rectangle from
     * getDimensions() or a dim field, then the best-scoring search-like object found by walking
     * the widgets; that last one needs at least 300 points.
     */
    private static SearchAnchor discoverSearchAnchor(final Object sodiumScreen, final List<Object> widgets, final int width, final int height) {
        final Object direct = readFieldByName(sodiumScreen, "searchWidget");
        final SearchAnchor directAnchor = createSearchAnchor(direct, "Sodium searchWidget field");
        if (directAnchor != null) {
            debug("Using direct Sodium searchWidget dimensions: " + directAnchor.description());
            return directAnchor;
        }

        Object contentRoot = invokeNoArgQuietly(sodiumScreen, "getDimensions");
        if (contentRoot == null) contentRoot = readFieldByName(sodiumScreen, "dim");

        final Integer contentY = readLayoutInt(contentRoot, "y");
        final Integer contentHeight = readLayoutInt(contentRoot, "height");
        if (contentY != null) {
            int heightEstimate = 20;
            // When a searchWidget object exists but its y could not be read, its height still
            // refines the estimate, clamped to 18..24.
            if (direct != null) heightEstimate = valueOr(readLayoutInt(direct, "height"), heightEstimate);
            final SearchAnchor contentAnchor = new SearchAnchor(contentY, Math.max(18, Math.min(24, heightEstimate)),
                    "Sodium content/search row[y=" + contentY + ",contentH=" + contentHeight + "]");
            debug("Using Sodium screen content rectangle as the search-row anchor: "
                    + contentAnchor.description());
            return contentAnchor;
        }

        final LinkedHashSet<Object> widgetCandidates = new LinkedHashSet<>();
        for (final Object widget : widgets) {
            if (widget == null) continue;
            collectSearchCandidatesQuietly(widget, widgetCandidates);
        }

        Object bestWidget = null;
        int bestScore = Integer.MIN_VALUE;
        // Strict greater-than keeps the earlier candidate on ties, in discovery order. Example: an
        // EditBox in the top band, 200 wide and 20 high, scores 350+180+20+60+40 = 650.
        for (final Object candidate : widgetCandidates) {
            final int score = scoreSearchCandidate(candidate, width, height);
            if (score > bestScore) {
                bestScore = score;
                bestWidget = candidate;
            }
        }
        // Only accept a candidate that scored convincingly.
        if (bestWidget != null && bestScore >= 300) {
            final SearchAnchor widgetAnchor = createSearchAnchor(bestWidget, "discovered search control");
            if (widgetAnchor != null) {
                debug("Using discovered Sodium search control: " + widgetAnchor.description()
                        + " (score=" + bestScore + ')');
                return widgetAnchor;
            }
        }
        return null;
    }

    /**
     * Returns null unless y can be read; a missing height becomes 20 and any height is clamped, so
     * 12 becomes 18 and 30 becomes 24.
     */
    private static SearchAnchor createSearchAnchor(final Object widget, final String source) {
        if (widget == null) return null;
        final Integer y = readLayoutInt(widget, "y");
        final Integer h = readLayoutInt(widget, "height");
        if (y == null) return null;
        return new SearchAnchor(y, Math.max(18, Math.min(24, valueOr(h, 20))),
                source + ' ' + describeSearchBar(widget));
    }

    /**
     * Same bounded breadth-first walk as collectUiButtons with three differences: every object is
     * tested as a search candidate and still expanded, the field climb passes Sodium GUI classes
     * instead of rendersnap ones, and single fields whose name or type looks search-related are
     * followed as well as containers.
     */
    private static void collectSearchCandidatesQuietly(final Object root, final Set<Object> found) {
        final ArrayDeque<UiNode> queue = new ArrayDeque<>();
        final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        queue.add(new UiNode(root, 0));
        int visitedCount = 0;

        while (!queue.isEmpty() && visitedCount < 1_200) {
            final UiNode node = queue.removeFirst();
            final Object object = node.value();
            if (object == null || !visited.add(object)) continue;
            visitedCount++;

            if (looksLikeSearchCandidate(object)) found.add(object);
            if (node.depth() >= 6 || isLeaf(object)) continue;

            if (object.getClass().isArray()) {
                final int limit = Math.min(Array.getLength(object), 256);
                for (int i = 0; i < limit; i++) enqueue(queue, Array.get(object, i), node.depth() + 1);
                continue;
            }
            if (object instanceof Optional<?> optional) {
                optional.ifPresent(value -> enqueue(queue, value, node.depth() + 1));
                continue;
            }
            if (object instanceof Iterable<?> iterable) {
                int count = 0;
                for (final Object value : iterable) {
                    enqueue(queue, value, node.depth() + 1);
                    if (++count >= 256) break;
                }
                continue;
            }
            if (object instanceof Map<?, ?> map) {
                int count = 0;
                for (final Object value : map.values()) {
                    enqueue(queue, value, node.depth() + 1);
                    if (++count >= 256) break;
                }
                continue;
            }

            for (final String methodName : List.of("children", "getChildren", "entries", "getEntries", "widgets", "getWidgets")) {
                invokeChildMethod(object, methodName).ifPresent(value -> enqueue(queue, value, node.depth() + 1));
            }

            for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                final String typeName = type.getName();
                if (!typeName.startsWith("net.minecraft.client.gui.")
                        && !typeName.startsWith("net.caffeinemc.mods.sodium.client.gui.")) {
                    break;
                }
                for (final Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                    final String name = field.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("parent") || name.contains("screen") || name.contains("minecraft")
                            || name.contains("client") || name.contains("callback") || name.contains("press")) {
                        continue;
                    }
                    final Class<?> fieldType = field.getType();
                    final String fieldTypeName = fieldType.getName().toLowerCase(Locale.ROOT);
                    final boolean container = fieldType.isArray() || Iterable.class.isAssignableFrom(fieldType)
                            || Map.class.isAssignableFrom(fieldType) || Optional.class.isAssignableFrom(fieldType);
                    // Search-like fields are followed even when they hold one object, which is how
                    // an edit box stored in a plain field is reached.
                    final boolean searchLike = name.contains("search") || name.contains("filter")
                            || fieldTypeName.contains("search") || fieldTypeName.contains("editbox")
                            || fieldTypeName.contains("textfield") || fieldTypeName.contains("textbox");
                    if (!container && !searchLike) continue;
                    try {
                        if (field.trySetAccessible()) enqueue(queue, field.get(object), node.depth() + 1);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // Skip fields that cannot be read.
                    }
                }
            }
        }
    }

    /**
     * Buttons are excluded first; anything else qualifies by "search" in its class name or in the
     * text its accessors return, or by an edit-box or text-input class name.
     */
    private static boolean looksLikeSearchCandidate(final Object object) {
        if (object == null || looksLikeButton(object)) return false;
        final String className = object.getClass().getName().toLowerCase(Locale.ROOT);
        final String descriptor = readSearchDescriptor(object).toLowerCase(Locale.ROOT);
        final boolean searchName = className.contains("search") || descriptor.contains("search");
        final boolean editLike = className.contains("editbox") || className.contains("textfield")
                || className.contains("textbox") || className.contains("textinput");
        return searchName || editLike;
    }

    /**
     * Name evidence carries most weight: 1,000 for a class name with "search", 800 for such text,
     * 350 for edit-box names; position and size add up to 300. The top band is the upper third but
     * at least 80 pixels, e.g. 80 at height 240 and 120 at height 360. Without y an edit box
     * reaches at most 350+20+60+40-500 = -30, under the 300 cut-off.
     */
    private static int scoreSearchCandidate(final Object candidate, final int screenWidth, final int screenHeight) {
        final String className = candidate.getClass().getName().toLowerCase(Locale.ROOT);
        final String descriptor = readSearchDescriptor(candidate).toLowerCase(Locale.ROOT);
        int score = 0;
        if (className.contains("search")) score += 1_000;
        if (descriptor.contains("search")) score += 800;
        if (className.contains("editbox") || className.contains("textfield")
                || className.contains("textbox") || className.contains("textinput")) score += 350;

        final Integer x = readLayoutInt(candidate, "x");
        final Integer y = readLayoutInt(candidate, "y");
        final Integer w = readLayoutInt(candidate, "width");
        final Integer h = readLayoutInt(candidate, "height");
        final int topSearchBand = Math.max(80, screenHeight / 3);
        if (y != null && y >= 0 && y <= topSearchBand) score += 180;
        if (x != null && x >= 0 && x < screenWidth) score += 20;
        if (w != null && w >= 70) score += 60;
        if (h != null && h >= 12 && h <= 32) score += 40;
        if (y == null) score -= 500;
        return score;
    }

    /**
     * Returns the first non-blank text from these no-arg accessors in order, skipping ones that
     * are missing, throw or return blank text; no match gives an empty string.
     */
    private static String readSearchDescriptor(final Object object) {
        for (final String method : List.of("getMessage", "getLabel", "getText", "getHint", "getPlaceholder",
                "getNarrationMessage", "getSuggestion", "getValue")) {
            try {
                final Object component = findMethod(object.getClass(), method, 0).invoke(object);
                final String text = componentToString(component);
                if (!text.isBlank()) return text;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Not every search-like widget exposes every textual accessor.
            }
        }
        return "";
    }

    /**
     * Debug text only; coordinates that cannot be read print as null.
     */
    private static String describeSearchBar(final Object object) {
        final String descriptor = readSearchDescriptor(object);
        final String label = descriptor.isBlank() ? object.getClass().getSimpleName() : descriptor;
        return "search bar " + label + "[x=" + readLayoutInt(object, "x")
                + ",y=" + readLayoutInt(object, "y")
                + ",w=" + readLayoutInt(object, "width")
                + ",h=" + readLayoutInt(object, "height") + ']';
    }

    /**
     * Gathers labelled buttons from each widget and its subtree, then returns the first, in that
     * order, whose trimmed lower-case label contains one of the two donation phrases; null sends
     * attachPendingButtons to the right-side column instead.
     */
    private static Object findCoffeeButton(final List<Object> widgets) {
        final LinkedHashSet<Object> buttons = new LinkedHashSet<>();
        for (final Object widget : widgets) {
            if (widget == null) continue;
            if (looksLikeButton(widget)) buttons.add(widget);
            collectUiButtonsQuietly(widget, buttons);
        }
        for (final Object button : buttons) {
            final String label = readWidgetLabel(button).toLowerCase(Locale.ROOT).strip();
            if (label.contains("buy us a coffee") || label.contains("buy me a coffee")) {
                debug("Using Sodium donation button as layout anchor: " + readWidgetLabel(button));
                return button;
            }
        }
        return null;
    }

    /**
     * Same walk as collectUiButtons, except that its field climb passes Sodium GUI classes instead
     * of rendersnap ones and it writes no debug output.
     */
    private static void collectUiButtonsQuietly(final Object rootObject, final Set<Object> found) {
        final ArrayDeque<UiNode> queue = new ArrayDeque<>();
        final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        queue.add(new UiNode(rootObject, 0));
        int visitedCount = 0;
        while (!queue.isEmpty() && visitedCount < 1_200) {
            final UiNode node = queue.removeFirst();
            final Object object = node.value();
            if (object == null || !visited.add(object)) continue;
            visitedCount++;
            if (looksLikeButton(object)) {
                if (!readWidgetLabel(object).isBlank()) found.add(object);
                continue;
            }
            if (node.depth() >= 6 || isLeaf(object)) continue;
            if (object.getClass().isArray()) {
                final int limit = Math.min(Array.getLength(object), 256);
                for (int i = 0; i < limit; i++) enqueue(queue, Array.get(object, i), node.depth() + 1);
                continue;
            }
            if (object instanceof Optional<?> optional) {
                optional.ifPresent(value -> enqueue(queue, value, node.depth() + 1));
                continue;
            }
            if (object instanceof Iterable<?> iterable) {
                int count = 0;
                for (final Object value : iterable) {
                    enqueue(queue, value, node.depth() + 1);
                    if (++count >= 256) break;
                }
                continue;
            }
            if (object instanceof Map<?, ?> map) {
                int count = 0;
                for (final Object value : map.values()) {
                    enqueue(queue, value, node.depth() + 1);
                    if (++count >= 256) break;
                }
                continue;
            }
            for (final String methodName : List.of("children", "getChildren", "entries", "getEntries", "widgets", "getWidgets")) {
                invokeChildMethod(object, methodName).ifPresent(value -> enqueue(queue, value, node.depth() + 1));
            }
            for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                final String typeName = type.getName();
                if (!typeName.startsWith("net.minecraft.client.gui.")
                        && !typeName.startsWith("net.caffeinemc.mods.sodium.client.gui.")) break;
                for (final Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                    final String name = field.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("parent") || name.contains("screen") || name.contains("minecraft")
                            || name.contains("client") || name.contains("callback") || name.contains("press")) continue;
                    final Class<?> fieldType = field.getType();
                    final boolean container = fieldType.isArray() || Iterable.class.isAssignableFrom(fieldType)
                            || Map.class.isAssignableFrom(fieldType) || Optional.class.isAssignableFrom(fieldType);
                    if (!container) continue;
                    try {
                        if (field.trySetAccessible()) enqueue(queue, field.get(object), node.depth() + 1);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // Reflective layout discovery is intentionally fail-soft.
                    }
                }
            }
        }
    }

    private static int valueOr(final Integer value, final int fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Tries the cached creator first: a null result falls through to a fresh search and an
     * exception drops the cache. The search, under SESSION_LOCK, gathers known and discovered
     * class names, loads those passing isSafeSodiumScreenCandidate, orders them by
     * sodiumClassScore and tries every static factory before any constructor; the first creator
     * that returns a screen is cached.
     */
    private static Object createSodiumScreen(final Object parentScreen) throws ReflectiveOperationException {
        final ScreenCreator cached = cachedSodiumScreenCreator;
        if (cached != null) {
            try {
                final Object screen = cached.create(parentScreen);
                if (screen != null) {
                    debug("Using cached Sodium screen creator.");
                    return screen;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                // Drop the cached creator once it fails.
                synchronized (SESSION_LOCK) {
                    // Cleared only if still the same creator, so one installed by another thread
                    // meanwhile survives.
                    if (cachedSodiumScreenCreator == cached) cachedSodiumScreenCreator = null;
                }
                debug("Cached Sodium screen creator became invalid: " + failure);
            }
        }

        synchronized (SESSION_LOCK) {
            final ScreenCreator cachedAgain = cachedSodiumScreenCreator;
            // A creator cached by another thread while this one waited is used directly, and its
            // exceptions propagate to onAfterScreenInit.
            if (cachedAgain != null) return cachedAgain.create(parentScreen);

            final ClassLoader loader = RendersnapSodiumCompat.class.getClassLoader();
            // Loaded without initialization, only for isAssignableFrom checks.
            final Class<?> screenClass = Class.forName("net.minecraft.client.gui.screens.Screen", false, loader);
            final LinkedHashSet<String> candidates = new LinkedHashSet<>(KNOWN_SODIUM_SCREEN_CLASSES);
            candidates.addAll(discoverSodiumGuiClasses());
            debug("Sodium GUI class candidates: " + String.join(", ", candidates));

            final List<Class<?>> classes = new ArrayList<>();
            for (final String className : candidates) {
                if (!isSafeSodiumScreenCandidate(className)) continue;
                try {
                    // Loaded with initialize=false so classes are only inspected here; static
                    // initialization happens when a factory or constructor is actually called.
                    classes.add(Class.forName(className, false, loader));
                } catch (Throwable failure) {
                    debug("Skipped non-loadable Sodium GUI candidate " + className
                            + ": " + failure.getClass().getSimpleName());
                }
            }
            // The negated score sorts descending. Example: a Screen subclass named
            // SodiumOptionsGUI in a client package scores 1000+500+200+100+50 = 1850 and is tried
            // before helper classes.
            classes.sort(Comparator.comparingInt(value -> -sodiumClassScore(value, screenClass)));

            // Factories are tried across all classes first, so a static creator in a lower-ranked
            // class beats a constructor in the best-ranked one.
            for (final Class<?> candidate : classes) {
                final ScreenCreator factory = resolveScreenFactory(candidate, screenClass);
                if (factory == null) continue;
                final Object screen = factory.create(parentScreen);
                if (screen != null) {
                    cachedSodiumScreenCreator = factory;
                    debug("Cached Sodium screen factory from " + candidate.getName() + '.');
                    return screen;
                }
            }

            for (final Class<?> candidate : classes) {
                final ScreenCreator constructor = resolveScreenConstructor(candidate, screenClass);
                if (constructor == null) continue;
                final Object screen = constructor.create(parentScreen);
                if (screen != null) {
                    cachedSodiumScreenCreator = constructor;
                    debug("Cached Sodium screen constructor from " + candidate.getName() + '.');
                    return screen;
                }
            }
            // Thrown inside the lock; onAfterScreenInit's catch logs it and clears the pending
            // state.
            throw new ClassNotFoundException("No constructible Sodium options screen was found among "
                    + candidates.size() + " candidate class(es)");
        }
    }

    /**
     * Returns null when the given parent cannot be passed, which callers treat as "try the next
     * option"; reflective failures are thrown instead.
     */
    @FunctionalInterface
    private interface ScreenCreator {
        Object create(Object parentScreen) throws ReflectiveOperationException;
    }

    /**
     * Accepts the first declared static method, in reflection order, with at most one parameter, a
     * Screen return type and "option", "video", "screen", "create" or "open" in its name. A no-arg
     * factory ignores the parent; a one-argument factory needs a Screen-typed parameter, and its
     * creator returns null for a parent of the wrong type but passes a null parent through.
     */
    private static ScreenCreator resolveScreenFactory(final Class<?> type, final Class<?> screenClass) {
        for (final Method method : type.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() > 1
                    || !screenClass.isAssignableFrom(method.getReturnType())) continue;
            final String name = method.getName().toLowerCase(Locale.ROOT);
            if (!name.contains("option") && !name.contains("video") && !name.contains("screen")
                    && !name.contains("create") && !name.contains("open")) continue;
            try {
                if (!method.trySetAccessible()) continue;
                if (method.getParameterCount() == 0) {
                    return parent -> method.invoke(null);
                }
                final Class<?> parameterType = method.getParameterTypes()[0];
                if (!screenClass.isAssignableFrom(parameterType)) continue;
                return parent -> {
                    if (parent != null && !parameterType.isInstance(parent)) return null;
                    return method.invoke(null, parent);
                };
            } catch (RuntimeException ignored) {
                // Try the next type-compatible candidate.
            }
        }
        return null;
    }

    /**
     * Only concrete Screen subclasses qualify. A constructor with one Screen-typed parameter
     * receives the parent, returning null for a parent of the wrong type; a no-arg constructor
     * ignores it. The first usable constructor in reflection order wins.
     */
    private static ScreenCreator resolveScreenConstructor(final Class<?> type, final Class<?> screenClass) {
        if (!screenClass.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers()) || type.isInterface()) return null;
        for (final Constructor<?> constructor : type.getDeclaredConstructors()) {
            try {
                final Class<?>[] parameterTypes = constructor.getParameterTypes();
                if (parameterTypes.length == 1 && screenClass.isAssignableFrom(parameterTypes[0])) {
                    if (!constructor.trySetAccessible()) continue;
                    return parent -> {
                        if (parent != null && !parameterTypes[0].isInstance(parent)) return null;
                        return constructor.newInstance(parent);
                    };
                }
                if (parameterTypes.length == 0 && constructor.trySetAccessible()) {
                    return parent -> constructor.newInstance();
                }
            } catch (RuntimeException ignored) {
                // Try the next constructor.
            }
        }
        return null;
    }

    /**
     * Asks Fabric Loader for the "sodium" mod container and walks each root path up to 16 levels,
     * keeping top-level, non-mixin classes under net/caffeinemc/mods/sodium/ inside a gui or
     * screen folder whose file name ends in screen or gui, at most 300 per root. Example:
     * net/caffeinemc/mods/sodium/client/gui/SodiumOptionsGUI.class becomes
     * net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI. Any failure returns what was
     * gathered so far.
     */
    private static Set<String> discoverSodiumGuiClasses() {
        final LinkedHashSet<String> classes = new LinkedHashSet<>();
        try {
            final ClassLoader loader = RendersnapSodiumCompat.class.getClassLoader();
            final Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader", false, loader);
            final Object fabricLoader = loaderClass.getMethod("getInstance").invoke(null);
            final Object container = loaderClass.getMethod("getModContainer", String.class)
                    .invoke(fabricLoader, "sodium") instanceof Optional<?> optional ? optional.orElse(null) : null;
            if (container == null) return classes;

            final Class<?> containerClass = Class.forName("net.fabricmc.loader.api.ModContainer", false, loader);
            final Object roots = containerClass.getMethod("getRootPaths").invoke(container);
            if (!(roots instanceof Iterable<?> iterable)) return classes;
            for (final Object object : iterable) {
                if (!(object instanceof Path root)) continue;
                try (Stream<Path> stream = Files.walk(root, 16)) {
                    stream.filter(Files::isRegularFile)
                            .map(root::relativize)
                            .map(Path::toString)
                            .map(value -> value.replace('\\', '/'))
                            .filter(value -> value.endsWith(".class"))
                            .filter(value -> !value.contains("$"))
                            .filter(value -> value.startsWith("net/caffeinemc/mods/sodium/"))
                            .filter(value -> !value.toLowerCase(Locale.ROOT).contains("/mixin/"))
                            .filter(value -> {
                                final String lower = value.toLowerCase(Locale.ROOT);
                                final String fileName = lower.substring(lower.lastIndexOf('/') + 1);
                                return (lower.contains("/gui/") || lower.contains("/screen/"))
                                        && (fileName.endsWith("screen.class") || fileName.endsWith("gui.class"));
                            })
                            .limit(300)
                            .forEach(value -> classes.add(value
                                    .substring(0, value.length() - ".class".length())
                                    .replace('/', '.')));
                } catch (Exception ignored) {
                    // One unreadable root should not hide the rest of Sodium's classes.
                }
            }
        } catch (Throwable failure) {
            debug("Sodium class discovery warning: " + failure);
        }
        return classes;
    }

    /**
     * Requires the Sodium package prefix, no "mixin" anywhere in the name, and a simple name
     * ending in screen or gui. Example: ...client.gui.VideoSettingsScreen passes,
     * ...client.gui.ScreenUtils does not.
     */
    private static boolean isSafeSodiumScreenCandidate(final String className) {
        final String lower = className.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("net.caffeinemc.mods.sodium.")) return false;
        // Never treat Mixin classes as screen candidates.
        if (lower.contains(".mixin.") || lower.contains("mixin")) return false;
        final String simple = className.substring(className.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return simple.endsWith("screen") || simple.endsWith("gui");
    }

    /**
     * An abstract or interface type loses 1,000 points, which cancels the Screen bonus, so it
     * sorts behind concrete classes with similar names.
     */
    private static int sodiumClassScore(final Class<?> type, final Class<?> screenClass) {
        int score = 0;
        final String name = type.getName().toLowerCase(Locale.ROOT);
        final String simpleName = type.getSimpleName().toLowerCase(Locale.ROOT);
        if (screenClass.isAssignableFrom(type)) score += 1_000;
        if (simpleName.equals("sodiumoptionsscreen") || simpleName.equals("sodiumoptionsgui")) score += 500;
        if (simpleName.contains("option")) score += 200;
        if (simpleName.contains("screen") || simpleName.contains("gui")) score += 100;
        if (name.contains("sodium") && name.contains("client")) score += 50;
        if (Modifier.isAbstract(type.getModifiers()) || type.isInterface()) score -= 1_000;
        return score;
    }

    /**
     * Immediate form of resolveScreenConstructor: the one-Screen-argument constructor is used only
     * when the parent is null or an instance of its parameter type, any failure including linkage
     * errors moves to the next constructor, and null means none worked.
     */
    private static Object instantiateScreenClass(final Class<?> type, final Class<?> screenClass, final Object parent) {
        if (!screenClass.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers()) || type.isInterface()) return null;
        for (final Constructor<?> constructor : type.getDeclaredConstructors()) {
            try {
                final Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 1 && screenClass.isAssignableFrom(parameters[0])
                        && (parent == null || parameters[0].isInstance(parent))) {
                    if (constructor.trySetAccessible()) return constructor.newInstance(parent);
                } else if (parameters.length == 0 && constructor.trySetAccessible()) {
                    return constructor.newInstance();
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Try the next constructor.
            }
        }
        return null;
    }

    /**
     * Immediate form of resolveScreenFactory with the same filters; a one-argument factory is
     * called only when the parent is null or fits its parameter type, and a failing method moves
     * on to the next.
     */
    private static Object invokeScreenFactory(final Class<?> type, final Class<?> screenClass, final Object parent) {
        for (final Method method : type.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() > 1) continue;
            if (!screenClass.isAssignableFrom(method.getReturnType())) continue;
            final String name = method.getName().toLowerCase(Locale.ROOT);
            if (!name.contains("option") && !name.contains("video") && !name.contains("screen")
                    && !name.contains("create") && !name.contains("open")) continue;
            try {
                if (!method.trySetAccessible()) continue;
                if (method.getParameterCount() == 0) return method.invoke(null);
                final Class<?> parameterType = method.getParameterTypes()[0];
                if (screenClass.isAssignableFrom(parameterType) && (parent == null || parameterType.isInstance(parent))) {
                    return method.invoke(null, parent);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Try the next static helper.
            }
        }
        return null;
    }

    /**
     * Hands the task to the first public single-argument execute or tell method whose parameter
     * type is Runnable or a subtype of it; without one the task runs at once on the calling
     * thread.
     */
    private static void executeOnClient(final Object client, final Runnable task) throws ReflectiveOperationException {
        for (final Method method : client.getClass().getMethods()) {
            if ((method.getName().equals("execute") || method.getName().equals("tell"))
                    && method.getParameterCount() == 1
                    && Runnable.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.invoke(client, task);
                return;
            }
        }
        task.run();
    }

    private static void setClientScreen(final Object client, final Object screen) throws ReflectiveOperationException {
        Method screenTypedMethod = null;
        int screenTypedMethodCount = 0;
        for (final Method method : client.getClass().getMethods()) {
            if (method.getParameterCount() == 1 && method.getReturnType() == void.class) {
                // A void single-argument method named setScreen is called at once. Under other
                // runtime names, one whose parameter type is exactly the Screen class by name is
                // called only when it is the only one, since the client also has disconnect(Screen)
                // and the like. A failure throws so that the redirect task can clear pendingButtons.
                final Class<?> parameterType = method.getParameterTypes()[0];
                if (!parameterType.isAssignableFrom(screen.getClass())) continue;
                if (method.getName().equals("setScreen")) {
                    method.invoke(client, screen);
                    return;
                }
                if (parameterType.getName().equals("net.minecraft.client.gui.screens.Screen")) {
                    screenTypedMethod = method;
                    screenTypedMethodCount++;
                }
            }
        }
        // Zero or several Screen-typed candidates leave the choice unclear, so this throws rather
        // than guessing.
        if (screenTypedMethodCount == 1) {
            screenTypedMethod.invoke(client, screen);
            return;
        }
        throw new NoSuchMethodException("Minecraft#setScreen(Screen) was not found");
    }

    /**
     * Calls Fabric's static Screens.getWidgets through reflection and returns its list as-is to
     * callers that read it and add to it; throws when no such method returns a List.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> getScreenWidgets(final Object screen) throws ReflectiveOperationException {
        final Class<?> screens = Class.forName(
                "net.fabricmc.fabric.api.client.screen.v1.Screens", true, RendersnapSodiumCompat.class.getClassLoader());
        for (final Method method : screens.getMethods()) {
            if (method.getName().equals("getWidgets") && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                final Object result = method.invoke(null, screen);
                if (result instanceof List<?> list) return (List<Object>) list;
            }
        }
        throw new NoSuchMethodException("Fabric Screens.getWidgets(Screen) was not found");
    }

    /**
     * First tries fields named lastScreen, parent and previousScreen, accepting any Minecraft
     * Screen other than the page itself. Failing that, it scans every instance field up the class
     * chain for vanilla OptionsScreen values and returns the single one found; null means none, or
     * two different ones.
     */
    private static Object findParentScreen(final Object screen) {
        for (final String direct : List.of("lastScreen", "parent", "previousScreen")) {
            final Object value = readFieldByName(screen, direct);
            if (isMinecraftScreen(value) && value != screen) return value;
        }

        Object uniqueVanillaOptionsScreen = null;
        for (Class<?> type = screen.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                try {
                    if (!field.trySetAccessible()) continue;
                    final Object value = field.get(screen);
                    if (!isVanillaOptionsScreen(value) || value == screen) continue;
                    if (uniqueVanillaOptionsScreen != null && uniqueVanillaOptionsScreen != value) {
                        return null; // Ambiguous routing is worse than leaving the menu open.
                    }
                    uniqueVanillaOptionsScreen = value;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Skip fields that cannot be read.
                }
            }
        }
        return uniqueVanillaOptionsScreen;
    }

    /**
     * Matches the Screen base class by name while walking superclasses, so no class has to be
     * loaded for the check.
     */
    private static boolean isMinecraftScreen(final Object value) {
        if (value == null) return false;
        for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            if ("net.minecraft.client.gui.screens.Screen".equals(type.getName())) return true;
        }
        return false;
    }

    /**
     * Exact class name only, so subclasses of OptionsScreen do not count.
     */
    private static boolean isVanillaOptionsScreen(final Object value) {
        return value != null && "net.minecraft.client.gui.screens.options.OptionsScreen"
                .equals(value.getClass().getName());
    }

    /**
     * Exact class names only; a subclass of one of these menus is not treated as top-level.
     */
    private static boolean isTopLevelMenuScreen(final Object value) {
        if (value == null) return false;
        final String name = value.getClass().getName();
        return name.equals("net.minecraft.client.gui.screens.TitleScreen")
                || name.equals("net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen")
                || name.equals("net.minecraft.client.gui.screens.worldselection.SelectWorldScreen")
                || name.equals("net.minecraft.client.gui.screens.worldselection.CreateWorldScreen");
    }

    /**
     * Reads the client's level field and its connection through getConnection() or a connection
     * field; both must be non-null. If either cannot be found under these names the result is
     * false and the top-level menu check does not block the route.
     */
    private static boolean hasLiveWorldAndConnection(final Object client) {
        if (client == null) return false;
        final Object level = readFieldByName(client, "level");
        Object connection = invokeNoArgQuietly(client, "getConnection");
        if (connection == null) connection = readFieldByName(client, "connection");
        return level != null && connection != null;
    }

    private static String screenName(final Object screen) {
        return screen == null ? "<none>" : screen.getClass().getName();
    }

    /**
     * Keeps the widget's current height, or 20 when it cannot be read.
     */
    private static void setWidgetBounds(final Object button, final int x, final int y, final int width) {
        setWidgetBounds(button, x, y, width, valueOr(readIntProperty(button, "getHeight", "height"), 20));
    }

    /**
     * Each value goes through both the int setter and the int field where they exist, so either
     * one alone is enough to move the widget.
     */
    private static void setWidgetBounds(final Object button, final int x, final int y, final int width, final int height) {
        invokeIntSetter(button, "setX", x);
        invokeIntSetter(button, "setY", y);
        invokeIntSetter(button, "setWidth", width);
        invokeIntSetter(button, "setHeight", height);
        setIntField(button, "x", x);
        setIntField(button, "y", y);
        setIntField(button, "width", width);
        setIntField(button, "height", height);
    }

    /**
     * Uses the getter's Number result first, otherwise the nearest int field of that name up the
     * chain; null when neither exists, which valueOr turns into a default.
     */
    private static Integer readIntProperty(final Object target, final String getter, final String fieldName) {
        try {
            final Object value = findMethod(target.getClass(), getter, 0).invoke(target);
            if (value instanceof Number number) return number.intValue();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fall back to reading the field directly.
        }
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(fieldName);
                if (field.getType() == int.class && field.trySetAccessible()) return field.getInt(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Keep walking layout superclasses.
            }
        }
        return null;
    }

    /**
     * Reads the value from the object itself, then from a nested rectangle returned by one of the
     * listed getters, then from one of the listed fields; the first readable value wins. Example:
     * a screen without y but whose getDimensions() returns a rectangle with y()=32 yields 32.
     */
    private static Integer readLayoutInt(final Object source, final String name) {
        if (source == null) return null;
        final Integer direct = readSimpleInt(source, name);
        if (direct != null) return direct;

        // Look inside nested rectangle objects exposed by a getter or a field.
        for (final String rectangleGetter : List.of("getDimensions", "getDimension", "dimensions", "getBounds", "bounds")) {
            final Object rectangle = invokeNoArgQuietly(source, rectangleGetter);
            // A getter returning the object itself is skipped, since it was already read above.
            if (rectangle == null || rectangle == source) continue;
            final Integer nested = readSimpleInt(rectangle, name);
            if (nested != null) return nested;
        }
        for (final String rectangleField : List.of("dim", "dimension", "dimensions", "bounds", "rectangle")) {
            final Object rectangle = readFieldByName(source, rectangleField);
            if (rectangle == null || rectangle == source) continue;
            final Integer nested = readSimpleInt(rectangle, name);
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * For "y" this tries getY() then y(), then the nearest declared field named exactly y; a field
     * that cannot be made accessible ends the search with null.
     */
    private static Integer readSimpleInt(final Object source, final String name) {
        if (source == null) return null;
        final String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (final String methodName : List.of("get" + capitalized, name)) {
            final Object value = invokeNoArgQuietly(source, methodName);
            if (value instanceof Number number) return number.intValue();
        }
        for (Class<?> type = source.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(name);
                if (!field.trySetAccessible()) return null;
                final Object value = field.get(source);
                if (value instanceof Number number) return number.intValue();
                if (field.getType() == int.class) return field.getInt(source);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Continue with compatible superclasses or other nested shapes.
            }
        }
        return null;
    }

    /**
     * Any lookup or invocation failure, including an exception thrown by the method itself,
     * becomes null.
     */
    private static Object invokeNoArgQuietly(final Object target, final String methodName) {
        if (target == null) return null;
        try {
            return findMethod(target.getClass(), methodName, 0).invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Matches only a declared method in the class chain whose single parameter is exactly int;
     * public methods reached only through interfaces are not searched by this overload.
     */
    private static void invokeIntSetter(final Object target, final String methodName, final int value) {
        try {
            findMethod(target.getClass(), methodName, 1, int.class).invoke(target, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Field mutation is the backup.
        }
    }

    /**
     * Writes only the nearest declared field of that name; if it is not an int or cannot be made
     * accessible, nothing is written and superclasses are not tried.
     */
    private static void setIntField(final Object target, final String fieldName, final int value) {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(fieldName);
                if (field.getType() == int.class && field.trySetAccessible()) field.setInt(target, value);
                return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Continue up the widget hierarchy.
            }
        }
    }

    /**
     * Any failure gives an empty string, so callers' contains checks simply fail.
     */
    private static String readScreenTitle(final Object screen) {
        try {
            return componentToString(findMethod(screen.getClass(), "getTitle", 0).invoke(screen));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * First non-blank text from getMessage, getLabel or getText; an empty result makes the walks
     * treat the button as unlabelled and skip it.
     */
    private static String readWidgetLabel(final Object widget) {
        for (final String method : List.of("getMessage", "getLabel", "getText")) {
            try {
                final Object component = findMethod(widget.getClass(), method, 0).invoke(widget);
                final String text = componentToString(component);
                if (!text.isBlank()) return text;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Some widgets implement only a subset of these accessors.
            }
        }
        return "";
    }

    /**
     * Uses getString() when present, as Minecraft text components provide, else toString(); a null
     * component or null text gives an empty string.
     */
    private static String componentToString(final Object component) {
        if (component == null) return "";
        try {
            final Object value = findMethod(component.getClass(), "getString", 0).invoke(component);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return component.toString();
        }
    }

    /**
     * Debug formatting of index, simple class name, label, callback owners and y for each button.
     */
    private static String summarizeButtons(final List<Object> buttons) {
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < buttons.size(); i++) {
            final Object button = buttons.get(i);
            values.add(i + ":" + button.getClass().getSimpleName() + '[' + readWidgetLabel(button)
                    + "]{owners=" + callbackOwnerSummary(button)
                    + ",y=" + readIntProperty(button, "getY", "y") + '}');
        }
        return String.join(", ", values);
    }

    /**
     * Lists at most the first 16 entries, already in descending score order.
     */
    private static String summarizeScores(final List<ScoredButton> scores) {
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < Math.min(scores.size(), 16); i++) {
            final ScoredButton score = scores.get(i);
            values.add(score.label() + '=' + score.score()
                    + "{" + score.owners() + ",y=" + score.y() + '}');
        }
        return String.join(", ", values);
    }

    /**
     * Returns the nearest declared field of that name that can be made accessible; an inaccessible
     * one lets the search continue upward.
     */
    private static Field findField(final Class<?> start, final String name) {
        for (Class<?> type = start; type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(name);
                if (field.trySetAccessible()) return field;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Keep walking superclasses.
            }
        }
        return null;
    }

    private static Method findNoArgMethodQuietly(final Class<?> start, final String name) {
        try {
            return findMethod(start, name, 0);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static void announceCacheReady() {
        if (cacheReadyAnnounced) return;
        synchronized (SESSION_LOCK) {
            // Checked again inside the lock so two threads racing past the first check cannot both
            // log the message.
            if (cacheReadyAnnounced) return;
            cacheReadyAnnounced = true;
            log("Session cache ready. Future menu opens reuse the Rendersnap controls, "
                    + "Sodium screen creator, and search-row resolver.");
        }
    }

    private static void warnOnce(final String key, final String message) {
        if (emittedWarnings.add(key)) System.err.println(TAG + message);
    }

    /**
     * Returns the value of the nearest accessible declared field; null both when no field is found
     * and when the field holds null.
     */
    private static Object readFieldByName(final Object target, final String fieldName) {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(fieldName);
                if (!field.trySetAccessible()) continue;
                return field.get(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Keep walking superclasses.
            }
        }
        return null;
    }

    /**
     * Prefers declared methods, private ones included, from the class up to but excluding Object,
     * when they can be made accessible; then falls back to public methods, including interface and
     * Object ones, without that step. Overloads are told apart only by parameter count, so the
     * first match in reflection order is used.
     */
    private static Method findMethod(final Class<?> type, final String name, final int parameters) throws NoSuchMethodException {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (final Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters && method.trySetAccessible()) {
                    return method;
                }
            }
        }
        for (final Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) return method;
        }
        throw new NoSuchMethodException(type.getName() + '#' + name);
    }

    private static Method findMethod(final Class<?> type, final String name, final int parameters, final Class<?> parameterType)
            throws NoSuchMethodException {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (final Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters
                        && method.getParameterTypes()[0] == parameterType && method.trySetAccessible()) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + '#' + name);
    }

    /**
     * Nulls are dropped here, so the walks never queue a null node.
     */
    private static void enqueue(final ArrayDeque<UiNode> queue, final Object value, final int depth) {
        if (value != null) queue.addLast(new UiNode(value, depth));
    }

    private static void log(final String message) {
        System.out.println(TAG + message);
    }

    private static void debug(final String message) {
        if (DEBUG) System.out.println(TAG + "[debug] " + message);
    }

    /**
     * Errors go to stderr with the full stack trace; log and debug output go to stdout, all
     * prefixed with TAG.
     */
    private static void error(final String message, final Throwable error) {
        System.err.println(TAG + message + ": " + error);
        error.printStackTrace(System.err);
    }
}
