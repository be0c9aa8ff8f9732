package aero.esp.help.selfservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Picks a location by hand: the agent types its full name, e.g. "T1/Gate/PC07", and Next shows it
 * in LocationActivity.
 */
public class LocationSelectActivity extends Activity {

    private EditText editLocation = null;
    private Button btnNext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_select);

        editLocation = (EditText) findViewById(R.id.help_location_selectEdit);
        btnNext = (Button) findViewById(R.id.help_location_selectNext);
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Pressing Next builds a new request each time and forwards only these two extras.
                Intent intent = new Intent(view.getContext(), LocationActivity.class);
                // Hands on the contract name this screen was given, if any.
                intent.putExtra("BarcodeContractName", getIntent().getStringExtra("BarcodeContractName"));
                // The typed name goes on unchecked, so an empty field hands on "". LocationTest
                // shows that "T1/Gate/PC07" gives workstation "PC07".
                intent.putExtra("FullLocationName", editLocation.getText().toString());
                startActivity(intent);
                // Finishing this screen takes it off the back stack, so Back from LocationActivity
                // skips it.
                finish();
            }
        });
    }
}
