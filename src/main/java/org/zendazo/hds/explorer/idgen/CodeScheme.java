package org.zendazo.hds.explorer.idgen;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The rules by which the codes of each kind are built, validated and numbered.
 *
 * <p>A code is a prefix, then parts taken from other levels (a region, a location, a user, a
 * household, a member, a round) or literal text, then the level's own digits.</p>
 */
public final class CodeScheme {

    /** The longest code a rule may build. */
    public static final int MAX_LENGTH = 40;

    /** The longest part that carries a name (user or region). */
    public static final int MAX_NAME_LENGTH = 6;

    /** The longest part that does not carry a name. */
    public static final int MAX_PART_LENGTH = 30;

    /** The longest prefix of a single rule. */
    public static final int MAX_PREFIX_LENGTH = 6;

    /** The most digits a rule may number with. */
    public static final int MAX_DIGITS = 9;

    public static final int MIN_DIGITS = 1;
    public static final int MIN_PART_LENGTH = 1;
    public static final int MIN_NAME_LENGTH = 2;

    /** The names of the prepared schemes. */
    public static final String PRESET_NEW = "standard";
    public static final String PRESET_STANDARD_LEGACY_KEY = "site";
    public static final String PRESET_SIMPLE = "simple";
    public static final String PRESET_COMPOUND = "compound";
    public static final String PRESET_STANDARD = "standard";
    public static final String PRESET_LOCATION = "location";
    public static final String PRESET_DEFAULT = "default";

    private static final String TEXT_PATTERN = "^[A-Z0-9-]*$";

    private static final Map<CodeKind, Set<CodeSource>> ALLOWED = new EnumMap<CodeKind, Set<CodeSource>>(CodeKind.class);
    private static final Map<CodeKind, Set<CodeSource>> REQUIRED = new EnumMap<CodeKind, Set<CodeSource>>(CodeKind.class);

    static {
        ALLOWED.put(CodeKind.REGION, EnumSet.of(CodeSource.NAME));
        ALLOWED.put(CodeKind.LOCATION, EnumSet.of(CodeSource.REGION, CodeSource.USER, CodeSource.TEXT));
        ALLOWED.put(CodeKind.HOUSEHOLD, EnumSet.of(CodeSource.REGION, CodeSource.LOCATION, CodeSource.USER, CodeSource.TEXT));
        ALLOWED.put(CodeKind.MEMBER, EnumSet.of(CodeSource.HOUSEHOLD, CodeSource.LOCATION, CodeSource.TEXT));
        ALLOWED.put(CodeKind.VISIT, EnumSet.of(CodeSource.HOUSEHOLD, CodeSource.ROUND, CodeSource.TEXT));
        ALLOWED.put(CodeKind.PREGNANCY, EnumSet.of(CodeSource.MEMBER, CodeSource.TEXT));
        ALLOWED.put(CodeKind.USER, EnumSet.of(CodeSource.NAME));
        ALLOWED.put(CodeKind.MODULE, EnumSet.of(CodeSource.TEXT));
        ALLOWED.put(CodeKind.TRACKING_LIST, EnumSet.of(CodeSource.TEXT));

        REQUIRED.put(CodeKind.REGION, EnumSet.of(CodeSource.NAME));
        REQUIRED.put(CodeKind.LOCATION, EnumSet.of(CodeSource.REGION));
        REQUIRED.put(CodeKind.HOUSEHOLD, EnumSet.noneOf(CodeSource.class)); // a household may stand alone, or run on its location's id
        REQUIRED.put(CodeKind.MEMBER, EnumSet.noneOf(CodeSource.class));
        REQUIRED.put(CodeKind.VISIT, EnumSet.of(CodeSource.HOUSEHOLD, CodeSource.ROUND));
        REQUIRED.put(CodeKind.PREGNANCY, EnumSet.of(CodeSource.MEMBER));
        REQUIRED.put(CodeKind.USER, EnumSet.of(CodeSource.NAME));
        REQUIRED.put(CodeKind.MODULE, EnumSet.noneOf(CodeSource.class));
        REQUIRED.put(CodeKind.TRACKING_LIST, EnumSet.noneOf(CodeSource.class));
    }

    private final Map<CodeKind, CodeRule> rules = new EnumMap<CodeKind, CodeRule>(CodeKind.class);
    private final Map<CodeKind, Pattern> patterns = new EnumMap<CodeKind, Pattern>(CodeKind.class);

