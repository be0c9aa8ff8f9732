/*
 * Collects the requester's name, telephone, optional email and a department, then opens
 * CategoryActivity. onCreate restores earlier answers and location details from the "HelpPrefs"
 * preferences, which saveData here and LocationActivity write. It then disables Next and starts
 * HelpData. HelpData POSTs the stored username and password to the department list URL on a
 * background thread, and its onPostExecute fills the spinner, reapplies the saved position and
 * enables Next. Back returns to LocationActivity or LocationSelectActivity, depending on whether
 * the location came from a barcode.
 */
package aero.esp.help.selfservice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyUserActivity extends Activity {

    /**
     * Default endpoint, used only when the "DepartmentListUrl" preference is absent (see
     * onCreate).
     */
    private static final String HELPURL = "https://helpdesk.example/HelpWebService.asmx/DepartmentList";

    private SharedPreferences sharedpreferences ;

    private Spinner spnDepartment = null;
    /**
     * Backing list for the spinner; onPostExecute puts an empty entry first, so an unchosen
     * department reads as an empty string in validateEntries.
     */
    private ArrayList<String> departments = new ArrayList<>();
    private ArrayAdapter<String> spnDepartmentAdapter = null;

    private Button btnNextIdentify = null;
    private Button btnBackIdentify = null;
    private Button btnReview = null;

    private EditText editName = null;
    private EditText editTelephone = null;
    private EditText editEmail = null;

    private ProgressBar identifyProgressBar = null;

    /**
     * Saved spinner index from preferences, kept so onPostExecute can apply it once the adapter
     * exists; stays 0 when no name was stored.
     */
    private int recordPostion = 0;
    /**
     * True when LocationActivity saved the location from a barcode; it decides which screen the
     * Back button opens.
     */
    private boolean locationDetected = false;
    private String fullLocationName = "";
    private String BarcodeContractName = "";

    private String password="";
    private String username="";
    private String departmentListUrl = HELPURL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identify_user);

        btnNextIdentify = (Button) findViewById(R.id.help_identify_next);
        btnBackIdentify = (Button) findViewById(R.id.help_identify_back);
        btnReview = (Button) findViewById(R.id.help_identify_review);


        editName= (EditText) findViewById(R.id.help_yourNameEdit);
        editTelephone= (EditText) findViewById(R.id.help_telephoneEdit);
        editEmail= (EditText) findViewById(R.id.help_emailEdit);

        identifyProgressBar = (ProgressBar) findViewById(R.id.identifyUserProgressBar);

        // Email is optional: an empty field goes straight through, and a filled one must pass
        // validateEmail, which shows its own toast and keeps the user here on failure. saveData
        // runs after startActivity but still reads this activity's fields, which are still
        // available at that point.
        btnNextIdentify.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // validation before passing to next screen
                if (validateEntries()) {
                    if (editEmail.getText().toString().isEmpty()) {
                        Intent intent = new Intent(view.getContext(), CategoryActivity.class);
                        startActivity(intent);
                        saveData();
                    } else if (validateEmail(editEmail.getText().toString())) {
                        Intent intent = new Intent(view.getContext(), CategoryActivity.class);
                        startActivity(intent);
                        saveData();
                    }
                }
            }
        });
        // Only the barcode route also passes FullLocationName, which LocationActivity reads from
        // its extras. Both branches finish this activity so it is not left on the back stack.
        btnBackIdentify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(locationDetected)
                {
                    Intent intent = new Intent(view.getContext(), LocationActivity.class);
                    intent.putExtra("BarcodeContractName", BarcodeContractName);
                    intent.putExtra("FullLocationName", fullLocationName);
                    startActivity(intent);
                    finish();
                }
                else {
                    Intent intent = new Intent(view.getContext(), LocationSelectActivity.class);
                    intent.putExtra("BarcodeContractName", BarcodeContractName);
                    startActivity(intent);
                    finish();
                }

            }
        });
        // Same preference file that saveData and LocationActivity.saveData write, so earlier
        // answers and the barcode location are read back here.
        SharedPreferences prefs = getSharedPreferences("HelpPrefs", MODE_PRIVATE);
        final String workStation = prefs.getString("workStation", null);

        final String nameRecord = prefs.getString("agentName", null);
        // Defaults to 0, which after loading is the empty "no department" entry.
        int airlineRecordPosition = prefs.getInt("agentDepartmentPosition", 0);
        this.locationDetected = prefs.getBoolean("LocationFromBarCode", false);
        this.fullLocationName = prefs.getString("FullLocationNameRecord", "");
        this.BarcodeContractName =  prefs.getString("BarcodeContractName", "");
        String telephoneRecord = prefs.getString("agentTelephone", null);
        String emailRecord = prefs.getString("agentEmail", null);
        this.password = prefs.getString("HelpPassword", "");
        this.username = prefs.getString("HelpUsername", "");
        this.departmentListUrl = prefs.getString("DepartmentListUrl", HELPURL);
        // workStation comes from LocationActivity's saved preference and is null if that screen
        // never saved.
        btnReview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), HistoryActivity.class);
                intent.putExtra("BarcodeContractName",BarcodeContractName);
                intent.putExtra("BarcodeWorkStation",workStation);
                startActivity(intent);
            }
        });
        // disabling until onpost execute
        btnNextIdentify.setEnabled(false);
        btnNextIdentify.setBackground(getResources().getDrawable(R.drawable.button_bg_rounded_corners_disable));

        // Spinner element
        spnDepartment  = (Spinner) findViewById(R.id.help_airline_dropdown);
        identifyProgressBar.setVisibility(View.VISIBLE);
        // Runs asynchronously, so the department list arrives in onPostExecute on the UI thread
        // after onCreate has returned.
        new HelpData().execute();

        //retrieving last saved values
        if (nameRecord != null) {
            editName.setText(nameRecord);
            editTelephone.setText(telephoneRecord);
            editEmail.setText(emailRecord);
            // The spinner has no adapter yet when this runs, so recordPostion keeps the index for
            // onPostExecute to apply after loading.
            spnDepartment.setSelection(airlineRecordPosition);
            recordPostion = airlineRecordPosition;
        }



    }

    /**
     * commit writes synchronously, so the values are stored before the next screen can read the
     * file. The saved position is what onCreate restores next time.
     */
    private void saveData()
    {
        sharedpreferences = getSharedPreferences("HelpPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString("agentName", editName.getText().toString());
        editor.putString("agentDepartment",spnDepartment.getSelectedItem().toString());
        editor.putString("agentTelephone",editTelephone.getText().toString());
        editor.putString("agentEmail",editEmail.getText().toString());
        editor.putInt("agentDepartmentPosition", spnDepartment.getSelectedItemPosition());
        editor.commit();



    }

    /**
     * Builds a comma-separated list of missing fields in a fixed order. For example, a chosen
     * department with empty name and telephone gives "Please provide Name, Telephone". Returns
     * true only when nothing is missing. Next is enabled only after onPostExecute attaches the
     * adapter, so a selected item exists here.
     */
    private boolean validateEntries()
    {
        String message="";
        boolean valid = false;
        // Retrieving the selected airline
        String dropValue= spnDepartment.getSelectedItem().toString();
        // Matches the leading empty entry, meaning no department was picked.
        if(dropValue!=null && dropValue.isEmpty())
        {
            message="Your Airline";

        }


        if (editName.getText().toString().isEmpty())
        {
            if(!message.isEmpty())
            {
                message+=", Name";
            }
            else {
                message+="Name";
            }
        }

        if (editTelephone.getText().toString().isEmpty())
        {
            if(!message.isEmpty())
            {
                message+=", Telephone";
            }
            else {
                message+="Telephone";
            }
        }
        if(!message.isEmpty()){
            Toast.makeText(getApplicationContext(),
                    "Please provide " +
                            message, Toast.LENGTH_SHORT).show();
        }
        else {
            valid = true;
        }

        return valid;
    }

    /**
     * Requires a full match against Android's Patterns.EMAIL_ADDRESS and shows the toast itself,
     * so the caller only checks the result.
     */
    private boolean validateEmail(String email){
        boolean valid=false;
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            valid = true;
        }
        else{
            Toast.makeText(getApplicationContext(),
                    "Please provide valid email address"
                    , Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * Fetches the raw department JSON off the UI thread. It returns null on any failure or empty
     * body, and onPostExecute turns null into the "Unable to load departments" toast.
     */
    private class HelpData extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Will contain the raw JSON response as a string.
            String helpJsonStr = null;
            try {
                // Construct the URL for the help webservice query
                URL url = new URL(departmentListUrl);

                // Create the request, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                // The credentials go as a form-encoded POST body. setDoOutput(true) lets
                // getOutputStream() send it, and the body must be written before the response is
                // read.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                // With username "ann" and password "pw" the encoded query is
                // "username=ann&password=pw"; Uri.Builder percent-encodes reserved characters.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("username", username).appendQueryParameter("password", password);
                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // getOutputStream has already opened the connection, and HttpURLConnection ignores
                // connect on an open connection.
                urlConnection.connect();

                // Read the input stream into a string
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a newline back. JSON parsing ignores this whitespace.
                    buffer.append(line + "\n");
                }

                // An empty body is treated like a network failure, so the spinner is never filled
                // with nothing.
                if (buffer.length() == 0) {
                    // Stream empty.
                    return null;
                }
                helpJsonStr = buffer.toString();
            } catch (IOException e) {
                Log.e("PlaceholderFragment", "Error ", e);
                return null;
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
            finally{
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e("PlaceholderFragment", "Error closing stream", e);
                    }
                }
            }
            return helpJsonStr;
        }

        @Override
        protected void onPostExecute(String departmentsJSON) {
            super.onPostExecute(departmentsJSON);

            // no response was received
            if (departmentsJSON == null) {
                // Next stays disabled from onCreate, so the user cannot move on without a
                // department list.
                identifyProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "Unable to load departments", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // JSON array traversing starts
                JSONArray departmentsArray = new JSONArray(departmentsJSON);
                // For example, the response [{"Name":"A"},{"Name":"B"}] produces ["", "A", "B"],
                // where position 0 is the empty "nothing chosen" entry that validateEntries
                // rejects.
                departments.add("");
                for (int i = 0; i < departmentsArray.length(); i++) {
                    JSONObject department = departmentsArray.getJSONObject(i);
                    // Throws JSONException when an element lacks "Name". The adapter is then never
                    // attached and the catch reports the failure.
                    String DepartmentName = department.getString("Name");

                    // adding department values to the departments list
                    departments.add(DepartmentName);
                }


                spnDepartmentAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, departments);
                // attaching data adapter to spinner
                spnDepartment.setAdapter(spnDepartmentAdapter);
                // Applies the index saved in onCreate; 0 selects the empty entry.
                spnDepartment.setSelection(recordPostion);

                // hiding progress bar when response waiting done and enabling Next button
                identifyProgressBar.setVisibility(View.INVISIBLE);
                // Enabled only after the adapter is attached. A JSON error skips this, so Next
                // stays disabled and the failed load is reported below.
                btnNextIdentify.setEnabled(true);
                btnNextIdentify.setBackground(getResources().getDrawable(R.drawable.button_bg_rounded_corners));
            } catch (JSONException e) {
                Log.e("JSONException", e.getMessage());
                identifyProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "Unable to load departments", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
