/*
 * Shows the print service's advanced options by hosting AdvanceOptionsFragment in the window's
 * content area, under the settings fragment tag.
 */
package com.fendario.printservice.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fendario.printservice.Constant;
import com.fendario.printservice.fragment.AdvanceOptionsFragment;

/**
 * Settings screen of the print service: print mode, gray threshold and emulation.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it by itself and a second add would stack a copy under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AdvanceOptionsFragment(), Constant.TAG_SETTINGS_FRAGMENT)
                    .commit();
        }
    }
}
