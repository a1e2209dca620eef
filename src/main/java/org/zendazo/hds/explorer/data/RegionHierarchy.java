package org.zendazo.hds.explorer.data;

import io.objectbox.Box;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;

/**
 * The region hierarchy a region sits inside - the name and code of each level.
 *
 * Immutable once built.
 *
 * Walks {@link Region#parent} upward and stops at the first level already seen, so the
 * nearest region of each {@link Region#level} is the one kept.
 */
public class RegionHierarchy implements Serializable {

	/**
	 * Both maps are filled together, so they share keys and insertion order: nearest level first,
	 * root last.
	 */
	private final Map<String, String> namesByLevel;
	private final Map<String, String> codesByLevel;

	private RegionHierarchy(Map<String, String> namesByLevel, Map<String, String> codesByLevel) {
		this.namesByLevel = namesByLevel;
		this.codesByLevel = codesByLevel;
	}

	/** A hierarchy with no levels - every level reads as empty. */
	public static RegionHierarchy empty() {
		return new RegionHierarchy(Collections.emptyMap(), Collections.emptyMap());
	}

	/** The hierarchy for {@code region}, resolving each parent from the Region box. */
	public static RegionHierarchy of(Region region, Box<Region> boxRegions) {
		if (boxRegions == null) return empty();
		return of(region, new RegionLookup() {
			@Override
			public Region byCode(String code) {
				// Each hop runs one query. A code with no region yields null, which ends the walk.
				return boxRegions.query(Region_.code.equal(code)).build().findFirst();
			}
		});
	}

	/** The hierarchy for {@code region}, resolving each parent through {@code lookup}. */
	public static RegionHierarchy of(Region region, RegionLookup lookup) {
		if (region == null || lookup == null) return empty();

		Map<String, String> namesByLevel = new LinkedHashMap<>();
		Map<String, String> codesByLevel = new LinkedHashMap<>();

		Region current = region;
		// A repeated level ends the walk, so a cycle in the parent chain cannot loop forever; a
		// null level also ends it.
		while (current != null && current.level != null && !namesByLevel.containsKey(current.level)) {
			namesByLevel.put(current.level, current.name == null ? "" : current.name);
			codesByLevel.put(current.level, current.code == null ? "" : current.code);

			String parentCode = current.parent;
			// A region that is its own parent is the root; a missing parent ends the walk.
			if (parentCode == null || parentCode.isEmpty() || parentCode.equals(current.code)) break;
			current = lookup.byCode(parentCode);
		}
		return new RegionHierarchy(namesByLevel, codesByLevel);
	}

	/** True for a level listed in {@link Region#ALL_HIERARCHIES}. */
	public boolean isHierarchyLevel(String level) {
		// Checks only the static level list, not whether this chain reached that level.
		return Region.ALL_HIERARCHIES.contains(level);
	}

	/** The name at {@code level}, or "" when the chain does not reach it. */
	public String getName(String level) {
		String value = namesByLevel.get(level);
		return value == null ? "" : value;
	}

	/** The code at {@code level}, or "" when the chain does not reach it. */
	public String getCode(String level) {
		String value = codesByLevel.get(level);
		return value == null ? "" : value;
	}

	/** Resolves a Region by its code - the walk only hops parent to parent. */
	public interface RegionLookup {
		Region byCode(String code);
	}
}
