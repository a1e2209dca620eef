package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.MemberDue;

/**
 * The attention banner: horizontal, icon at the leading end, a title and an optional subtitle.
 * It only says that something needs doing; the hosting screen toggles its visibility.
 */
public class AttentionBanner extends LinearLayout {

    private ImageView icon;
    private TextView title;
    private TextView subtitle;

    public AttentionBanner(Context context) {
        this(context, null);
    }

    public AttentionBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttentionBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Orientation, background and padding are set in code so the banner looks right
        // however it is placed; an explicit background or padding from xml is kept.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // An xml background is kept; the default drawable applies only when none was set.
        if (getBackground() == null) setBackgroundResource(R.drawable.ui_attention_banner);
        // Padding from xml is kept unless both start and top padding are zero.
        if (getPaddingStart() == 0 && getPaddingTop() == 0) {
            int hp = Math.round(16 * getResources().getDisplayMetrics().density);
            int vp = Math.round(14 * getResources().getDisplayMetrics().density);
            setPaddingRelative(hp, vp, hp, vp);
        }

        LayoutInflater.from(context).inflate(R.layout.ui_attention_banner_content, this, true);
        icon = findViewById(R.id.attention_banner_icon);
        title = findViewById(R.id.attention_banner_title);
        subtitle = findViewById(R.id.attention_banner_subtitle);
        // Hides the subtitle until attributes or a caller provide one.
        setSubtitle(null);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AttentionBanner, defStyleAttr, 0);
            try {
                // Styleable indices: 0 icon, 1 subtitle, 2 title.
                int iconRes = a.getResourceId(0, 0);
                if (iconRes != 0) icon.setImageResource(iconRes);
                CharSequence t = a.getText(2);
                if (t != null) title.setText(t);
                setSubtitle(a.getText(1));
            } finally {
                a.recycle();
            }
        }
    }

    /** Show the banner with the given content. */
    public void set(int iconRes, CharSequence titleText, CharSequence subtitleText) {
        icon.setImageResource(iconRes);
        title.setText(titleText);
        setSubtitle(subtitleText);
        setVisibility(VISIBLE);
    }

    public void setTitle(CharSequence titleText) {
        title.setText(titleText);
    }

    /** An empty subtitle collapses to the title-only single line. */
    public void setSubtitle(CharSequence subtitleText) {
        subtitle.setText(subtitleText);
        subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? GONE : VISIBLE);
    }

    /** The due treatment: the title names the list, the optional subtitle its title. */
    public void showDue(String memberName, String registers) {
        set(R.drawable.ic_ui_list_22,
                getContext().getString(R.string.shared_banner_due_title, memberName),
                TextUtils.isEmpty(registers)
                        ? null
                        : getContext().getString(R.string.shared_banner_due_subtitle, registers));
    }

    /** Hide the banner; the content is left as it is. */
    public void hide() {
        setVisibility(GONE);
    }

    /** Shows the due treatment for a due member, hides the banner otherwise. */
    public void showDue(MemberDue due) {
        if (due == null || !due.isDue()) {
            hide();
            return;
        }
        String listName = due.listName();
        String listTitle = due.listTitle();
        // A list merely titled with its own name adds nothing — drop the duplicate subtitle.
        String registers = (listTitle != null && listTitle.equals(listName)) ? null : listTitle;
        // A missing list name is formatted as an empty string, not as the word "null".
        showDue(listName == null ? "" : listName, registers);
    }
}
