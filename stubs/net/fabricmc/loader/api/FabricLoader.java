/*
 * Stand-in for Fabric Loader, which no registry serves here. boot reads every fabric.mod.json on
 * the classpath and calls the "main" and then the "client" entrypoints it names, as the loader does
 * in a single-player client; other entrypoints wait until their host asks for them. The config
 * directory lies under the game folder that the host chooses.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir;
    private final List<String> modIds = new ArrayList<>();
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        if (gameDir == null) {
            throw new IllegalStateException("The loader has not booted");
        }
        return gameDir.resolve("config");
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String className : entrypoints.getOrDefault(key, List.of())) {
            try {
                Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
                result.add(type.cast(instance));
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Entrypoint " + key + " " + className + " cannot be created as " + type.getName(), e);
            }
        }
        return result;
    }

    /** Host side: the mods found, in the order they were read. */
    public List<String> getModIds() {
        return List.copyOf(modIds);
    }

    /** Host side: starts the mods found on the classpath, once per process. */
    public static synchronized void boot(Path gameDir) throws IOException {
        if (INSTANCE.gameDir != null) {
            throw new IllegalStateException("The loader has already booted");
        }
        INSTANCE.gameDir = gameDir;
        Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                INSTANCE.read(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        INSTANCE.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        INSTANCE.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    private void read(JsonObject mod) {
        modIds.add(mod.get("id").getAsString());
        if (!mod.has("entrypoints")) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : mod.getAsJsonObject("entrypoints").entrySet()) {
            for (JsonElement className : entry.getValue().getAsJsonArray()) {
                entrypoints.computeIfAbsent(entry.getKey(), key -> new ArrayList<>()).add(className.getAsString());
            }
        }
    }
}
