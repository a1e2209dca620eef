package org.zendazo.hds.forms.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import mz.betainteractive.utilities.DateUtil;

import org.zendazo.hds.forms.R;
import org.zendazo.hds.forms.model.ColumnGroupModel;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;

/**
 * One page of a form on screen: its title and a {@link ColumnView} for each question the worker
 * can see. Questions the form answers itself (ids, timestamps, device, collector) get no view.
 */
public class ColumnGroupView extends LinearLayout {

    /** The screen holding the page: its rules and the device services the questions need. */
    public interface Host {
        /** Whether the question is asked now: displayed, not hidden. */
        boolean isAsked(ColumnModel model);

        /**
         * Called after each answer the worker gives, so the form can re-evaluate its rules and
         * redraw.
         */
        void onAnswerChanged();

        /**
         * The scanned code is handed to onScanned. The barcode question stores it as the worker's
         * answer.
         */
        void scanBarcode(Consumer<String> onScanned);

        void withLocationPermission(Runnable then);
    }

    final Host host;
    final DateUtil.SupportedCalendar calendar;
    /**
     * A LinkedHashMap keeps the questions in page order, so refresh walks them top to bottom as
     * they were added.
     */
    private final Map<ColumnModel, ColumnView> views = new LinkedHashMap<>();

    public ColumnGroupView(Context context, ColumnGroupModel page, DateUtil.SupportedCalendar calendar,
                           ExternalMethodCallListener external, Host host) {
        super(context);
        this.host = host;
        this.calendar = calendar;
        setOrientation(VERTICAL);
        // 16 dp in pixels. At density 2 that gives 32 px at the sides and bottom and 16 px on top.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding);

        String label = page.getGroup().getLabel();
        if (label != null) {
            TextView title = new TextView(context);
            title.setTextAppearance(context, android.R.style.TextAppearance_Large);
            // The repeat index counts from zero and is shown counting from one, so index 0 shows
            // as item 1.
            title.setText(page.isRepeatItem()
                    ? context.getString(R.string.form_repeat_item, label, page.getRepeatIndex() + 1) : label);
            addView(title);
        }
        for (ColumnModel model : page.getColumnModels()) {
            ColumnView view = create(model, external);
            // A type with no view (null from create) is left out, so viewOf returns null for it.
            if (view != null) {
                views.put(model, view);
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
        // Runs once every view exists, so visibility, options and answers show before the first
        // answer changes.
        refresh();
    }

    private ColumnView create(ColumnModel model, ExternalMethodCallListener external) {
        switch (model.getColumn().getType()) {
            case STRING:
            case INTEGER:
            case DECIMAL:
            case BARCODE:
                return new ColumnTextView(this, model, external);
            case DATE:
            case DATETIME:
            case TIME:
            case TIMESTAMP:
                return new ColumnDateView(this, model, external);
            case SELECT:
                return new ColumnSelectView(this, model, external);
            case MULTI_SELECT:
                return new ColumnMultiSelectView(this, model, external);
            case GPS:
                return new ColumnGpsView(this, model, external);
            default:
                return null;
        }
    }

    /** Redraws every question after the answers or the rules changed. */
    public void refresh() {
        for (Map.Entry<ColumnModel, ColumnView> entry : views.entrySet()) {
            entry.getValue().refresh(host.isAsked(entry.getKey()));
        }
    }

    /** The view of the question; null when it has none on this page. */
    public ColumnView viewOf(ColumnModel model) {
        return views.get(model);
    }
}
