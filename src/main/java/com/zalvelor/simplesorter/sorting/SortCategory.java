/*
 * Describes one sort category: its id, display and group text, priority, weight scaling, a move
 * flag, and the matching rules that the resolver reads. Instances are made only through the nested
 * Builder, which collects raw values. The private constructor normalizes the ids and tokens, fills
 * a blank display name or group from the id, and raises the weight multiplier to at least 1. It
 * also copies every collection, so later calls on the builder do not change a category that has
 * already been built.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class SortCategory {
	private final String id;
	private final String displayName;
	private final String group;
	private final int priority;
	private final int weightMultiplier;
	private final boolean moveAllowed;
	private final List<Identifier> itemIds;
	private final List<TagKey<Item>> tags;
	private final List<String> idContains;
	private final List<String> namespaces;
	/**
	 * The field holds a mutable EnumSet, which is why its accessor hands out a copy.
	 */
	private final EnumSet<ClassHint> classHints;

	private SortCategory(Builder builder) {
		this.id = normalizeId(builder.id);
		// When no display name is given, it falls back to the already normalized id, for example
		// "building_blocks".
		this.displayName = builder.displayName == null || builder.displayName.isBlank() ? this.id : builder.displayName;
		// A missing or blank group puts the category in a group named after its own id.
		this.group = builder.group == null || builder.group.isBlank() ? this.id : normalizeId(builder.group);
		this.priority = builder.priority;
		// A multiplier of 0 or less becomes 1, so weight is never scaled down to zero or made
		// negative.
		this.weightMultiplier = Math.max(1, builder.weightMultiplier);
		this.moveAllowed = builder.moveAllowed;
		this.itemIds = List.copyOf(builder.itemIds);
		this.tags = List.copyOf(builder.tags);
		// Tokens are trimmed and lowercased, and blank ones are dropped. For example, " Ingot " is
		// stored as "ingot", which matches the normalized path in the resolver.
		this.idContains = builder.idContains.stream().map(SortCategory::normalizeToken).filter(s -> !s.isBlank()).toList();
		this.namespaces = builder.namespaces.stream().map(SortCategory::normalizeToken).filter(s -> !s.isBlank()).toList();
		this.classHints = builder.classHints.isEmpty() ? EnumSet.noneOf(ClassHint.class) : EnumSet.copyOf(builder.classHints);
	}

	public String id() {
		return this.id;
	}

	public String displayName() {
		return this.displayName;
	}

	public String group() {
		return this.group;
	}

	public int priority() {
		return this.priority;
	}

	/**
	 * A stackCount below 1 counts as 1. With a multiplier of 3, a count of 0 gives 3 and a count
	 * of 16 gives 48.
	 */
	public int weight(int stackCount) {
		return Math.max(1, stackCount) * this.weightMultiplier;
	}

	public boolean moveAllowed() {
		return this.moveAllowed;
	}

	public List<Identifier> itemIds() {
		return this.itemIds;
	}

	public List<TagKey<Item>> tags() {
		return this.tags;
	}

	public List<String> idContains() {
		return this.idContains;
	}

	public List<String> namespaces() {
		return this.namespaces;
	}

	/**
	 * Returns a fresh copy each call, so a caller that edits the result cannot change this
	 * category.
	 */
	public EnumSet<ClassHint> classHints() {
		return this.classHints.isEmpty() ? EnumSet.noneOf(ClassHint.class) : EnumSet.copyOf(this.classHints);
	}

	public static Builder builder(String id) {
		return new Builder(id);
	}

	/**
	 * Example: " Building Blocks " is trimmed, lowercased, and gets underscores for its inner
	 * spaces, giving "building_blocks".
	 */
	public static String normalizeId(String raw) {
		return normalizeToken(raw).replace(' ', '_');
	}

	/**
	 * Null becomes "", which the constructor's blank filter then drops from the token lists.
	 */
	public static String normalizeToken(String raw) {
		return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Mutable and not thread-confined. Nothing is copied until build, so one builder can produce
	 * several independent categories.
	 */
	public static final class Builder {
		private final String id;
		private String displayName;
		private String group;
		private int priority;
		/**
		 * The defaults are priority 0, weight multiplier 1 and moves allowed.
		 */
		private int weightMultiplier = 1;
		private boolean moveAllowed = true;
		private final List<Identifier> itemIds = new ArrayList<>();
		private final List<TagKey<Item>> tags = new ArrayList<>();
		private final List<String> idContains = new ArrayList<>();
		private final List<String> namespaces = new ArrayList<>();
		private final EnumSet<ClassHint> classHints = EnumSet.noneOf(ClassHint.class);

		private Builder(String id) {
			this.id = id;
		}

		public Builder displayName(String displayName) {
			this.displayName = displayName;
			return this;
		}

		public Builder group(String group) {
			this.group = group;
			return this;
		}

		public Builder priority(int priority) {
			this.priority = priority;
			return this;
		}

		public Builder weightMultiplier(int weightMultiplier) {
			this.weightMultiplier = weightMultiplier;
			return this;
		}

		public Builder moveAllowed(boolean moveAllowed) {
			this.moveAllowed = moveAllowed;
			return this;
		}

		public Builder item(String itemId) {
			this.itemIds.add(SortCategoryRegistry.parseLocation(itemId));
			return this;
		}

		public Builder items(String... itemIds) {
			for (String itemId : itemIds) {
				this.item(itemId);
			}
			return this;
		}

		public Builder tag(String tagId) {
			this.tags.add(SortCategoryRegistry.itemTag(tagId));
			return this;
		}

		public Builder tags(String... tagIds) {
			for (String tagId : tagIds) {
				this.tag(tagId);
			}
			return this;
		}

		/**
		 * Tokens are stored raw and normalized at build. List.of rejects null elements, so a null
		 * token throws here instead of being dropped later.
		 */
		public Builder idContains(String... tokens) {
			this.idContains.addAll(List.of(tokens));
			return this;
		}

		public Builder namespaces(String... namespaces) {
			this.namespaces.addAll(List.of(namespaces));
			return this;
		}

		public Builder classHints(ClassHint... hints) {
			this.classHints.addAll(List.of(hints));
			return this;
		}

		/**
		 * Each call creates a new category from the builder's current state.
		 */
		public SortCategory build() {
			return new SortCategory(this);
		}
	}
}
