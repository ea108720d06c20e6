/*
 * Stand-in for JEI, which no registry serves here: JEI's side of the start. It takes the plugins
 * from the loader's jei_mod_plugin entrypoints, tells them apart by their uid, lets each register
 * its recipes and returns the information pages that they added, by item.
 */
package mezz.jei.library;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.IModPlugin;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class JeiStarter {
    private JeiStarter() {
    }

    public static Map<Item, List<Component>> start() {
        Map<Item, List<Component>> info = new LinkedHashMap<>();
        Set<Identifier> uids = new HashSet<>();
        for (IModPlugin plugin : FabricLoader.getInstance().getEntrypoints("jei_mod_plugin", IModPlugin.class)) {
            if (!uids.add(plugin.getPluginUid())) {
                throw new IllegalStateException("Two JEI plugins share the uid " + plugin.getPluginUid());
            }
            plugin.registerRecipes((stack, lines) -> info.computeIfAbsent(stack.getItem(), item -> new ArrayList<>()).addAll(List.of(lines)));
        }
        return info;
    }
}
