/*
 * Renumbers a member whose code the server reports as already taken, and works out which unsent
 * records an upload must wait for. resolve checks that the reported record registered the member,
 * picks a free code with nextFree and builds an old-to-new code map. That map covers the member
 * code and any pregnancy codes built from it. One transaction rewrites code columns, visit lists,
 * saved states, drafts, upload records and questionnaires, and stores a MemberIdChange holding the
 * map and the form files to fix. Those files are rewritten after the transaction by finishFiles,
 * which retries on later calls while filesPending stays true. unregistered, unsentParents and
 * waiting compute, for an upload queue, the unsent parent or member registration a record depends
 * on.
 */
package org.zendazo.hds.explorer.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.Property;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zendazo.hds.explorer.idgen.CodeKind;
import org.zendazo.hds.explorer.idgen.CodeRangeExhaustedException;
import org.zendazo.hds.explorer.idgen.CodeScheme;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.CoreFormDraft;
import org.zendazo.hds.explorer.model.CoreFormDraft_;
import org.zendazo.hds.explorer.model.Death_;
import org.zendazo.hds.explorer.model.HeadRelationship_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdProxyHead_;
import org.zendazo.hds.explorer.model.HouseholdRelocation_;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.IncompleteVisit_;
import org.zendazo.hds.explorer.model.Inmigration_;
import org.zendazo.hds.explorer.model.MaritalRelationship_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberCorrection_;
import org.zendazo.hds.explorer.model.MemberEnumerationDraft;
import org.zendazo.hds.explorer.model.MemberIdChange;
import org.zendazo.hds.explorer.model.MemberIdChange_;
import org.zendazo.hds.explorer.model.MemberUpdate_;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.Outmigration_;
import org.zendazo.hds.explorer.model.PregnancyChild;
import org.zendazo.hds.explorer.model.PregnancyChild_;
import org.zendazo.hds.explorer.model.PregnancyOutcome;
import org.zendazo.hds.explorer.model.PregnancyOutcome_;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyRegistration_;
import org.zendazo.hds.explorer.model.PregnancyVisitChild_;
import org.zendazo.hds.explorer.model.PregnancyVisit_;
import org.zendazo.hds.explorer.model.RegionHeadRelationship_;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.CoreFormRecordType;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState_;
import org.zendazo.hds.explorer.server.settings.generator.CodeGeneratorService;

/**
 * Resolves an ID clash reported by the server while uploading a captured form.
 *
 * <p>The clashing member is renumbered to a free code on this device, and
 * every column, saved state and form file naming the old code is rewritten
 * to the new one. Records the server already accepted under the old code
 * are not changed but named in the resulting {@link MemberIdChange}.
 */
public final class MemberIdClash {

    public static final String CLASS_ID_CLASH = "ID_CLASH";

    /** Forms that create a member. */
    private static final List<CoreFormEntity> REGISTRATIONS = Arrays.asList(
        CoreFormEntity.MEMBER_ENU,
        CoreFormEntity.EXTERNAL_INMIGRATION,
        CoreFormEntity.PREGNANCY_OUTCOME
    );

    /**
     * Where a code is found: not preceded or followed by a character that
     * could continue a code, and not in a visit code element.
     */
    private static final String BEFORE = "(?<![A-Za-z0-9_/.\\-])"
            + "(?<!<visitCode>)(?<!<subject_visit_code>)"
            + "(?<!<rawVisit><code>)"
            + "(?<!\"visitCode\":\")";
    /**
     * Together with BEFORE, a match must not be followed by a letter, digit, underscore, dot or
     * hyphen. For instance ABC001 matches in <code>ABC001</code> but not inside ABC0011 or
     * ABC001.xml. A following slash is not excluded here, although BEFORE excludes a preceding
     * one.
     */
    private static final String AFTER = "(?![A-Za-z0-9_.\\-])";

    /**
     * Only static members are used, so no instance is ever made.
     */
    private MemberIdClash() {}

    /**
     * Builds one regex that matches any key of the map as a whole code. Each key is quoted so
     * characters such as dots or hyphens in a code match literally. The pattern is compiled anew
     * on every call to replace and names.
     */
    static Pattern patternOf(@NonNull Map<String, String> replacements) {
        List<String> codes = new ArrayList<>(replacements.keySet());
        // longest first, so a code is not matched by a shorter one it starts with
        Collections.sort(codes, (a, b) -> b.length() - a.length());
        StringBuilder alternation = new StringBuilder();
        for (String code : codes) {
            // The first code gets no leading bar, so the alternation never holds an empty branch.
            alternation.append(alternation.length() == 0 ? "" : "|").append(Pattern.quote(code));
        }
        // The lookarounds are zero-width, so the match and group 1 are exactly the code found,
        // which replace uses to look up its new value.
        return Pattern.compile(BEFORE + "(" + alternation + ")" + AFTER);
    }

    /** {@code text} with every old code in it replaced by its new one. */
    @Nullable
    static String replace(@Nullable String text, @NonNull Map<String, String> replacements) {
        // An empty map would give an empty alternation, matching the empty string everywhere, and
        // get("") would then yield null. The guard returns the text as it was for null, empty text
        // or no replacements.
        if (text != null && !text.isEmpty() && !replacements.isEmpty()) {
            Matcher match = patternOf(replacements).matcher(text);
            StringBuffer out = new StringBuffer();
            while (match.find()) {
                // group(1) is always one of the map's keys because the alternation lists exactly
                // those keys. quoteReplacement keeps any $ or backslash in a new code literal.
                // Example: "<mother>ABC001</mother>" with ABC001=ABC004 becomes
                // "<mother>ABC004</mother>".
                match.appendReplacement(out, Matcher.quoteReplacement(
                        replacements.get(match.group(1))));
            }
            // Copies the rest after the last match; with no match the whole text is copied. The
            // result then equals the input, which rewrite and rewriteSavedStates test with equals.
            match.appendTail(out);
            text = out.toString();
        }
        return text;
    }