    public CodeScheme(Collection<CodeRule> supplied) {
        for (CodeRule rule : supplied) {
            rules.put(rule.kind, rule);
        }

        // A household rule that does not draw from a location, with no location rule given,
        // becomes the location rule; the household then takes its location's id.
        CodeRule household = rules.get(CodeKind.HOUSEHOLD);
        // Only done when the household neither draws from a location nor has one to draw from.
        // Otherwise a scheme given as a single household rule would have no level that numbers
        // locations.
        if (household != null && !rules.containsKey(CodeKind.LOCATION) && !household.has(CodeSource.LOCATION)) {
            // The location rule is read back from the household's text form, so it keeps the
            // household's prefix, parts and digits under the location kind.
            rules.put(CodeKind.LOCATION, CodeRule.parse(CodeKind.LOCATION, household.toString()));
            // The household's total length is kept, so a member part that read the household still
            // matches its length after the swap.
            rules.put(CodeKind.HOUSEHOLD, sameAsLocation(household.computedLength()));
        }
    }

    /** A household that is its location: the same length, the same numbering, nothing more. */
    private static CodeRule sameAsLocation(int length) {
        // No prefix and zero digits: the code is the location code itself. Zero digits is what
        // householdTakesLocationId tests for.
        return CodeRule.of(CodeKind.HOUSEHOLD, "", 0, 1, CodePart.of(CodeSource.LOCATION, length));
    }

    /** The names of the prepared schemes. */
    public static List<String> presetNames() {
        return Arrays.asList(PRESET_DEFAULT, PRESET_SIMPLE, PRESET_COMPOUND, PRESET_STANDARD, PRESET_LOCATION);
    }

