package com.braleria.pkschools;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Start screen: takes the server address, the sa password and the mobile number in use, and Login
 * opens the main menu with them as the extras serverip, password and mobile_number_inuse.
 */
public class MainActivity extends AppCompatActivity {
    EditText serverlbl, txtpincode, txtmobile_no;
    Button loginbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        serverlbl = findViewById(R.id.serverlbl);
        txtpincode = findViewById(R.id.txtpincode);
        txtmobile_no = findViewById(R.id.txtmobile_no);
        loginbtn = findViewById(R.id.btnlogin);

        loginbtn.setOnClickListener(v -> {
            Intent menu_page = new Intent(MainActivity.this, menuactivity.class);
            menu_page.putExtra("serverip", serverlbl.getText().toString().trim());
            menu_page.putExtra("password", txtpincode.getText().toString());
            menu_page.putExtra("mobile_number_inuse", txtmobile_no.getText().toString().trim());
            startActivity(menu_page);
        });
    }
}
