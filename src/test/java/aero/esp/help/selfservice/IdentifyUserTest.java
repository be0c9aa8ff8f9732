/*
 * Drives IdentifyUserActivity against a local HelpWebService serving the departments Ops and IT.
 * It checks the department spinner, when Next is enabled and what it rejects, which entries it
 * stores in HelpPrefs, and where the back and review buttons lead. startService stores
 * DepartmentListUrl before any activity is built. identify() then opens the screen, runs the
 * queued request and idles the main looper, so each test sees the list already loaded. Some tests
 * seed HelpPrefs first to play the part of an earlier visit.
 */
package aero.esp.help.selfservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.HelpWebService;

@RunWith(RobolectricTestRunner.class)
public class IdentifyUserTest {

    /**
     * Queues AsyncTask work until runAll, so the department request runs at a point the test
     * chooses.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private HelpWebService service;
    private SharedPreferences prefs;

    @Before
    public void startService() throws Exception {
        // Installed before any activity is built, so the screen's AsyncTask lands on the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // No incidents are served: these tests never call RecentCalls.
        service = new HelpWebService(0, List.of("Ops", "IT"), List.of());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("HelpPrefs", Context.MODE_PRIVATE);
        // The screen reads the department list address from this preference, so it has to be
        // stored before identify().
        prefs.edit().putString("DepartmentListUrl", service.url("DepartmentList")).commit();
    }

    @After
    public void stopService() {
        // Stopping each test's server frees its port; the next test starts a new one on any free
        // port.
        service.stop();
    }

    /** Opens the screen and waits for its department list. */
    private IdentifyUserActivity identify() {
        IdentifyUserActivity activity = Robolectric.buildActivity(IdentifyUserActivity.class).setup().get();
        // runAll runs the request, which posts its result to the main looper, and idle then
        // delivers it; swapping the two would leave the list unloaded.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Returns and consumes the next intent the activity started, or null when it started none.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void departmentsFollowBlankEntryAndEnableNext() {
        IdentifyUserActivity activity = identify();
        Spinner spinner = (Spinner) activity.findViewById(R.id.help_airline_dropdown);
        // Three entries: a blank first entry, then the two served departments in the order sent.
        assertEquals(3, spinner.getCount());
        assertEquals("", spinner.getItemAtPosition(0));
        assertEquals("Ops", spinner.getItemAtPosition(1));
        assertEquals("IT", spinner.getItemAtPosition(2));
        // Next is expected enabled once the list arrives; failingServiceLeavesNextDisabled covers
        // the other case.
        assertTrue(activity.findViewById(R.id.help_identify_next).isEnabled());
    }

    @Test
    public void failingServiceLeavesNextDisabled() {
        // The stub has no Missing context, so its HTTP server answers 404 and the load fails.
        prefs.edit().putString("DepartmentListUrl", service.url("Missing")).commit();
        IdentifyUserActivity activity = identify();
        assertFalse(activity.findViewById(R.id.help_identify_next).isEnabled());
        // The progress bar is expected hidden even on failure, with a toast saying why Next stays
        // disabled.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.identifyUserProgressBar).getVisibility());
        assertEquals("Unable to load departments", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lastVisitComesBack() {
        // Position 2 selects IT because index 0 is the blank entry, as the last assertion shows.
        prefs.edit().putString("agentName", "Ann").putString("agentTelephone", "123")
                .putString("agentEmail", "ann@example.com").putInt("agentDepartmentPosition", 2).commit();
        IdentifyUserActivity activity = identify();
        assertEquals("Ann", field(activity, R.id.help_yourNameEdit).getText().toString());
        assertEquals("123", field(activity, R.id.help_telephoneEdit).getText().toString());
        assertEquals("ann@example.com", field(activity, R.id.help_emailEdit).getText().toString());
        assertEquals("IT", ((Spinner) activity.findViewById(R.id.help_airline_dropdown)).getSelectedItem());
    }

    @Test
    public void nextChecksEntriesThenStoresThemAndOpensCategory() {
        IdentifyUserActivity activity = identify();
        // With nothing entered, the toast names airline, name and telephone only; the email is
        // checked separately below.
        activity.findViewById(R.id.help_identify_next).performClick();
        assertEquals("Please provide Your Airline, Name, Telephone", ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));

        ((Spinner) activity.findViewById(R.id.help_airline_dropdown)).setSelection(1);
        field(activity, R.id.help_yourNameEdit).setText("Ann");
        field(activity, R.id.help_telephoneEdit).setText("123");
        // The three required entries are now filled, so the only remaining failure is the
        // malformed email.
        field(activity, R.id.help_emailEdit).setText("not-an-email");
        activity.findViewById(R.id.help_identify_next).performClick();
        assertEquals("Please provide valid email address", ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));

        field(activity, R.id.help_emailEdit).setText("ann@example.com");
        activity.findViewById(R.id.help_identify_next).performClick();
        // Valid entries open CategoryActivity and store each one; the department is kept both by
        // name and by its spinner position 1, the form lastVisitComesBack restores.
        assertEquals(CategoryActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals("Ann", prefs.getString("agentName", null));
        assertEquals("Ops", prefs.getString("agentDepartment", null));
        assertEquals("123", prefs.getString("agentTelephone", null));
        assertEquals("ann@example.com", prefs.getString("agentEmail", null));
        assertEquals(1, prefs.getInt("agentDepartmentPosition", 0));
    }

    @Test
    public void backGoesToBarcodeLocationElseToPicker() {
        IdentifyUserActivity activity = identify();
        // HelpPrefs start empty in each Robolectric test, so LocationFromBarCode is unset and Back
        // is expected to open the hand picker and finish this screen.
        activity.findViewById(R.id.help_identify_back).performClick();
        assertEquals(LocationSelectActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With the barcode flag set, Back is expected to return to LocationActivity with the
        // stored full name.
        prefs.edit().putBoolean("LocationFromBarCode", true).putString("FullLocationNameRecord", "T1/Gate/PC07").commit();
        // A new activity is built because the first one has finished.
        activity = identify();
        activity.findViewById(R.id.help_identify_back).performClick();
        Intent back = started(activity);
        assertEquals(LocationActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("T1/Gate/PC07", back.getStringExtra("FullLocationName"));
    }

    @Test
    public void reviewOpensHistoryForStoredWorkstation() {
        prefs.edit().putString("workStation", "PC07").commit();
        IdentifyUserActivity activity = identify();
        // Review is expected to hand the stored workStation to HistoryActivity as
        // BarcodeWorkStation.
        activity.findViewById(R.id.help_identify_review).performClick();
        Intent review = started(activity);
        assertEquals(HistoryActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("PC07", review.getStringExtra("BarcodeWorkStation"));
    }
}
