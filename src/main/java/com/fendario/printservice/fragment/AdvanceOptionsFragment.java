/*
 * Builds the advanced print settings screen from an XML resource stored in the "print_setting"
 * shared preferences, and opens preferences that name a fragment as dialog fragments.
 * onCreatePreferences assigns keys to the first three preferences by position and fills their
 * summaries from stored values. The second preference accepts only whole numbers from 0 to 255.
 * Each dialog gets the preference key and this fragment as its target, so it can find its
 * preference and update the summary after saving.
 */
package com.fendario.printservice.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.fendario.print.DLog;
import com.fendario.printservice.Constant;
import com.fendario.printservice.R;

import java.util.regex.Pattern;

public class AdvanceOptionsFragment extends PreferenceFragmentCompat implements
    PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
  private static final String TAG = "AOptionsFragment";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Load the preferences from an XML resource
    getPreferenceManager().setSharedPreferencesName("print_setting");
    // The shared preferences name must be set before the XML is loaded, so these preferences use
    // the same "print_setting" file that the dialog fragments read and write.
    setPreferencesFromResource(R.xml.settings_preference, rootKey);
    SharedPreferences shareInfo = getPreferenceManager().getSharedPreferences();

    Preference printModePreference = getPreferenceScreen().getPreference(0);
    if (printModePreference != null) {
      // Keys are assigned by position, so the order of entries in the XML decides which setting
      // each preference stores.
      printModePreference.setKey("print_mode");
      // The stored int indexes the print_mode array directly, so a stored value past the array's
      // end throws here.
      printModePreference.setSummary(getResources().getStringArray(R.array.print_mode)[shareInfo
          .getInt("print_mode", Constant.MODE_THRESHOLD)]);
    }

    Preference printModeParamPreference = getPreferenceScreen().getPreference(1);
    if (printModeParamPreference != null) {
      printModeParamPreference.setKey("print_mode_parameter");
      String parameter = shareInfo.getString("print_mode_parameter", "195");
      DLog.i(TAG, "current gray threshold:" + parameter);
      printModeParamPreference.setSummary(getString(R.string.current_gray_threshold) + ":"
          + parameter);
      printModeParamPreference.setOnPreferenceChangeListener(
          new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
              // For example, "300" passes this check, parses to 300 and is then rejected by the
              // range check, while "12a" is rejected here.
              Pattern pattern = Pattern.compile("[0-9]*");
              String value = (String) newValue;
              if (!pattern.matcher(value.trim()).matches()) {
                showToast(getString(R.string.input_number));
                return false;
              }
              int threshold;
              try {
                threshold = Integer.parseInt(value);
              } catch (NumberFormatException e) {
                // Empty, padded or too long input is treated as out of range
                threshold = -1;
              }
              boolean acceptedChange = (threshold >= 0) && (threshold <= 255);
              if (acceptedChange) {
                preference.setSummary(getString(R.string.current_gray_threshold) + ":" + newValue);
                DLog.i(TAG, "update, current gray threshold:" + newValue);
              } else {
                showToast(getString(R.string.gray_threshold_rang) + ":0-255");
              }
              // Returning false leaves the stored value and summary unchanged; returning true lets
              // the preference save newValue.
              return acceptedChange;
            }
          });
    }

    Preference simulationPreference = getPreferenceScreen().getPreference(2);
    if (simulationPreference != null) {
      simulationPreference.setKey("simulation_mode");
      int simulation_mode = shareInfo.getInt("simulation_mode", Constant.SIMULATION_ESCPOS);
      // As with the print mode summary, the stored int is used directly as an array index.
      simulationPreference.setSummary(Constant.SIMULATION_TYPE[simulation_mode]);
    }
  }

  /**
   * Posts a click on the second preference to the main thread after 100 ms, as if the user had
   * tapped it; the preference screen must already exist.
   */
  public void mockCustomPaperClick() {
    final Preference preference = getPreferenceScreen().getPreference(1);
    if (preference != null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          preference.performClick();
        }
      }, 100);
    }
  }

  private void showToast(String text) {
    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
  }

  @Override
  public boolean onPreferenceStartFragment(PreferenceFragmentCompat preferenceFragmentCompat,
      Preference preference) {
    final FragmentManager fm = getFragmentManager();
    if (fm == null) {
      return false;
    }
    final String tag = "tag_custom_paper_dlg";

    // A dialog already shown under this tag counts as handled, so repeated taps do not stack
    // dialogs.
    final Fragment existedFragment = fm.findFragmentByTag(tag);
    if (existedFragment != null) {
      return true;
    }

    // PreferenceDialogFragmentCompat uses the "key" argument and the target fragment to resolve
    // getPreference(), which the dialog classes use to update summaries.
    final Bundle args = new Bundle(1);
    args.putString("key", preference.getKey());

    final DialogFragment f = (DialogFragment) Fragment.instantiate(
        getContext(), preference.getFragment());
    f.setArguments(args);
    f.setTargetFragment(this, 0);
    f.show(fm, tag);
    return true;
  }

  @Override
  public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
    // Returning true for preferences that name a fragment tells the framework the dialog is
    // handled, so no default dialog opens; onPreferenceStartFragment shows those instead.
    return pref.getFragment() != null;
  }

  @Override
  public Fragment getCallbackFragment() {
    return this;
  }
}
