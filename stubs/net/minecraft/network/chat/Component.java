/*
 * Stand-in for Minecraft, which no registry serves here: text, plain or translated.
 */
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, null, args);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(null, text, new Object[0]);
    }
}
