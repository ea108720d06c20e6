/*
 * Stand-in for Minecraft, which no registry serves here: the key or click that pressed a button;
 * the stand-in's host presses with no modifier keys.
 */
package net.minecraft.client.input;

public interface InputWithModifiers {
    InputWithModifiers NONE = new InputWithModifiers() {
    };
}
