package org.zendazo.hds.explorer.forms.list;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Set;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.main.details.MembersNotSeen;

//the lister, self-contained. Owns its search + chip, builds its own rows via a pluggable [Source], renders via [FormListAdapter]. Consumers only
// create it, optionally [coreForms], [setSource] and [setOutlined].
public final class FormListPanel {

    //where rows come from.
    public interface Source{
        List<FormListRow> rows(FormList.Options options);
    }

    private final FormList.Options options = new FormList.Options();
    private final FormListAdapter adapter;
    private final EditText search;
    private final CheckBox chipShowAll;
    private final TextView empty;
    private Source source;
    /**
     * Set while options are pushed into the widgets, so the listeners neither refresh nor write
     * back into options.
     */
    private boolean binding;
    private boolean searchOnly;

    public FormListPanel(View root, FormListAdapter.Listener listener){
        search = root.findViewById(R.id.txtFormListSearch);
        chipShowAll = root.findViewById(R.id.chipFormShowAll);
        empty = root.findViewById(R.id.txtFormListEmpty);

        //membersNotSeen setting is merged into options (show all is decided by the chip)
        options.membersNotSeen(MembersNotSeen.isEnabled(root.getContext()));

        RecyclerView recyclerView = root.findViewById(R.id.lvFormList);
        adapter = new FormListAdapter(root.getContext(), listener);
        recyclerView.setAdapter(adapter);

        search.addTextChangedListener(new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count){}
            @Override public void afterTextChanged(Editable s){
                if (binding) return;
                options.query = s.toString();
                refresh();
            }
        });

        // Runs before the chip listener is attached below. The text watcher is already attached
        // but is held off by binding.
        showAll(false); //default state of the options.
        showOptions();  //applies default state to the UI

        chipShowAll.setOnCheckedChangeListener((button, checked) -> {
            if (binding) return;
            showAll(checked);
            refresh();
        });
    }

    private void showAll(boolean showAll){
        options.showAll = showAll;
        options.filter = showAll ? FormList.Filter.ALL : FormList.Filter.AVAILABLE;
    }

    //list core forms
    public FormListPanel coreForms(boolean coreForms){
        options.coreForms = coreForms;
        return this;
    }

    //hide every aid but search; [options.filter] stays ALL
    public FormListPanel searchOnly(){
        ((View) chipShowAll.getParent().getParent()).setVisibility(View.GONE);
        searchOnly = true;
        search.setVisibility(View.VISIBLE);
        // The chip is hidden, so the list would otherwise stay limited to AVAILABLE forms.
        options.filter = FormList.Filter.ALL;
        return this;
    }

    public void setSource(Source source){
        this.source = source;
        // Builds the rows at once from the new source.
        refresh();
    }

    /**
     * Does not refresh; call refresh() to rebuild the rows with the reset options.
     */
    public void reset(){
        options.query = null;
        showAll(false);
        if (searchOnly){
            // showAll(false) just set AVAILABLE; search-only panels keep ALL.
            options.filter = FormList.Filter.ALL;
        }
        showOptions();
    }

    private void showOptions(){
        binding = true;
        //clear the field only when the query was reset and the field still has text
        if (options.query == null && search.getText().length() > 0) {
            search.setText("");
        }
        chipShowAll.setChecked(options.showAll);
        binding = false;
    }

    public void setOutlined(Set<CoreTile> outlined){
        adapter.setOutlined(outlined);
    }

    public void refresh(){
        // With no source the list is emptied and the empty view is shown.
        List<FormListRow> rows = source == null ? null : source.rows(options);
        adapter.setRows(rows);
        empty.setVisibility(rows == null || rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    //the current options, as the user set them
    public FormList.Options options(){
        // The live options object. Changes take effect on the next refresh().
        return options;
    }

    public EditText searchField(){
        return search;
    }

}
