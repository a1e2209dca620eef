/*
 * Turns eligibility verdicts, rules and states into display text, looking up Android string
 * resources by name at run time. When a resource is absent it falls back to a plain code, name or
 * unit text. Each reason message is filled according to what the verdict carries: the joined list
 * of admitted groups when there are rules, otherwise an age bound with its unit, otherwise
 * nothing. Group phrases are built per rule from a sex label and optional minimum and maximum
 * bounds, and are joined with semicolons.
 */
package org.zendazo.hds.explorer.forms;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.eligibility.AgeBound;
import org.zendazo.hds.explorer.eligibility.Eligibility;
import org.zendazo.hds.explorer.eligibility.EligibilityRule;
import org.zendazo.hds.explorer.eligibility.FormState;
import org.zendazo.hds.explorer.eligibility.Reason;

/**
 * Turns an {@link Eligibility} verdict into display text.
 *
 * <p>Strings are resolved by resource name. A reason with no string resolves to its own code
 * and a state to its own name.
 */
public final class EligibilityMessages {

    private EligibilityMessages() {
    }

    /** The string resource name a reason resolves to. */
    public static String reasonKey(Reason reason) {
        // Android resource names cannot contain dots, so a key such as "a.b" is looked up as
        // "a_b".
        return reason.messageKey().replace('.', '_');
    }

    public static String stateKey(FormState state) {
        // Locale.ROOT keeps the lowercasing the same whatever the device language; AVAILABLE
        // becomes eligibility_state_available.
        return "eligibility_state_" + state.name().toLowerCase(Locale.ROOT);
    }

    public static String unitKey(AgeBound bound) {
        return "eligibility_unit_" + bound.unit;
    }

    public static String reason(Context context, Eligibility eligibility) {
        String key = reasonKey(eligibility.reason);
        // getIdentifier returns 0 when no string has that name, and the raw reason code is shown
        // instead.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id == 0) return eligibility.reason.code;

        // Rules take precedence over a bound: with any rule present, the string gets one argument,
        // the joined groups, and the verdict's bound is not used.
        if (!eligibility.rules.isEmpty()) {
            return context.getString(id, groups(context, eligibility.rules));
        }

        if (eligibility.bound == null) return context.getString(id);

        // The bound is passed through AgeBound.of with the verdict's unit, and the string gets two
        // arguments: the value and the unit's own string, or the raw unit text when that string is
        // missing.
        AgeBound bound = AgeBound.of(eligibility.bound, eligibility.boundUnit);
        int unit = context.getResources().getIdentifier(unitKey(bound), "string", context.getPackageName());
        return context.getString(id, bound.value, unit == 0 ? bound.unit : context.getString(unit));
    }

    /** The groups a form admits, one phrase each, separated by semicolons. */
    public static String groups(Context context, List<EligibilityRule> rules) {
        StringBuilder out = new StringBuilder();

        for (EligibilityRule rule : rules) {
            // The separator goes before every rule except the first.
            if (out.length() > 0) out.append("; ");

            // The sex label comes from a resource keyed by the lower-cased gender, falling back to
            // the gender text itself.
            String sex = string(context, "eligibility_group_sex_" + rule.gender.toLowerCase(Locale.ROOT), rule.gender);
            String min = rule.min == null ? null : bound(context, rule.min, rule.unit);
            String max = rule.max == null ? null : bound(context, rule.max, rule.unit);

            // Each rule picks one of four phrasings. A rule with a minimum of 15 and a maximum of
            // 49 uses the "between" string, with the sex label and the two bounds formatted as "15
            // <unit>" and "49 <unit>".
            if (min != null && max != null) {
                out.append(context.getString(R.string.eligibility_group_between, sex, min, max));
            } else if (min != null) {
                out.append(context.getString(R.string.eligibility_group_from, sex, min));
            } else if (max != null) {
                out.append(context.getString(R.string.eligibility_group_up_to, sex, max));
            } else {
                out.append(context.getString(R.string.eligibility_group_any_age, sex));
            }
        }

        return out.toString();
    }

    private static String bound(Context context, int value, String unit) {
        AgeBound bound = AgeBound.of(value, unit);
        // The value and the unit text are joined with a single space.
        return bound.value + " " + string(context, unitKey(bound), bound.unit);
    }

    private static String string(Context context, String key, String fallback) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? fallback : context.getString(id);
    }

    public static String state(Context context, FormState state) {
        int id = context.getResources().getIdentifier(stateKey(state), "string", context.getPackageName());
        // The enum name is shown when no string exists for the state.
        return id == 0 ? state.name() : context.getString(id);
    }
}
