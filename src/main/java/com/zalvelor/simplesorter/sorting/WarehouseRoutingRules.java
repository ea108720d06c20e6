/*
 * Decides whether one stack may move from a source chest to a target chest, refusing unless
 * family, roles, claims and layout fit all favour the move.
 */
package com.zalvelor.simplesorter.sorting;

/** Conservative source/target gates for moving items between warehouse chests. */
public final class WarehouseRoutingRules {
    private static final double MIN_PREFERRED_FIT = 0.78D;
    private static final double MIN_LAYOUT_GAIN = 0.3D;

    private WarehouseRoutingRules() {}

    public static boolean mayMove(String family, String sourceRole, String sourceClaim, String targetRole,
            String targetClaim, boolean familyHasEstablishedColumn, double sourceLayoutFit, double targetLayoutFit,
            int targetOccupiedSlots, boolean targetAlreadyBelongsToFamily) {
        // Items of unknown ("misc") family never move.
        if (family == null || "misc".equals(family)) return false;
        // Items already sitting in a chest assigned to their family stay put.
        if (family.equals(sourceRole) || family.equals(sourceClaim)) return false;
        // A target role or claim that is set must name this family; an empty string means
        // unassigned.
        if (!targetRole.isEmpty() && !family.equals(targetRole)) return false;
        if (!targetClaim.isEmpty() && !family.equals(targetClaim)) return false;
        // Once the family has an established column, the target's role must be this family, so an
        // unassigned target is refused.
        if (familyHasEstablishedColumn) return family.equals(targetRole);
        // Without a known misplacement, move only when the target fits the layout clearly better.
        boolean misplaced = !sourceRole.isEmpty() && !family.equals(sourceRole)
                || !sourceClaim.isEmpty() && !family.equals(sourceClaim);
        // After the earlier returns, misplaced is true whenever the source has any role or claim.
        // Example: source fit 0.6 and target fit 0.85 is refused, since 0.85 is below 0.6 + 0.3.
        if (!misplaced && (sourceLayoutFit >= MIN_PREFERRED_FIT
                || targetLayoutFit < MIN_PREFERRED_FIT
                || targetLayoutFit < sourceLayoutFit + MIN_LAYOUT_GAIN)) return false;
        // Only fill empty chests or chests that already belong to this family.
        return targetOccupiedSlots == 0 || targetAlreadyBelongsToFamily;
    }

    /** Requests another pass while items keep moving and the pass number is below 2. */
    public static boolean needsAnotherPass(int movedThisPass, int passNumber) {
        // Pass numbers 0 and 1 can ask for another pass; pass 2 never can.
        return movedThisPass > 0 && passNumber < 2;
    }
}
