/*
 * Shows the activity_newversion layout only; it reads no intent data and sets up no views or
 * listeners.
 */
package com.braleria.pkschools;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class newversion extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newversion);

    }
}
