package org.zendazo.hds.explorer.io.addon;

import java.util.List;

import org.zendazo.hds.explorer.io.xml.XmlText;

/**
 * The XML that carries observations to the server: {@code <observations><observation uuid="..">}
 * with one child element per payload field, the answers as escaped text in {@code <instanceXml>}.
 */
public final class AddOnObservationEnvelope {

    private AddOnObservationEnvelope() { }

    /** The envelope; throws IllegalArgumentException when there is nothing or a payload is unfit to send. */
    public static String build(List<AddOnObservationPayload> payloads) {
        // A null or empty list is refused rather than producing an empty envelope.
        if (payloads == null || payloads.isEmpty()) {
            throw new IllegalArgumentException("No observation to send");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><observations>");
        for (AddOnObservationPayload payload : payloads) {
            // The first unfit payload aborts the whole envelope, so nothing partial is ever built.
            String problem = problemOf(payload);
            if (problem != null) throw new IllegalArgumentException(problem);
            // The uuid is escaped as an attribute. Blank fields are left out entirely, so the
            // server sees no empty elements.
            xml.append("<observation uuid=\"").append(XmlText.attribute(payload.uuid)).append("\">")
                    .append(XmlText.elementUnlessBlank("formId", payload.formId))
                    .append(XmlText.elementUnlessBlank("formVersion", payload.formVersion))
                    .append(XmlText.elementUnlessBlank("visitCode", payload.visitCode))
                    .append(XmlText.elementUnlessBlank("householdCode", payload.householdCode))
                    .append(XmlText.elementUnlessBlank("memberCode", payload.memberCode))
                    .append(XmlText.elementUnlessBlank("parentUuid", payload.parentUuid))
                    .append(XmlText.elementUnlessBlank("fieldWorker", payload.fieldWorker))
                    .append(XmlText.elementUnlessBlank("startedBy", payload.startedBy))
                    .append(XmlText.elementUnlessBlank("deviceId", payload.deviceId))
                    .append(XmlText.elementUnlessBlank("status", payload.status))
                    .append(XmlText.elementUnlessBlank("recordedAt", payload.recordedAt))
                    .append(XmlText.elementUnlessBlank("startedAt", payload.startedAt))
                    .append(XmlText.elementUnlessBlank("completedAt", payload.completedAt))
                    .append(XmlText.elementUnlessBlank("onScreenSeconds", payload.onScreenSeconds))
                    .append(XmlText.elementUnlessBlank("instanceXml", payload.instanceXml))
                    .append("</observation>");
        }
        return xml.append("</observations>").toString();
    }

    /** Why the payload cannot be sent; null when it can. */
    public static String problemOf(AddOnObservationPayload payload) {
        // Whitespace-only text counts as blank for all three required fields.
        if (blank(payload.uuid)) return "This record has no uuid";
        if (blank(payload.formId)) return "This record names no form";
        if (blank(payload.instanceXml)) return "This record has no answers";
        return null;
    }

    /** The one who started the form, when not the one who completed it; else null. */
    public static String otherStarter(String startedBy, String collectedBy) {
        // The comparison is exact and case-sensitive. For example, "w1" and "w1" give null, "w1"
        // and "w2" give "w1", and a null collectedBy returns startedBy.
        return blank(startedBy) || startedBy.equals(collectedBy) ? null : startedBy;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
