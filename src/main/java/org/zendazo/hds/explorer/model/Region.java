/*
 * Declares the stored Region entity for ObjectBox and exposes its main fields through getters,
 * four of which override CoreEntity. Regions form a tree through parent codes, and ALL_HIERARCHIES
 * names the levels of that tree.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * An area of the site hierarchy; a region's parent is the code of the region above it.
 */
@Entity
public class Region implements CoreEntity {

    /** The level names of the area hierarchy, top first; they match Household.hierarchy1 to 8. */
    public static final List<String> ALL_HIERARCHIES = Collections.unmodifiableList(Arrays.asList(
            "hierarchy1", "hierarchy2", "hierarchy3", "hierarchy4",
            "hierarchy5", "hierarchy6", "hierarchy7", "hierarchy8"));

    @Id
    public long id;

    /**
     * Unique, so no two regions share a code; parent refers to other regions by this value.
     */
    @Unique
    public String code;

    public String name;

    public String level;

    /**
     * Indexed so the regions directly below one code can be found through an index lookup.
     */
    @Index
    public String parent;

    @Index
    public String headCode;

    public String headName;

    /**
     * Boxed Long, so a region may have no highest number stored.
     */
    public Long highestLocationNumber;

    public String reservedLocationNumbers;

    public String workerLocationNumbers;

    public String deletedLocationsUnsent;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;

    public boolean shareable;

    public boolean preRegistration;

    /**
     * Indexed and stored as one String built by StringCollectionConverter. The index therefore
     * covers that joined string, not each module on its own.
     */
    @Index
    @Convert(converter = StringCollectionConverter.class, dbType = String.class)
    public Set<String> modules;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLevel() {
        return level;
    }

    public String getParent() {
        return parent;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getCollectedId() {
        return collectedId;
    }

    @Override
    public boolean isRecentlyCreated() {
        return recentlyCreated;
    }

    @Override
    public String getRecentlyCreatedUri() {
        return recentlyCreatedUri;
    }
}
