/*
 * Adds an area under a parent area, or reopens a saved area to change its name. The create
 * constructor looks up the parent by the given code, and the edit constructor looks it up from the
 * region's own parent code. A new region's level is the one after its parent's in
 * Region.ALL_HIERARCHIES. On save the region is stored first, then a collected record that points
 * to it, and the listener gets the result.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Date;
import java.util.HashMap;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The region form: adds an area under a parent area, one level below it, or reopens a saved one
 * to change its name.
 */
public class RegionFormUtil extends FormUtil<Region> {

    private Box<Region> boxRegions;
    /**
     * Null means the region is at the top level.
     */
    private Region parent;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.REGION;
    }

    public RegionFormUtil(Fragment fragment, Context context, String parentCode, FormUtilListener<Region> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.REGION), listener);
        // initBoxes has to run before byCode, which queries boxRegions.
        initBoxes();
        parent = byCode(parentCode);
        initialize();
    }

    public RegionFormUtil(Fragment fragment, Context context, Region region, FormUtilListener<Region> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.REGION, region), region, listener);
        initBoxes();
        parent = byCode(region.parent);
        initialize();
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxRegions = ObjectBoxDatabase.get().boxFor(Region.class);
    }

    private Region byCode(String code) {
        // A null code gives null without querying; otherwise the first region holding the code is
        // returned.
        return code == null ? null : boxRegions.query(Region_.code.equal(code)).build().findFirst();
    }

    /** The level below the parent's; the top level without a parent. */
    private String childLevel() {
        // A missing parent, or a parent whose level is not in the list, gives index -1, so the
        // child takes the first level. A parent at index 1 gives index 2, and a parent at the last
        // level keeps the child at the last level because of Math.min.
        int at = parent == null ? -1 : Region.ALL_HIERARCHIES.indexOf(parent.level);
        return Region.ALL_HIERARCHIES.get(Math.min(at + 1, Region.ALL_HIERARCHIES.size() - 1));
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put("parentCode", parent == null ? "" : parent.code);
        preloadedMap.put("parentName", parent == null ? "" : parent.name);
        preloadedMap.put("regionLevel", childLevel());
        preloadedMap.put("hdssSite", getSiteName());
    }

    @Override
    protected void preloadUpdatedValues() {
        // the saved answers hold all the region form asks
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        ColumnValue code = values.get("regionCode");
        ColumnValue name = values.get("regionName");
        // A code is required before anything else is checked.
        if (StringUtil.isBlank(code.getValue())) {
            return new ValidationResult(code, context.getString(R.string.new_region_code_empty_lbl));
        }
        // A saved region keeps its code, so only a new one can clash.
        if (currentMode == Mode.CREATE && byCode(code.getValue()) != null) {
            return new ValidationResult(code, context.getString(R.string.new_region_code_taken_lbl, code.getValue()));
        }
        if (StringUtil.isBlank(name.getValue())) {
            return new ValidationResult(name, context.getString(R.string.new_region_name_empty_lbl));
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        Region region = new Region();
        region.code = values.get("regionCode").getValue();
        region.name = values.get("regionName").getValue();
        // The level is worked out again at save from the parent this form holds.
        region.level = childLevel();
        region.parent = parent == null ? null : parent.code;
        region.collectedId = values.get("id").getValue();
        region.recentlyCreated = true;
        region.recentlyCreatedUri = result.getFilename();
        boxRegions.put(region);

        // The collected record is filled in field by field, holding the new region's id, code and
        // name and the saved form's uuid and filename.
        collectedData = new CoreCollectedData();
        collectedData.formEntity = CoreFormEntity.REGION;
        collectedData.formEntityId = region.id;
        collectedData.formEntityCode = region.code;
        collectedData.formEntityName = region.name;
        collectedData.formUuid = result.getFormUuid();
        collectedData.formFilename = result.getFilename();
        collectedData.createdDate = new Date();
        collectedData.collectedId = region.collectedId;
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);

        entity = region;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // An edit changes only the name. Code, level and parent stay as they are, and the
        // collected record takes the new name.
        entity.name = values.get("regionName").getValue();
        boxRegions.put(entity);

        collectedData.formEntityName = entity.name;
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
    }

    @Override
    protected void onFinishedExtensionCollection() {
        // Without a listener nothing is reported; otherwise create mode reports a new region and
        // edit mode an edited one, each with an empty map.
        if (listener == null) return;
        if (currentMode == Mode.CREATE) {
            listener.onNewEntityCreated(entity, new HashMap<String, Object>());
        } else {
            listener.onEntityEdited(entity, new HashMap<String, Object>());
        }
    }

    @Override
    public void onFormCancelled() {
        if (listener != null) {
            listener.onFormCancelled();
        }
    }

    @Override
    protected void collectForm() {
        executeCollectForm();
    }
}
