/*
 * Lets a user find one person's record in a SQL Server database and attach a camera photo to it.
 * The spinner picks the table and whether the record is a student or staff member. The lookup
 * button queries that table by the typed number and fills the name, father and class fields, and
 * the photo button opens the camera. onActivityResult saves the returned bitmap as a JPEG under
 * the app's external files directory, then inserts it into android_data with the number and table
 * name. One JDBC connection, opened on a worker thread in onCreate and closed in onDestroy, serves
 * both the query and the insert.
 */
package com.braleria.pkschools;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class stdweb  extends AppCompatActivity {
    private boolean isBackPressed = false;
    EditText add_number, stdname, stdfather, stdclass;
    Button lookupbtn;
    String[] sections;
    /**
     * section is "Staff" for the staff table and empty for every student table. The lookup uses it
     * to choose between the number/designation columns and the add_num/curr_class columns.
     */
    String section;
    String serverip;
    String passwordip;
    private Handler mHandler = new Handler();

    /**
     * Connection settings and the last lookup's values. admissionnumber and mytable are also what
     * onActivityResult uses to name the photo file and fill the insert.
     */
    String ipaddress, db, username, password, admissionnumber, student_name, father_name, curr_class, mytable;
    int messgae_no = 0;
    Runnable run;
    /**
     * Volatile because the worker thread started in onCreate writes it while the UI thread reads
     * it in the lookup and the photo insert. It stays null until that thread finishes, and also if
     * opening fails.
     */
    volatile Connection connect;
    Statement st;
    PreparedStatement preparedStatement;
    ResultSet rs;
    private String[] arraySpinner;

    private Connection openConnection(String user, String password, String database, String server) {
        Connection connection = null;
        String connectionURL;

        try {
            // Loading the class by name registers the jTDS driver with DriverManager before
            // getConnection is called.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            connectionURL = "jdbc:jtds:sqlserver://" + server + ";"
                    + "databaseName=" + database + ";user="+ user + ";password="+ password + ";loginTimeout=130;socketTimeout=100000;";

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

    /**
     * Request code for the camera intent; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int CAMERA_REQUEST = 1888;
    private ImageView imageView;
    private Uri picUri;
    final int PIC_CROP = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stdweb);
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
        // Initialize Google Mobile Ads SDK
                RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE) // This sets ads for children
                        .build();
                MobileAds.setRequestConfiguration(requestConfiguration);
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                Log.d("AdEvent", "Ad clicked");
            }


            @Override
            public void onAdClosed() {
                Log.d("AdEvent", "Ad closed");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.e("AdEvent", "Ad failed to load: " + adError.getMessage());
            }

            @Override
            public void onAdImpression() {
                Log.d("AdEvent", "Ad impression");
            }

            @Override
            public void onAdLoaded() {
                Log.d("AdEvent", "Ad loaded");
            }

            @Override
            public void onAdOpened() {
                Log.d("AdEvent", "Ad opened");
            }
        });


        // Asks for storage write permission with request code 0 whenever it is not yet granted.
        // The rest of setup does not wait for the answer.
        if (ContextCompat.checkSelfPermission(stdweb.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        // Both extras must be present in the launch intent, since getExtras() is used without a
        // check.
        serverip = intent.getExtras().getString("serverip");
        passwordip = intent.getExtras().getString("password");

        lookupbtn = findViewById(R.id.btnlogin);
        add_number = findViewById(R.id.admissionno);
        stdname = findViewById(R.id.stdname);
        stdfather = findViewById(R.id.stdfather);
        stdclass = findViewById(R.id.stdclass);
        Spinner spiner1 = findViewById(R.id.spiner1);
        imageView = this.findViewById(R.id.picture);
        final Button photoButton = this.findViewById(R.id.btncamera);

        // Lookup stays off until a spinner selection sets section and mytable. Photo stays off
        // until a lookup finds a row, and goes off again with another section or lookup. A
        // Spinner reports its initial selection too, so lookup is usually enabled right after
        // layout.
        lookupbtn.setEnabled(false);
        photoButton.setEnabled(false);
        // The spinner labels come from R.array.sections_array, and onItemSelected below matches
        // them as exact strings.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.sections_array, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiner1.setAdapter(adapter);

        ipaddress = serverip + ";instance=SQLEXPRESS";
        db = "myschool";
        username = "sa";
        // The password extra from the launch intent is used as the database login password.
        password = passwordip;
        // The lookups and photo inserts run on the UI thread. permitAll lifts the StrictMode
        // check that would otherwise throw NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // A single connection is opened here and reused by every lookup and every photo insert.
        // The blocking connect runs on a worker thread, so a slow server does not freeze the screen.
        new Thread(() -> connect = openConnection(username, password, db, ipaddress)).start();

        spiner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {
                // Maps the chosen label to a table, and only Staff sets a non-empty section. A
                // label that matches none of the seven keeps the previous section and mytable,
                // which are still null if nothing has matched yet.
                String current_section = String.valueOf(parent.getSelectedItem());
                // This also replaces the number later used for the photo file name and the insert,
                // so the photo waits for a new lookup in this section.
                admissionnumber = add_number.getText().toString();
                photoButton.setEnabled(false);
                stdname.setText("");
                if (current_section.equals("High Section")) {
                    section = "";
                    mytable = "admission";
                } else if (current_section.equals("Entry Test Section")) {
                    section = "";
                    mytable = "new_admission";
                } else if (current_section.equals("Middle Section")) {
                    section = "";
                    mytable = "addmiddle";
                } else if (current_section.equals("Primary Section")) {
                    section = "";
                    mytable = "addprimary";
                } else if (current_section.equals("Nursery Section")) {
                    section = "";
                    mytable = "addnursery";
                } else if (current_section.equals("College Section")) {
                    section = "" ;
                    mytable = "addcollege";
                } else if (current_section.equals("Staff")) {
                    section = "Staff";
                    mytable = "teacher_accounts";
                }
                // Lookup is enabled for any selection, whether or not a label matched.
                lookupbtn.setEnabled(true);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Reads the number at click time, disables the photo button, runs one parameterised SELECT
        // on the shared connection and shows the matching row. The table name is concatenated
        // because JDBC parameters can bind only values, and it comes only from the fixed spinner
        // mapping. For example, Middle Section with number 42 runs SELECT * FROM addmiddle WHERE
        // add_num=? with 42 bound.
        lookupbtn.setOnClickListener(v -> {
            try {
                admissionnumber = add_number.getText().toString();
                photoButton.setEnabled(false);
                if (section.equals("Staff")) {
                    String sql = "SELECT * FROM " + mytable + " WHERE number=?";
                    preparedStatement = connect.prepareStatement(sql);
                } else {
                    String sql = "SELECT * FROM " + mytable + " WHERE add_num=?";
                    preparedStatement = connect.prepareStatement(sql);
                }
                preparedStatement.setString(1, admissionnumber);
                rs = preparedStatement.executeQuery();

                // Only the first row is read, even if the number matches several.
                if (rs.next()) {
                    if (section.equals("Staff")) {
                        student_name = rs.getString("name");
                        father_name = rs.getString("father");
                        curr_class = rs.getString("designation");
                    } else {
                        student_name = rs.getString("name");
                        father_name = rs.getString("father");
                        curr_class = rs.getString("curr_class");
                    }

                    stdname.setText(student_name);
                    stdfather.setText(father_name);
                    stdclass.setText(curr_class);
                    // The photo button is enabled only here, after a row is found, which ties the
                    // next photo to the number and table just looked up.
                    photoButton.setEnabled(true);
                } else {
                    stdname.setText("");
                    stdfather.setText("");
                    stdclass.setText("");
                    Toast.makeText(getApplicationContext(), "No records found", Toast.LENGTH_LONG).show();
                }
                preparedStatement.close();

            } catch (SQLException e) {
                // Any failure ends up in these catches, including a connection that is still null.
                // The message is logged and shown, and the photo button stays disabled because it
                // was turned off at the start of the click.
                Log.e("ERROR", "SQL Exception: " + e.getMessage());
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e("ERROR", "Exception: " + e.getMessage());
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        photoButton.setOnClickListener(v -> {
            // ACTION_IMAGE_CAPTURE without an output URI returns a small bitmap in the result's
            // data extra, which onActivityResult reads.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared connection is handed to ConnectionHelper.close when the screen is destroyed.
        // It may be null if opening failed or had not finished.
        ConnectionHelper.close(connect);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
                    super.onActivityResult(requestCode, resultCode, data);
                    // Handles only a successful camera result. The bitmap is written to
                    // Android_<mytable>/<admissionnumber>.jpg under the external files directory,
                    // replacing any earlier photo for the same number and table, and the file is
                    // then streamed into android_data.
                    if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        imageView.setImageBitmap(photo);
                        String root = getExternalFilesDir(null).getAbsolutePath();
                        File myDir = new File(root + "/Android_" + mytable);
                        // mkdirs creates the per-table folder on first use and does nothing when
                        // it already exists.
                        myDir.mkdirs();
                        File file = new File(myDir, admissionnumber + ".jpg");
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            // A second compression into memory is used only for its byte count,
                            // which is passed below as the length of the file stream.
                            ByteArrayOutputStream photo_stream = new ByteArrayOutputStream();
                            photo.compress(Bitmap.CompressFormat.JPEG, 100, photo_stream);
                            byte[] photo_bytes = photo_stream.toByteArray();
                            int admissionlen = admissionnumber.length();
                            // The insert needs a non-empty number and a mytable longer than two
                            // characters. Every table the spinner sets is longer than that, so
                            // once a section is chosen only an empty number reaches the "not
                            // Saved" toast.
                            if (admissionlen > 0) {
                                if ((mytable.length()) > 2) {
                                    try (FileInputStream fis = new FileInputStream(file)) {
                                        // The insert relies on android_data's column order,
                                        // binding the number, the table name and the image bytes
                                        // in that order.
                                        String query = "INSERT INTO android_data VALUES(?,?,?)";
                                        PreparedStatement pstmt = connect.prepareStatement(query);
                                        pstmt.setString(1, admissionnumber);
                                        pstmt.setString(2, mytable);
                                        pstmt.setBinaryStream(3, fis, photo_bytes.length);
                                        int rowsInserted = pstmt.executeUpdate();
                                        pstmt.close();

                                        // executeUpdate returns the inserted row count, so 0 means
                                        // nothing was stored.
                                        if (rowsInserted > 0) {
                                            Toast.makeText(getApplicationContext(), "The Picture was Saved successfully.", Toast.LENGTH_LONG).show();
                                        } else {
                                            Log.e("ERROR", "No rows were affected. Image insertion failed.");
                                            Toast.makeText(getApplicationContext(), "The Picture was not Saved, Please Try again...", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception ex) {
                                        Log.e("ERROR", "Exception during image insertion: " + ex.getMessage());
                                        ex.printStackTrace();
                                        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "The Picture was not Saved, Please Try again...", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "The Picture was not Saved, Please Try again...", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            // Catches failures to create or write the file and unchecked errors in
                            // the checks before the insert. The insert's own errors are handled by
                            // the inner catch.
                            Log.e("ERROR", "Exception during file save: " + ex.getMessage());
                            Toast.makeText(getApplicationContext(), "Error saving file", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
