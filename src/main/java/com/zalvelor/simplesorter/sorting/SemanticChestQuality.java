/*
 * Rates how coherent a list of item profiles is: score is the average pairwise affinity, label
 * names the narrowest shared trait, and the representative is the index with the highest summed
 * affinity, or -1 when mixed or empty.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.List;

public final class SemanticChestQuality {
    private SemanticChestQuality() {}

    public record Result(String label, int score, int representative, int occupied) {
        public boolean mixed() { return "mixed".equals(label); }
    }

    public static Result evaluate(List<SemanticItemProfile> profiles) {
        int n = profiles.size();
        // An empty list counts as perfect with no representative.
        if (n == 0) return new Result("", 100, -1, 0);
        SemanticItemProfile first = profiles.get(0);
        boolean sameGroup = true, sameMaterial = first.hasMaterial(), sameFamily = true, sameId = true, samePurpose = true;
        long sum = 0L;
        long[] affinity = new long[n];
        for (int i = 0; i < n; i++) {
            SemanticItemProfile p = profiles.get(i);
            sameGroup &= first.group().equals(p.group());
            sameFamily &= first.legacyFamily().equals(p.legacyFamily());
            sameMaterial &= p.hasMaterial() && first.material().equals(p.material());
            sameId &= first.itemId().equals(p.itemId());
            samePurpose &= first.purpose().equals(p.purpose());
            for (int k = 0; k < i; k++) {
                int a = p.affinity(profiles.get(k));
                // Two immovable copies of the same item always count as a perfect pair.
                if (!p.moveAllowed() && !profiles.get(k).moveAllowed() && p.itemId().equals(profiles.get(k).itemId())) a = 100;
                sum += a; affinity[i] += a; affinity[k] += a;
            }
        }
        // 2*sum/(n(n-1)) is the mean over n(n-1)/2 pairs; pair affinities 80, 60 and 100 over
        // three profiles give 80.
        int score = n == 1 ? 100 : (int) Math.round(2d * sum / ((double) n * (n - 1)));
        String label;
        if (!sameGroup) label = "mixed";
        else if ("unknown".equals(first.group())) label = sameId ? "item/" + first.itemId() : "mixed";
        else if ("equipment".equals(first.group()) && !samePurpose) label = "equipment";
        else if (sameMaterial) label = "material/" + first.material();
        else if (sameFamily) label = first.legacyFamily();
        else label = "group/" + first.group();
        // Labels over 48 characters fall back to family or group, then to misc.
        if (label.length() > 48) label = sameFamily ? first.legacyFamily() : "group/" + first.group();
        if (label.length() > 48) label = "misc";
        int rep = 0;
        // Ties go to the lexicographically smaller itemId.
        for (int i = 1; i < n; i++) if (affinity[i] > affinity[rep] || affinity[i] == affinity[rep] && profiles.get(i).itemId().compareTo(profiles.get(rep).itemId()) < 0) rep = i;
        return new Result(label, score, "mixed".equals(label) ? -1 : rep, n);
    }
}
