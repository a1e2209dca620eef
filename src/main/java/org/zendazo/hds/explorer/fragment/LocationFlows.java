/*
 * drives the location dialogs and forms around LocationFormUtil. It picks which locations a list
 * offers for a new or moving household, warns through checkDistance when a chosen location looks
 * far or has no point, opens the right form to correct a location, and marks a location as no
 * longer existing by writing an edited-location xml record. Flows chain through callbacks: a
 * choice in a LocationListDialog goes to checkDistance, whose runnables lead to registerLocation
 * or registerHouseholdIn, and those end in the caller's Consumer. The ObjectBox store, the
 * Locations helper and the code generator are built once per instance and shared by every flow.
 */
package org.zendazo.hds.explorer.fragment;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.SubjectStatuses;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.Locations;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.DeletedLocationNumbers;
import org.zendazo.hds.explorer.io.UnsentLocations;
import org.zendazo.hds.explorer.io.xml.XmlCreator;
import org.zendazo.hds.explorer.main.details.FirstVisitPosition;
import org.zendazo.hds.explorer.main.hdsforms.CollectorStamp;
import org.zendazo.hds.explorer.main.hdsforms.CoreRecordSave;
import org.zendazo.hds.explorer.main.hdsforms.FormUtilListener;
import org.zendazo.hds.explorer.main.hdsforms.LocationFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.location.LocationEditRecord;
import org.zendazo.hds.explorer.main.hdsforms.location.LocationRules;
import org.zendazo.hds.explorer.main.hdsforms.location.LocationText;
import org.zendazo.hds.explorer.main.maps.ChosenLocationDistance;
import org.zendazo.hds.explorer.main.maps.LocationActions;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.server.settings.generator.CodeGeneratorService;
import org.zendazo.hds.explorer.widget.DialogFactory;

//the app's location flows, gathered together: registering a new location and a new
//household, correcting a location, and reviewing a location from its page. The forms
//themselves are still LocationFormUtil's business - these are the decisions around them:
//which choices the location list offers, when a wrong position warns, and which form a
//correction opens
public final class LocationFlows {

    /**
     * read once when the instance is built and may be null, which is why every use of the username
     * is guarded
     */
    private final User user = Bootstrap.getCurrentUser();

    /**
     * wherever a host is needed, fragment is checked first, so activity is used only when fragment
     * is null
     */
    private final Fragment fragment; //one of the two, as in LocationFormUtil
    private final AppCompatActivity activity;
    /**
     * taken from the fragment or activity at construction; all strings and dialogs use it
     */
    private final Context context;
    /**
     * the Locations helper and the code generator below both work on this same store
     */
    private final BoxStore store;
    private final Locations locations;
    private final CodeGeneratorService generator;

    /**
     * the public constructors below are the only callers; each passes exactly one host and null
     * for the other
     */
    private LocationFlows(Fragment fragment, AppCompatActivity activity, Context context) {
        this.fragment = fragment;
        this.activity = activity;
        this.context = context;
        this.store = ObjectBoxDatabase.get();
        this.locations = new Locations(store);
        this.generator = new CodeGeneratorService(store);
    }

    public LocationFlows(Fragment fragment) {
        this(fragment, null, fragment.getContext());
    }

    public LocationFlows(AppCompatActivity activity) {
        this(null, activity, activity);
    }

    /**
     * dialogs from a fragment host go on its parent fragment manager, otherwise on the activity's
     * support manager
     */
    private FragmentManager fragmentManager() {
        return fragment != null ? fragment.getParentFragmentManager() : activity.getSupportFragmentManager();
    }

