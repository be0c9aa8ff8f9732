/*
 * Drives HistoryActivity against a local HelpWebService holding four incidents, three at PC07 and
 * one at PC99. It checks the rows the screen lists, how many stage markers each row lights, the
 * toast for a workstation with no incidents, and the intents that row and review clicks start.
 * Each test stores the server's RecentCallsUrl before any screen is built. It then opens the
 * screen through history(), which drains the queued background work and then the main looper, so
 * the grid is read only after the answer has arrived.
 */
package aero.esp.help.selfservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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
import stubs.HelpWebService.Incident;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * The five stage markers of a history row; litMarkers counts how many of them carry the accent
     * colour.
     */
    private static final int[] MARKERS = {R.id.history_back_issue_received, R.id.history_back_engineer_allotted,
            R.id.history_back_engineer_travelling, R.id.history_back_testing_issue, R.id.history_back_issue_solved};

    /**
     * Holds AsyncTask work queued until runAll, so a test decides when the web call runs instead
     * of racing it.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private HelpWebService service;

    @Before
    public void startService() throws Exception {
        // Must come before any activity is built, or its AsyncTask would go to the default
        // executor, out of the test's control.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Port 0 takes any free port, so the URL stored below is read back from the server rather
        // than fixed; INC3 is left out of PC07's answer by the stub's machineRef match.
        service = new HelpWebService(0, List.of(), List.of(
                new Incident("PC07", "INC1", "Help Portal Fault Report - Printer", "SYS1", 3),
                new Incident("PC07", "INC2", "Scanner", "SYS2", 6),
                new Incident("PC07", "INC4", null, "SYS4", 1), // lacks its summary: no row
                new Incident("PC99", "INC3", "Elsewhere", "SYS3", 1)));
        // The last Next's workstation is another one: the screen must ask for the one it is handed.
        RuntimeEnvironment.getApplication().getSharedPreferences("HelpPrefs", Context.MODE_PRIVATE).edit()
                .putString("RecentCallsUrl", service.url("RecentCalls")).putString("workStation", "PC99").commit();
    }

    @After
    public void stopService() {
        // Frees the port at once; each test starts its own server in startService.
        service.stop();
    }

    /** Opens the history of a workstation and waits for its incidents. */
    private HistoryActivity history(String workStation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra("BarcodeWorkStation", workStation);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        // runAll executes the queued request, which posts its result to the main looper, and idle
        // then delivers it, so these two calls must run in this order.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Counts markers whose background colour equals colorAccent; the cast expects each marker's
     * background to be a plain ColorDrawable and fails otherwise.
     */
    private static int litMarkers(View row) {
        int accent = row.getContext().getColor(R.color.colorAccent);
        int lit = 0;
        for (int marker : MARKERS) {
            if (((ColorDrawable) row.findViewById(marker).getBackground()).getColor() == accent) {
                lit++;
            }
        }
        return lit;
    }

    @Test
    public void rowsShowHandedWorkstationsIncidentsWithStages() {
        GridView grid = (GridView) history("PC07").findViewById(R.id.help_history_gridView);
        // Only INC1 and INC2 become rows, in the order the service sent them.
        assertEquals(2, grid.getChildCount());
        // The served problem starts with "Help Portal Fault Report -"; the expected text keeps
        // only what follows the dash, leading space included, hence two spaces after "INC1:",
        // while "Scanner" is shown whole.
        assertEquals("INC1:  Printer", ((TextView) grid.getChildAt(0).findViewById(R.id.help_history_Summary)).getText().toString());
        assertEquals("INC2: Scanner", ((TextView) grid.getChildAt(1).findViewById(R.id.help_history_Summary)).getText().toString());
        // Stage 3 is expected to light two markers and stage 6 all five.
        assertEquals(2, litMarkers(grid.getChildAt(0)));
        assertEquals(5, litMarkers(grid.getChildAt(1)));
    }

    @Test
    public void noIncidentGivesToast() {
        GridView grid = (GridView) history("PC42").findViewById(R.id.help_history_gridView);
        // getCount reads the adapter rather than laid-out children; the stub answers an empty
        // array for PC42.
        assertEquals(0, grid.getCount());
        assertEquals("No incident logged in this location during last month", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowOpensItsIncident() {
        HistoryActivity activity = history("PC07");
        ((GridView) activity.findViewById(R.id.help_history_gridView)).getChildAt(1).performClick();
        // The row click must carry both the reference and the sys id of INC2; SubmitFaultActivity
        // then shows the reference as its title.
        Intent incident = shadowOf(activity).getNextStartedActivity();
        assertEquals("INC2", incident.getStringExtra("IncidentRefNumberKey"));
        assertEquals("SYS2", incident.getStringExtra("incidentSysIdKey"));
        Activity fault = Robolectric.buildActivity(SubmitFaultActivity.class, incident).setup().get();
        assertEquals("INC2", fault.getTitle().toString());
    }

    @Test
    public void reviewStartsScreenAgain() {
        HistoryActivity activity = history("PC07");
        activity.findViewById(R.id.help_history_review).performClick();
        // Review relaunches HistoryActivity for the same workstation and finishes this one rather
        // than reloading in place.
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("PC07", again.getStringExtra("BarcodeWorkStation"));
    }
}
