/*
 * Checks that a death form left partway is stored as a draft keyed by its visit, the death form id
 * and the member's code, and that the draft is removed once the form finishes. setUp stores an
 * active published death definition, signs in, and stores a household, a member and a visit. It
 * then hosts a plain fragment inside a Host activity. The test fills the form silently through
 * SilentFormSave instead of the screen, then calls the util's draft and finish callbacks directly.
 * Host counts draft notifications so the test can check how many arrived.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.signIn;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.CoreFormDraft;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.forms.main.SilentFormSave;

/** A core form that may be left between sessions, saved as a draft of its visit and subject. */
@RunWith(RobolectricTestRunner.class)
public class CoreFormDraftSaveTest {

    /** The visit screen's side: told when a draft was saved. */
    public static class Host extends FragmentActivity implements CoreFormDrafts.Host {
        /**
         * Number of onCoreFormDraftSaved calls; the test expects exactly 1 after a single draft
         * save.
         */
        int saved;

        @Override
        public void onCoreFormDraftSaved() {
            saved++;
        }
    }

    private Host host;
    private Fragment fragment;
    private Household household;
    private Member member;
    private Visit visit;

    @Before
    public void setUp() {
        AddOnFormDefinition definition = new AddOnFormDefinition();
        definition.formId = CoreFormDefinitions.DEATH;
        definition.formVersion = "1";
        definition.status = "PUBLISHED";
        definition.active = true;
        // Made absolute because the relative path resolves against the JVM's working directory.
        definition.filePath = new File("stubs/server/data/export/formdefinitions/rawDeath-v1.xlsx").getAbsolutePath();
        ObjectBoxDatabase.get().boxFor(AddOnFormDefinition.class).put(definition);

        // signIn is shared with CoreEventFormsTest; signOut below clears the user so the next test
        // starts without one.
        signIn();

        household = new Household();
        household.code = "RG01-001";
        ObjectBoxDatabase.get().boxFor(Household.class).put(household);
        member = new Member();
        member.code = "RG01-001-002";
        member.name = "Mary Banda";
        ObjectBoxDatabase.get().boxFor(Member.class).put(member);
        visit = new Visit();
        visit.code = "RG01-001-V1";
        visit.householdCode = household.code;
        ObjectBoxDatabase.get().boxFor(Visit.class).put(visit);

        // setup() drives the activity through its lifecycle, so the fragment manager can take the
        // fragment straight away.
        host = Robolectric.buildActivity(Host.class).setup().get();
        fragment = new Fragment();
        // commitNow adds the fragment synchronously, so it is attached before the util is created
        // in the test.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "visit").commitNow();
    }

    @After
    public void signOut() {
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void aDeathLeftHalfwayIsKeptUnderItsVisitAndMemberAndEndsWithTheRecord() {
        DeathFormUtil util = DeathFormUtil.newInstance(FormUtil.Mode.CREATE, fragment, host, visit, household,
                member, null, new FormUtilListener<Death>() {
                    @Override
                    public void onNewEntityCreated(Death entity, Map<String, Object> data) {
                    }

                    @Override
                    public void onEntityEdited(Death entity, Map<String, Object> data) {
                    }

                    @Override
                    public void onFormCancelled() {
                    }
                });
        util.collect();
        // Runs the work collect() posted to the main looper, so util.form and util.preloadedMap
        // are ready before the silent save reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Only deathPlace is set, to "1"; every other value comes from the preloaded map, so the
        // form is still half answered.
        SilentFormSave.Result halfway = SilentFormSave.save(util.form, Bootstrap.getSupportedCalendar(),
                Bootstrap.getInstancesPath(host), "fw1", "dev", util.preloadedMap,
                values -> values.get("deathPlace").setValue("1"), false);

        // The half-filled values and their XML are handed over as a draft save, not as a finished
        // form.
        util.onFormSavedAsDraft(util.form, halfway.values, halfway.xml);

        // Looked up by visit, form id and member code, the three parts that identify whose draft
        // this is.
        CoreFormDraft draft = CoreFormDrafts.find(visit, CoreFormDefinitions.DEATH, member.code);
        assertNotNull(draft);
        // The draft carries the member's name, the saved XML file name and the deathPlace answer
        // "1"; the host was told once.
        assertEquals("Mary Banda", draft.subjectName);
        assertEquals(halfway.xml.getFilename(), draft.formFilename);
        assertEquals("1", CoreFormDrafts.state(draft).get("deathPlace"));
        assertEquals(1, host.saved);

        // Finishing with the same values turns the draft into the record.
        util.onFormFinished(util.form, halfway.values, halfway.xml);

        // The draft is gone, but the instance XML written by the silent save stays on disk.
        assertNull(CoreFormDrafts.find(visit, CoreFormDefinitions.DEATH, member.code));
        assertTrue(new File(halfway.xml.getFilename()).exists());
    }
}
