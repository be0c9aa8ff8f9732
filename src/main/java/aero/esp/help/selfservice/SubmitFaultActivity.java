package aero.esp.help.selfservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from a HistoryActivity row; shows the incident reference it was handed as its title.
 */
public class SubmitFaultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is the reference handed from the row, e.g. "INC2".
        setTitle(getIntent().getStringExtra("IncidentRefNumberKey"));
    }
}
