package org.zendazo.hds.forms.utilities;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mz.betainteractive.utilities.DateUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnGroup;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.ColumnRepeatGroup;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.RepeatColumnValue;
import org.zendazo.hds.forms.model.XmlFormResult;
import org.zendazo.hds.forms.model.enums.ColumnType;

/**
 * Writes the answers of a filled form as its instance XML, the file
 * {@link org.zendazo.hds.forms.model.parsers.XmlDataReader} reads back.
 *
 * <p>The root element is the form id, with one child per question of the form's pages in sheet
 * order. A repeat is an element of the repeat's name holding one element per item, named by the
 * repeat's node name. A GPS answer is four elements, {@code <name>Lat}, {@code <name>Lon},
 * {@code <name>Alt} and {@code <name>Acc}. The seconds the form was on screen are the root's
 * {@link #ON_SCREEN_SECONDS} attribute.
 *
 * <p>Before writing, every question of the form's pages gets an answer in the collected map
 * itself (an empty one when it had none), and the metadata questions are answered there, so the
 * caller sees them: an unanswered {@link ColumnType#INSTANCE_ID} gets a new uuid,
 * {@link ColumnType#START_TIMESTAMP} now when unanswered, {@link ColumnType#END_TIMESTAMP} now,
 * and {@link ColumnType#DEVICE_ID} and {@link ColumnType#COLLECTED_BY} the device and the user
 * when unanswered.
 */
public class XmlDataWriter {

    /** The root attribute holding the seconds the form was on screen. */
    public static final String ON_SCREEN_SECONDS = "onScreenSeconds";

    private final HForm form;
    private final String instancesPath;

    /**
     * @param instancesPath the folder new instances are written to
     */
    public XmlDataWriter(HForm form, String instancesPath) {
        this.form = form;
        this.instancesPath = instancesPath;
    }

    /**
     * @param existingFile the instance being edited, which is overwritten; null for a new one,
     *                     written to {@code <formId>_<uuid>.xml} in the instances folder
     * @return the instance's uuid, which is its instance id answer when the form has one, and the
     *         file written
     */
    public XmlFormResult write(CollectedDataMap values, String existingFile, String username,
                               String deviceId, long onScreenSeconds) throws IOException {
        // Stamped first, because a new file's name uses the instance id uuid.
        String uuid = stampMetadata(values, username, deviceId);
        // An edited instance keeps its file name, whatever uuid is returned.
        File file = existingFile != null ? new File(existingFile)
                : new File(instancesPath, form.getFormId() + "_" + uuid + ".xml");
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(form.getFormId());
            // Written on every save, so an edited instance holds only the latest count.
            root.setAttribute(ON_SCREEN_SECONDS, String.valueOf(onScreenSeconds));
            document.appendChild(root);
            // Pages and repeats are written in the form's order.
            for (ColumnGroup group : form.getColumns()) {
                if (!(group instanceof ColumnRepeatGroup)) {
                    for (Column column : group.getColumns()) {
                        // Never null here: stampMetadata has put an answer for every page
                        // question.
                        appendValue(root, values.get(column.getName()));
                    }
                } else if (((ColumnRepeatGroup) group).getParentRepeat() == null) {
                    // Nested repeats are written inside the items of the repeat holding them.
                    RepeatColumnValue repeat = values.getRepeatColumn(group.getName());
                    // A repeat with no collected value is written as an empty container with no
                    // items.
                    appendRepeat(root, repeat != null ? repeat : new RepeatColumnValue(group.getName(),
                            ((ColumnRepeatGroup) group).getNodeName()));
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException("could not write " + file, e);
        }
        return new XmlFormResult(uuid, file.getAbsolutePath());
    }

    /**
     * Only page questions are stamped; metadata questions inside repeats keep whatever they hold.
     */
    private String stampMetadata(CollectedDataMap values, String username, String deviceId) {
        String uuid = null;
        // One timestamp for all questions stamped in this save.
        String now = DateUtil.formatGregorianPrecise(new Date());
        for (ColumnGroup group : form.getColumns()) {
            if (group instanceof ColumnRepeatGroup) continue;
            for (Column column : group.getColumns()) {
                ColumnType type = column.getType();
                ColumnValue value = values.get(column.getName());
                if (value == null) {
                    value = new ColumnValue(null, new ColumnModel(column, null));
                    values.put(column.getName(), value);
                }
                // An answer of only whitespace counts as unanswered.
                boolean blank = value.getValue() == null || value.getValue().trim().isEmpty();
                if (type == ColumnType.INSTANCE_ID) {
                    if (blank) value.setValue(UUID.randomUUID().toString());
                    // The first instance id question decides the uuid; later ones are stamped but
                    // leave it unchanged.
                    if (uuid == null) uuid = value.getValue();
                } else if (type == ColumnType.END_TIMESTAMP || (type == ColumnType.START_TIMESTAMP && blank)) {
                    value.setValue(now);
                } else if (type == ColumnType.DEVICE_ID && blank) {
                    value.setValue(deviceId);
                } else if (type == ColumnType.COLLECTED_BY && blank) {
                    value.setValue(username);
                }
            }
        }
        // A form without an instance id question still gets a uuid for its file name, though it
        // appears nowhere in the XML.
        return uuid != null ? uuid : UUID.randomUUID().toString();
    }

    private static void appendRepeat(Element parent, RepeatColumnValue repeat) {
        Element container = appendElement(parent, repeat.getGroupName(), null);
        // Items are written in index order; a count of zero leaves the container empty.
        for (int index = 0; index < repeat.getCount(); index++) {
            Element item = appendElement(container, repeat.getNodeName(), null);
            for (ColumnValue value : repeat.getColumnValues(index)) {
                // A nested repeat is written inside the item holding it.
                if (value instanceof RepeatColumnValue) {
                    appendRepeat(item, (RepeatColumnValue) value);
                } else {
                    appendValue(item, value);
                }
            }
        }
    }

    private static void appendValue(Element parent, ColumnValue value) {
        String name = value.getColumnName();
        if (value.getColumnType() != ColumnType.GPS) {
            appendElement(parent, name, value.getValue());
            return;
        }
        // The same order as the answer text ColumnGpsView writes. A missing part is still written,
        // as an empty element.
        for (String part : new String[]{"Lat", "Lon", "Alt", "Acc"}) {
            Double number = value.getGpsValues().get(name + part);
            appendElement(parent, name + part, number == null ? null : number.toString());
        }
    }

    private static Element appendElement(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        // Null text leaves an empty element, so every question appears in the file even when
        // unanswered.
        if (text != null) element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }
}
