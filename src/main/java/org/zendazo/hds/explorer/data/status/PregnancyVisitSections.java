package org.zendazo.hds.explorer.data.status;

import j$.time.Instant;
import j$.time.LocalDate;
import j$.time.ZoneId;
import j$.time.temporal.ChronoUnit;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyVisitType;

/**
 * The order of a pregnancy's two visit sections.
 *
 * A pregnancy opens Antepartum. Once it delivers, Postpartum is offered first and
 * Antepartum second.
 */
public final class PregnancyVisitSections {

	private PregnancyVisitSections() {
	}

	/** The sections in the order they are offered. */
	public static List<PregnancyVisitType> order(PregnancyStatus status) {
		// Any status other than DELIVERED, including null, keeps Antepartum first.
		return status == PregnancyStatus.DELIVERED
				? Arrays.asList(PregnancyVisitType.POSTPARTUM, PregnancyVisitType.ANTEPARTUM)
				: Arrays.asList(PregnancyVisitType.ANTEPARTUM, PregnancyVisitType.POSTPARTUM);
	}

	/**
	 * Whether the antepartum section is closed, which is the case once the pregnancy
	 * has delivered.
	 */
	public static boolean antepartumClosedAtDelivery(PregnancyStatus status) {
		return status == PregnancyStatus.DELIVERED;
	}

	/**
	 * Whole calendar days from the due date to the visit date, floored at zero.
	 */
	public static int overdueDays(Date dueDate, Date visitDate) {
		if (dueDate == null || visitDate == null) return 0;
		// Both dates are reduced to calendar days in the device time zone, so the time of day is
		// ignored. A due date at 23:00 on the 1st and a visit at 01:00 on the 2nd gives 1.
		long days = ChronoUnit.DAYS.between(localDate(dueDate), localDate(visitDate));
		// A visit on or before the due date gives 0.
		return days > 0 ? (int) days : 0;
	}

	private static LocalDate localDate(Date date) {
		return Instant.ofEpochMilli(date.getTime())
				.atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
