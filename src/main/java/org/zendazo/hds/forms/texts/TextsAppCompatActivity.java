package org.zendazo.hds.forms.texts;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.LayoutInflaterCompat;
import androidx.fragment.app.FragmentContainerView;

/**
 * Base activity whose resources go through {@link TextsResources} and whose inflated views
 * get their text, hint, content description and toolbar title from the server texts.
 */
public abstract class TextsAppCompatActivity extends AppCompatActivity {

    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so inflations of this activity pass through the factory.
        LayoutInflaterCompat.setFactory2(getLayoutInflater(), new Factory());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Resources getResources() {
        // Every resource lookup of this activity, including those made by inflation, goes through
        // the text-aware wrapper.
        return TextsResources.forScreen(super.getResources());
    }

    /** Lets the delegate build the view, then replaces its text-bearing attributes with
     * server texts. */
    private final class Factory implements LayoutInflater.Factory2 {

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            // The AppCompat delegate still builds the view so its widget substitution and theming
            // are kept.
            View view = getDelegate().createView(parent, name, context, attrs);
            if (view == null) {
                // The delegate builds only the views it maps; a dotted name is a custom view.
                view = createCustomView(name, context, attrs);
                if (view == null) return null;
            }
            // Texts are applied after construction so they replace whatever the view set from its
            // attributes.
            applyTexts(view, attrs);
            return view;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }

        /**
         * Builds a custom (fully qualified) view so its texts can be applied; null for
         * anything else, for a {@link FragmentContainerView}, when the resources are not
         * {@link TextsResources}, or when the view cannot be built.
         */
        private View createCustomView(String name, Context context, AttributeSet attrs) {
            // FragmentContainerView is left to the platform so its fragment handling during
            // inflation still runs.
            if (name.indexOf('.') < 0 || FragmentContainerView.class.getName().equals(name)) return null;
            // Without TextsResources no texts would be applied, so building the view here would
            // gain nothing.
            if (!(getResources() instanceof TextsResources)) return null;
            try {
                // From API 29 the inflater can build a view for a given context directly; earlier
                // versions need a clone bound to that context.
                if (Build.VERSION.SDK_INT >= 29) {
                    return getLayoutInflater().createView(context, name, null, attrs);
                }
                return getLayoutInflater().cloneInContext(context).createView(name, null, attrs);
            } catch (Exception | LinkageError e) {
                // Leave the view to the platform's own inflation.
                return null;
            }
        }

        private void applyTexts(View view, AttributeSet attrs) {
            Resources resources = getResources();
            // Only TextsResources can supply server texts; other resources leave the view as
            // inflated.
            if (!(resources instanceof TextsResources)) return;
            TextsResources r = (TextsResources) resources;
            if (view instanceof TextView) {
                TextView t = (TextView) view;
                // A literal text attribute gives resource id 0, which serverText is given as is; a
                // null result keeps the inflated text.
                String text = r.serverText(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0));
                if (text != null) t.setText(text);
                String hint = r.serverText(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "hint", 0));
                if (hint != null) t.setHint(hint);
            }
            // Content description applies to any view, not just TextView.
            String desc = r.serverText(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "contentDescription", 0));
            if (desc != null) view.setContentDescription(desc);
            // Both the AppCompat and the platform toolbar are covered.
            if (view instanceof Toolbar) {
                CharSequence srtTitle = toolbarTitle(r, attrs);
                if (srtTitle != null) ((Toolbar) view).setTitle(srtTitle);
            } else if (view instanceof android.widget.Toolbar) {
                CharSequence srtTitle = toolbarTitle(r, attrs);
                if (srtTitle != null) ((android.widget.Toolbar) view).setTitle(srtTitle);
            }
        }

        /** The title from the android namespace, else from the app namespace. */
        private CharSequence toolbarTitle(TextsResources r, AttributeSet attrs) {
            // The platform toolbar uses the android namespace and the AppCompat one the app
            // namespace, so both are tried.
            String srt = r.serverText(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0));
            if (srt != null) return srt;
            return r.serverText(attrs.getAttributeResourceValue(APP_NS, "title", 0));
        }
    }
}
