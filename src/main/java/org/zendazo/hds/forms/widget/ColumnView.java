package org.zendazo.hds.forms.widget;

import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.FormExpressionEvaluator;
import org.zendazo.hds.forms.model.enums.ColumnValueStatus;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;
import org.zendazo.hds.forms.model.parsers.form.model.FormOptions;
import org.zendazo.hds.forms.utilities.LabelMarkup;
import org.zendazo.hds.forms.widget.utilities.QuestionCodeTag;

/**
 * One question on a form page: its label, its required mark and the input of its type, kept in
 * step with the question's {@link ColumnModel}. Subclasses inflate their layout through the
 * constructor and draw the answer.
 */
public abstract class ColumnView extends LinearLayout {

    /** A label's {@code ${var}} or {@code ${var:code}} reference, as the definition check allows. */
    private static final Pattern LABEL_REFERENCE = Pattern.compile("\\$\\{([^{}$]*)\\}");
    private static final String CODE_SUFFIX = ":code";

    protected TextView txtColumnRequired;
    protected ColumnModel columnModel;
    protected Column column;

    final ColumnGroupView groupView;
    private final FormExpressionEvaluator evaluator;

    public ColumnView(ColumnGroupView groupView, int layoutRes, AttributeSet attrs, ColumnModel model,
                      ExternalMethodCallListener externalMethodListener) {
        super(groupView.getContext(), attrs);
        setOrientation(VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        // Inflated into this view, so subclasses can find their widgets right after calling super.
        inflate(getContext(), layoutRes, this);
        this.groupView = groupView;
        this.columnModel = model;
        this.column = model.getColumn();
        // The options' own conditions may call the app's functions, so they get the listener.
        this.evaluator = new FormExpressionEvaluator(externalMethodListener);
    }

    public abstract void refreshLabels();

    /** Shows which options may be seen and changed now. */
    public abstract void refreshInteractionState();

    /** Draws the model's answer, which a calculation or a preload may have changed. */
    public abstract void refreshModelToUI();

    public abstract void setValue(String value);

    public abstract String getValue();

    /** Brings the view up to date after the answers changed: shown or not, options, label, answer. */
    void refresh(boolean asked) {
        setVisibility(asked ? VISIBLE : GONE);
        if (column.getTypeOptions() != null) {
            for (FormOptions.OptionValue option : column.getTypeOptions().values()) {
                // No display condition means shown. A readonly condition only counts when true. A
                // failing display condition hides the option; a failing readonly condition leaves
                // it editable.
                option.displayable = option.displayCondition == null || isTrue(option.displayCondition);
                option.readonly = option.readonlyCondition != null && isTrue(option.readonlyCondition);
            }
        }
        // Every subclass must assign txtColumnRequired in its constructor before refresh runs.
        txtColumnRequired.setVisibility(columnModel.isRequired() ? VISIBLE : GONE);
        // Option flags are computed first because labels, interaction state and answer drawing all
        // read them.
        refreshLabels();
        refreshInteractionState();
        refreshModelToUI();
    }

    /** A condition that can't be evaluated yet (an unanswered question in it) is false. */
    private boolean isTrue(String expression) {
        try {
            // Only a Boolean true counts. Any other result, null or the string "true", is false.
            return Boolean.TRUE.equals(evaluator.evaluate(expression, columnModel));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The label with its references filled in, after the question's code tag. */
    protected void setLabelHtml(TextView view) {
        view.setText(QuestionCodeTag.prepend(getContext(), column.getName(), html(withReferences(column.getLabel()))));
    }

    protected void setTextHtml(TextView view, String text) {
        view.setText(html(text));
    }

    protected void styleOption(CompoundButton button) {
        int padding = Math.round(6 * getResources().getDisplayMetrics().density);
        button.setPadding(button.getPaddingLeft(), padding, button.getPaddingRight(), padding);
    }

    /** Marks the answer as the worker's and lets the form re-evaluate its rules. */
    protected void afterUserInput() {
        // The status is set before the host hears, so rules evaluated then see the answer as the
        // worker's.
        columnModel.setValueStatus(ColumnValueStatus.FROM_USER_INPUT);
        groupView.host.onAnswerChanged();
    }

    private static CharSequence html(String text) {
        // A null text draws as empty. Stray angle brackets are escaped before the text is parsed
        // as HTML.
        return HtmlCompat.fromHtml(LabelMarkup.escapeStrayAngles(text == null ? "" : text), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * {@code ${var}} shows the answer of the nearest question var (the option labels of a select),
     * {@code ${var:code}} the answer as stored; an unanswered one shows nothing.
     */
    private String withReferences(String label) {
        if (label == null) return null;
        Matcher matcher = LABEL_REFERENCE.matcher(label);
        // StringBuffer because Matcher.appendReplacement takes one.
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            // Spaces inside the braces are ignored: "${ age }" reads age.
            String name = matcher.group(1).trim();
            boolean code = name.endsWith(CODE_SUFFIX);
            if (code) name = name.substring(0, name.length() - CODE_SUFFIX.length());
            ColumnModel model = columnModel;
            while (model != null && !name.equals(model.getName())) model = model.getPreviousModel();
            String value = model == null || model.getValue() == null ? "" : model.getValue();
            if (!code && model != null && model.getColumn().getTypeOptions() != null && !value.isEmpty()) {
                StringBuilder labels = new StringBuilder();
                // Several choices are stored comma-separated, and each code becomes its label.
                // With labels Yes for 1 and Maybe for 3, "1,3" shows "Yes, Maybe". Unknown codes
                // show as they are.
                for (String chosen : value.split(",")) {
                    FormOptions.OptionValue option = model.getColumn().getTypeOptions().get(chosen);
                    labels.append(labels.length() > 0 ? ", " : "").append(option == null ? chosen : option.label);
                }
                value = labels.toString();
            }
            // Answers are plain text inside the label's HTML.
            matcher.appendReplacement(text, Matcher.quoteReplacement(TextUtils.htmlEncode(value)));
        }
        return matcher.appendTail(text).toString();
    }
}