    /**
     * true when some stored household has exactly the location's code (case-sensitive); a location
     * without a code is false without any query
     */
    private boolean householdIdIssued(Location location) {
        return location.code != null && store.boxFor(Household.class)
                .query(Household_.code.equal(location.code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().count() > 0;
    }

    /**
     * joins the generator's setting on whether households take the location id, whether the
     * location is empty, and whether its code is already a household id; LocationRules weighs
     * these
     */
    private boolean takesNewHousehold(Location location, boolean noneLivedIn) {
        return LocationRules.takesNewHousehold(location, generator.householdTakesLocationId(),
                noneLivedIn, householdIdIssued(location));
    }

    //register a new household: either in a new location, or in an existing location of the
    //area that can take it, chosen from a list. then receives the location of the household
    public void newHousehold(Region area, Consumer<Location> then) {
        // when the scheme always puts a new household in a new location, no list is shown at all
        if (LocationRules.newHousehold(generator.householdTakesLocationId())
                == LocationRules.NewHousehold.NEW_LOCATION) {
            registerLocation(area, then);
            return;
        }

        List<Location> list = new ArrayList<>();
        // counts are keyed by location code, so a location whose code is missing from the map has
        // no households; that is what the noneLivedIn flag passed below means
        Map<String, Integer> householdCounts = locations.householdCounts(locations.in(area));
        for (Location location : locations.in(area)) {
            // only locations the rules let take a new household are listed
            if (takesNewHousehold(location, !householdCounts.containsKey(location.code))) {
                list.add(location);
            }
        }

        if (list.isEmpty()) {
            //no existing location can take a new household
            registerLocation(area, then);
            return;
        }

        // the primary button registers a new location instead of choosing one from the list
        LocationListDialog.Content content = new LocationListDialog.Content();
        content.title = context.getString(R.string.location_new_household_title_lbl);
        content.subtitle = area.name;
        content.primary = context.getString(R.string.location_bt_new_house_lbl);
        content.hint = context.getString(R.string.location_new_household_existing_hint_lbl);
        content.locations = list;
        content.householdCounts = householdCounts;

        LocationListDialog.newInstance(fragmentManager(), content, new LocationListDialog.Listener() {
            @Override
            public void onPrimary() {
                registerLocation(area, then);
            }

            @Override
            public void onLocation(Location location) {
                // the distance check decides the route: continuing registers the household in the
                // chosen location, the new-house answer registers a new location, and going back
                // calls newHousehold again, which rebuilds the list from the store
                checkDistance(location, () -> registerHouseholdIn(location, then),
                        () -> registerLocation(area, then),
                        () -> newHousehold(area, then),
                        R.string.location_far_choose_another_bt_lbl);
            }

        }).show();
    }

    //warns when the chosen location seems far from the tablet's position or has no point;
    //proceeds without a warning when the tablet's position can't be found
    final void checkDistance(Location location, Runnable proceed, Runnable newHouse,
                             Runnable backToListup, int backLabel) {
        // the host activity is resolved at call time, since the fragment may have been detached
        // after this object was built
        FragmentActivity activity = fragment != null ? fragment.getActivity() : this.activity;
        if (activity == null) { //detached, there is nothing to warn on
            proceed.run();
            return;
        }

        // when ChosenLocationDistance needs no tablet position for this location's point state,
        // the outcome is computed without coordinates and no position search runs
        if (!ChosenLocationDistance.needsTabletPosition(location.hasPoint())) {
            warnOrProceed(ChosenLocationDistance.check(false, null, null, null, null),
                    location, proceed, newHouse, backToListup, backLabel);
            return;
        }

        LocationActions.findCurrentPosition(activity, new LocationActions.CurrentPosition() {
            @Override
            public void found(android.location.Location current) {
                // compares the location's stored gps point with the tablet's current fix
                ChosenLocationDistance.Outcome outcome = ChosenLocationDistance.check(true, location.gpsLatitude,
                        location.gpsLongitude, current.getLatitude(), current.getLongitude());
                warnOrProceed(outcome, location, proceed, newHouse, backToListup, backLabel);
            }

            //no position: go on without a warning
            @Override
            public void notFound() {
                proceed.run();
            }

            // a cancelled position search is handled like a missing position
            @Override
            public void cancelled() {
                proceed.run();
            }
        });
    }

    //newHouse is null when no new location can be registered from here - the dialog then
    //offers only continuing and going back
    private void warnOrProceed(ChosenLocationDistance.Outcome outcome, Location location, Runnable proceed,
                               Runnable newHouse, Runnable backToListup, int backLabel) {
        // with no warning, no dialog opens and the flow goes straight on
        if (!outcome.warns()) {
            proceed.run();
            return;
        }

        String name = LocationText.name(location);
        // the code is appended only when it differs from the displayed name, e.g. a name "Market
        // street" with code "L12" shows as "Market street (L12)", while a name equal to its code
        // is shown once
        if (location.code != null && !location.code.equals(name)) name = name + " (" + location.code + ")";

        // a FAR warning shows the distance; any other warning is the no-point message
        String message = outcome.warning == ChosenLocationDistance.Warning.FAR
                ? context.getString(R.string.location_far_from_tablet_msg_lbl, name, outcome.distanceLabel())
                : context.getString(R.string.location_no_point_chosen_msg_lbl, name);

        String title = context.getString(R.string.location_far_from_tablet_title_lbl);
        DialogFactory dialog;
        // three buttons: yes continues, no registers a new location, cancel goes back using the
        // caller's label
        if (newHouse != null) {
            dialog = DialogFactory.createMessageYNC(context, title, message,
                    new DialogFactory.OnYesNoCancelClickListener() {
                        @Override
                        public void onYesClicked() {
                            proceed.run();
                        }

                        @Override
                        public void onNoClicked() {
                            newHouse.run();
                        }

                        @Override
                        public void onCancelClicked() {
                            backToListup.run();
                        }
                    });
            // the label of the no button is replaced after the dialog is created
            dialog.setNoText(R.string.location_far_new_house_bt_lbl);
            dialog.setCancelText(backLabel);
        } else {
            // two buttons: continue, or go back with the caller's label
            dialog = DialogFactory.createMessageYN(context, title, message,
                    context.getString(R.string.location_far_continue_bt_lbl),
                    context.getString(backLabel),
                    new DialogFactory.OnYesNoClickListener() {
                        @Override
                        public void onYesClicked() {
                            proceed.run();
                        }

                        @Override
                        public void onNoClicked() {
                            backToListup.run();
                        }
                    });
            dialog.setCloseDeclines(true); //closing the dialog counts as going back
        }

        // both variants label the yes button continue
        dialog.setYesText(R.string.location_far_continue_bt_lbl);
        dialog.show();
    }

    /**
     * opens the new-location form for the region; only a created location goes on, to
     * FirstVisitPosition.taken and then to the caller, while an edit or a cancel ends the flow
     * without calling then
     */
    public void registerLocation(Region region, Consumer<Location> then) {
        FormUtilListener<Location> listener = new FormUtilListener<Location>() {
            @Override
            public void onNewEntityCreated(Location entity, Map<String, Object> metadata) {
                FirstVisitPosition.taken(entity);
                then.accept(entity);
            }

            @Override
            public void onEntityEdited(Location entity, Map<String, Object> metadata) {
            }

            @Override
            public void onFormCancelled() {
            }
        };
        // the form is built from whichever host this instance was made with
        LocationFormUtil formUtil = fragment != null
                ? new LocationFormUtil(fragment, context, region, listener)
                : new LocationFormUtil(activity, context, region, listener);
        formUtil.collect();
    }

    //register a household into an existing location; a location that still lacks something
    //is completed first
    public void registerHouseholdIn(Location location, Consumer<Location> then) {
        // a location that needs nothing is handed on unchanged, and no form opens
        if (!LocationRules.needsCompletion(location)) {
            then.accept(location);
            return;
        }
        // uses the correct overload without a cancel callback, so cancelling the correction ends
        // the registration silently
        correct(location, corrected -> {
            FirstVisitPosition.taken(corrected);
            then.accept(corrected);
        });
    }

    //the page a location's details were opened from
    public interface LocationPage {
        //a household is to be registered in the location
        void onRegisterHousehold(Location location);

        void onOpenHousehold(Household household);

        /**
         * pages that return false here make registerHouseholdFrom do nothing
         */
        default boolean canRegisterHousehold() {
            return true;
        }

        //the location changed: the page is stale
        void onChanged();
    }

    /**
     * the gate here always lets the registration go on at once
     */
    static void registerHouseholdFrom(LocationPage page, Location location,
                                      BiConsumer<Location, Consumer<Location>> register) {
        registerHouseholdFrom(page, location, (target, go) -> go.run(), register);
    }

    //the gate runs before registering and decides whether the registration goes on; when it
    //does, the page is told the location the household goes to
    static void registerHouseholdFrom(LocationPage page, Location location, BiConsumer<Location, Runnable> gate,
                                      BiConsumer<Location, Consumer<Location>> register) {
        if (!page.canRegisterHousehold()) return;

        // register gets page::onRegisterHousehold as its final consumer, so the page receives the
        // location as register hands it on, which may be a corrected one
        gate.accept(location, () -> register.accept(location, page::onRegisterHousehold));
    }

    //registers a new location in the region of the given location, or null when that region
    //is not known
    final Runnable newHouseFromPage(Location location, LocationPage page) {
        // the region is found by case-sensitive code; a location without a region gives null
        // without a query
        Region region = location.region == null ? null : store.boxFor(Region.class)
                .query(Region_.code.equal(location.region, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        if (region == null) return null;

        // the new location goes to the page as the household's target, as a chosen one would
        return () -> registerLocation(region, page::onRegisterHousehold);
    }

    /**
     * no cancel callback: a cancelled form does nothing here
     */
    public void correct(Location location, Consumer<Location> then) {
        correct(location, then, null);
    }

    //an unsent location reopens its own form, any other gets a correction form;
    //cancelled runs when the form is cancelled
    private void correct(Location location, Consumer<Location> then, Runnable cancelled) {
        FormUtilListener<Location> listener = new FormUtilListener<Location>() {
            @Override
            public void onNewEntityCreated(Location entity, Map<String, Object> metadata) {
                then.accept(entity);
            }

            @Override
            public void onEntityEdited(Location entity, Map<String, Object> metadata) {
                then.accept(entity);
            }

            @Override
            public void onFormCancelled() {
                if (cancelled != null) cancelled.run();
            }
        };

        // LocationRules decides from the location and whether it is still unsent; reopening passes
        // the location itself to the form constructor, as an edit
        if (LocationRules.reopensOwnForm(location, UnsentLocations.isUnsent(store, location))) {
            LocationFormUtil formUtil = fragment != null
                    ? new LocationFormUtil(fragment, context, location, listener)
                    : new LocationFormUtil(activity, context, location, listener);
            formUtil.collect();
            return;
        }

        // any other location gets the correction form from LocationFormUtil.correct
        LocationFormUtil formUtil = fragment != null
                ? LocationFormUtil.correct(fragment, context, location, listener)
                : LocationFormUtil.correct(activity, context, location, listener);
        formUtil.collect();
    }

    //correcting a location from within a visit; without an edited record, a location that
    //reopens its own form is corrected as anywhere else
    public void correctInVisit(Location location, Visit visit, CoreCollectedData editedRecord,
                               Consumer<Location> then) {
        // with an edited record the visit correction form is always used, whatever the location's
        // state
        if (editedRecord == null && LocationRules.reopensOwnForm(location, UnsentLocations.isUnsent(store, location))) {
            correct(location, then);
            return;
        }

        FormUtilListener<Location> listener = new FormUtilListener<Location>() {
            @Override
            public void onNewEntityCreated(Location entity, Map<String, Object> metadata) {
                then.accept(entity);
            }

            @Override
            public void onEntityEdited(Location entity, Map<String, Object> metadata) {
                then.accept(entity);
            }

            @Override
            public void onFormCancelled() {
            }
        };

        // cancelling this form does nothing, and then is not called
        LocationFormUtil.correctInVisit(fragment, context, location, visit, editedRecord, listener).collect();
    }

    //completes the location before a visit when it needs it; proceed runs in every case,
    //also when the correction is cancelled
    public void beforeVisit(Location location, Consumer<Location> then, Runnable proceed) {
        // the private correct serves as the PointForm, with proceed as its cancel callback, so a
        // cancelled correction still goes on to the visit
        beforeVisit(location, (loc, next, stop) -> correct(loc, next, stop), then, proceed);
    }

    //opens the form that completes a location
    interface PointForm {
        /**
         * chosen receives the completed location; cancelled runs when the form is left
         */
        void open(Location location, Consumer<Location> chosen, Runnable cancelled);
    }

    /**
     * the form is passed in, so the completion form can be swapped without changing the order of
     * steps below
     */
    static void beforeVisit(Location location, PointForm form, Consumer<Location> then, Runnable proceed) {
        if (!LocationRules.needsCompletion(location)) {
            proceed.run();
            return;
        }

        // on completion the order is FirstVisitPosition, then, proceed, so the caller sees the
        // completed location before the visit goes on; on cancel only proceed runs
        form.open(location, chosen -> {
            FirstVisitPosition.taken(chosen);
            then.accept(chosen);
            proceed.run();
        }, proceed);
    }

    //asks for confirmation, then marks the location as no longer existing
    final void askNoLongerExists(Location location, Runnable then) {
        // the message names the location and its code
        DialogFactory.createMessageYN(context,
                context.getString(R.string.location_no_longer_exists_title_lbl),
                context.getString(R.string.location_no_longer_exists_msg_lbl,
                        LocationText.name(location), location.code),
                new DialogFactory.OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        // then runs only after the record is saved; a false result shows the
                        // save-failed dialog instead
                        if (markNoLongerExists(location)) {
                            then.run();
                            return;
                        }

                        //the record could not be saved
                        DialogFactory.createMessageInfo(context, R.string.form_save_failed_title_lbl,
                                R.string.form_save_failed_msg_lbl).show();
                    }

                    @Override
                    public void onNoClicked() {
                    }
                }).show();
    }

    //false when the location can't be marked or its record could not be saved
    private boolean markNoLongerExists(Location location) {
        //checked again against the stored households
        if (!LocationRules.canBeMarkedNoLongerExists(location, locations.isEmpty(location))) return false;

        // one date serves both the record and the file name, so the two agree
        Date date = new Date();
        String xml = XmlCreator.generateXml(LocationEditRecord.ROOT,
                LocationEditRecord.noLongerExists(location.code, user == null ? null : user.username, date));

        // the name is the instances path, the edited-location entity code, the location code and a
        // timestamp, joined by underscores
        String fileName = Bootstrap.getInstancesPath(context) + CoreFormEntity.EDITED_LOCATION.code + "_"
                + location.code + "_" + Bootstrap.getDateUtil().formatYMDHMS(date, true) + ".xml";
        // the xml is written to the staged path given for this name, while CoreRecordSave.save
        // below receives the final file name
        String stagedPath = CoreRecordSave.stagedFile(fileName);

        try (PrintStream write = new PrintStream(stagedPath)) {
            write.print(xml);
            // PrintStream does not throw on write errors, so checkError is the only way a failed
            // write shows; a file that cannot be opened also lands in the catch
            if (write.checkError()) throw new IOException("write failed");
        } catch (IOException ignored) {
            //leave no half-written file behind
            new File(stagedPath).delete();
            return false;
        }

        try {
            // the lambda sets the flag, gives up the number and builds the upload record; the
            // record it returns is what save stores for the file
            CoreRecordSave.save(store, fileName, () -> {
                //the flag is saved together with its record
                location.noLongerExists = true;
                store.boxFor(Location.class).put(location);
                // the number is given up before the upload record is built
                giveUpNumber(location);
                CoreCollectedData collectedData = LocationEditRecord.uploadRecord(location, fileName);
                // stamped with the current user's name, or null when there is no user
                CollectorStamp.finish(collectedData, null, user == null ? null : user.username);
                return collectedData;
            });
            return true;
        } catch (RuntimeException reported) {
            Log.e("location", "the record of a location that no longer exists could not be saved", reported);
            return false;
        }
    }

    //the location's number is given up in its area, and sent to the server with the next upload
    private void giveUpNumber(Location location) {
        // the area is found by the location's region code, case-sensitively
        Region area = location.region == null ? null : store.boxFor(Region.class)
                .query(Region_.code.equal(location.region, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        // a negative number, like a missing area, leaves the area untouched
        long number = generator.getScheme().locationNumber(location.code);
        if (area == null || number < 0) return;
        // the number is added as text to the area's unsent deleted numbers and the area is stored
        // again
        area.deletedLocationsUnsent = DeletedLocationNumbers.add(area.deletedLocationsUnsent, String.valueOf(number));
        store.boxFor(Region.class).put(area);
    }

    //show a location's details, its households and the actions it allows
    public void showLocation(Location row, LocationPage page) {
        //prefer the stored location
        Location location = locations.byCode(row.code) != null ? locations.byCode(row.code) : row;

        // households and emptiness come from the store, so the details reflect saved data rather
        // than the row shown in the list
        List<Household> households = locations.householdsIn(location);
        boolean noneLivedIn = Locations.noneLivedIn(households);

        // household codes are the keys of the resident and visit status lookups below
        List<String> codes = new ArrayList<>();
        for (Household household : households) codes.add(household.code);

        SubjectStatuses statuses = SubjectStatuses.get();

        StringBuilder details = new StringBuilder();
        details.append(context.getString(R.string.location_details_type_lbl, LocationText.type(context, location)));
        details.append('\n');
        details.append(context.getString(R.string.location_details_position_lbl, LocationText.position(context, location)));
        // a location that no longer exists shows that line and never the empty line
        if (location.noLongerExists) {
            details.append('\n');
            details.append(context.getString(R.string.location_details_no_longer_exists_lbl));
        } else if (noneLivedIn) {
            details.append('\n');
            details.append(context.getString(R.string.location_details_empty_lbl));
        }
        // corrected says whether this page offers correction; it decides both the secondary button
        // and the correct-in-visit note
        boolean corrected = LocationRules.correctedFromItsPage(location, noneLivedIn,
                UnsentLocations.isUnsent(store, location));
        if (!location.noLongerExists && !corrected) {
            //this location is corrected within a visit
            details.append('\n');
            details.append(context.getString(R.string.location_details_correct_in_visit_lbl));
        }

        LocationListDialog.Content content = new LocationListDialog.Content();
        content.title = LocationText.name(location);
        content.subtitle = location.code;
        content.details = details.toString();
        // each action label is null when its action isn't allowed for this location
        content.primary = takesNewHousehold(location, noneLivedIn)
                ? context.getString(R.string.location_bt_register_household_lbl) : null;
        content.secondary = corrected
                ? context.getString(R.string.location_bt_correct_lbl) : null;
        content.tertiary = LocationRules.canBeMarkedNoLongerExists(location, noneLivedIn)
                ? context.getString(R.string.location_bt_no_longer_exists_lbl) : null;
        // the hint is a plural count of households, e.g. 3 households gives the plural form with
        // 3; no households gives no hint
        content.hint = !households.isEmpty()
                ? context.getResources().getQuantityString(R.plurals.su_details_households,
                households.size(), households.size()) : null;
        content.households = households;
        content.residentCounts = statuses.residentCounts(codes);
        content.visitStatuses = statuses.householdVisitStatuses(codes);

        LocationListDialog.newInstance(fragmentManager(), content, new LocationListDialog.Listener() {
            @Override
            public void onPrimary() {
                // the gate is the distance check: newHouseFromPage may be null when the region is
                // unknown, which gives the two-button warning, and going back reopens this details
                // dialog for the same location with a cancel label
                registerHouseholdFrom(page, location,
                        (place, proceed) -> checkDistance(place, proceed, newHouseFromPage(place, page),
                                () -> showLocation(place, page), R.string.bt_cancel_lbl),
                        LocationFlows.this::registerHouseholdIn);
            }

            @Override
            public void onSecondary() {
                // after a saved correction the page is told it is stale; a cancelled correction
                // changes nothing
                correct(location, changed -> page.onChanged());
            }

            @Override
            public void onTertiary() {
                // the page is told only when the record was saved
                askNoLongerExists(location, page::onChanged);
            }

            @Override
            public void onHousehold(Household selectedHousehold) {
                page.onOpenHousehold(selectedHousehold);
            }
        }).show();
    }

    //choose where a moving household goes: an existing location of the area that can take
    //it, or a new one. chooseAgain runs when the list is left with back
    public void chooseDestination(Region area, Household moving, Consumer<Location> then, Runnable chooseAgain) {
        // unlike newHousehold, the list is built with the moving household's current location
        // code, null when there is none
        List<Location> list = new ArrayList<>();
        List<Location> areaLocations = locations.in(area);
        Map<String, Integer> householdCounts = locations.householdCounts(areaLocations);
        for (Location location : areaLocations) {
            if (LocationRules.takesMovingHousehold(location, moving == null ? null : moving.location,
                    generator.householdTakesLocationId(), !householdCounts.containsKey(location.code))) {
                list.add(location);
            }
        }

        LocationListDialog.Content content = new LocationListDialog.Content();
        content.title = context.getString(R.string.household_relocation_destination_title_lbl);
        content.subtitle = area.name;
        content.primary = context.getString(R.string.household_relocation_bt_new_location);
        // the dialog is shown even when no existing location qualifies, only with a different hint
        content.hint = context.getString(list.isEmpty()
                ? R.string.location_destination_none_hint_lbl
                : R.string.location_destination_existing_hint_lbl);
        content.locations = list;
        content.householdCounts = householdCounts;

        LocationListDialog.newInstance(fragmentManager(), content, new LocationListDialog.Listener() {
            @Override
            public void onPrimary() {
                // a new location for the moving household goes straight to then, as the chosen
                // destination
                registerLocation(area, then);
            }

            @Override
            public void onLocation(Location location) {
                // going back from the warning calls chooseDestination again, rebuilding the list
                // from the store
                checkDistance(location, () -> registerHouseholdIn(location, then),
                        () -> registerLocation(area, then),
                        () -> chooseDestination(area, moving, then, chooseAgain),
                        R.string.location_far_choose_another_bt_lbl);
            }

            @Override
            public void onBack() {
                // leaving the list with back does nothing when chooseAgain is null
                if (chooseAgain != null) chooseAgain.run();
            }
        }).show();
    }
}
