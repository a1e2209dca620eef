package org.zendazo.hds.forms.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.RepeatObject;

/**
 * Merges the upstream preload values with the stored ones for an edit.
 *
 * <p>The result holds the union of both key sets. On a key in both, the upstream value wins,
 * unless it is blank: then the stored value is kept.
 */
public final class EditPreloads {

    private EditPreloads() {
    }

    /**
     * Either argument may be null; with both null the result is empty.
     */
    public static PreloadMap merge(Map<String, Object> upstream, PreloadMap preset) {
        PreloadMap preloads = new PreloadMap();
        if (preset != null) {
            preloads.putAll(preset);
        }
        if (upstream != null) {
            // A blank upstream value does not replace a stored one.
            Map<String, Object> fresh = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : upstream.entrySet()) {
                // A blank upstream value is still copied when the key is not stored, so the key is
                // always in the result.
                if (!hasValue(entry.getValue()) && preset != null && preset.containsKey(entry.getKey())) {
                    continue;
                }
                fresh.put(entry.getKey(), entry.getValue());
            }
            preloads.putAll(fresh);
        }
        return preloads;
    }

    /** Blank = null / blank string / empty repeat. */
    private static boolean hasValue(Object value) {
        if (value == null) return false;
        // A repeat is blank only when its list is empty; other objects are judged by their
        // toString().
        if (value instanceof RepeatObject) return !((RepeatObject) value).getList().isEmpty();
        return !StringUtil.isBlank(value.toString());
    }
}
