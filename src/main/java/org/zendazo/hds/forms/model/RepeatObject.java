/*
 * Keeps a list of string-keyed rows, one per repeated object, in the order they are added.
 * createNewObject appends an empty ordered map and returns it, so callers fill it in place after
 * it is already listed.
 */
package org.zendazo.hds.forms.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RepeatObject implements Serializable {

    private List<Map<String, String>> objectsList;

    public RepeatObject(){
        this.objectsList = new ArrayList<>();
    }

    public Map<String, String> createNewObject(){
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        objectsList.add(map);
        return map;
    }

    public void addObject(Map<String, String> map) {
        objectsList.add(map);
    }

    /**
     * Returns the backing list itself, so any change a caller makes alters this object.
     */
    public List<Map<String, String>> getList(){
        return objectsList;
    }

    /**
     * An out-of-range index throws, and the exception is printed and turned into null. A missing
     * key also yields null, so null does not tell the two cases apart.
     */
    public String get(int index, String key){
        try {
            return this.objectsList.get(index).get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int count() {
        return objectsList.size();
    }
}
