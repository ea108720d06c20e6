/*
 * Stand-in for Minecraft, which no registry serves here: the server's recipes, read from
 * data/<namespace>/recipe/<path>.json on the classpath. A recipe counts when it parses, has a type
 * and names only registered items; the host can remove one, as a data pack does.
 */
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class RecipeManager {
    private final Set<Identifier> removed = new HashSet<>();

    public Optional<JsonObject> byKey(Identifier id) {
        String file = "data/" + id.getNamespace() + "/recipe/" + id.getPath() + ".json";
        try (InputStream in = RecipeManager.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null || removed.contains(id)) {
                return Optional.empty();
            }
            JsonObject recipe = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            boolean known = recipe.has("type") && isItem(recipe.getAsJsonObject("result").get("id"));
            for (JsonElement ingredient : recipe.getAsJsonObject("key").asMap().values()) {
                known &= isItem(ingredient);
            }
            return known ? Optional.of(recipe) : Optional.empty();
        } catch (RuntimeException malformed) {
            // The game skips a recipe that does not parse, and so does the stand-in.
            return Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host side. */
    public void remove(Identifier id) {
        removed.add(id);
    }

    private static boolean isItem(JsonElement id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id.getAsString())) != null;
    }
}
