/*
 * Lets the user pick a simulation type from Constant.SIMULATION_TYPE in a single-choice list,
 * preselecting the index stored under "simulation_mode" in "print_setting", which defaults to
 * Constant.SIMULATION_ESCPOS. A tap saves the chosen index, sets the preference summary to the
 * matching array entry and dismisses, so onDialogClosed saves nothing.
 */
package com.fendario.printservice.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.fendario.print.DLog;
import com.fendario.printservice.Constant;

public class SimulationDialogFragment extends PreferenceDialogFragmentCompat {
  private static final String TAG = "SimulationDlg";

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    super.onPrepareDialogBuilder(builder);

    // Get current value from shared preferences
    final Activity activity = getActivity();
    if (activity == null) {
      DLog.e(TAG, "getActivity() == null");
      return;
    }
    final SharedPreferences sp = activity.getSharedPreferences(
        "print_setting", Activity.MODE_PRIVATE);
    int current = sp.getInt("simulation_mode", Constant.SIMULATION_ESCPOS);

    builder.setSingleChoiceItems(Constant.SIMULATION_TYPE, current,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            sp.edit().putInt("simulation_mode", which).apply();
            getPreference().setSummary(Constant.SIMULATION_TYPE[which]);
            DLog.i(TAG, "select simulation: " + Constant.SIMULATION_TYPE[which]);
            dialog.dismiss();
          }
        });
    // With no buttons, tapping an entry is the only way to change the value; leaving with back
    // keeps it.
    builder.setPositiveButton(null, null);
    builder.setNegativeButton(null, null);
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
  }
}
