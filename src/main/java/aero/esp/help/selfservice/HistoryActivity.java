/*
 * Shows the recent incident history for a work station. onCreate reads the credentials and service
 * URL from the HelpPrefs preferences and the work station from the launching intent, then starts
 * HelpData. HelpData POSTs the username, password and machine reference on a background thread and
 * returns the response text, or null on failure. On the UI thread it parses the JSON array into
 * four parallel lists shared with the adapter, reports a failed or empty load with a toast, binds
 * ImageListAdapter and hides the progress bar. Each grid row shows a reference and summary,
 * colours stage panels by the record's stage number, and opens SubmitFaultActivity when tapped.
 */
package aero.esp.help.selfservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the fetched records in activity fields, so the adapter, an inner class, reads them
 * directly by grid position.
 */
public class HistoryActivity extends Activity {
    /**
     * Reference numbers; the size of this list is the grid's row count, and the three lists below
     * are read at the same index.
     */
    private List<String> tktRefList = null;
    private List<String> tktSummaryList = null;
    private List<String> tktStageList = null;
    private List<String> tktRefSysId = null;
    private GridView gridview = null;
    /**
     * Default endpoint, used when HelpPrefs has no RecentCallsUrl entry.
     */
    private static final String HELPURL= "https://support-portal.example/HelpWebService.asmx/RecentCalls";
    private String contractName = "";
    private String workStationName = "";
    private ProgressBar historyProgressBar = null;
    private Button historyReviewButton = null;
    private String password = "";
    private String username = "";
    /**
     * Starts at the default but is replaced in onCreate before the request runs.
     */
    private String recentCallsUrl = HELPURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        historyProgressBar = (ProgressBar) findViewById(R.id.historyProgressBar);
        SharedPreferences preferences = getSharedPreferences("HelpPrefs", MODE_PRIVATE);
        // The workstation the caller hands on; null when absent, unlike the other values, so an
        // unset work station is passed to the query builder as null.
        workStationName = getIntent().getStringExtra("BarcodeWorkStation");
        contractName = preferences.getString("BarcodeContractName","");
        password = preferences.getString("HelpPassword","");
        username = preferences.getString("HelpUsername","");
        recentCallsUrl = preferences.getString("RecentCallsUrl", HELPURL);
        tktRefList = new ArrayList<String>();
        tktRefSysId = new ArrayList<String>();
        tktSummaryList = new ArrayList<String>();
        tktStageList = new ArrayList<String>();
        tktRefList.clear();
        tktSummaryList.clear();
        tktStageList.clear();
        tktRefSysId.clear();
        gridview = (GridView) findViewById(R.id.help_history_gridView);
        historyReviewButton = (Button)findViewById(R.id.help_history_review);
        // onPostExecute runs on the main thread, which is busy until onCreate returns, so showing
        // the bar after starting the task still comes before hiding it.
        new HelpData().execute();
        historyProgressBar.setVisibility(View.VISIBLE);
        historyReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload: closing this screen and starting it again with the same intent keeps the
                // BarcodeWorkStation extra, so a fresh request is sent with new, empty lists.
                finish();
                startActivity(getIntent());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The result is the raw response text or null; null is what onPostExecute reads as a failed
     * load.
     */
    private class HelpData extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String helpJsonStr;

            try {

                URL url = new URL(recentCallsUrl);
                urlConnection = (HttpURLConnection) url.openConnection();

                // Parameters go in the request body, not the URL; Uri.Builder percent-encodes each
                // value, so characters such as & or = in the password cannot split the query.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("machineRef", workStationName);
                String requestParams = builder.build().getEncodedQuery();

                // setDoOutput(true) above lets the output stream send a body; the request
                // parameters must be written before the response is read.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestParams);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                // For an HTTP error status getInputStream throws IOException, which the catch
                // below turns into null.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                if (inputStream == null) {
                    // Nothing to do.
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed buffer for debugging.
                    buffer.append(line + "\n");
                    Log.i("json", line);
                }

