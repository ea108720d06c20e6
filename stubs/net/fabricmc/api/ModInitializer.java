/*
 * Stand-in for Fabric Loader, which no registry serves here: the "main" entrypoint type.
 */
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
