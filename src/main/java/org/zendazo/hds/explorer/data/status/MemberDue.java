package org.zendazo.hds.explorer.data.status;

import java.util.Collection;
import java.util.List;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.followup.TrackingList;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;

/**
 * Decides whether a member still has follow-up rows to satisfy.
 *
 * Presentation (the words, the colour) stays at the callers; the data is decided here.
 */
public final class MemberDue {

	/** A member with nothing due. Shared so callsites can compare by reference. */
	public static final MemberDue NOT_DUE = new MemberDue(null, null, 0);

	/** The first row still asking something, with its list. */
	public final TrackingList list;
	/**
	 * Null only in NOT_DUE. decide() never builds an instance with a null list, because a missing
	 * list is never visible.
	 */
	public final TrackingSubjectList subject;

	/** How many of the member's rows are still due. */
	public final int dueCount;

	private MemberDue(TrackingList list, TrackingSubjectList subject, int dueCount) {
		this.list = list;
		this.subject = subject;
		this.dueCount = dueCount;
	}

	public boolean isDue() {
		return dueCount > 0;
	}

	/** The first due list's name (name, else title, else code). Null when there is no list. */
	public String listName() {
		// Unlike FollowUpEntries.listName, this returns null rather than "" when there is no list,
		// and a null code stays null.
		if (list == null) return null;
		if (!StringUtil.isBlank(list.name)) return list.name;
		if (!StringUtil.isBlank(list.title)) return list.title;
		return list.code;
	}

	/**
	 * The matched row's title, falling back to the list's title.
	 */
	public String listTitle() {
		if (subject != null && !StringUtil.isBlank(subject.title)) return subject.title;
		return list == null ? null : list.title;
	}

	/** The forms a row asks for, trimmed and deduplicated, in declaration order. */
	public static List<String> formsOf(TrackingSubjectList subject) {
		return FollowUpEntries.formsOf(subject);
	}

	/**
	 * True when the row still asks for a form not yet collected for its own subject.
	 */
	public static boolean isRowDue(TrackingSubjectList subject, TrackingList list,
								   Iterable<AddOnCollectedData> existing) {
		return FollowUpEntries.isDue(subject, FollowUpEntries.keyOf(list, subject), existing);
	}

	/**
	 * A missing list is never visible. A null scope keeps every list visible; otherwise the
	 * list must share at least one module with the scope.
	 */
	public static boolean isListVisible(TrackingList list,
										Collection<String> shownScope) {
		if (list == null) return false;
		// With a non-null scope, a list whose modules are null is hidden.
		return shownScope == null || sharesAny(shownScope, list.modules);
	}

	/**
	 * Counts the member's rows that are due in a visible list; the first one found is kept.
	 */
	public static MemberDue decide(String memberCode,
								   Iterable<TrackingSubjectList> entries,
								   Collection<TrackingList> schedule,
								   Iterable<AddOnCollectedData> existing,
								   Collection<String> shownScope) {
		if (memberCode == null || entries == null) return NOT_DUE;

		TrackingList firstList = null;
		TrackingSubjectList firstRow = null;
		int count = 0;
		for (TrackingSubjectList row : entries) {
			if (row == null) continue;
			// Only member rows match. The code is compared exactly and the type ignoring case.
			if (!memberCode.equals(row.subjectCode)
					|| !TrackingSubjectList.TYPE_MEMBER.equalsIgnoreCase(row.subjectType))
				continue;

			TrackingList list = findList(schedule, row.trackingId);
			if (!isListVisible(list, shownScope)) continue; // missing or out of scope
			if (!isRowDue(row, list, existing)) continue; // answered every asked form

			// The first due row in iteration order is kept for display. Later ones only add to the
			// count.
			if (count == 0) {
				firstList = list;
				firstRow = row;
			}
			count++;
		}
		return count == 0 ? NOT_DUE : new MemberDue(firstList, firstRow, count);
	}

	private static boolean sharesAny(Collection<String> tokens, Collection<String> owns) {
		return tokens != null && owns != null && StringUtil.containsAny(tokens, owns);
	}

	/**
	 * If several lists share an id, the first one wins.
	 */
	private static TrackingList findList(Collection<TrackingList> schedule, long listId) {
		if (schedule == null) return null;
		for (TrackingList list : schedule) {
			if (list != null && list.id == listId) return list;
		}
		return null;
	}
}
