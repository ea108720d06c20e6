/*
 * Example host for the stand-in: it plays the game's part. It boots the mod from fabric.mod.json,
 * starts the server, builds a small world from an input file, right-clicks once with the wand as
 * the game does (client side, then server side) and prints what came of it.
 *
 * Input lines (# starts a comment); the player stands at 0 64 0 with the wand in the main hand:
 *   wand <mode id> <radius>
 *   chest <x> <y> <z>: <count> <item id>, <count> <item id>, ...
 *   player: <count> <item id>, ...      (the main inventory, after the wand)
 */
package host;

import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ExampleHost <world file>");
            System.exit(2);
        }
        FabricLoader.boot(Files.createTempDirectory("simplesorter-game"));
        MinecraftServer server = new MinecraftServer();
        server.start();

        Player player = new Player(server.overworld(), 0.5, 64, 0.5);
        ItemStack wand = new ItemStack(item("simplesorter:sorting_wand"));
        player.getInventory().setItem(0, wand);
        Map<BlockPos, ChestBlockEntity> chests = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(Path.of(args[0]));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                read(line, server, player, wand, chests);
            } catch (RuntimeException e) {
                System.err.println(args[0] + " line " + (i + 1) + ": " + e.getMessage() + ": " + line);
                System.exit(1);
            }
        }

        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinSingleplayer(player);
        System.out.println("Right-click: " + minecraft.rightClick(InteractionHand.MAIN_HAND, false));
        chests.forEach((pos, chest) -> {
            ItemStack[] stacks = new ItemStack[chest.getContainerSize()];
            Arrays.setAll(stacks, chest::getItem);
            print("chest " + pos.getX() + " " + pos.getY() + " " + pos.getZ(), stacks);
        });
        ItemStack[] inventory = new ItemStack[36];
        Arrays.setAll(inventory, player.getInventory()::getItem);
        print("player", inventory);
        System.out.println("wand durability: " + (wand.getMaxDamage() - wand.getDamageValue()) + "/" + wand.getMaxDamage());
        player.overlayMessages().forEach(message -> System.out.println("message: " + message.getString()));
        server.overworld().entities().forEach(entity -> System.out.println("dropped: " + entity));
        System.out.println("particles sent: " + server.overworld().particles().size());
    }

    private static void read(String line, MinecraftServer server, Player player, ItemStack wand, Map<BlockPos, ChestBlockEntity> chests) {
        String[] head = line.split(":", 2)[0].trim().split("\\s+");
        List<ItemStack> stacks = line.contains(":") && !head[0].equals("wand") ? stacks(line.split(":", 2)[1]) : List.of();
        switch (head[0]) {
            case "wand" -> {
                if (head.length != 3 || Arrays.stream(SortingMode.values()).noneMatch(mode -> mode.id().equals(head[1]))) {
                    throw new IllegalArgumentException("expected wand <mode id> <radius>");
                }
                SortingWandSettings.defaults().withMode(SortingMode.byId(head[1])).withRadius(Integer.parseInt(head[2])).writeTo(wand);
            }
            case "chest" -> {
                if (head.length != 4 || stacks.size() > 27) {
                    throw new IllegalArgumentException("expected chest <x> <y> <z>: at most 27 stacks");
                }
                BlockPos pos = new BlockPos(Integer.parseInt(head[1]), Integer.parseInt(head[2]), Integer.parseInt(head[3]));
                ChestBlockEntity chest = new ChestBlockEntity();
                for (int slot = 0; slot < stacks.size(); slot++) {
                    chest.setItem(slot, stacks.get(slot));
                }
                server.overworld().setBlockEntity(pos, chest);
                chests.put(pos, chest);
            }
            case "player" -> {
                if (stacks.size() > 35) {
                    throw new IllegalArgumentException("expected player: at most 35 stacks");
                }
                for (int slot = 0; slot < stacks.size(); slot++) {
                    player.getInventory().setItem(slot + 1, stacks.get(slot));
                }
            }
            default -> throw new IllegalArgumentException("unknown line kind " + head[0]);
        }
    }

    private static List<ItemStack> stacks(String text) {
        return Arrays.stream(text.split(",")).map(String::trim).filter(entry -> !entry.isEmpty()).map(entry -> {
            String[] parts = entry.split("\\s+");
            if (parts.length != 2) {
                throw new IllegalArgumentException("expected <count> <item id>, got " + entry);
            }
            return new ItemStack(item(parts[1]), Integer.parseInt(parts[0]));
        }).toList();
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null) {
            throw new IllegalArgumentException("unknown item " + id);
        }
        return item;
    }

    private static void print(String name, ItemStack[] stacks) {
        System.out.println(name + ": " + String.join(", ", Arrays.stream(stacks).filter(stack -> !stack.isEmpty()).map(ItemStack::toString).toList()));
    }
}