    /** Whether {@code text} contains any of the old codes. */
    static boolean names(@Nullable String text, @NonNull Map<String, String> replacements) {
        // Same guards as replace, so null, empty text or an empty map give false; one find is
        // enough to answer.
        return text != null && !text.isEmpty()
                && !replacements.isEmpty()
                && patternOf(replacements).matcher(text).find();
    }

    /**
     * Maps the code to itself; only the keys matter, since the map is used just as a one-code
     * probe for names.
     */
    private static Map<String, String> one(String oldCode) {
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put(oldCode, oldCode);
        return replacements;
    }

    /**
     * Serialises the map as one "old=new" line per entry in insertion order, for
     * MemberIdChange.replacements; fromLines parses it back.
     */
    private static String toLines(Map<String, String> replacements) {
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            lines.append(lines.length() == 0 ? "" : "\n")
                 .append(entry.getKey()).append('=').append(entry.getValue());
        }
        return lines.toString();
    }

    private static Map<String, String> fromLines(@Nullable String lines) {
        Map<String, String> replacements = new LinkedHashMap<>();
        if (lines != null) {
            for (String line : lines.split("\n")) {
                int at = line.indexOf('=');
                // The line is split at the first '=', so "ABC001=ABC004" gives at=6, key ABC001
                // and value ABC004. Lines without '=', with an empty key or with an empty value
                // are dropped.
                if (at > 0 && at < line.length() - 1) {
                    replacements.put(line.substring(0, at), line.substring(at + 1));
                }
            }
        }
        return replacements;
    }

    /**
     * Returns the whole file as UTF-8 text, or null for a null or empty path, a path that is not a
     * regular file, or a read error. Callers pass that null on to names, which treats it as naming
     * nothing.
     */
    private static String read(@Nullable String filepath) {
        if (filepath == null || filepath.isEmpty()) return null;
        File file = new File(filepath);

        if (!file.isFile()) return null;

        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, and at least one byte otherwise for this
            // non-empty buffer, so the loop stops only at the end.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Newline-separated list stored in MemberIdChange.files; finishFiles and unfinishedFiles split
     * it on newlines and skip empty entries.
     */
    private static String join(Iterable<String> filepaths) {
        StringBuilder joined = new StringBuilder();
        for (String filepath : filepaths) {
            joined.append(joined.length() == 0 ? "" : "\n").append(filepath);
        }
        return joined.toString();
    }

    /**
     * Rewrites the file with the replacements through a temporary
     * {@code .renumbering} file.
     *
     * @return true when nothing is left to do for this file.
     */
    private static boolean rewrite(String filepath, Map<String, String> replacements) {
        // An unreadable path counts as done only if the file no longer exists. A file that exists
        // but cannot be read keeps the change pending for a later finishFiles.
        String xml = read(filepath);
        if (xml == null) {
            return !new File(filepath).exists();
        }
        String changed = replace(xml, replacements);
        // No old code found means the file is already right. This also makes a retry harmless for
        // a file rewritten by an earlier, partly failed run.
        if (changed.equals(xml)) {
            return true;
        }

        File file = new File(filepath);
        // The new text goes to a sibling file first and replaces the original only by the rename.
        // A failed write leaves the original untouched and deletes the partial temporary file.
        File pending = new File(filepath + ".renumbering");
        try (java.io.OutputStream out = new java.io.FileOutputStream(pending)) {
            out.write(changed.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            pending.delete();
            return false;
        }
        // A false rename result keeps the whole change pending, so the file is tried again on the
        // next finishFiles.
        return pending.renameTo(file);
    }

    /**
     * Rewrites the files of every change whose files are still pending.
     *
     * @return the number of changes with files still pending.
     */
    public static int finishFiles(@NonNull BoxStore boxStore) {
        // Only changes still flagged filesPending are visited. Their replacement map is rebuilt
        // from the stored lines, so this works across restarts without the state of resolve.
        Box<MemberIdChange> box = boxStore.boxFor(MemberIdChange.class);
        int pending = 0;

        for (MemberIdChange change : box.query(MemberIdChange_.filesPending.equal(true)).build().find()) {
            Map<String, String> replacements = fromLines(change.replacements);
            boolean done = true;

            if (change.files != null) {
                for (String filepath : change.files.split("\n")) {
                    if (!filepath.isEmpty()) {
                        // rewrite is called before the && so every file is still attempted after
                        // an earlier one failed. Writing done && rewrite(...) would skip the rest.
                        done = rewrite(filepath, replacements) && done;
                    }
                }
            }

            // The flag is cleared and saved only when every listed file succeeded; otherwise the
            // change is counted and retried on the next call.
            if (done) {
                change.filesPending = false;
                box.put(change);
            } else {
                pending++;
            }
        }

        return pending;
    }

    /** The files of changes whose rewrite is still pending. */
    @NonNull
    public static Set<String> unfinishedFiles(@NonNull BoxStore boxStore) {
        // Union of the file paths of all still-pending changes; a path listed by several changes
        // appears once.
        Set<String> files = new HashSet<>();
        for (MemberIdChange change : boxStore.boxFor(MemberIdChange.class)
                .query(MemberIdChange_.filesPending.equal(true)).build().find()) {
            if (change.files == null) continue;
            for (String filepath : change.files.split("\n")) {
                if (!filepath.isEmpty()) files.add(filepath);
            }
        }
        return files;
    }

    /**
     * True when the record's form file or extension file is among the pending files; an empty set
     * answers false without looking further.
     */
    public static boolean isUnfinished(@Nullable CoreCollectedData record, @NonNull Set<String> files) {
        return record != null
                && !files.isEmpty()
                && (files.contains(record.formFilename) || files.contains(record.extensionCollectedFilepath));
    }

    /**
     * Result of resolve. blocked is set only for BLOCKED. change holds the new or earlier
     * MemberIdChange when one applies. owedAgain is filled only for CHANGED.
     */
    public static final class Outcome {
        public final Result result;
        public final Blocked blocked;
        public final UploadResponse.IdClash clash;
        public final MemberIdChange change;

        /** Ids of the records reset to be uploaded again. */
        public final List<Long> owedAgain = new ArrayList<>();

        private Outcome(Result result, Blocked blocked, UploadResponse.IdClash clash,
                        MemberIdChange change) {
            this.result = result;
            this.blocked = blocked;
            this.clash = clash;
            this.change = change;
        }
    }

    /**
     * ALREADY_CHANGED is also returned when there is nothing to do: missing inputs, or a record
     * that no longer names the clashing code.
     */
    public enum Result { CHANGED, ALREADY_CHANGED, BLOCKED }

    /** Why the code could not be changed. */
    public enum Blocked {
        /**
         * The record's form is none of the member-creating forms in REGISTRATIONS.
         */
        NOT_A_REGISTRATION,
        /**
         * No local member has exactly the clashing code.
         */
        NO_MEMBER,
        /**
         * The member exists but was not created by this record, as judged by registers.
         */
        NOT_REGISTERED_BY_RECORD,
        /**
         * nextFree found no usable prefix or no free code.
         */
        NO_NUMBER_LEFT,
        /**
         * The rewrite transaction threw, so none of its changes were kept.
         */
        FAILED
    }

    /**
     * Returns the newest change, by highest id, that gave out this exact new code, or null when
     * there is none or the code is null or empty.
     */
    @Nullable
    public static MemberIdChange changeOf(@NonNull BoxStore boxStore, @Nullable String newCode) {
        if (newCode == null || newCode.isEmpty()) return null;
        List<MemberIdChange> changes = boxStore.boxFor(MemberIdChange.class)
                .query(MemberIdChange_.newCode.equal(newCode, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .orderDesc(MemberIdChange_.id)
                .build().find();
        return changes.isEmpty() ? null : changes.get(0);
    }

    /** Whether {@code record} is the form that registered {@code member}. */
    private static boolean registers(@NonNull BoxStore boxStore, @NonNull CoreCollectedData record,
                                     @NonNull Member member) {
        // Without a collectedId the record cannot be matched to any member, so it never counts as
        // the registration.
        if (record.collectedId == null || record.collectedId.isEmpty()) {
            return false;
        }

        // For member enumeration and external in-migration forms, the record and the member share
        // the same collectedId.
        if (record.formEntity != CoreFormEntity.PREGNANCY_OUTCOME) {
            return record.collectedId.equals(member.collectedId);
        }

        // for an outcome, the member is one of the children of the outcome it collected
        for (PregnancyChild child : boxStore.boxFor(PregnancyChild.class)
                .query(PregnancyChild_.childCode.equal(member.code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find()) {
            // Goes from child code to outcome code to the outcome's collectedId. A child without
            // an outcome code is queried with "", which fails to match any outcome that has a
            // code.
            for (PregnancyOutcome outcome : boxStore.boxFor(PregnancyOutcome.class)
                    .query(PregnancyOutcome_.code.equal(child.outcomeCode == null ? "" : child.outcomeCode,
                            QueryBuilder.StringOrder.CASE_SENSITIVE))
                    .build().find()) {
                if (record.collectedId.equals(outcome.collectedId)) return true;
            }
        }

        return false;
    }

    /** Whether the record's codes or its form file name any of the old codes. */
    private static boolean recordNames(CoreCollectedData record, Map<String, String> replacements) {
        // Looks at the record's code fields and its form file, but not its extension file. resolve
        // uses it to see whether the record still carries the clashing code.
        return names(record.formEntityCode, replacements)
                || names(record.formEntityCodes, replacements)
                || names(read(record.formFilename), replacements);
    }

    @Nullable
    private static String nextFree(BoxStore boxStore, CodeScheme scheme, Member member,
                                   UploadResponse.IdClash clash) {
        // The prefix is the member's stored prefixCode, or else the base the code scheme derives
        // from the code. No prefix, or one equal to the whole code, leaves no number part to
        // change, so null is returned.
        String subLocationPrefix = member.prefixCode;
        if (subLocationPrefix == null || subLocationPrefix.isEmpty()) {
            subLocationPrefix = scheme.baseOf(CodeKind.MEMBER, member.code);
        }
        if (subLocationPrefix == null || subLocationPrefix.isEmpty() || subLocationPrefix.equals(member.code)) {
            return null;
        }

        // codes of the same length under the same prefix are taken
        List<String> taken = new ArrayList<>();
        // Only local codes under the same prefix and of the same length as the clashing code are
        // collected, since only those can collide with a new code of that form.
        for (Member existing : boxStore.boxFor(Member.class)
                .query(Member_.code.startsWith(subLocationPrefix, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find()) {
            if (existing.code != null && existing.code.length() == member.code.length()) {
                taken.add(existing.code);
            }
        }
        // the clashing code is taken on the server
        taken.add(clash.code);

        String fresh;
        try {
            // scheme.next is asked for a code under the prefix that is not in the taken list;
            // running out of codes in the range gives null.
            fresh = scheme.next(CodeKind.MEMBER, subLocationPrefix, taken);
        } catch (CodeRangeExhaustedException e) {
            return null;
        }
        if (fresh == null || fresh.isEmpty()) {
            return null;
        }

        // the server's suggestion is used only if it has the same form and
        // lies beyond the locally computed code
        String suggested = clash.suggested == null ? "" : clash.suggested.trim();
        // The server's suggestion wins only when it is the same length, under the same prefix, all
        // digits after it, free locally and later than the local pick. Equal length and prefix
        // make compareTo follow numeric order: with prefix ABC and fresh ABC004, ABC010 is used,
        // but ABC002 or ABD010 are not.
        if (suggested.length() == fresh.length()
                && suggested.startsWith(subLocationPrefix)
                && suggested.substring(subLocationPrefix.length()).matches("[0-9]+")
                && !taken.contains(suggested)
                && suggested.compareTo(fresh) > 0) {
            return suggested;
        }

        return fresh;
    }

    /** Renumbers the member which clashed. */
    public static Outcome resolve(@NonNull BoxStore boxStore, @Nullable CoreCollectedData record,
                                  @Nullable UploadResponse.IdClash clash) {
        // Without a record or a clash code there is nothing to renumber, and this is reported as
        // already changed.
        if (record == null || clash == null || clash.code == null || clash.code.isEmpty()) {
            return new Outcome(Result.ALREADY_CHANGED, null, clash, null);
        }

        // Finishes file rewrites left over from earlier changes before this run reads form files
        // for old codes.
        finishFiles(boxStore);

        // this record's code was already changed before
        for (MemberIdChange done : boxStore.boxFor(MemberIdChange.class)
                .query(MemberIdChange_.collectedId.equal(record.collectedId == null ? "" : record.collectedId,
                        QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build()
                .find()) {
            // A change already made for this record from this old code is returned as is, so a
            // repeated clash report does not renumber the member twice.
            if (clash.code.equals(done.oldCode)) {
                return new Outcome(Result.ALREADY_CHANGED, null, clash, done);
            }
        }

        // the record no longer names the clashing code
        if (!recordNames(record, one(clash.code))) {
            return new Outcome(Result.ALREADY_CHANGED, null, clash, null);
        }

        // Only a form that creates a member may renumber it; later forms naming the code cannot.
        if (!REGISTRATIONS.contains(record.formEntity)) {
            return new Outcome(Result.BLOCKED, Blocked.NOT_A_REGISTRATION, clash, null);
        }

        Member member = boxStore.boxFor(Member.class)
                .query(Member_.code.equal(clash.code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build()
                .findFirst();
        if (member == null) {
            return new Outcome(Result.BLOCKED, Blocked.NO_MEMBER, clash, null);
        }

        if (!registers(boxStore, record, member)) {
            return new Outcome(Result.BLOCKED, Blocked.NOT_REGISTERED_BY_RECORD, clash, null);
        }

        // The scheme comes from the code generator settings stored in the same box store.
        String newCode = nextFree(boxStore, new CodeGeneratorService(boxStore).getScheme(), member, clash);
        if (newCode == null) {
            return new Outcome(Result.BLOCKED, Blocked.NO_NUMBER_LEFT, clash, null);
        }

        // Insertion order keeps the member code first; the same order is stored in the change and
        // used by rewriteColumn.
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put(clash.code, newCode);

        // pregnancy codes built from the mother's code follow it
        for (PregnancyRegistration episode : boxStore.boxFor(PregnancyRegistration.class)
                .query(PregnancyRegistration_.motherCode.equal(clash.code,
                        QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build()
                .find()) {
            if (episode.code != null && episode.code.startsWith(clash.code)
                    && episode.code.length() > clash.code.length()) {
                // Pregnancy codes that start with the mother's code keep their suffix: for
                // instance ABC001-01 becomes ABC004-01 when ABC001 becomes ABC004. Codes merely
                // equal to the mother's code are skipped by the length test.
                replacements.put(episode.code, newCode + episode.code.substring(clash.code.length()));
            }
        }

        // collected records naming an old code, and their files to rewrite
        Set<Long> toUpload = new HashSet<>();
        Set<Long> toPublish = new HashSet<>();
        Set<String> fileOf = new LinkedHashSet<>();
        // Every collected record is scanned, and its form and extension files are read to look for
        // any old code, not only the clashing one.
        for (CoreCollectedData other : boxStore.boxFor(CoreCollectedData.class).getAll()) {
            boolean inform = names(read(other.formFilename), replacements);
            boolean inExtension = names(read(other.extensionCollectedFilepath), replacements);
            boolean inFields = names(other.formEntityCode, replacements)
                    || names(other.formEntityCodes, replacements);

            if (!inform && !inExtension && !inFields) {
                continue;
            }

            // Added before the accepted check so rewriteUploadRecords can list accepted records in
            // acceptedUnderOldCode even though they are not changed.
            toUpload.add(other.id);

            // files of records accepted by the server are left as they are
            if (isLeft(other)) {
                continue;
            }

            // Only the files found to name an old code are queued; a record can add its form file,
            // its extension file or both.
            if (inform) fileOf.add(other.formFilename);
            if (inExtension) fileOf.add(other.extensionCollectedFilepath);
        }

        // questionnaires naming an old code; files of synced ones are left as they are
        for (AddOnCollectedData other : boxStore.boxFor(AddOnCollectedData.class)
                .query(AddOnCollectedData_.memberCode.notNull()).build().find()) {
            // Only questionnaires with a member code are loaded. A synced one is still collected
            // so it gets named, but its file is left alone.
            boolean inform = names(read(other.formFilename), replacements);
            if (!inform && !names(other.memberCode, replacements)) {
                continue;
            }
            toPublish.add(other.id);
            boolean accepted = other.isSynced();
            if (inform && !accepted) {
                fileOf.add(other.formFilename);
            }
        }

        // draft files naming an old code
        for (CoreFormDraft draft : boxStore.boxFor(CoreFormDraft.class).getAll()) {
            // Draft files are queued here; the drafts' stored state column is rewritten separately
            // inside the transaction.
            if (names(read(draft.formFilename), replacements)) {
                fileOf.add(draft.formFilename);
            }
        }
        for (MemberEnumerationDraft draft : boxStore.boxFor(MemberEnumerationDraft.class).getAll()) {
            if (names(read(draft.formFilename), replacements)) {
                fileOf.add(draft.formFilename);
            }
        }

        // The change record is filled before the transaction; acceptedUnderOldCode and its id are
        // only set when it is put inside it.
        MemberIdChange changed = new MemberIdChange();
        changed.oldCode = clash.code;
        changed.newCode = newCode;
        changed.memberName = member.name;
        changed.takenBy = clash.takenBy;
        changed.collectedId = record.collectedId;
        changed.changedDate = new Date();
        changed.replacements = toLines(replacements);
        changed.files = join(fileOf);
        // With no files to rewrite the change is complete at once, and finishFiles never visits
        // it.
        changed.filesPending = !fileOf.isEmpty();

        // ids of the records reset to be uploaded again
        List<Long> owed = new ArrayList<>();

        try {
            // All database rewrites share one transaction, so a thrown RuntimeException, such as
            // the IllegalStateException from rewriteColumn, discards them all, including the
            // change record.
            boxStore.runInTx(() -> {
                for (Property<?> column : CODE_COLUMNS) {
                    rewriteColumn(boxStore, column, replacements);
                }

                rewriteVisitLists(boxStore, member, replacements);
                rewriteSavedStates(boxStore, replacements);
                rewriteDraftStates(boxStore, replacements);
                List<String> toName = new ArrayList<>();
                // Both rewriters add to toName, so acceptedUnderOldCode lists accepted upload
                // records first, then synced questionnaires.
                rewriteUploadRecords(boxStore, record, toUpload, replacements, toName, owed);
                rewriteQuestionnaires(boxStore, toPublish, replacements, toName);

                changed.acceptedUnderOldCode = toName.isEmpty() ? null : join(toName);
                boxStore.boxFor(MemberIdChange.class).put(changed);
            });
        } catch (RuntimeException e) {
            boxStore.runInTx(() -> {});
            return new Outcome(Result.BLOCKED, Blocked.FAILED, clash, null);
        }

        // files are rewritten outside the transaction
        finishFiles(boxStore);

        // The change is read back by the id the put assigned inside the transaction, so the
        // outcome holds the stored copy, including any filesPending cleared by the finishFiles
        // just before.
        Outcome outcome = new Outcome(Result.CHANGED, null, clash,
                boxStore.boxFor(MemberIdChange.class).get(changed.id));
        outcome.owedAgain.addAll(owed);
        return outcome;
    }

    /** Accepted by the server and not a visit. */
    private static boolean isLeft(CoreCollectedData record) {
        // An accepted visit is not left: rewriteUploadRecords still rewrites its code list and
        // resets it for another upload.
        return CoreUploadStatus.isAccepted(record) && record.formEntity != CoreFormEntity.VISIT;
    }

    /**
     * Columns holding member codes, rewritten through the public fields they
     * are named after.
     */
    static final List<Property<?>> CODE_COLUMNS = Arrays.asList(
            Member_.code, Member_.motherCode, Member_.fatherCode, Member_.spouseCode,
            Household_.headCode, Household_.proxyHeadCode,
            Region_.headCode,
            RegionHeadRelationship_.headCode,
            HouseholdProxyHead_.proxyHeadCode,
            HouseholdRelocation_.headCode,
            Residency_.memberCode,
            HeadRelationship_.memberCode, HeadRelationship_.headCode,
            MaritalRelationship_.memberA_code, MaritalRelationship_.memberB_code,
            PregnancyRegistration_.motherCode, PregnancyRegistration_.code,
            PregnancyOutcome_.motherCode, PregnancyOutcome_.fatherCode, PregnancyOutcome_.code,
            PregnancyChild_.childCode, PregnancyChild_.outcomeCode,
            PregnancyVisit_.motherCode, PregnancyVisit_.code,
            PregnancyVisitChild_.childCode, PregnancyVisitChild_.pregnancyCode,
            Death_.memberCode,
            Inmigration_.memberCode,
            Outmigration_.memberCode,
            IncompleteVisit_.memberCode,
            MemberUpdate_.memberCode,
            Visit_.respondentCode,
            MemberCorrection_.memberCode, MemberCorrection_.fatherCode, MemberCorrection_.motherCode,
            CoreFormDraft_.subjectCode
    );

    /**
     * Each column is set through reflection on the public entity field of the same name as the
     * property. A missing field throws inside the transaction, which makes resolve report FAILED.
     */
    @SuppressWarnings("unchecked")
    private static void rewriteColumn(BoxStore boxStore, Property<?> column, Map<String, String> replacements) {
        Box box = boxStore.boxFor(column.entity.getEntityClass());

        java.lang.reflect.Field field;
        try {
            field = column.entity.getEntityClass().getField(column.name);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(column.entity.getEntityName() + "." + column.name
                    + " is not a public field", e);
        }

        // Rows are matched only where the column equals an old code exactly. Codes that merely
        // contain an old code are reached through their own entries in the map, such as the
        // pregnancy codes.
        for (Map.Entry<String, String> change : replacements.entrySet()) {
            for (Object row : box.query(column.equal(change.getKey(), QueryBuilder.StringOrder.CASE_SENSITIVE)).build().find()) {
                try {
                    field.set(row, change.getValue());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                box.put(row);
            }
        }
    }

    /**
     * Only visits of the member's own household are checked; a null household code is queried as
     * "", which no visit with a code matches.
     */
    private static void rewriteVisitLists(BoxStore boxStore, Member member, Map<String, String> replacements) {
        Box<Visit> box = boxStore.boxFor(Visit.class);
        for (Visit visit : box.query(Visit_.householdCode.equal(member.householdCode == null ? "" : member.householdCode, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().find()) {
            if (visit.nonVisitedMembers == null || visit.nonVisitedMembers.isEmpty()) {
                continue;
            }

            // Rebuilt in the original order with each old code swapped for its new one, and saved
            // only when the set actually differs.
            Set<String> updated = new LinkedHashSet<>();
            for (String code : visit.nonVisitedMembers) {
                updated.add(replacements.containsKey(code) ? replacements.get(code) : code);
            }
            if (!updated.equals(visit.nonVisitedMembers)) {
                visit.nonVisitedMembers = updated;
                box.put(visit);
            }
        }
    }

    /** Rewrites the serialized values of saved entity states containing an old code. */
    private static void rewriteSavedStates(BoxStore boxStore, Map<String, String> replacements) {
        // The contains query only narrows the candidates. The boundary pattern in replace then
        // rejects a longer code that merely contains an old one, such as ABC0011 for ABC001, and
        // such rows are not saved.
        Box<SavedEntityState> box = boxStore.boxFor(SavedEntityState.class);
        for (String oldCode : replacements.keySet()) {
            for (SavedEntityState state : box.query(SavedEntityState_.objectGsonValue.contains(oldCode, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().find()) {
                String changed = replace(state.objectGsonValue, replacements);
                if (!changed.equals(state.objectGsonValue)) {
                    state.objectGsonValue = changed;
                    box.put(state);
                }
            }
        }
    }

    /** Rewrites the {@code state} of every form draft naming an old code. */
    private static void rewriteDraftStates(BoxStore boxStore, Map<String, String> replacements) {
        Box<CoreFormDraft> box = boxStore.boxFor(CoreFormDraft.class);
        // All drafts are loaded, and only those whose state names an old code are rewritten and
        // saved.
        for (CoreFormDraft draft : box.getAll()) {
            if (!names(draft.state, replacements)) {
                continue;
            }
            draft.state = replace(draft.state, replacements);
            box.put(draft);
        }
    }

    /**
     * Rewrites the codes of the collected records naming an old code. Records
     * accepted by the server are named instead; the clashing record and those
     * held, waiting on a dependency or accepted are reset to be uploaded again.
     */
    private static void rewriteUploadRecords(BoxStore boxStore, CoreCollectedData record, Set<Long> toUpload,
                                             Map<String, String> replacements,
                                             List<String> toName, List<Long> owed) {
        // Records are loaded again by id inside the transaction; one deleted since the scan is
        // skipped.
        Box<CoreCollectedData> box = boxStore.boxFor(CoreCollectedData.class);

        for (Long id : toUpload) {
            CoreCollectedData other = box.get(id);
            if (other == null) {
                continue;
            }

            // An accepted non-visit is not changed. It is recorded as its form entity followed by
            // its name, or its code when it has no name.
            if (isLeft(other)) {
                toName.add(other.formEntity + " " + (other.formEntityName == null || other.formEntityName.isEmpty()
                        ? other.formEntityCode : other.formEntityName));
                continue;
            }

            // A visit keeps its own formEntityCode; only its list of codes is rewritten.
            if (other.formEntity != CoreFormEntity.VISIT) {
                other.formEntityCode = replace(other.formEntityCode, replacements);
            }
            other.formEntityCodes = replace(other.formEntityCodes, replacements);
            other.updatedDate = new Date();

            // Upload state is reset for the clashing record, records held back or waiting on a
            // dependency, and accepted ones, which here can only be visits. Each of them is listed
            // in owed. Other records keep their upload flags.
            UploadRejection now = UploadRejection.of(other);
            if (other.id == record.id || now == UploadRejection.HELD || now == UploadRejection.DEPENDENCY
                    || CoreUploadStatus.isAccepted(other)) {
                other.uploaded = false;
                other.uploadedWithError = false;
                other.uploadedError = null;
                other.uploadedErrorClass = null;
                other.uploadedErrorMessages = null;
                owed.add(other.id);
            }

            // Every rewritten record is saved with a new updatedDate, whether or not it was reset.
            box.put(other);
        }
    }

    /**
     * Rewrites the member code of the questionnaires naming an old code;
     * synced ones are named instead.
     */
    private static void rewriteQuestionnaires(BoxStore boxStore, Set<Long> toPublish,
                                              Map<String, String> replacements, List<String> toName) {
        Box<AddOnCollectedData> box = boxStore.boxFor(AddOnCollectedData.class);
        for (Long id : toPublish) {
            AddOnCollectedData other = box.get(id);
            if (other == null) {
                continue;
            }
            if (other.isSynced()) {
                // A synced questionnaire is recorded by its form id and its old member code and is
                // not changed.
                toName.add(other.formId + " " + other.memberCode);
                continue;
            }
            other.memberCode = replace(other.memberCode, replacements);
            box.put(other);
        }
    }

    /**
     * Codes of members whose registration has not been accepted by the
     * server yet, mapped to that registration.
     */
    @NonNull
    public static Map<String, CoreCollectedData> unregistered(@NonNull BoxStore boxStore) {
        // The query pre-selects member-creating forms that are not uploaded or were uploaded with
        // an error. The loop then drops accepted, held and collectedId-less records.
        Map<String, CoreCollectedData> held = new LinkedHashMap<>();

        Box<Member> members = boxStore.boxFor(Member.class);
        // The query compares the stored entity code strings, so the REGISTRATIONS entries are
        // turned into their codes.
        String[] names = new String[REGISTRATIONS.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = REGISTRATIONS.get(i).code;
        }
        for (CoreCollectedData record : boxStore.boxFor(CoreCollectedData.class)
                .query(CoreCollectedData_.formEntity.oneOf(names, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(CoreCollectedData_.uploaded.equal(false)
                                .or(CoreCollectedData_.uploadedWithError.equal(true))))
                .build()
                .find()) {
            if (!REGISTRATIONS.contains(record.formEntity) || CoreUploadStatus.isAccepted(record)
                    || UploadRejection.of(record) == UploadRejection.HELD
                    || record.collectedId == null || record.collectedId.isEmpty()) {
                continue;
            }

            // An outcome registers each child code found under each outcome this record collected;
            // all of them map to the same record.
            if (record.formEntity == CoreFormEntity.PREGNANCY_OUTCOME) {
                for (PregnancyOutcome outcome : boxStore.boxFor(PregnancyOutcome.class)
                        .query(PregnancyOutcome_.collectedId.equal(record.collectedId, QueryBuilder.StringOrder.CASE_SENSITIVE))
                        .build()
                        .find()) {
                    for (PregnancyChild child : boxStore.boxFor(PregnancyChild.class)
                            .query(PregnancyChild_.outcomeCode.equal(outcome.code == null ? "" : outcome.code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                            .build()
                            .find()) {
                        if (child.childCode != null && !child.childCode.isEmpty()) {
                            held.put(child.childCode, record);
                        }
                    }
                }
                continue;
            }

            Member member = members.query(Member_.collectedId.equal(record.collectedId, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
            // For other registration forms, the member with the record's collectedId counts only
            // when it is recently created and its code still equals the record's entity code. A
            // later record for the same code overwrites an earlier one in the map.
            if (member != null && member.recentlyCreated && member.code != null && member.code.equals(record.formEntityCode)) {
                held.put(member.code, record);
            }
        }

        return held;
    }

    /**
     * The code of an unregistered member named by the record's codes or by
     * {@code text}, other than the record's own registration.
     */
    @Nullable
    public static String waitsFor(@Nullable CoreCollectedData record, @Nullable String text,
                                  @Nullable Map<String, CoreCollectedData> unregistered) {
        // Region, location, household and visit forms never wait on a member, and a missing record
        // or map gives null.
        if (record == null || unregistered == null || REGISTERED_BEFORE.contains(record.formEntity)) {
            return null;
        }

        for (Map.Entry<String, CoreCollectedData> held : unregistered.entrySet()) {
            // A registration must not be reported as waiting for the very member it registers.
            if (held.getValue().id == record.id) {
                continue; // its own registration
            }
            // Each unregistered code is probed on its own with the boundary pattern. The first one
            // in map order found in the record's codes or in text is returned.
            Map<String, String> code = one(held.getKey());
            if (names(record.formEntityCode, code) || names(record.formEntityCodes, code) || names(text, code)) {
                return held.getKey();
            }
        }
        return null;
    }

    /** The questionnaire's member code, if that member is unregistered. */
    @Nullable
    public static String waitsFor(@Nullable AddOnCollectedData record, @Nullable Map<String, CoreCollectedData> unregistered) {
        // Matches the member code exactly against the map's keys, without the boundary pattern
        // used for core records.
        if (record == null || unregistered == null || record.memberCode == null) {
            return null;
        }
        return unregistered.containsKey(record.memberCode) ? record.memberCode : null;
    }

    /** New location, household and visit records not yet accepted by the server, by code. */
    public static final class Parents {
        /**
         * Each map is keyed by the record's formEntityCode, as filled by unsentParents.
         */
        final Map<String, CoreCollectedData> locations = new LinkedHashMap<>();
        final Map<String, CoreCollectedData> households = new LinkedHashMap<>();
        final Map<String, CoreCollectedData> visits = new LinkedHashMap<>();

        public boolean isEmpty() {
            return locations.isEmpty() && households.isEmpty() && visits.isEmpty();
        }
    }

    /** Forms that never wait for a member registration. */
    private static final List<CoreFormEntity> REGISTERED_BEFORE = Arrays.asList(
            CoreFormEntity.REGION,
            CoreFormEntity.LOCATION,
            CoreFormEntity.PRE_HOUSEHOLD,
            CoreFormEntity.HOUSEHOLD,
            CoreFormEntity.VISIT
    );

    /**
     * The unsent parents of the record: the location of a household, or the
     * visit and household of anything else.
     */
    @NonNull
    public static List<CoreCollectedData> unsentParentsOf(@NonNull BoxStore boxStore,
                                                          @Nullable CoreCollectedData record,
                                                          @Nullable Parents parents) {
        // An empty list is returned when there is no record, no parents, or no parent maps filled.
        List<CoreCollectedData> missing = new ArrayList<>();
        if (record == null || parents == null || parents.isEmpty()) {
            return missing;
        }

        switch (record.formEntity) {
            // Regions depend on nothing here.
            case REGION:
                return missing;
            // Locations have no parent to add; only the self-removal below runs.
            case LOCATION:
                break;
            case HOUSEHOLD:
            case PRE_HOUSEHOLD:
                // A household record waits for the unsent location of the local household with its
                // code, if that household exists.
                Household household = boxStore.boxFor(Household.class)
                        .query(Household_.code.equal(record.formEntityCode == null ? "" : record.formEntityCode, QueryBuilder.StringOrder.CASE_SENSITIVE))
                        .build()
                        .findFirst();
                if (household != null) {
                    add(missing, parents.locations, household.location);
                }
                break;
            default:
                // Any other form reaches its parents through its visit; a visitId of 0 or a visit
                // missing locally means no parents are found.
                Visit visit = record.visitId == 0 ? null : boxStore.boxFor(Visit.class).get(record.visitId);
                if (visit == null) {
                    return missing;
                }
                // A visit record waits only for its household; other forms wait for their visit
                // and household.
                if (record.formEntity != CoreFormEntity.VISIT) {
                    add(missing, parents.visits, visit.code);
                }
                add(missing, parents.households, visit.householdCode);
                break;
        }

        // a record is not its own parent
        for (int i = missing.size() - 1; i >= 0; i--) {
            if (missing.get(i).id == record.id) {
                missing.remove(i);
            }
        }
        return missing;
    }

    /**
     * Adds the parent waiting under this code, if any; a null code or an absent entry adds
     * nothing.
     */
    private static void add(List<CoreCollectedData> missing, Map<String, CoreCollectedData> waitingList, String code) {
        CoreCollectedData record = code == null ? null : waitingList.get(code);
        if (record != null) {
            missing.add(record);
        }
    }

    /**
     * What the record waits for, if anything: first any unsent parent not yet
     * queued, then the registration of an unregistered member it names.
     */
    @Nullable
    public static Waiting waiting(@NonNull BoxStore boxStore, @Nullable CoreCollectedData member,
                                  @Nullable String formText,
                                  @NonNull Map<String, CoreCollectedData> unregistered,
                                  @NonNull Parents parents,
                                  @Nullable List<CoreCollectedData> queued) {
        // Parents are checked before registrations, and a record already in queued does not count
        // because it is already ahead in the queue. The returned code is the parent's entity code.
        for (CoreCollectedData parent : unsentParentsOf(boxStore, member, parents)) {
            if (!contains(queued, parent)) {
                return new Waiting(parent.formEntityCode, parent);
            }
        }

        // Only a registration not already queued is returned; without one, null means the record
        // can go now.
        String code = waitsFor(member, formText, unregistered);
        CoreCollectedData registration = code == null ? null : unregistered.get(code);
        if (registration != null && !contains(queued, registration)) {
            return new Waiting(code, registration);
        }

        return null;
    }

    /**
     * Matches by record id, not by object identity, so copies loaded separately still count as
     * queued; a null list contains nothing.
     */
    private static boolean contains(@Nullable List<CoreCollectedData> records, CoreCollectedData record) {
        if (records == null) {
            return false;
        }
        for (CoreCollectedData other : records) {
            if (other.id == record.id) {
                return true;
            }
        }
        return false;
    }

    /** New location, household and visit records not yet accepted by the server. */
    @NonNull
    public static Parents unsentParents(@NonNull BoxStore boxStore) {
        Parents parents = new Parents();

        // Location, household, pre-household and visit records are the only parent forms; the
        // query keeps those not uploaded or uploaded with an error.
        String[] locations = {CoreFormEntity.LOCATION.code, CoreFormEntity.HOUSEHOLD.code, CoreFormEntity.PRE_HOUSEHOLD.code, CoreFormEntity.VISIT.code};
        for (CoreCollectedData record : boxStore.boxFor(CoreCollectedData.class)
                .query(CoreCollectedData_.formEntity.oneOf(locations, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(CoreCollectedData_.uploaded.equal(false)
                                .or(CoreCollectedData_.uploadedWithError.equal(true))))
                .build()
                .find()) {

            // Only new records can be missing on the server; edits of existing ones and accepted
            // records are skipped.
            if (record.recordType != CoreFormRecordType.NEW_RECORD || CoreUploadStatus.isAccepted(record)) {
                continue;
            }

            // Held records are excluded, and records without an entity code have no key to be
            // found by.
            if (UploadRejection.of(record) == UploadRejection.HELD || record.formEntityCode == null || record.formEntityCode.isEmpty()) continue;

            // A record that once uploaded cleanly and was not returned counts as known to the
            // server, even with its current flags.
            if (acceptedBefore(record)) continue;

            switch (record.formEntity) {
                case LOCATION:
                    parents.locations.put(record.formEntityCode, record);
                    break;
                case VISIT:
                    parents.visits.put(record.formEntityCode, record);
                    break;
                // Household and pre-household records share one map, keyed by household code.
                default:
                    parents.households.put(record.formEntityCode, record);
            }
        }

        return parents;
    }

    /** Uploaded before without an error and not returned. */
    private static boolean acceptedBefore(CoreCollectedData record) {
        return record.uploadedDate != null && !record.uploadedWithError && !record.uploadReturned;
    }

    /** What a record waits for before it can be uploaded. */
    public static final class Waiting {
        /**
         * code is the parent's entity code or the unregistered member's code. registration holds
         * the record waited on, which may be a parent record or a member registration.
         */
        public final String code;
        public final CoreCollectedData registration;

        Waiting(String code, CoreCollectedData registration) {
            this.code = code;
            this.registration = registration;
        }
    }
}
