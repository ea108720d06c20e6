/*
 * Stand-in for Fabric Loader, which no registry serves here: the "client" entrypoint type.
 */
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
