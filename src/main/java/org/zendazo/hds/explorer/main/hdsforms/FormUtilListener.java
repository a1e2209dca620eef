package org.zendazo.hds.explorer.main.hdsforms;

import java.util.Map;

/**
 * What the screen that opened a core form is told when the form is saved or left: the record
 * it made or changed, with values the form util hands back.
 */
public interface FormUtilListener<T> {

    /**
     * Both form utils here pass a new, empty map, so a listener cannot rely on any keys in it.
     */
    void onNewEntityCreated(T entity, Map<String, Object> formJsonData);

    void onEntityEdited(T entity, Map<String, Object> formJsonData);

    void onFormCancelled();
}
