/*
 * Shows the print mode choices as a single-choice list with no buttons, preselecting the index
 * stored under "print_mode" in "print_setting". Tapping an entry stores its index (the second
 * entry saves 1), updates the preference summary and closes the dialog, so onDialogClosed has
 * nothing left to save.
 */
package com.fendario.printservice.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.fendario.print.DLog;
import com.fendario.printservice.Constant;
import com.fendario.printservice.R;

public class PrintModeDialogFragment extends PreferenceDialogFragmentCompat {
  public static final String TAG = "PMDialog";

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    super.onPrepareDialogBuilder(builder);

    // Get current value from shared preferences
    final Activity activity = getActivity();
    if (activity == null) {
      DLog.e(TAG, "getActivity() == null");
      // Without an activity, the builder keeps only the base setup and no list is shown.
      return;
    }
    final SharedPreferences sp = activity.getSharedPreferences(
        "print_setting", Activity.MODE_PRIVATE);
    // Defaults to 1 (threshold), as AdvanceOptionsFragment and the print service do.
    int current = sp.getInt("print_mode", Constant.MODE_THRESHOLD);
    final String[] item = getResources().getStringArray(R.array.print_mode);
    builder.setSingleChoiceItems(item, current, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          sp.edit().putInt("print_mode", which).apply();
          getPreference().setSummary(item[which]);
          DLog.i(TAG, "select Print mode: " + item[which]);
          dialog.dismiss();
        }
      });
    // Null buttons remove them, so leaving without tapping an entry keeps the stored mode.
    builder.setPositiveButton(null, null);
    builder.setNegativeButton(null, null);
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
  }
}
