/*
 * Shows a location passed in by intent extras and derives a workstation name from its last "/"
 * segment. Next saves the location to "HelpPrefs" with LocationFromBarCode set to true, which
 * makes IdentifyUserActivity's Back button return here. It then opens IdentifyUserActivity. Review
 * opens HistoryActivity with the workstation.
 */
package aero.esp.help.selfservice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LocationActivity extends Activity {

    private SharedPreferences sharedpreferences ;

    private String locationFullName = "";
    private String contractName = "";
    private String workStation = "";
    private TextView locationText = null;
    private TextView machineNameText = null;
    private Button btnNext = null;
    private Button btnReviewLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        Intent intent = getIntent();
        Bundle extras=intent.getExtras();
        // Both extras are read directly, so the starting intent must carry them.
        contractName = extras.getString("BarcodeContractName");
        locationFullName = extras.getString("FullLocationName");
        locationText =(TextView) findViewById(R.id.help_location_ackEdit);
        machineNameText=(TextView) findViewById(R.id.help_location_etaEdit) ;
        btnNext =(Button) findViewById(R.id.hlep_location_submitHome);
        btnReviewLocation = (Button) findViewById(R.id.help_location_review);
        // spliting location full name to generate terminal name
        locationText.setText(locationFullName);
        // "T1/Gate5/PC12" gives index 8 and workstation "PC12"; with no "/" the index is -1 and
        // the whole name is used.
        int machineNumberIndex = locationFullName.lastIndexOf('/');
        workStation=locationFullName.substring(machineNumberIndex + 1);
        machineNameText.setText(workStation);
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Saved before starting the next screen so its onCreate reads the committed
                // location values.
                saveData();
                Intent intent = new Intent(view.getContext(),IdentifyUserActivity.class);
                intent.putExtra("FullLocationName",locationFullName);
                startActivity(intent);
                finish();

            }
        });
        btnReviewLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(),HistoryActivity.class);
                intent.putExtra("BarcodeWorkStation",workStation);
                startActivity(intent);
            }
        });

    }
    /**
     * commit writes synchronously; the keys match those IdentifyUserActivity reads in onCreate.
     */
    private void saveData()
    {
        sharedpreferences = getSharedPreferences("HelpPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("workStation", workStation );
        editor.putString("FullLocationNameRecord", locationFullName);
        editor.putBoolean("LocationFromBarCode", true);
        editor.putString("BarcodeContractName", contractName);
        editor.commit();
    }
}
