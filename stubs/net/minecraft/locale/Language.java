/*
 * Stand-in for Minecraft, which no registry serves here: English text from every
 * assets/<namespace>/lang/en_us.json on the classpath, for minecraft and each mod that the loader
 * found. An unknown key shows as the key; %s and %1$s take the arguments.
 */
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

/**
 * Looks up English text only, with no selected language, and loads each namespace's en_us.json on
 * the first translate after the loader reports it, rather than once on resource reload as
 * Minecraft does.
 */
public final class Language {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static final Map<String, String> STRINGS = new HashMap<>();
    private static final List<String> LOADED = new ArrayList<>();

    private Language() {
    }

    public static synchronized String translate(String key, Object[] args) {
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        namespaces.addAll(FabricLoader.getInstance().getModIds());
        for (String namespace : namespaces) {
            if (!LOADED.contains(namespace)) {
                load(namespace);
                LOADED.add(namespace);
            }
        }
        String format = STRINGS.get(key);
        if (format == null) {
            return key;
        }
        StringBuilder out = new StringBuilder();
        Matcher matcher = ARGUMENT.matcher(format);
        int next = 0;
        while (matcher.find()) {
            String replacement = matcher.group();
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                if (index < args.length) {
                    replacement = args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
                }
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static void load(String namespace) {
        try {
            Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        STRINGS.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
