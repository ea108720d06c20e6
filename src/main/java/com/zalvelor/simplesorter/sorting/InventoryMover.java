/*
 * Moves item stacks between containers, and from a player's main inventory into containers,
 * reporting each successful transfer to a MoveListener. Every transfer goes through a
 * simulate-then-commit step per target slot: the target's simulated answer decides how much is
 * really taken, and any leftover is put back or dropped. Moves into other inventories first top up
 * matching partial stacks across all targets, then fill empty slots, and stop once the source slot
 * is empty. cleanUpContainer reuses the same step inside one container to merge stacks and then
 * shift them toward the front.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.List;

import net.minecraft.world.Containers;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class InventoryMover {
    /**
     * Player slots at or above this index, or at or above the inventory size if that is smaller,
     * are never used as a source.
     */
    static final int PLAYER_MAIN_INVENTORY_SLOTS = 36;

    private InventoryMover() {
    }

    /**
     * Returns the total number of items moved. Targets are used in list order, so earlier targets
     * are preferred, and targets that resolve to the source inventory are skipped.
     */
    public static int moveSlotToTargets(ContainerRef source, int sourceSlot, List<ContainerRef> targets, MoveListener moveListener) {
        if (targets == null || targets.isEmpty()) {
            return 0;
        }

        IItemHandler sourceHandler = source.handler();
        ItemStack sourceStack = sourceHandler.getStackInSlot(sourceSlot);
        if (sourceStack.isEmpty()) {
            return 0;
        }

        int moved = 0;

        for (ContainerRef target : targets) {
            if (sameInventory(source, target)) {
                continue;
            }
            // Matching partial stacks are filled in every target before any empty slot is used, so
            // items join existing stacks first. Each loop returns as soon as the source slot is
            // empty.
            moved += insertIntoExistingStacks(source, sourceSlot, target, moveListener);
            if (sourceHandler.getStackInSlot(sourceSlot).isEmpty()) {
                return moved;
            }
        }

        for (ContainerRef target : targets) {
            if (sameInventory(source, target)) {
                continue;
            }
            moved += insertIntoEmptySlots(source, sourceSlot, target, moveListener);
            if (sourceHandler.getStackInSlot(sourceSlot).isEmpty()) {
                return moved;
            }
        }

        return moved;
    }

    /**
     * Like moveSlotToTargets, but it only tops up matching partial stacks and never opens an empty
     * slot, so items with nothing to join stay in the source.
     */
    public static int mergeSlotIntoExistingStacks(ContainerRef source, int sourceSlot, List<ContainerRef> targets, MoveListener moveListener) {
        if (targets == null || targets.isEmpty()) {
            return 0;
        }

        IItemHandler sourceHandler = source.handler();
        if (sourceHandler.getStackInSlot(sourceSlot).isEmpty()) {
            return 0;
        }

        int moved = 0;
        for (ContainerRef target : targets) {
            if (sameInventory(source, target)) {
                continue;
            }

            moved += insertIntoExistingStacks(source, sourceSlot, target, moveListener);
            if (sourceHandler.getStackInSlot(sourceSlot).isEmpty()) {
                return moved;
            }
        }

        return moved;
    }

    public static int movePlayerSlotToTargets(Player player, int playerSlot, List<ContainerRef> targets, MoveListener moveListener) {
        if (player == null || targets == null || targets.isEmpty()) {
            return 0;
        }

        Inventory inventory = player.getInventory();
        // E.g. slot 36 or slot -1 returns 0 straight away.
        if (playerSlot < 0 || playerSlot >= Math.min(PLAYER_MAIN_INVENTORY_SLOTS, inventory.getContainerSize())) {
            return 0;
        }

        ItemStack sourceStack = inventory.getItem(playerSlot);
        if (sourceStack.isEmpty()) {
            return 0;
        }

        int moved = 0;
        for (ContainerRef target : targets) {
            moved += insertPlayerSlotIntoExistingStacks(player, playerSlot, target, moveListener);
            if (inventory.getItem(playerSlot).isEmpty()) {
                return moved;
            }
        }

        for (ContainerRef target : targets) {
            moved += insertPlayerSlotIntoEmptySlots(player, playerSlot, target, moveListener);
            if (inventory.getItem(playerSlot).isEmpty()) {
                return moved;
            }
        }

        return moved;
    }

    private static int insertIntoExistingStacks(ContainerRef sourceRef, int sourceSlot, ContainerRef targetRef, MoveListener moveListener) {
        IItemHandler source = sourceRef.handler();
        IItemHandler target = targetRef.handler();
        int moved = 0;

        // The source slot is re-read on every pass because earlier moves shrink it. The full
        // remaining count is requested, and the target decides how much it takes.
        for (int targetSlot = 0; targetSlot < target.getSlots(); targetSlot++) {
            ItemStack currentSource = source.getStackInSlot(sourceSlot);
            if (currentSource.isEmpty()) {
                break;
            }

            ItemStack targetStack = target.getStackInSlot(targetSlot);
            // A target slot qualifies only if its stack is of a movable category, is below its
            // item's max stack size, and holds the same item with the same components.
            if (isCleanUpMovable(targetStack)
                    && targetStack.getCount() < targetStack.getMaxStackSize()
                    && ItemStack.isSameItemSameComponents(targetStack, currentSource)) {
                moved += moveIntoSlot(sourceRef, sourceSlot, targetRef, targetSlot, currentSource.getCount(), moveListener);
            }
        }

        return moved;
    }

    private static int insertIntoEmptySlots(ContainerRef sourceRef, int sourceSlot, ContainerRef targetRef, MoveListener moveListener) {
        IItemHandler source = sourceRef.handler();
        IItemHandler target = targetRef.handler();
        int moved = 0;

        for (int targetSlot = 0; targetSlot < target.getSlots(); targetSlot++) {
            ItemStack currentSource = source.getStackInSlot(sourceSlot);
            if (currentSource.isEmpty()) {
                break;
            }

            ItemStack targetStack = target.getStackInSlot(targetSlot);
            if (targetStack.isEmpty()) {
                moved += moveIntoSlot(sourceRef, sourceSlot, targetRef, targetSlot, currentSource.getCount(), moveListener);
            }
        }

        return moved;
    }

    /**
     * Extraction is simulated first, then a simulated insert gives the accepted count, and only
     * that many are really extracted and inserted. E.g. with 40 in the source and 50 of 64 in the
     * target, the simulated remainder is 26, so 14 are extracted and moved. Returns the count that
     * really arrived.
     */
    private static int moveIntoSlot(ContainerRef sourceRef, int sourceSlot, ContainerRef targetRef, int targetSlot, int requestedAmount, MoveListener moveListener) {
        IItemHandler source = sourceRef.handler();
        IItemHandler target = targetRef.handler();

        ItemStack simulatedExtract = source.extractItem(sourceSlot, requestedAmount, true);
        if (simulatedExtract.isEmpty()) {
            return 0;
        }

        ItemStack simulatedRemainder = target.insertItem(targetSlot, simulatedExtract, true);
        int accepted = simulatedExtract.getCount() - simulatedRemainder.getCount();
        if (accepted <= 0) {
            return 0;
        }

        ItemStack actuallyExtracted = source.extractItem(sourceSlot, accepted, false);
        if (actuallyExtracted.isEmpty()) {
            return 0;
        }

        // This one-item copy is made before the real insert hands the extracted stack to the
        // target, and it is only passed to the listener.
        ItemStack visualStack = actuallyExtracted.copy();
        visualStack.setCount(1);

        ItemStack actualRemainder = target.insertItem(targetSlot, actuallyExtracted, false);
        int actuallyMoved = actuallyExtracted.getCount() - actualRemainder.getCount();

        // If the real insert accepts less than the simulation did, the excess goes back into the
        // source. Whatever still does not fit is dropped at the source block, centred horizontally
        // and 0.7 up, so no items are lost.
        if (!actualRemainder.isEmpty()) {
            ItemStack leftover = returnRemainderToSource(source, sourceSlot, actualRemainder);
            if (!leftover.isEmpty()) {
                Containers.dropItemStack(sourceRef.level(), sourceRef.pos().getX() + 0.5, sourceRef.pos().getY() + 0.7, sourceRef.pos().getZ() + 0.5, leftover);
            }
        }

        if (actuallyMoved > 0 && moveListener != null) {
            moveListener.onMove(new MoveRecord(sourceRef.pos(), targetRef.pos(), actuallyMoved, visualStack));
        }

        return Math.max(0, actuallyMoved);
    }

    private static int insertPlayerSlotIntoExistingStacks(Player player, int playerSlot, ContainerRef targetRef, MoveListener moveListener) {
        Inventory inventory = player.getInventory();
        IItemHandler target = targetRef.handler();
        int moved = 0;

        for (int targetSlot = 0; targetSlot < target.getSlots(); targetSlot++) {
            ItemStack currentSource = inventory.getItem(playerSlot);
            if (currentSource.isEmpty()) {
                break;
            }

            ItemStack targetStack = target.getStackInSlot(targetSlot);
            if (isCleanUpMovable(targetStack)
                    && targetStack.getCount() < targetStack.getMaxStackSize()
                    && ItemStack.isSameItemSameComponents(targetStack, currentSource)) {
                moved += movePlayerIntoSlot(player, playerSlot, targetRef, targetSlot, currentSource.getCount(), moveListener);
            }
        }

        return moved;
    }

    private static int insertPlayerSlotIntoEmptySlots(Player player, int playerSlot, ContainerRef targetRef, MoveListener moveListener) {
        Inventory inventory = player.getInventory();
        IItemHandler target = targetRef.handler();
        int moved = 0;

        for (int targetSlot = 0; targetSlot < target.getSlots(); targetSlot++) {
            ItemStack currentSource = inventory.getItem(playerSlot);
            if (currentSource.isEmpty()) {
                break;
            }

            if (target.getStackInSlot(targetSlot).isEmpty()) {
                moved += movePlayerIntoSlot(player, playerSlot, targetRef, targetSlot, currentSource.getCount(), moveListener);
            }
        }

        return moved;
    }

    /**
     * Player counterpart of moveIntoSlot. Inventory offers no simulated extract, so a copy of the
     * slot sized to the request is offered to the target first, and then exactly the accepted
     * count is removed with removeItem.
     */
    private static int movePlayerIntoSlot(Player player, int playerSlot, ContainerRef targetRef, int targetSlot, int requestedAmount, MoveListener moveListener) {
        Inventory inventory = player.getInventory();
        IItemHandler target = targetRef.handler();
        ItemStack sourceStack = inventory.getItem(playerSlot);
        if (sourceStack.isEmpty()) {
            return 0;
        }

        ItemStack simulatedExtract = sourceStack.copy();
        simulatedExtract.setCount(Math.min(requestedAmount, sourceStack.getCount()));

        ItemStack simulatedRemainder = target.insertItem(targetSlot, simulatedExtract, true);
        int accepted = simulatedExtract.getCount() - simulatedRemainder.getCount();
        if (accepted <= 0) {
            return 0;
        }

        ItemStack extracted = inventory.removeItem(playerSlot, accepted);
        if (extracted.isEmpty()) {
            return 0;
        }

        ItemStack visualStack = extracted.copy();
        visualStack.setCount(1);

        ItemStack actualRemainder = target.insertItem(targetSlot, extracted, false);
        int actuallyMoved = extracted.getCount() - actualRemainder.getCount();
        if (!actualRemainder.isEmpty()) {
            returnPlayerRemainder(player, playerSlot, actualRemainder);
        }

        if (actuallyMoved > 0 && moveListener != null) {
            moveListener.onMove(new MoveRecord(player.blockPosition(), targetRef.pos(), actuallyMoved, visualStack));
        }

        return Math.max(0, actuallyMoved);
    }

    /**
     * Works in two phases. First, every slot from last to first is merged into matching partial
     * stacks anywhere in the container. Then each empty slot is filled with the next movable stack
     * found after it, which pushes items toward the front, while stacks whose category disallows
     * moving stay where they are.
     */
    public static int cleanUpContainer(ContainerRef containerRef, MoveListener moveListener) {
        if (containerRef == null || containerRef.handler() == null) {
            return 0;
        }

        int moved = 0;
        IItemHandler handler = containerRef.handler();

        // Stack same items inside the same container first.
        for (int sourceSlot = handler.getSlots() - 1; sourceSlot >= 0; sourceSlot--) {
            // E.g. two slots holding 30 each of the same item (max 64): slot 1 goes first and
            // pours all 30 into slot 0, leaving 60 and an empty slot.
            moved += mergeSlotWithinSameContainer(containerRef, sourceSlot, moveListener);
        }

        for (int targetSlot = 0; targetSlot < handler.getSlots(); targetSlot++) {
            if (!handler.getStackInSlot(targetSlot).isEmpty()) {
                continue;
            }

            // Only later slots are searched, so a stack never moves backwards past this empty
            // slot. When no movable stack remains, no later empty slot can be filled either, so
            // the loop ends.
            int sourceSlot = findNextMovableStack(handler, targetSlot + 1);
            if (sourceSlot < 0) {
                break;
            }

            ItemStack stack = handler.getStackInSlot(sourceSlot);
            if (!isCleanUpMovable(stack)) {
                continue;
            }

            moved += moveIntoSlot(containerRef, sourceSlot, containerRef, targetSlot, stack.getCount(), moveListener);
        }

        return moved;
    }

    /**
     * Pours one slot into every other matching partial stack in slot order, skipping itself.
     * Source and target are the same ContainerRef, so moveIntoSlot extracts from and inserts into
     * the same handler.
     */
    private static int mergeSlotWithinSameContainer(ContainerRef containerRef, int sourceSlot, MoveListener moveListener) {
        IItemHandler handler = containerRef.handler();
        ItemStack sourceStack = handler.getStackInSlot(sourceSlot);
        // A full stack is left alone: pouring it would only trade places with a partial one.
        if (!isCleanUpMovable(sourceStack) || sourceStack.getCount() >= sourceStack.getMaxStackSize()) {
            return 0;
        }

        int moved = 0;

        for (int targetSlot = 0; targetSlot < handler.getSlots(); targetSlot++) {
            if (targetSlot == sourceSlot) {
                continue;
            }

            ItemStack currentSource = handler.getStackInSlot(sourceSlot);
            if (currentSource.isEmpty()) {
                break;
            }

            ItemStack targetStack = handler.getStackInSlot(targetSlot);
            if (isCleanUpMovable(targetStack)
                    && targetStack.getCount() < targetStack.getMaxStackSize()
                    && ItemStack.isSameItemSameComponents(targetStack, currentSource)) {
                moved += moveIntoSlot(containerRef, sourceSlot, containerRef, targetSlot, currentSource.getCount(), moveListener);
            }
        }

        return moved;
    }

    /**
     * Returns the first slot from startSlot onward that holds a movable stack, or -1 if there is
     * none.
     */
    private static int findNextMovableStack(IItemHandler handler, int startSlot) {
        for (int slot = startSlot; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (isCleanUpMovable(stack)) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * A stack is movable when it is non-empty and its resolved category allows moving. This test
     * also applies to merge targets, so stacks of a disallowed category are never topped up.
     */
    private static boolean isCleanUpMovable(ItemStack stack) {
        return !stack.isEmpty() && ItemCategoryResolver.resolve(stack).moveAllowed();
    }

    /**
     * Puts the remainder back into its original slot first, then tries every slot from 0, and
     * returns only what fits nowhere.
     */
    private static ItemStack returnRemainderToSource(IItemHandler source, int preferredSlot, ItemStack remainder) {
        ItemStack leftover = source.insertItem(preferredSlot, remainder, false);
        if (leftover.isEmpty()) {
            return ItemStack.EMPTY;
        }

        for (int slot = 0; slot < source.getSlots(); slot++) {
            leftover = source.insertItem(slot, leftover, false);
            if (leftover.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }

        return leftover;
    }

    /**
     * Refills the player slot if it is empty, or grows it in place if the same item still fits
     * under the max stack size. Otherwise the remainder goes to inventory.add, and whatever that
     * leaves is spawned as an item entity at the player's position.
     */
    private static void returnPlayerRemainder(Player player, int preferredSlot, ItemStack remainder) {
        Inventory inventory = player.getInventory();
        ItemStack current = inventory.getItem(preferredSlot);
        if (current.isEmpty()) {
            inventory.setItem(preferredSlot, remainder);
            return;
        }

        if (ItemStack.isSameItemSameComponents(current, remainder)
                && current.getCount() + remainder.getCount() <= current.getMaxStackSize()) {
            current.grow(remainder.getCount());
            return;
        }

        inventory.add(remainder);
        if (!remainder.isEmpty()) {
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), remainder.copy()));
        }
    }

    /**
     * Two refs count as the same inventory if they are the same ref, share the identity object or
     * the handler, or sit at the same position; any one match is enough.
     */
    private static boolean sameInventory(ContainerRef a, ContainerRef b) {
        return a == b || a.identity() == b.identity() || a.handler() == b.handler() || a.pos().equals(b.pos());
    }
}
