/*
 * Stand-in for Minecraft, which no registry serves here: a named action bound to a key, counting
 * the presses that are not yet used up. A key code is read as GLFW numbers it: a printable
 * character shows as itself, and a code that names no key shows as not bound.
 */
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final Component keyMessage;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, keyCode > 32 && keyCode < 97
                ? Component.literal(String.valueOf((char) keyCode))
                : Component.translatable("key.keyboard.unknown"), category);
    }

    KeyMapping(String name, Component keyMessage, Category category) {
        this.name = name;
        this.keyMessage = keyMessage;
        this.category = category;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() {
        return keyMessage;
    }

    /** Host side. */
    public String getName() {
        return name;
    }

    /** Host side: the bound key is pressed once. */
    public void click() {
        clickCount++;
    }

    public record Category(Identifier id) {
        private static final Set<Identifier> REGISTERED = new HashSet<>();

        public static Category register(Identifier id) {
            if (!REGISTERED.add(id)) {
                throw new IllegalArgumentException("Key mapping category " + id + " is already registered");
            }
            return new Category(id);
        }
    }
}
