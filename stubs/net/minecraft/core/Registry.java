/*
 * Stand-in for Minecraft, which no registry serves here: values by id, and their tags, read from
 * every data/<namespace>/tags/<folder>/<path>.json on the classpath.
 */
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Maps ids to values both ways; a tag is read from classpath JSON on its first query and then
 * cached, not loaded with the data packs as in Minecraft.
 */
public final class Registry<T> {
    private final String folder;
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();
    private final Map<Identifier, Set<Identifier>> tags = new HashMap<>();

    public Registry(String folder) {
        this.folder = folder;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        if (registry.byId.putIfAbsent(key.location(), value) != null) {
            throw new IllegalStateException(key.location() + " is already registered");
        }
        registry.ids.put(value, key.location());
        return value;
    }

    public Identifier getKey(T value) {
        return ids.get(value);
    }

    /** Host side: the value registered under an id, or null. */
    public T getValue(Identifier id) {
        return byId.get(id);
    }

    /** Host side: whether a value's id is listed in the tag's files. */
    public boolean isInTag(TagKey<T> tag, T value) {
        return tags.computeIfAbsent(tag.location(), this::readTag).contains(getKey(value));
    }

    private Set<Identifier> readTag(Identifier tag) {
        Set<Identifier> members = new HashSet<>();
        String file = "data/" + tag.getNamespace() + "/tags/" + folder + "/" + tag.getPath() + ".json";
        try {
            Enumeration<URL> urls = Registry.class.getClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    // Only plain string ids work here; Minecraft's object entries with id and
                    // required fail, and #tag references are not expanded.
                    for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                        members.add(Identifier.parse(value.getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return members;
    }
}
