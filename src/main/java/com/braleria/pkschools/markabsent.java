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
 * them to record an absence ('A') on the_day. The absence can cover the whole day or only the
 * second half.
 */
public class markabsent extends AppCompatActivity {
	String the_class;
	String the_month;
	String the_day;
	ListView namelist;
	private boolean isBackPressed = false;
	Button markfullday; 
	Button markhalfday;      

	/**
	 * Opens a jTDS connection to SQL Server. Any failure is only logged and null is returned, so
	 * callers never get an exception from here.
	 */
	private Connection openConnection(String user, String password,
			String database, String server) {
		Connection connection = null;
		String connectionURL = null;
		try {
			// Loading the driver class registers it with DriverManager before getConnection looks
			// for a driver matching the URL.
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
	String curr_class;
	Calendar c = Calendar.getInstance(); 
	int year = c.get(Calendar.YEAR);
	int month = c.get(Calendar.MONTH);
	Connection connect;
	PreparedStatement preparedStatement;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_markabsent);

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

		// The child-directed tag is set globally before initialisation and before the banner
		// request below, so it covers that request.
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
		// read further down.
		serverip = intent.getExtras().getString("serverip");
		passwordip = intent.getExtras().getString("password");
		the_class = intent.getExtras().getString("curr_class");
		curr_class=the_class;
		the_month = intent.getExtras().getString("the_month");
		the_day = intent.getExtras().getString("the_day");
		// The instance name appended here ends up in the server part of the URL built by
		// openConnection.
		ipaddress = serverip + ";instance=SQLEXPRESS";
		db = "myschool";
		username = "sa";
		password = passwordip;
		// Allowing all thread-policy operations lets the buttons' updates run on the UI thread
		// without StrictMode rejecting the network access.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		// The blocking connect and the register query run on a worker thread, so that a slow or
		// unreachable server does not freeze the screen. The list is filled on the UI thread.
		new Thread(() -> {
		connect = openConnection(username, password, db, ipaddress);

		try {
			// getInt gives 0 when acc_year is absent, so the query then asks for year "0".
			int temp_year=intent.getExtras().getInt("acc_year");
			// If openConnection returned null, this call throws and control goes to the catch
			// below, so no rows are listed.
			PreparedStatement query = connect.prepareStatement("select * from std_register " + "where " + "curr_class=?" + " and " + "year=?"+" and "+"month_number=?");
			query.setString(1, curr_class);
			query.setString(2, String.valueOf(temp_year));
			query.setString(3, the_month);
			ResultSet rs = query.executeQuery();

			ArrayList<String> student_class = new ArrayList<String>();
			while (rs.next()) {
				// curr_class is reused for the row label, so after this loop it no longer holds
				// the class. The update handlers use the_class instead. A label looks like
				// "12:Name\n(Father)".
				curr_class = rs.getString("add_num") + ":" + rs.getString("name") + "\n("+ rs.getString("father")+")";

				student_class.add(curr_class);
			}
			rs.close();
			query.close();
			runOnUiThread(() -> {
				ArrayAdapter<String> nameadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, student_class);
				// namelist is only assigned once the register has loaded. Until then, or when the
				// query fails, it stays null.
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
					// The null check sends an empty register to the "not marked" toast.
					for (int j = 0; namelist != null && j < namelist.getCount(); j++) {
						if (namelist.isItemChecked(j)) {
							String input = namelist.getItemAtPosition(j).toString();
							// The digits before ':' are the add_num matched, e.g.
							// "12:Name\n(Father)" gives "12".
							String result = stripNonDigits(input.subSequence(0, input.indexOf(':')));
							// checked records a selection. An update that throws shows its error
							// and returns, so the screen stays open and nothing reports success.
							checked = true;		
							try {

								// Column names come from the_day, e.g. "5" gives [5_1st] and
								// [5_2nd]. A full-day absence sets both halves, and a null the_day
								// becomes the text "null".
								preparedStatement = connect.prepareStatement("UPDATE std_register"
																			 +" SET ["+bracketName(the_day)+"_1st] ='A',["+bracketName(the_day)+"_2nd]='A'"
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
								Toast.makeText(markabsent.this, ex.getMessage().toString(), Toast.LENGTH_LONG).show(); 
								return;
							}
						}
					}
					if (checked){    // if any student is marked
						try {
							Toast.makeText(markabsent.this, "Full Day absentee was marked.", Toast.LENGTH_LONG).show();
							finish(); // return to previous screen
						} catch (Exception ex) { 
							Toast.makeText(markabsent.this, ex.toString(), Toast.LENGTH_LONG).show();
						}
					}
					else {      // if no student is marked, toast a message.
						Toast.makeText(markabsent.this, "You havent't marked any student.", Toast.LENGTH_LONG).show();	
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

								// Half day writes only the second-half column. The first half
								// keeps whatever it held.
								preparedStatement = connect.prepareStatement("UPDATE std_register"
																			 +" SET ["+bracketName(the_day)+"_2nd]='A'"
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
								Toast.makeText(markabsent.this, ex.getMessage().toString(), Toast.LENGTH_LONG).show(); 
								return;
							}
						}
					}
					if (checked){    // if any student is marked
						try {
							Toast.makeText(markabsent.this, "Half Day absentee was marked.", Toast.LENGTH_LONG).show();
							finish(); // return to previous screen
						} catch (Exception ex) { 
							Toast.makeText(markabsent.this, ex.toString(), Toast.LENGTH_LONG).show();
						}
					}
					else {      // if no student is marked, toast a message.
						Toast.makeText(markabsent.this, "You havent't marked any student.", Toast.LENGTH_LONG).show();	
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
	 * Doubles ']' so the day text stays inside one bracketed SQL Server identifier, e.g. "a]b"
	 * becomes "a]]b". Null passes through as null.
	 */
	private static String bracketName(String name) {
		return name == null ? null : name.replace("]", "]]");
	}
	/**
	 * Returns the ASCII digits of the input in their order. Input with no digits gives "", and a
	 * null input throws.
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
