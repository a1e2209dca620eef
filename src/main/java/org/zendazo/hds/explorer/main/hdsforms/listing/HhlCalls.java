package org.zendazo.hds.explorer.main.hdsforms.listing;

import java.util.Date;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.GeneralUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.model.enums.Gender;

/** Resolves mapping calls used by household-listing forms into quoted values. */
public final class HhlCalls {

    /**
     * Matching is by prefix of the call text, so any arguments written inside rawJs are ignored
     * and values come only from args.
     */
    private HhlCalls() {
    }

    /** Returns the quoted value for a known mapping call, or null when the call is not handled here. */
    public static String resolve(String rawJs, String[] args) {
        if (rawJs == null) return null;
        if (rawJs.startsWith("toHeadRelationshipType")) {
            return HhlMappers.headRelationshipTypeExpression(arg(args, 0));
        }
        if (rawJs.startsWith("toGender")) {
            var gender = HhlMappers.toGender(arg(args, 0));
            var code = gender != null ? gender.code : null;
            return HhlMappers.quoted(code);
        }
        if (rawJs.startsWith("toReligionType")) {
            return HhlMappers.quoted(HhlMappers.toReligionType(arg(args, 0)));
        }
        if (rawJs.startsWith("toEducationType")) {
            return HhlMappers.quoted(HhlMappers.toEducationType(arg(args, 0)));
        }
        if (rawJs.startsWith("toMaritalStatus")) {
            // toMaritalStatus never returns null. A blank or unreadable birth date gives age -1,
            // which is below the minimum and so maps to SINGLE.
            var status = HhlMappers.toMaritalStatus(arg(args, 0), ageOf(arg(args, 1)));
            return HhlMappers.quoted(status.code);
        }
        if (rawJs.startsWith("ageInYears")) {
            int age = ageOf(arg(args, 0));
            // A readable age is returned unquoted as a number. A missing one becomes the empty
            // literal '' instead of -1.
            return age < 0 ? "''" : String.valueOf(age);
        }
        return null;
    }

    /** Age in years from a YMD date string, or -1 when the date is blank or unreadable. */
    public static int ageOf(String dobYmd) {
        var dob = StringUtil.isBlank(dobYmd) ? null : DateUtil.toDateYMD(dobYmd);
        if (dob == null) return -1;
        return GeneralUtil.getAge(dob);
    }

    private static String arg(String[] args, int idx) {
        // A null array or a missing position reads as null, and every mapper treats null as no
        // answer.
        return args != null && args.length > idx ? args[idx] : null;
    }
}
