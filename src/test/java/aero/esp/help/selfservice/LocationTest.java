/*
 * Checks the location steps without any web service. LocationSelectActivity is expected to forward
 * a typed name and the contract it was handed. LocationActivity is expected to show a full
 * location name and its workstation, pass the workstation to HistoryActivity on review, and store
 * the location in HelpPrefs on its submit-home button. showLocation builds LocationActivity from
 * an intent carrying the same two extras the picker sends. started asserts the class of the next
 * started activity before returning its intent.
 */
package aero.esp.help.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Always hands the contract ESP, which the submit test expects to find stored.
     */
    private static LocationActivity showLocation(String fullName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class)
                .putExtra("BarcodeContractName", "ESP")
                .putExtra("FullLocationName", fullName);
        return Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next started intent and fails the test unless it targets the expected class.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void pickerOpensLocationWithTypedNameAndHandedContract() {
        Intent handed = new Intent(RuntimeEnvironment.getApplication(), LocationSelectActivity.class)
                .putExtra("BarcodeContractName", "ESP");
        LocationSelectActivity picker =
                Robolectric.buildActivity(LocationSelectActivity.class, handed).setup().get();
        ((EditText) picker.findViewById(R.id.help_location_selectEdit)).setText("T1/Gate/PC07");
        picker.findViewById(R.id.help_location_selectNext).performClick();

        // The picker forwards the contract from its own intent together with the typed name, then
        // finishes.
        Intent next = started(picker, LocationActivity.class);
        assertEquals("ESP", next.getStringExtra("BarcodeContractName"));
        assertEquals("T1/Gate/PC07", next.getStringExtra("FullLocationName"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void locationShowsWorkstationReviewsItAndNextStoresIt() {
        LocationActivity location = showLocation("T1/Gate/PC07");
        assertEquals("T1/Gate/PC07", text(location, R.id.help_location_ackEdit));
        // The workstation shown is the trailing PC07 of T1/Gate/PC07.
        assertEquals("PC07", text(location, R.id.help_location_etaEdit));

        location.findViewById(R.id.help_location_review).performClick();
        // Review passes only the workstation, not the full name.
        assertEquals("PC07", started(location, HistoryActivity.class).getStringExtra("BarcodeWorkStation"));

        // Submit-home is expected to open IdentifyUserActivity and store the workstation, the full
        // name, the barcode flag as true and the contract, the values IdentifyUserActivity's back
        // and review buttons read.
        location.findViewById(R.id.hlep_location_submitHome).performClick();
        started(location, IdentifyUserActivity.class);
        SharedPreferences prefs = location.getSharedPreferences("HelpPrefs", Context.MODE_PRIVATE);
        assertEquals("PC07", prefs.getString("workStation", null));
        assertEquals("T1/Gate/PC07", prefs.getString("FullLocationNameRecord", null));
        assertTrue(prefs.getBoolean("LocationFromBarCode", false));
        assertEquals("ESP", prefs.getString("BarcodeContractName", null));
    }

    @Test
    public void nameWithoutSlashIsWholeWorkstation() {
        // With no slash, the whole name is taken as the workstation.
        assertEquals("PC07", text(showLocation("PC07"), R.id.help_location_etaEdit));
    }
}
