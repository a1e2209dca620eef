package org.zendazo.hds.explorer.data.status;

import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;

/**
 * Resolves the visit a follow-up form is collected against, and whether the form can
 * be stored at all.
 */
public final class FollowUpVisit {

	private FollowUpVisit() {
	}

	/** How the screen must reach the form. */
	public enum Way {
		COLLECT,
		OPEN_VISIT_FIRST,
		NO_HOUSEHOLD,
		NOT_STORED
	}

	/** The visit a follow-up form could be stored against: open and possible to conduct. */
	public static Visit open(Visit visit) {
		// A null visitPossible counts as not possible.
		return HouseholdVisitStatus.isOpen(visit) && Boolean.TRUE.equals(visit.visitPossible)
				? visit : null;
	}

	/**
	 * Checks run in order: subject type, then household, then visit. Region rows and unknown types
	 * are never stored, whatever the household or visit.
	 */
	public static Way of(TrackingSubjectList subject, boolean hasHousehold,
						 Visit open) {
		String type = subject == null ? null : subject.subjectType;
		if (type == null || TrackingSubjectList.TYPE_REGION.equalsIgnoreCase(type))
			return Way.NOT_STORED;

		if (!TrackingSubjectList.TYPE_MEMBER.equalsIgnoreCase(type)
				&& !TrackingSubjectList.TYPE_HOUSEHOLD.equalsIgnoreCase(type))
			return Way.NOT_STORED;

		if (!hasHousehold)
			return Way.NO_HOUSEHOLD;

		// The visit is filtered again here, so a closed or not-possible visit gives
		// OPEN_VISIT_FIRST.
		return open(open) != null ? Way.COLLECT : Way.OPEN_VISIT_FIRST;
	}
}
