package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.server.settings.generator.CodeGeneratorService;

/**
 * The rules for accepting a typed location number.
 *
 * Pure and stateless.
 */
public final class TypedLocationNumber {

    /**
     * The outcome of checking a typed location number.
     */
    public enum Verdict {
        ACCEPTED,
        NOT_THE_GENERATED_ONE,
        NOT_A_LOCATION_ID,
        NOT_UNDER_THE_AREA,
        TAKEN
    }

    private TypedLocationNumber() {
    }

    /** Whether the feature is switched on by the boolean resource. */
    public static boolean isEnabled(Context context) {
        return context != null
                && context.getResources().getBoolean(R.bool.feature_typed_location_number_enabled);
    }

    /**
     * With acceptAnyLocationNumber false, only the generated code is accepted and the generator is
     * not consulted.
     */
    public static Verdict check(boolean acceptAnyLocationNumber,
                                CodeGeneratorService generator,
                                Region parent,
                                String typed,
                                String generated) {

        if (!acceptAnyLocationNumber) {
            // A null generated code rejects every typed value, including null.
            if (generated != null && generated.equals(typed)) {
                return Verdict.ACCEPTED;
            }
            return Verdict.NOT_THE_GENERATED_ONE;
        }
        // The checks run in order: format, then area, then whether the code is taken; the first
        // failure is returned.
        if (!generator.isLocationCodeValid(typed)) {
            return Verdict.NOT_A_LOCATION_ID;
        }
        if (!generator.isLocationCodeOf(typed, parent)) {
            return Verdict.NOT_UNDER_THE_AREA;
        }
        if (generator.isLocationCodeTaken(typed, parent)) {
            return Verdict.TAKEN;
        }
        return Verdict.ACCEPTED;
    }

    /**
     * The {@code locationName} to persist: {@code typedName} when the typed code equals
     * the generated one and a name is given, otherwise the typed code itself.
     */
    public static String nameFor(String typed, String generated, String typedName) {
        // A typed name is used only when the typed code matches the generated one; any other typed
        // code becomes its own name.
        if (generated != null && generated.equals(typed) && typedName != null) {
            return typedName;
        }
        return typed;
    }

}