                // An empty body is turned into null so onPostExecute skips parsing and reports a
                // failed load.
                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    return null;
                }
                helpJsonStr = buffer.toString();
            } catch (IOException e) {
                Log.e("PlaceholderFragment", "Error ", e);
                // If the code didn't successfully get the data, there's no point in attempting
                // to parse it.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (s != null) {
            // The body must be a top-level JSON array; a top-level object or malformed text throws
            // JSONException, leaves the lists empty and, since s is not null, gives the
            // no-incident toast.
            JSONArray jsonArray=new JSONArray(s);
                for(int i=0; i<jsonArray.length();i++) {

                    JSONObject jsonObject=jsonArray.getJSONObject(i);
                    // The four lists are filled in the same loop and indexed by the same grid
                    // position. The reference, whose list gives the grid its rows, is added last,
                    // so a missing key throws JSONException before its record gets a row.
                    tktSummaryList.add(jsonObject.getString("Problem"));
                    tktRefSysId.add(jsonObject.getString("IncidentSysId"));
                    tktStageList.add(jsonObject.getString("Stage"));
                    tktRefList.add(jsonObject.getString("IncidentRef"));
                }
                }
            }catch(JSONException e){
                Log.e("JSONException", e.getMessage());
            }
            // A failed request or an empty body is told apart from an empty history; parsing
            // that fails before the first entry leaves the list empty.
            if (s == null) {
                Toast.makeText(getApplicationContext(), "Unable to load incident history", Toast.LENGTH_SHORT).show();
            } else if(tktRefList.isEmpty()) {
                Toast.makeText(getApplicationContext(), "No incident logged in this location during last month", Toast.LENGTH_SHORT).show();
            }
            // The adapter is bound in every case, so a failed load shows an empty grid; it holds
            // tktRefList itself, so its row count follows that list.
            gridview.setAdapter(new ImageListAdapter(getApplication(),tktRefList));
            historyProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public class ImageListAdapter extends BaseAdapter {
        private Context context;
        private List<String> incidentRef;

        public ImageListAdapter(Context context, List<String> incidentRef) {
            this.context = context;
            this.incidentRef = incidentRef;
        }

        @Override
        public int getCount() {
            // The row count comes from the reference list alone; the other three lists must have
            // at least as many entries, which holds because onPostExecute adds the reference last.
            return incidentRef == null ? 0 : incidentRef.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a record; getView reads the data straight
            // from the lists.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so no colours or listeners carry over from an
            // earlier record.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Holder holder = new Holder();
            View row = layoutInflater.inflate(R.layout.history_gridview, null);
            holder.iconLayoutReceived = (RelativeLayout) row.findViewById(R.id.history_back_issue_received);
            holder.iconLayoutAllotted = (RelativeLayout) row.findViewById(R.id.history_back_engineer_allotted);
            holder.iconLayoutTravelling = (RelativeLayout) row.findViewById(R.id.history_back_engineer_travelling);
            holder.iconLayoutWorking = (RelativeLayout) row.findViewById(R.id.history_back_testing_issue);
            holder.iconLayoutDone = (RelativeLayout) row.findViewById(R.id.history_back_issue_solved);
            holder.sumaryText = (TextView) row.findViewById(R.id.help_history_Summary);
            // Stays 0 when the stage text is not an integer, which falls into the first branch and
            // lights only the received panel.
            int currentStage = 0;
            try{
                currentStage = Integer.parseInt(tktStageList.get(position));
            }catch (Exception ex){
                Log.e("ESPSelfService", "Error ", ex);
            }
            // Each higher stage lights one more panel in order: stages up to 2 light one panel, 3
            // lights two, 4 three, 5 four, and anything above 5 all five; for example Stage "4"
            // colours received, allotted and travelling.
            if(currentStage <= 2) {
                // Issue Received ,Issue Allotted, Travelling, Working, Done

                holder.iconLayoutReceived.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            }
            else if(currentStage == 3) {
                holder.iconLayoutReceived.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                holder.iconLayoutAllotted.setBackgroundColor(getResources().getColor(R.color.colorAccent));

            }
            else if (currentStage == 4) {
                holder.iconLayoutReceived.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                holder.iconLayoutAllotted.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                holder.iconLayoutTravelling.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            } else if (currentStage == 5) {
                holder.iconLayoutReceived.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                holder.iconLayoutAllotted.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                holder.iconLayoutTravelling.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                holder.iconLayoutWorking.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            } else {
                holder.iconLayoutReceived.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                holder.iconLayoutAllotted.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                holder.iconLayoutTravelling.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                holder.iconLayoutWorking.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                holder.iconLayoutDone.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            }

            // The summary loses its fixed prefix and its newlines; for example reference R1 with
            // summary "Help Portal Fault Report - Printer jam\n" shows as "R1:  Printer jam",
            // keeping the space that followed the dash.
            holder.sumaryText.setText(incidentRef.get(position)+": "+tktSummaryList.get(position).replace("Help Portal Fault Report -","").replace("\n",""));



            // The listener captures position, so a tap opens SubmitFaultActivity for this row's
            // record, passing the reference and the system id from the same index.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent submitFaultIntent = new Intent(getApplication(), SubmitFaultActivity.class);
                    submitFaultIntent.putExtra("IncidentRefNumberKey", incidentRef.get(position));
                    submitFaultIntent.putExtra("incidentSysIdKey", tktRefSysId.get(position));
                    startActivity(submitFaultIntent);
                }
            });
            return row;
        }

        /**
         * A plain holder that each getView call fills afresh; it is not attached to the row.
         */
        public class Holder {
            RelativeLayout iconLayoutReceived;
            RelativeLayout iconLayoutAllotted;
            RelativeLayout iconLayoutTravelling;
            RelativeLayout iconLayoutWorking;
            RelativeLayout iconLayoutDone;
            TextView sumaryText;
        }
    }
}
