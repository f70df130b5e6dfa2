/*
 * Shows a dialog listing Bluetooth devices from an adapter supplied by the caller, with Search and
 * Cancel buttons. The list layout is inflated in onCreateView but handed to the AlertDialog in
 * onActivityCreated instead of being returned as the fragment's view. The caller sets the adapter
 * and listeners. onStart connects them once the dialog exists, shows either the list or an
 * empty-state text, and caps the list height.
 */
package com.fendario.printservice.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.printservice.R;

public class BTListDialog extends DialogFragment {

  private static String TAG = "BTListDialog";
  private View content;
  private ListView btListView;
  private TextView nothing;
  private ArrayAdapter<String> btAdapter;
  private DialogInterface.OnDismissListener dismissListener;
  private View.OnClickListener clickListener;
  private AdapterView.OnItemClickListener itemClickListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * This can be called before or after the view exists; if the list is not created yet,
   * onCreateView attaches the stored adapter.
   */
  public void setAdapter(ArrayAdapter<String> adapter) {
    this.btAdapter = adapter;
    if (btListView != null) {
      btListView.setAdapter(btAdapter);
    }
  }

  public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public void setClickListener(View.OnClickListener l) {
    clickListener = l;
  }

  public void setDismissListener(DialogInterface.OnDismissListener l) {
    dismissListener = l;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
    builder.setTitle(R.string.select_bluetooth_device)
        .setPositiveButton(R.string.search, null)
        .setNegativeButton(R.string.cancel, null);
    return builder.create();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    content = inflater.inflate(R.layout.bt_list, container, false);
    btListView = content.findViewById(R.id.lv_device);
    nothing = content.findViewById(R.id.tv_nothing);
    btListView.setAdapter(btAdapter);
    // Returning null keeps the inflated layout out of the fragment's own view hierarchy, so
    // onActivityCreated can set it as the dialog's content.
    return null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstaceState) {
    super.onActivityCreated(savedInstaceState);
    Dialog dialog = getDialog();
    if (dialog != null) {
      if (content != null) {
        ((AlertDialog) dialog).setView(content);
      }
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (dismissListener != null) {
      dismissListener.onDismiss(dialog);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setListHeight();
  }

  /**
   * A missing or empty adapter shows the empty-state text instead of the list; both views come
   * from onCreateView, so this needs to run after it.
   */
  public void checkShowList() {
    if (btAdapter == null || btAdapter.getCount() == 0) {
      btListView.setVisibility(View.GONE);
      nothing.setVisibility(View.VISIBLE);
    } else {
      btListView.setVisibility(View.VISIBLE);
      nothing.setVisibility(View.GONE);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    AlertDialog dialog = (AlertDialog) getDialog();
    if (dialog != null) {
      dialog.setCanceledOnTouchOutside(false);
      checkShowList();
      setListHeight();
      // Setting the button's listener directly replaces AlertDialog's default handling, so Search
      // no longer dismisses the dialog by itself; this happens only when a listener was given.
      Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      if (clickListener != null)
        b.setOnClickListener(clickListener);
      if (itemClickListener != null) {
        this.btListView.setOnItemClickListener(itemClickListener);
      }
    }
  }

  private void setListHeight() {
    Display display = this.getActivity().getWindowManager().getDefaultDisplay();
    Rect size = new Rect();
    display.getRectSize(size);
    // The list is capped at 40% of the display height, e.g. 768 px on a 1920 px tall display; it
    // is recomputed on configuration changes because rotation changes the height.
    int maxHeiht = (int) (size.height() * 0.4);
    btListView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeiht));
  }
}
