package com.braleria.pkschools;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lists the students of one class for a month from std_register and lets the user tick several of
 * them to record leave ('L') on the_day. Leave can cover the whole day or only the second half.
 */
public class markleave extends AppCompatActivity {
	String the_class;
	String the_month;
	String the_day;
	ListView namelist;
	private boolean isBackPressed = false;

	Button markfullday; 
	Button markhalfday;        

	/**
	 * Opens a jTDS connection to SQL Server. Failures are only logged and null is returned, so no
	 * exception reaches the caller.
	 */
	private Connection openConnection(String user, String password,
										String database, String server) {
		Connection connection = null;
		String connectionURL = null;
		try {
			// The driver must be loaded and registered with DriverManager before getConnection can
			// resolve the jtds URL.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			connectionURL = "jdbc:jtds:sqlserver://" + server + ";"
				+ "databaseName=" + database + ";user=" + user
				+ ";password=" + password + ";"
				+ "loginTimeout=130;" + "socketTimeout=100000;";
			connection = DriverManager.getConnection(connectionURL);
		} catch (SQLException se) {
			Log.e("ERROR", "SQL Exception: " + se.getMessage());
		} catch (ClassNotFoundException e) {
			Log.e("ERROR", "Class Not Found Exception: " + e.getMessage());
		} catch (Exception e) {
			Log.e("ERROR", "Exception: " + e.getMessage());
		}
		return connection;
	}
	String ipaddress, serverip, password, passwordip, db, username;
	String curr_class;Calendar c = Calendar.getInstance(); 
	int year = c.get(Calendar.YEAR);
	int month = c.get(Calendar.MONTH);
	Connection connect;
	PreparedStatement preparedStatement;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_markleave);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					isBackPressed = true;
					finish();
				}
			});
		Intent intent = getIntent();

		// The child-directed tag is set before MobileAds is initialised and before the banner
		// loads, so it applies to that request.
		RequestConfiguration requestConfiguration =
			new RequestConfiguration.Builder()
			.setTagForChildDirectedTreatment(
											 RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
			.build();
		MobileAds.setRequestConfiguration(requestConfiguration);

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {}
			});
		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {
				@Override
				public void onAdClicked() {
					// Code to be executed when the user clicks on an ad.
					Log.d("AdEvent", "Ad clicked");
				}

				@Override
				public void onAdClosed() {
					// Code to be executed when the user closes the ad.
					Log.d("AdEvent", "Ad closed");
				}

				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					// Code to be executed when the ad request fails.
					Log.e("AdEvent", "Ad failed to load: " + adError.getMessage());
				}

				@Override
				public void onAdImpression() {
					// Code to be executed when the impression is recorded for an ad.
					Log.d("AdEvent", "Ad impression");
				}

				@Override
				public void onAdLoaded() {
					// Code to be executed when an ad finishes loading.
					Log.d("AdEvent", "Ad loaded");
				}

				@Override
				public void onAdOpened() {
					// Code to be executed when an ad opens an overlay that
					// covers the screen.
					Log.d("AdEvent", "Ad opened");
				}
			});
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);



		markfullday = findViewById(R.id.btnabsent); 
		markhalfday = findViewById(R.id.btnabsenthalf); 




		// Expects the extras serverip, password, curr_class, the_month and the_day. acc_year is
		// read below.
		serverip = intent.getExtras().getString("serverip");
		passwordip = intent.getExtras().getString("password");
		the_class = intent.getExtras().getString("curr_class");
		curr_class=the_class;
		the_month = intent.getExtras().getString("the_month");
		the_day = intent.getExtras().getString("the_day");
		// The instance suffix becomes part of the server segment of the connection URL.
		ipaddress = serverip + ";instance=SQLEXPRESS";
		db = "myschool";
		username = "sa";
		password = passwordip;
		// Permitting everything in the thread policy keeps StrictMode from rejecting the buttons'
		// updates, which are network calls made on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		// The blocking connect and the register query run on a worker thread, so that a slow or
		// unreachable server does not freeze the screen. The list is filled on the UI thread.
		new Thread(() -> {
		connect = openConnection(username, password, db, ipaddress);

		try {
			// A missing acc_year reads as 0, which is then matched as the year "0".
			int temp_year=intent.getExtras().getInt("acc_year");
			// A null connection makes this throw, so the catch below runs and the list stays
			// empty.
			PreparedStatement query = connect.prepareStatement("select * from std_register " + "where " + "curr_class=?" + " and " + "year=?"+" and "+"month_number=?");
			query.setString(1, curr_class);
			query.setString(2, String.valueOf(temp_year));
			query.setString(3, the_month);
			ResultSet rs = query.executeQuery();

			ArrayList<String> student_class = new ArrayList<String>();
			while (rs.next()) {
				// curr_class is overwritten with each row label, e.g. "12:Name\n(Father)". After
				// the loop it no longer names the class, which is why the handlers bind the_class.
				curr_class = rs.getString("add_num") + ":" + rs.getString("name") + "\n("+ rs.getString("father")+")";

				student_class.add(curr_class);
			}
			rs.close();
			query.close();
			runOnUiThread(() -> {
				ArrayAdapter<String> nameadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, student_class);
				// namelist is only set once the register has loaded, so it stays null until then
				// and when the query fails.
				namelist = findViewById(R.id.listView1);
				nameadapter.notifyDataSetChanged(); 
				namelist.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				namelist.setAdapter(nameadapter);
			});
		} catch (Exception ex) {
			runOnUiThread(() -> Toast.makeText(getBaseContext(), "You have selected item : " + ex.getMessage().toString(), Toast.LENGTH_SHORT).show());
		}
		}).start();

		markfullday.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {

					// Iterate name list based on count, Check which item is checked and get value accordly
					boolean checked = false;   // check if any student is marked
					// With namelist null the loop is skipped and the "not marked" toast is shown.
					for (int j = 0; namelist != null && j < namelist.getCount(); j++) {
						if (namelist.isItemChecked(j)) {
							String input = namelist.getItemAtPosition(j).toString();
							// The digits before ':' form the add_num, e.g. "12:Name\n(Father)"
							// gives "12".
							String result = stripNonDigits(input.subSequence(0, input.indexOf(':')));
							// Set before the update runs. An update that throws shows its error and
							// returns, so no success is reported and the screen stays open.
							checked = true;		
							try {

								// Column names are built from the_day, e.g. "5" gives [5_1st] and
								// [5_2nd]. Full-day leave sets both halves, and a null the_day
								// becomes the text "null".
								preparedStatement = connect.prepareStatement("UPDATE std_register"
																			 +" SET ["+bracketName(the_day)+"_1st] ='L',["+bracketName(the_day)+"_2nd]='L'"
																			 +" where [add_num]=?"+" and "
																			 +"[month_number]=?"
																			 +" and [curr_class]=?"
																			 +" and [year]=?");
								preparedStatement.setString(1, result);
								preparedStatement.setString(2, the_month);
								preparedStatement.setString(3, the_class);
								preparedStatement.setString(4, String.valueOf(getIntent().getExtras().getInt("acc_year")));
								preparedStatement.executeUpdate();
								preparedStatement.close();

							} catch (Exception ex) {
								Toast.makeText(markleave.this, ex.getMessage().toString(), Toast.LENGTH_LONG).show(); 
								return;
							}
						}
					}
					if (checked){    // if any student is marked
						try {
							Toast.makeText(markleave.this, "Full Day leave was marked.", Toast.LENGTH_LONG).show();
							finish(); // return to previous screen
						} catch (Exception ex) { 
							Toast.makeText(markleave.this, ex.toString(), Toast.LENGTH_LONG).show();
						}
					}
					else {      // if no student is marked, toast a message.
						Toast.makeText(markleave.this, "You havent't marked any student.", Toast.LENGTH_LONG).show();	
					}

				}
			});



		markhalfday.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {

					// Iterate name list based on count, Check which item is checked and get value accordly
					boolean checked = false;   // check if any student is marked
					for (int j = 0; namelist != null && j < namelist.getCount(); j++) {
						if (namelist.isItemChecked(j)) {
							String input = namelist.getItemAtPosition(j).toString();
							String result = stripNonDigits(input.subSequence(0, input.indexOf(':')));
							checked = true;		
							try {

								// Half-day leave writes only the second-half column and leaves the
								// first half unchanged.
								preparedStatement = connect.prepareStatement("UPDATE std_register"
																			 +" SET ["+bracketName(the_day)+"_2nd]='L'"
																			 +" where [add_num]=?"+" and "
																			 +"[month_number]=?"
																			 +" and [curr_class]=?"
																			 +" and [year]=?");
								preparedStatement.setString(1, result);
								preparedStatement.setString(2, the_month);
								preparedStatement.setString(3, the_class);
								preparedStatement.setString(4, String.valueOf(getIntent().getExtras().getInt("acc_year")));
								preparedStatement.executeUpdate();
								preparedStatement.close();

							} catch (Exception ex) {
								Toast.makeText(markleave.this, ex.getMessage().toString(), Toast.LENGTH_LONG).show(); 
								return;
							}
						}
					}
					if (checked){    // if any student is marked
						try {
							Toast.makeText(markleave.this, "Half Day Leave was marked.", Toast.LENGTH_LONG).show();
							finish(); // return to previous screen
						} catch (Exception ex) { 
							Toast.makeText(markleave.this, ex.toString(), Toast.LENGTH_LONG).show();
						}
					}
					else {      // if no student is marked, toast a message.
						Toast.makeText(markleave.this, "You havent't marked any student.", Toast.LENGTH_LONG).show();	
					}

				}
			});


	} 

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ConnectionHelper.close(connect);
	}
	/**
	 * Doubles ']' so the day text cannot end the bracketed identifier early, e.g. "a]b" becomes
	 * "a]]b". Null is returned as null.
	 */
	private static String bracketName(String name) {
		return name == null ? null : name.replace("]", "]]");
	}
	/**
	 * Keeps the ASCII digits of the input in their order. Input without digits yields "", and null
	 * input throws.
	 */
	public static String stripNonDigits(
		final CharSequence input){
		final StringBuilder sb = new StringBuilder(
			input.length());
		for(int i = 0; i < input.length(); i++){
			final char c = input.charAt(i);
			// keep only the ASCII digits '0'..'9'
			if(c >= '0' && c <= '9'){
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