    /** Builds one of the prepared schemes, or returns null for an unknown name. */
    public static CodeScheme preset(String name) {
        // The legacy key names the standard preset.
        if (PRESET_STANDARD_LEGACY_KEY.equals(name)) name = PRESET_STANDARD;

        List<CodeRule> rules = new ArrayList<CodeRule>();

        rules.add(CodeRule.of(CodeKind.REGION, "", 0, 1, CodePart.of(CodeSource.NAME, 3)));
        rules.add(CodeRule.of(CodeKind.USER, "", 0, 1, CodePart.of(CodeSource.NAME, 3)));
        rules.add(CodeRule.of(CodeKind.MODULE, "MX-", 3, 1));
        rules.add(CodeRule.of(CodeKind.TRACKING_LIST, "TR-", 6, 1));

        final int shortHousehold;    // the length of a household code
        final int longerMember;      // the length of a member code
        if (PRESET_DEFAULT.equals(name)) {
            // Locations are numbered per worker: the user part appears in the code.
            rules.add(CodeRule.of(CodeKind.LOCATION, "", 3, 1, CodePart.of(CodeSource.REGION, 3), CodePart.of(CodeSource.USER, 3)));
            rules.add(sameAsLocation(9));
            shortHousehold = 9;
            rules.add(CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.HOUSEHOLD, 9)));
            longerMember = 12;
        } else if (PRESET_SIMPLE.equals(name)) {
            rules.add(CodeRule.of(CodeKind.LOCATION, "", 6, 1, CodePart.of(CodeSource.REGION, 3)));
            rules.add(sameAsLocation(9));
            shortHousehold = 9;
            rules.add(CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.HOUSEHOLD, 9)));
            longerMember = 12;
        } else if (PRESET_COMPOUND.equals(name)) {
            rules.add(CodeRule.of(CodeKind.LOCATION, "", 6, 1, CodePart.of(CodeSource.REGION, 3)));
            rules.add(CodeRule.of(CodeKind.HOUSEHOLD, "", 3, 1, CodePart.of(CodeSource.LOCATION, 9)));
            rules.add(CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.HOUSEHOLD, 12)));
            shortHousehold = 12;
            longerMember = 15;
        } else if (PRESET_STANDARD.equals(name)) {
            rules.add(CodeRule.of(CodeKind.LOCATION, "", 6, 1, CodePart.of(CodeSource.REGION, 3)));
            rules.add(CodeRule.of(CodeKind.HOUSEHOLD, "", 2, 0, CodePart.of(CodeSource.LOCATION, 9)));
            rules.add(CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.LOCATION, 9)));
            shortHousehold = 11;
            longerMember = 12;
        } else if (PRESET_LOCATION.equals(name)) {
            rules.add(CodeRule.of(CodeKind.LOCATION, "", 6, 1, CodePart.of(CodeSource.REGION, 3)));
            rules.add(sameAsLocation(9));
            shortHousehold = 9;
            rules.add(CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.HOUSEHOLD, 9)));
            longerMember = 12;
        } else {
            return null;
        }

        // Only the standard and location presets write the round straight after the household
        // code. The other presets put a dash between them.
        boolean standard = PRESET_STANDARD.equals(name) || PRESET_LOCATION.equals(name);
        if (standard) {
            // the round follows the household code directly
            rules.add(CodeRule.of(CodeKind.VISIT, "", 0, 1, CodePart.of(CodeSource.HOUSEHOLD, shortHousehold), CodePart.of(CodeSource.ROUND, 3)));
        } else {
            // the round is separated from the household code by a dash
            rules.add(CodeRule.of(CodeKind.VISIT, "", 0, 1, CodePart.of(CodeSource.HOUSEHOLD, shortHousehold), CodePart.text("-"), CodePart.of(CodeSource.ROUND, 3)));
        }

        // A pregnancy is the member's code, a dash and a two-digit number starting at 1.
        rules.add(CodeRule.of(CodeKind.PREGNANCY, "", 2, 1, CodePart.of(CodeSource.MEMBER, longerMember), CodePart.text("-")));

        return new CodeScheme(rules);
    }

    /** The preset this scheme corresponds to, or null when it was customized by hand. */
    public String presetName() {
        for (String candidate : presetNames()) {
            // Each preset is rebuilt and compared rule by rule, so a scheme counts as a preset
            // only when every level matches, missing levels included.
            if (preset(candidate).rules.equals(rules)) return candidate;
        }

        return null;
    }

    /**
     * Reads the scheme out of parameter names and values.
     *
     * <p>When no rule is configured, the standard preset is returned.</p>
     */
    public static CodeScheme fromParams(Map<String, String> params) {
        List<CodeRule> rules = new ArrayList<CodeRule>();

        for (CodeKind kind : CodeKind.values()) {
            String value = params == null ? null : params.get(kind.paramName());
            if (value != null && !value.trim().isEmpty()) {
                rules.add(CodeRule.parse(kind, value));
            }
        }

        // A map with no configured level, null included, gives the standard preset rather than an
        // empty scheme.
        return rules.isEmpty() ? preset(PRESET_STANDARD) : new CodeScheme(rules);
    }

    /**
     * Like {@link #fromParams(java.util.Map)}, but a scheme that cannot be parsed or does not
     * validate yields the standard preset.
     */
    public static CodeScheme fromParamsOrDefault(Map<String, String> params) {
        try {
            CodeScheme scheme = fromParams(params);
            // A scheme that parses but fails validation is replaced whole; no part of it is kept.
            return scheme.validate().isEmpty() ? scheme : preset(PRESET_STANDARD);
        } catch (IllegalArgumentException damaged) {
            return preset(PRESET_STANDARD);
        }
    }

    /**
     * The scheme as parameters: each rule under its kind's key, with the empty value where the
     * level has none.
     */
    public Map<String, String> toParams() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (CodeKind kind : CodeKind.values()) {
            CodeRule rule = rules.get(kind);
            result.put(kind.paramName(), rule == null ? "" : rule.toString());
        }

        // A household that takes its location's id is stored with the location's spec, and the
        // location rule itself is left empty.
        if (householdTakesLocationId() && has(CodeKind.LOCATION)) {
            result.put(CodeKind.LOCATION.paramName(), "");
            result.put(CodeKind.HOUSEHOLD.paramName(),
                CodeRule.parse(CodeKind.HOUSEHOLD, rules.get(CodeKind.LOCATION).toString()).toString());
        }

        return result;
    }

    public CodeRule rule(CodeKind kind) {
        return rules.get(kind);
    }

    public boolean has(CodeKind kind) {
        return rules.containsKey(kind);
    }

    /** This scheme, with one level replaced or removed. */
    public CodeScheme with(CodeKind kind, CodeRule rule) {
        Map<CodeKind, CodeRule> replaced = new EnumMap<CodeKind, CodeRule>(rules);
        if (rule == null) {
            replaced.remove(kind);
        } else {
            replaced.put(kind, rule);
        }

        // A new scheme is built from the edited rules, so the household-to-location rewrite in the
        // constructor runs again.
        return new CodeScheme(replaced.values());
    }

    /** The levels whose rule is different, or missing, in the other scheme. */
    public Set<CodeKind> changedKinds(CodeScheme other) {
        Set<CodeKind> changed = EnumSet.noneOf(CodeKind.class);
        for (CodeKind kind : CodeKind.values()) {
            CodeRule mine = rules.get(kind);
            CodeRule theirs = other.rules.get(kind);
            if (!(mine == null ? theirs == null : mine.equals(theirs))) changed.add(kind);
        }

        return changed;
    }

    /** The level whose rule builds location codes: the household level when there is no location rule. */
    public CodeKind locationKind() {
        return has(CodeKind.LOCATION) ? CodeKind.LOCATION : CodeKind.HOUSEHOLD;
    }

    /** Is this site's household code its location's code? */
    public boolean householdTakesLocationId() {
        CodeRule rule = rules.get(CodeKind.HOUSEHOLD);
        return rule != null && rule.digits == 0;
    }

    /** The level whose numbering a code of the given level competes in. */
    private CodeKind numberedAs(CodeKind kind) {
        // A household with zero digits has no series of its own, so its numbering, base and
        // validation are those of the location rule.
        return kind == CodeKind.HOUSEHOLD && householdTakesLocationId() ? CodeKind.LOCATION : kind;
    }

    /** Are locations numbered per area, ignoring the worker who registered them? */
    public boolean locationNumberedByArea() {
        CodeRule rule = rules.get(locationKind());
        return rule != null && rule.has(CodeSource.REGION) && !rule.has(CodeSource.USER);
    }

    /** Are locations numbered per worker, per area? */
    public boolean locationNumberedByWorker() {
        CodeRule rule = rules.get(locationKind());
        return rule != null && rule.has(CodeSource.REGION) && rule.has(CodeSource.USER);
    }

    /** Are locations numbered per area or per worker? */
    public boolean locationNumberRemembered() {
        return locationNumberedByArea() || locationNumberedByWorker();
    }

    /** The location code without its own numbers. */
    public String locationBaseOf(String code) {
        return baseOf(locationKind(), code);
    }

    public boolean isLocationValid(String code) {
        return isValid(locationKind(), code);
    }

    public String locationBase(CodeValues values) {
        return base(locationKind(), values);
    }

    /** Does the location code carry the known parts of the given values? */
    public boolean isLocationUnder(String code, CodeValues values) {
        return isUnder(locationKind(), code, values);
    }

    /** The number a location code carries, or -1 when the code is not valid. */
    public long locationNumber(String code) {
        CodeRule rule = rules.get(locationKind());
        // The last rule.digits characters are the location's own number. A code that does not
        // match gives -1, never a parse failure.
        return rule == null || !isLocationValid(code) ? -1 : Long.parseLong(code.substring(code.length() - rule.digits));
    }

    /** An example written the way a location code is written on this site. */
    public String locationSample() {
        return sample(locationKind());
    }

    /** An example location code, written with the given region code in place of the sample region. */
    public String locationSample(String regionName) {
        String sample = locationSample();

        CodeRule rule = rules.get(locationKind());
        if (rule == null || regionName == null || regionName.trim().isEmpty() || !rule.has(CodeSource.REGION)) {
            return sample;
        }

        // Replace the sample region code, searched after the prefix, with the given one.
        String regionSample = sample(CodeKind.REGION);
        // The search starts after the prefix, so region characters that happen to be in the prefix
        // are left alone. An empty region sample would match everywhere, so it is not searched
        // for.
        int at = regionSample.isEmpty() ? -1 : sample.indexOf(regionSample, rule.prefix.length());

        return at < 0 ? sample : sample.substring(0, at) + regionName.trim() + sample.substring(at + regionSample.length());
    }

    /** Which level a part that carries a code draws its characters from, when there is one. */
    private CodeKind referenced(CodeSource source) {
        switch (source) {
            case REGION:
                return CodeKind.REGION;
            case LOCATION:
                return CodeKind.LOCATION;
            case USER:
                return CodeKind.USER;
            case HOUSEHOLD:
                return CodeKind.HOUSEHOLD;
            case MEMBER:
                return CodeKind.MEMBER;
            default:
                return null;
        }
    }

    /** The problems of this scheme; empty when it may be used. */
    public List<CodeSchemeError> validate() {
        List<CodeSchemeError> errors = new ArrayList<CodeSchemeError>();

        for (CodeKind kind : CodeKind.values()) {
            CodeRule rule = rules.get(kind);
            if (rule == null) {
                if (!kind.optional) errors.add(new CodeSchemeError(kind, "missing"));
                continue;
            }

            if (!rule.prefix.matches(TEXT_PATTERN)) errors.add(new CodeSchemeError(kind, "prefix.characters", rule.prefix));
            if (rule.prefix.length() > MAX_PREFIX_LENGTH) errors.add(new CodeSchemeError(kind, "prefix.length", MAX_PREFIX_LENGTH));

            Set<CodeSource> seen = new HashSet<CodeSource>();
            for (CodePart part : rule.parts) {
                // A part this level may not draw from gets no further checks; only the "not
                // allowed" error is reported for it.
                if (!ALLOWED.get(kind).contains(part.source)) {
                    errors.add(new CodeSchemeError(kind, "part.not.allowed", part.source.code));
                    continue;
                }

                // Text parts may repeat; a level part may appear only once per rule.
                if (part.source != CodeSource.TEXT && !seen.add(part.source)) {
                    errors.add(new CodeSchemeError(kind, "part.repeated", part.source.code));
                }

                if (part.source == CodeSource.TEXT) {
                    if (part.text.isEmpty() || !part.text.matches(TEXT_PATTERN)) {
                        errors.add(new CodeSchemeError(kind, "prefix.characters", part.text));
                    }
                } else if (part.source == CodeSource.NAME) {
                    if (part.length < MIN_NAME_LENGTH || part.length > MAX_NAME_LENGTH) {
                        errors.add(new CodeSchemeError(kind, "part.length", part.source.code, MIN_NAME_LENGTH, MAX_NAME_LENGTH));
                    }
                } else if (part.length < MIN_PART_LENGTH || part.length > MAX_PART_LENGTH) {
                    errors.add(new CodeSchemeError(kind, "part.length", part.source.code, MIN_PART_LENGTH, MAX_PART_LENGTH));
                }

                // A part that reads another level must match that level's length, or codes
                // would change shape along the hierarchy.
                CodeKind referenced = referenced(part.source);
                CodeRule referencedRule = referenced == null ? null : rules.get(referenced);
                // When the referenced level is not configured, there is no length to compare
                // against, so none is checked.
                if (referencedRule != null && referencedRule.computedLength() != part.length) {
                    errors.add(new CodeSchemeError(kind, "part.length.mismatch", part.source.code, part.length, referenced.code, referencedRule.computedLength()));
                }
            }

            for (CodeSource required : REQUIRED.get(kind)) {
                if (!rule.has(required)) errors.add(new CodeSchemeError(kind, "part.required", required.code));
            }

            // A member must draw from its household or its location; either one satisfies this
            // check.
            if (kind == CodeKind.MEMBER && !rule.has(CodeSource.HOUSEHOLD) && !rule.has(CodeSource.LOCATION)) {
                errors.add(new CodeSchemeError(kind, "part.required", CodeSource.HOUSEHOLD.code));
            }

            // A household draws from its location, or from its region when there is no location rule.
            if (kind == CodeKind.HOUSEHOLD && !rule.has(has(CodeKind.LOCATION) ? CodeSource.LOCATION : CodeSource.REGION)) {
                CodeSource needed = has(CodeKind.LOCATION) ? CodeSource.LOCATION : CodeSource.REGION;
                errors.add(new CodeSchemeError(kind, "part.required", needed.code));
            }

            // When the household takes its location's id, a member may not draw from the location.
            if (kind == CodeKind.MEMBER && rule.has(CodeSource.LOCATION) && householdTakesLocationId()) {
                errors.add(new CodeSchemeError(kind, "part.not.allowed", CodeSource.LOCATION.code));
            }

            // A location part makes sense only if some level builds location codes.
            if (kind != CodeKind.LOCATION && rule.has(CodeSource.LOCATION) && !has(CodeKind.LOCATION)) {
                errors.add(new CodeSchemeError(kind, "part.not.allowed", CodeSource.LOCATION.code));
            }

            if ((kind == CodeKind.REGION || kind == CodeKind.USER) && rule.parts.size() != 1) {
                errors.add(new CodeSchemeError(kind, "name.only"));
            }

            // A household that takes its location's id consists of the location part alone.
            boolean takesLocationId = kind == CodeKind.HOUSEHOLD && rule.digits == 0;
            // A household with zero digits must be exactly one location part with no prefix. It is
            // taken to be its location, and anything added would make it differ.
            if (takesLocationId && (!rule.prefix.isEmpty() || rule.parts.size() != 1 || !rule.has(CodeSource.LOCATION))) {
                errors.add(new CodeSchemeError(kind, "location.only"));
            }

            // Numbered levels need 1 to 9 digits and a start of 0 or 1. Unnumbered levels, and a
            // household taking its location's id, must have zero digits.
            if (kind.numbered && !takesLocationId) {
                if (rule.digits < MIN_DIGITS || rule.digits > MAX_DIGITS) {
                    errors.add(new CodeSchemeError(kind, "digits.range", MIN_DIGITS, MAX_DIGITS));
                }
                if (rule.start != 0 && rule.start != 1) {
                    errors.add(new CodeSchemeError(kind, "start.range"));
                }
            } else if (rule.digits != 0) {
                errors.add(new CodeSchemeError(kind, "digits.none"));
            }

            if (rule.length != rule.computedLength()) {
                errors.add(new CodeSchemeError(kind, "length.mismatch", rule.length, rule.computedLength()));
            }

            if (rule.computedLength() > MAX_LENGTH) {
                errors.add(new CodeSchemeError(kind, "length.max", MAX_LENGTH));
            }

            if (rule.checkDigit) {
                errors.add(new CodeSchemeError(kind, "check.not.available"));
            }
        }

        // Household and member codes must differ in shape. Checked only once the levels are
        // individually valid.
        if (errors.isEmpty()) {
            if (regex(CodeKind.HOUSEHOLD).equals(regex(CodeKind.MEMBER))) {
                errors.add(new CodeSchemeError(CodeKind.MEMBER, "same.shape", CodeKind.HOUSEHOLD.code));
            }
        }

        return errors;
    }

    /**
     * The regular expression a code of the given level must match. A level that draws from
     * another draws from its expression.
     */
    private String regex(CodeKind kind) {
        CodeRule rule = rules.get(kind);
        // A missing level gives an expression that never matches, so no code is valid for it.
        if (rule == null) return "(?!)";

        StringBuilder expression = new StringBuilder(Pattern.quote(rule.prefix));
        for (CodePart part : rule.parts) {
            CodeKind referenced = referenced(part.source);

            if (part.source == CodeSource.TEXT) {
                expression.append(Pattern.quote(part.text));
            } else if (part.source == CodeSource.ROUND) {
                expression.append("[0-9]{").append(part.length).append("}");
            } else if (referenced != null && rules.containsKey(referenced)) {
                // A part that reads another configured level takes that level's whole expression,
                // prefix and digits included. Without that level, the part is any run of A–Z and
                // 0–9 of the part's length.
                expression.append(regex(referenced));
            } else {
                expression.append("[A-Z0-9]{").append(part.length).append("}");
            }
        }

        if (rule.digits > 0) expression.append("[0-9]{").append(rule.digits).append("}");

        return expression.toString();
    }

    /** Is the code made of the levels this one draws from, and of its own numbers? */
    public boolean isValid(CodeKind kind, String code) {
        if (code == null || code.trim().isEmpty()) return false;

        // Each compiled pattern is cached per kind. Rules never change after construction, so the
        // cache stays correct.
        Pattern pattern = patterns.get(kind);
        if (pattern == null) {
            pattern = Pattern.compile("^" + regex(kind) + "$");
            patterns.put(kind, pattern);
        }

        return pattern.matcher(code).matches();
    }

    /** Is the code a valid code of the level once its own numbers are added? */
    public boolean isBaseValid(CodeKind kind, String code) {
        kind = numberedAs(kind);

        CodeRule rule = rules.get(kind);
        if (rule == null || code == null || rule.digits == 0) return false;

        StringBuilder stripped = new StringBuilder(code);
        // Zeros stand in for the level's own number, so the base is checked against the full
        // pattern.
        for (int i = 0; i < rule.digits; i++) stripped.append('0');

        return isValid(kind, stripped.toString());
    }

    /**
     * The code of the level with its own numbers left out, built from the values its parts
     * draw from. A round part is a number, and is written with the length the rule fixes.
     *
     * @return the base, or null when a part is missing
     */
    public String base(CodeKind kind, CodeValues values) {
        kind = numberedAs(kind);

        CodeRule rule = rules.get(kind);
        if (rule == null) return null;

        StringBuilder base = new StringBuilder(rule.prefix);

        for (CodePart part : rule.parts) {
            if (part.source == CodeSource.TEXT) {
                base.append(part.text);
                continue;
            }

            String value = values == null ? null : values.get(part.source);
            // Any level value that is missing or blank leaves no base at all, rather than a
            // shorter code.
            if (value == null || value.trim().isEmpty()) return null;

            if (part.source == CodeSource.ROUND) {
                // The round is written zero-padded to the part's length, so round 7 in a 3-wide
                // part becomes "007". A round that is not numeric throws NumberFormatException.
                String written = pad(Long.parseLong(value.trim()), part.length);

                // A round number longer than its part cannot be written.
                if (written.length() > part.length) {
                    // A round wider than its part would change the code's length. The exception
                    // reports the highest number a part of that width can hold, for example 999
                    // for a width of 3.
                    throw new CodeRangeExhaustedException(kind, base.toString(), CodeRule.of(kind, "", part.length, 1).maxNumber());
                }

                base.append(written);
            } else {
                base.append(value);
            }
        }

        return base.toString();
    }

    /**
     * The next code of a level: the base followed by the next number of its series.
     *
     * @param existing   the codes already in use; codes of another shape are ignored.
     * @param minBase    a number taken as already used, or -1 for none.
     */
    public String next(CodeKind kind, String base, Collection<String> existing, long minBase) {
        kind = numberedAs(kind);

        CodeRule rule = rules.get(kind);
        if (rule == null || base == null || base.trim().isEmpty()) return null;
        // With zero digits the base is the whole code, and it comes back unchanged.
        if (rule.digits == 0) return base; // a household that takes its location's id is its location

        // The minimum a caller passes and the highest number found for this base both count as
        // used; the next number is one past the greater. With no code found and minBase -1,
        // numbering begins at the rule's start, so a rule of 3 digits starting at 1 under base
        // "ABC" gives "ABC001" first, then "ABC002".
        long highest = Math.max(minBase, highest(kind, base, existing));
        long number = highest < 0 ? rule.start : highest + 1;

        // The highest number a rule can write is checked before padding, so a series never grows
        // past its digit count; with 3 digits, the code after number 999 throws here.
        if (number > rule.maxNumber()) throw new CodeRangeExhaustedException(kind, base, rule.maxNumber());

        return base + pad(number, rule.digits);
    }

    /** The next code of a level for the given base. */
    public String next(CodeKind kind, String base, Collection<String> existing) {
        return next(kind, base, existing, -1);
    }

    /**
     * The next location code for the given base.
     *
     * @param existing the location codes already in use
     */
    public String nextLocation(String areaCode, Collection<String> existing, long minimum, String user) {
        CodeKind kind = locationKind();

        CodeRule rule = rules.get(kind);
        if (rule == null || areaCode == null || areaCode.trim().isEmpty()) return null;

        // Numbered by area, the minimum is not raised to the highest used number; the used
        // numbers are passed on as a set instead.
        long from = locationNumberedByArea() ? minimum : Math.max(minimum, highest(kind, areaCode, existing));
        // The numbers are copied into a set, so a number listed twice counts once.
        long number = new LocationNumbers(from, user).next(rule.start, new HashSet<Long>(numbers(kind, areaCode, existing)));

        if (number > rule.maxNumber()) throw new CodeRangeExhaustedException(kind, areaCode, rule.maxNumber());

        return areaCode + pad(number, rule.digits);
    }

    /**
     * The next household code under a location: the location's own code when the household
     * takes its id, or the next household code otherwise.
     */
    public String nextHousehold(CodeValues values, Collection<String> existing) {
        String location = values == null ? null : values.get(CodeSource.LOCATION);
        if (location == null || location.trim().isEmpty()) return null;

        // Taking the location's id means the location code is returned, whatever households
        // already exist.
        if (householdTakesLocationId()) return location;

        return next(CodeKind.HOUSEHOLD, base(CodeKind.HOUSEHOLD, values), existing);
    }

    /** The highest number already used with an exactly matching shape, or -1. */
    public long highest(CodeKind kind, String base, Collection<String> existing) {
        long highest = -1;
        for (long number : numbers(kind, base, existing)) highest = Math.max(highest, number);

        return highest;
    }

    /** The numbers already used with an exactly matching shape, in any order. */
    public List<Long> numbers(CodeKind kind, String base, Collection<String> existing) {
        kind = numberedAs(kind);

        CodeRule rule = rules.get(kind);

        List<Long> numbers = new ArrayList<Long>();
        if (rule == null || base == null || existing == null) return numbers;

        for (String code : existing) {
            // Only codes exactly one series longer than the base, and starting with it, are
            // counted. With base "ABC" and 3 digits, "ABC012" gives 12; "ABC0123" and "ABD012" are
            // skipped.
            if (code == null || code.length() != base.length() + rule.digits || !code.startsWith(base)) continue;

            String tail = code.substring(base.length());
            // A tail holding anything but digits is ignored rather than read, so a code of another
            // shape never raises the highest number.
            if (tail.matches("[0-9]+")) numbers.add(Long.parseLong(tail));
        }

        return numbers;
    }

    /** The code of a region, built from its name and unique among the existing codes. */
    public String areaCode(String name, Collection<String> existing) {
        CodeRule rule = rules.get(CodeKind.REGION);

        // Assumes a region rule exists and that it has a name part; without them this throws.
        return NameCodes.areaCode(rule.prefix, name, rule.part(CodeSource.NAME).length, existing);
    }

    /** The code of a user, built from the name and unique among the existing codes. */
    public String userCode(String name, String first, String last, Collection<String> existing) {
        CodeRule rule = rules.get(CodeKind.USER);

        return NameCodes.userCode(rule.prefix, name, first, last, rule.part(CodeSource.NAME).length, existing);
    }

    /** The code minus its own numbers. */
    public String baseOf(CodeKind kind, String code) {
        kind = numberedAs(kind);

        CodeRule rule = rules.get(kind);
        // A code no longer than the digit count is returned unchanged.
        if (rule == null || code == null || code.length() <= rule.digits) return code;

        return code.substring(0, code.length() - rule.digits);
    }

    /** The part a level draws from one of the levels it reads, as it stands in the code. */
    public String partOf(CodeKind kind, String code, CodeSource source) {
        CodeRule rule = rules.get(kind);
        int offset = rule == null ? -1 : rule.offsetOf(source);
        if (offset < 0 || code == null) return null;

        int end = offset + rule.part(source).length;
        // The part's offset comes from the rule. A code too short to hold the part gives null.
        return code.length() < end ? null : code.substring(offset, end);
    }

    /**
     * Is the code made of the parts of the levels it reads that are known?
     *
     * <p>Only the known parts are checked; false when none is known.</p>
     */
    public boolean isUnder(CodeKind kind, String code, CodeValues values) {
        kind = numberedAs(kind);

        CodeRule rule = rules.get(kind);
        if (rule == null || code == null || values == null) return false;

        boolean checked = false;
        for (CodePart part : rule.parts) {
            String value = part.source == CodeSource.TEXT ? null : values.get(part.source);
            // Text parts and unknown values are skipped. If every value is skipped, the result is
            // false.
            if (value == null || value.trim().isEmpty()) continue;

            // A round number is compared padded to the part's length.
            if (part.source == CodeSource.ROUND) value = pad(Long.parseLong(value.trim()), part.length);

            if (!value.equals(partOf(kind, code, part.source))) return false;

            checked = true;
        }

        return checked;
    }

    // ── Suggestions ───────────────────────────────────────────────────────────

    /** An example of a code built with this rule. */
    public String sample(CodeKind kind) {
        // The sample uses number 1 for every level, with round 0.
        return sample(kind, 1, 1, 1, 0);
    }

    /**
     * An example of a code built with this rule.
     *
     * @param householdNumber the number a location or household code carries, from 1
     * @param memberNumber the number a member code carries, from 1
     * @param number the number a pregnancy code carries, from 1
     * @param round the round written into a visit code
     */
    public String sample(CodeKind kind, int householdNumber, int memberNumber, int number, int round) {
        CodeRule rule = rules.get(kind);
        if (rule == null) return "";

        StringBuilder sample = new StringBuilder(rule.prefix);

        for (CodePart part : rule.parts) {
            CodeKind referenced = referenced(part.source);

            if (part.source == CodeSource.TEXT) {
                sample.append(part.text);
            } else if (part.source == CodeSource.ROUND) {
                sample.append(pad(round, part.length));
            } else if (part.source == CodeSource.NAME) {
                String name = kind == CodeKind.USER ? "PF1234" : "TXUABC";
                sample.append(name.substring(0, Math.min(part.length, MAX_NAME_LENGTH)));
            } else if (referenced != null && rules.containsKey(referenced)) {
                sample.append(sample(referenced, householdNumber, memberNumber, number, round));
            }
        }

        if (rule.digits > 0) {
            int each;
            switch (kind) {
                case LOCATION:
                case HOUSEHOLD:
                    each = householdNumber;
                    break;
                case MEMBER:
                    each = memberNumber;
                    break;
                case PREGNANCY:
                    each = number;
                    break;
                default:
                    each = 1;
                    break;
            }

            // The shown number counts from the rule's start. For example, with start 0, the first
            // household is written as 000.
            sample.append(pad(rule.start + each - 1, rule.digits));
        }

        return sample.toString();
    }

    public List<CodeRule> rules() {
        return DesugarCollections.unmodifiableList(new ArrayList<CodeRule>(rules.values()));
    }

    private static String pad(long number, int digits) {
        StringBuilder padded = new StringBuilder(String.valueOf(number));
        while (padded.length() < digits) padded.insert(0, '0');

        return padded.toString();
    }
}
