package org.zendazo.hds.explorer.server.settings.generator;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.idgen.CodeKind;
import org.zendazo.hds.explorer.idgen.CodeScheme;
import org.zendazo.hds.explorer.idgen.CodeSource;
import org.zendazo.hds.explorer.idgen.CodeValues;
import org.zendazo.hds.explorer.idgen.LocationNumbers;
import org.zendazo.hds.explorer.idgen.WorkerLocationNumbers;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.User;

/**
 * The site's code scheme as the server set it (the {@code hds.explorer.id.*} parameters), and the
 * location codes it gives and checks on this tablet.
 */
public class CodeGeneratorService {

    private final BoxStore store;

    /** On the app's store. */
    public CodeGeneratorService() {
        this(ObjectBoxDatabase.get());
    }

    public CodeGeneratorService(BoxStore store) {
        this.store = store;
    }

    /** The scheme read on each call, so rules downloaded since are used; damaged rules give the standard preset. */
    public CodeScheme getScheme() {
        Box<ApplicationParam> params = store.boxFor(ApplicationParam.class);
        Map<String, String> rules = new HashMap<>();
        // Every kind gets an entry, so the scheme judges all its rules together before falling
        // back to the preset.
        for (CodeKind kind : CodeKind.values()) {
            rules.put(kind.paramName(), Queries.getApplicationParamValue(params, kind.paramName()));
        }
        return CodeScheme.fromParamsOrDefault(rules);
    }

    public boolean householdTakesLocationId() {
        return getScheme().householdTakesLocationId();
    }

    /** Whether location codes carry their area, numbered per area or per worker within it. */
    public boolean numbersLocationsUnderAreas() {
        return getScheme().locationNumberRemembered();
    }

    public boolean isLocationCodeValid(String code) {
        return getScheme().isLocationValid(code);
    }

    /** Whether the code carries the parts the area gives it. */
    public boolean isLocationCodeOf(String code, Region area) {
        // Only the area's code is supplied, so the check covers the parts built from the area, not
        // the worker's.
        return getScheme().isLocationUnder(code, CodeValues.of(CodeSource.REGION, area.code));
    }

    /**
     * Whether a location already holds the code. Location codes are unique across the site, so
     * the area only names where the code was typed.
     */
    public boolean isLocationCodeTaken(String code, Region area) {
        // The area plays no part in the query, and the match is case-sensitive: a code differing
        // only in letter case is not counted.
        return store.boxFor(Location.class)
                .query(Location_.code.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().count() > 0;
    }

    /** How many digits a location's own number has. */
    public int getLocationDigits() {
        CodeScheme scheme = getScheme();
        // The digits of the rule for whichever kind the scheme uses for locations.
        return scheme.rule(scheme.locationKind()).digits;
    }

    /**
     * The next location code in the area for the worker, or null when the scheme cannot build
     * one. Nothing is recorded: the numbers come from the server and from the locations already
     * on the tablet, so an offered code that is never saved uses up no number.
     */
    public String generateLocationCode(Region area, User user) {
        // Without an area there is no base to number from.
        if (area == null) return null;
        CodeScheme scheme = getScheme();
        // With no user the worker value is null, and the scheme decides whether a base can still
        // be built.
        String worker = user == null ? null : user.code;
        String base = scheme.locationBase(CodeValues.of(CodeSource.REGION, area.code).with(CodeSource.USER, worker));
        // A null base means the scheme cannot build a code from these values.
        if (base == null) return null;

        // Only codes under this base matter; the match is case-sensitive, like the uniqueness
        // check.
        String[] existing = store.boxFor(Location.class)
                .query(Location_.code.startsWith(base, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().property(Location_.code).findStrings();

        // Numbered per worker, the worker's own highest and reserved numbers in this area count;
        // otherwise the area's.
        LocationNumbers numbers = scheme.locationNumberedByWorker()
                ? new WorkerLocationNumbers(area.workerLocationNumbers).of(worker)
                : new LocationNumbers(area.highestLocationNumber, area.reservedLocationNumbers);
        // The scheme receives both sources of used numbers: the codes found here and the recorded
        // highest and reserved numbers.
        return scheme.nextLocation(base, Arrays.asList(existing), numbers.highest(), numbers.reservedText());
    }
}
