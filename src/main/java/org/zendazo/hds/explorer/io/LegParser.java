package org.zendazo.hds.explorer.io;

import io.objectbox.BoxStore;
import io.objectbox.EntityInfo;
import io.objectbox.Property;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zendazo.hds.explorer.forms.followon.FollowOnLinks;
import org.zendazo.hds.explorer.model.Form;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads one leg file of the server: under the root, one element per row named after its entity
 * (for example {@code <member>}), holding one element per field named after the entity's property,
 * with the value as text. A leg whose rows have children (an outcome's children, a list's subjects)
 * writes each child row right after its parent row.
 */
final class LegParser {

    /** The rows of one file, each child with the row it follows. */
    static final class Rows {
        /**
         * Rows and children keep file order; parentOf is keyed by identity, so two rows that
         * compare equal keep their own parents.
         */
        final List<Object> rows = new ArrayList<>();
        final List<Object> children = new ArrayList<>();
        final Map<Object, Object> parentOf = new IdentityHashMap<>();
    }

    private LegParser() {
    }

    /** The element name of an entity's rows: its class name with a lower-case first letter. */
    static String elementOf(Class<?> type) {
        String name = type.getSimpleName();
        // For example PregnancyChild becomes pregnancyChild; a class with an empty simple name
        // would fail at charAt(0).
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Reads the whole file before anything is stored, so a file cut short or not well formed
     * fails here and leaves the store as it was.
     */
    static Rows parse(InputStream in, BoxStore store, Class<?> type, Class<?> childType) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(in, "UTF-8");
        // Steps onto the root element, whose name is not checked.
        parser.nextTag();
        Rows out = new Rows();
        Object parent = null;
        // Each pass reads one row element; the loop ends at the first tag that is not a start tag.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // The child name is tested first, so if both entities had the same element name every
            // row would be read as a child.
            boolean child = childType != null && elementOf(childType).equals(parser.getName());
            if (!child && !elementOf(type).equals(parser.getName())) {
                throw new IOException("unexpected row <" + parser.getName() + "> in a file of " + elementOf(type));
            }
            Class<?> rowType = child ? childType : type;
            Object row = read(parser, store.boxFor(rowType).getEntityInfo());
            if (!child) {
                out.rows.add(row);
                // A parent row owns the child rows that follow it, up to the next parent row.
                parent = row;
            } else if (parent != null) {
                out.children.add(row);
                out.parentOf.put(row, parent);
            } else {
                throw new IOException("a <" + parser.getName() + "> row comes before any row it belongs to");
            }
        }
        // Reaching the root's end tag is what tells a whole file from one cut after a row.
        parser.require(XmlPullParser.END_TAG, null, null);
        return out;
    }

    private static <T> T read(XmlPullParser parser, EntityInfo<T> info) throws Exception {
        // Needs a public no-argument constructor on the entity class.
        T row = info.getEntityClass().newInstance();
        // Ends at the row's end tag; every field element other than follow-on links must hold text
        // only, as nextText fails on a nested element.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            // A form's follow-on links come as elements of their own, not as a value.
            if (FollowOnLinks.ELEMENT.equals(name) && row instanceof Form) {
                FollowOnLinks.Read links = FollowOnLinks.readElements(parser);
                ((Form) row).followOns = links.links;
                ((Form) row).followOnOnly |= links.followOnOnly;
                continue;
            }
            String text = parser.nextText();
            Property<T> property = propertyOf(info, name);
            // The server's own ids and fields this tablet does not keep are passed over.
            if (property == null || property.isId) continue;
            Object value = value(property, text);
            // getField finds public fields only; a property without a public field fails the whole
            // file.
            Field field = row.getClass().getField(property.name);
            // An empty value for a primitive field is skipped, leaving its default, since setting
            // a primitive to null throws.
            if (value != null || !field.getType().isPrimitive()) field.set(row, value);
        }
        return row;
    }

    private static <T> Property<T> propertyOf(EntityInfo<T> info, String name) {
        // Names compare case-sensitively; an element with no matching property yields null.
        for (Property<T> property : info.getAllProperties()) {
            if (property.name.equals(name)) return property;
        }
        return null;
    }

    /** The text as the property's stored type, then through the property's converter if it has one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object value(Property<?> property, String text) throws Exception {
        // Empty text is null for every type but String; other text is trimmed first, so whitespace
        // alone in a number field reaches valueOf as "" and fails.
        Object stored = text.isEmpty() && property.type != String.class ? null : stored(property.type, text.trim());
        if (property.converterClass == null) return stored;
        // A new converter for each value, so the converter class needs a public no-argument
        // constructor.
        return ((io.objectbox.converter.PropertyConverter) property.converterClass.newInstance())
                .convertToEntityProperty(stored);
    }

    private static Object stored(Class<?> type, String text) throws ParseException {
        if (type == Integer.class || type == int.class) return Integer.valueOf(text);
        if (type == Long.class || type == long.class) return Long.valueOf(text);
        if (type == Double.class || type == double.class) return Double.valueOf(text);
        if (type == Float.class || type == float.class) return Float.valueOf(text);
        if (type == Short.class || type == short.class) return Short.valueOf(text);
        // Only "true", in any case, reads as true; any other text reads as false.
        if (type == Boolean.class || type == boolean.class) return Boolean.valueOf(text);
        if (type == Date.class) return date(text);
        return text;
    }

    /** A day ("2024-03-01") or a moment ("2024-03-01 09:30:00"), in the tablet's time zone. */
    static Date date(String text) throws ParseException {
        // More than ten characters means a time follows; "2024-03-01" is exactly ten.
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        // A new format for each call; parse reads from the start and ignores anything after the
        // match.
        return new SimpleDateFormat(pattern, Locale.US).parse(text);
    }
}
