package org.zendazo.hds.explorer.database;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;

/**
 * Which households a household may be linked to, filtered by search text and modules,
 * with the origin household's area listed first.
 */
public final class JoinableHouseholds {

    /**
     * How far the search reaches beyond the origin household's area.
     */
    public enum Reach {
        /** The origin's own area, however much is typed. */
        ORIGIN_AREA,
        /** The origin's own area while nothing is typed, the whole site once a term is given. */
        ORIGIN_AREA_THEN_WHOLE_SITE,
        /** The whole site. */
        WHOLE_SITE
    }

    /**
     * The default reach.
     */
    public static final Reach REACH = Reach.ORIGIN_AREA_THEN_WHOLE_SITE;

    /**
     * Maximum number of households returned.
     */
    public static final int LIMIT = 20000;

    private JoinableHouseholds() {
    }

    public static List<Household> find(Box<Household> householdBox, Household origin, String name, Collection<String> modules) {
        return find(householdBox, origin, name, modules, REACH);
    }

    public static List<Household> find(Box<Household> householdBox, Household origin, String name, Collection<String> modules, Reach reach) {
        String originCode = origin == null ? null : origin.code;
        String originRegion = origin == null ? null : origin.region;
        String term = name == null ? "" : name.trim();

        QueryCondition<Household> match = matching(term);

        // The area restriction depends on whether anything was typed; with no origin region the
        // search is site-wide.
        String inArea = areaOf(reach, originRegion, !term.isEmpty());
        if (inArea != null) {
            QueryCondition<Household> area = Household_.region.equal(inArea, QueryBuilder.StringOrder.CASE_SENSITIVE);
            match = match == null ? area : match.and(area);
        }

        // the origin household itself is excluded
        if (originCode != null) {
            QueryCondition<Household> notSelf =
                    Household_.code.notEqual(originCode, QueryBuilder.StringOrder.CASE_SENSITIVE);
            match = match == null ? notSelf : match.and(notSelf);
        }

        // The module filter runs in memory after the query, so it cannot use an index; ordering is
        // by code before the origin area is moved ahead.
        List<Household> found = (match == null ? householdBox.query() : householdBox.query(match))
                .order(Household_.code)
                .filter(household -> StringUtil.containsAny(household.modules, modules))
                .build()
                .find();

        found = originAreaFirst(found, originRegion);

        // The cut comes after the origin area is moved first, so origin-area households are kept
        // in preference.
        if (found.size() > LIMIT) return new ArrayList<>(found.subList(0, LIMIT));
        return found;
    }

    /**
     * The region to restrict the query to, or {@code null} to leave it unrestricted.
     */
    static String areaOf(Reach reach, String originRegion, boolean typed) {
        // An empty or null region never restricts, whatever the reach.
        if (originRegion == null || originRegion.isEmpty()) return null;

        switch (reach) {
            case ORIGIN_AREA:
                return originRegion;

            case ORIGIN_AREA_THEN_WHOLE_SITE:
                return typed ? null : originRegion;

            case WHOLE_SITE:
            default:
                return null;
        }
    }

    /**
     * The search condition for the typed text, or {@code null} when nothing is typed.
     * Matches a code prefix, or the household name, head name or proxy head name.
     */
    static QueryCondition<Household> matching(String term) {
        String trimmed = term == null ? "" : term.trim();
        if (trimmed.isEmpty()) return null;

        // Words split on runs of whitespace; "ana  maria" gives two words, and each must appear in
        // one field.
        String[] words = trimmed.split("\\s+");

        // every word must appear in the same field; the fields are ORed with the code prefix
        QueryCondition<Household> allNames = null;
        QueryCondition<Household> allHeads = null;
        QueryCondition<Household> allProxies = null;

        for (String word : words) {
            QueryCondition<Household> name = Household_.name.contains(word, QueryBuilder.StringOrder.CASE_INSENSITIVE);
            QueryCondition<Household> head = Household_.headName.contains(word, QueryBuilder.StringOrder.CASE_INSENSITIVE);
            QueryCondition<Household> proxy = Household_.proxyHeadName.contains(word, QueryBuilder.StringOrder.CASE_INSENSITIVE);

            allNames = allNames == null ? name : allNames.and(name);
            allHeads = allHeads == null ? head : allHeads.and(head);
            allProxies = allProxies == null ? proxy : allProxies.and(proxy);
        }

        // The code prefix uses the whole trimmed text, spaces included, not the separate words.
        return Household_.code.startsWith(trimmed, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .or(allNames)
                .or(allHeads)
                .or(allProxies);
    }

    /**
     * Moves the households in the origin area ahead of the rest, keeping each group in
     * its original order.
     */
    static List<Household> originAreaFirst(List<Household> found, String originRegion) {
        // A null region keeps the list as it is; an empty region moves only households whose
        // region is also empty.
        if (originRegion == null) return found;

        List<Household> promoted = new ArrayList<>(found.size());
        for (Household household : found) {
            if (originRegion.equals(household.region)) promoted.add(household);
        }
        for (Household household : found) {
            if (!originRegion.equals(household.region)) promoted.add(household);
        }
        return promoted;
    }
}
