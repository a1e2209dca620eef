/*
 * Stores one ColumnValue per column name for each repeat index of a repeated group. Both the index
 * map and the per-index column maps keep insertion order.
 */
package org.zendazo.hds.forms.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RepeatColumnValue extends ColumnValue {

    private Map<Integer, Map<String, ColumnValue>> map; //index, map<column-name, column-repeat-value>
    private String groupName;
    private String nodeName;

    public RepeatColumnValue(String groupName, String nodeName){
        this.map = new LinkedHashMap<>();
        this.groupName = groupName;
        this.nodeName = nodeName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * Counts the distinct indexes stored, not the highest index plus one. For example, indexes 0
     * and 5 give 2.
     */
    public int getCount() {
        return this.map.size();
    }

    /**
     * An unknown index makes the outer lookup return null, and the resulting NullPointerException
     * is printed and turned into null. An unknown column name at a known index also returns null.
     */
    public ColumnValue get(String columnName, int index){
        try {
            return this.map.get(index).get(columnName);
        } catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Has no guard, so an index that was never put throws NullPointerException.
     */
    public Collection<ColumnValue> getColumnValues(int index) {
        return this.map.get(index).values();
    }

    /**
     * Creates the column map the first time an index is used. Putting the same column name again
     * at that index replaces the earlier value.
     */
    public void put(Integer index, String columnName, ColumnValue value){
        Map<String, ColumnValue> map = this.map.get(index);
        if (map == null) {
            map = new LinkedHashMap<>();
        }

        map.put(columnName, value);

        this.map.put(index, map);

    }

    /**
     * Keys the entry by the value's own column name, so value must be non-null.
     */
    public void put(Integer index, ColumnValue value){
        this.put(index, value.getColumnName(), value);
    }


}
