package org.zendazo.hds.explorer.io.addon;

/**
 * One observation as it is sent to the server. Dates are {@code yyyy-MM-dd HH:mm:ss.SSS} in the
 * device's time zone.
 */
public class AddOnObservationPayload {

    /**
     * Only the uuid is fixed at construction. problemOf also requires formId and instanceXml to be
     * non-blank.
     */
    public final String uuid;
    public String formId;
    public String formVersion;
    public String visitCode;
    public String householdCode;
    public String memberCode;
    public String parentUuid;
    public String fieldWorker;
    /** Who started the form, only when not the one who completed it. */
    public String startedBy;
    public String deviceId;
    public String status;
    public String recordedAt;
    public String startedAt;
    public String completedAt;
    /**
     * A null value means the element is left out of the envelope.
     */
    public Long onScreenSeconds;
    /** The whole answers file. */
    public String instanceXml;

    public AddOnObservationPayload(String uuid) {
        this.uuid = uuid;
    }
}
