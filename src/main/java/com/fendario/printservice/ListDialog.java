/*
 * A generic list dialog fragment, configured by chained setters before it is shown, where -1 marks
 * an unset string resource id. onCreateDialog builds an AlertDialog with only a title and buttons.
 * onCreateView inflates the list layout but returns null, and onActivityCreated puts that layout
 * into the dialog. onStart then applies cancel-on-touch, the empty-state switch and the list
 * height, and wires the positive button and item clicks, which reach callers through the nested
 * OnClickListener.
 */
package com.fendario.printservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class ListDialog<T> extends DialogFragment {

    private static String TAG = "ListDialog";

    private TextView nothing;
    private View content;

    private DialogInterface.OnDismissListener dismissListener;
    private View.OnClickListener clickListener;

    /**
     * Each id is applied only when changed from -1, so an unset title, button or empty text simply
     * does not appear.
     */
    private int titleID = -1, positiveButtonTextID = -1, negativeButtonTextID = -1, nothingID = -1;
    private boolean isCanceled = false;
    private ArrayAdapter<T> adapter;
    private ListView btListView;
    private OnClickListener onClickListener;
    /**
     * When false, setListHeight fixes the list at 40% of the display height; when true the list
     * keeps its layout height.
     */
    private boolean isAdjust=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public ListDialog<T> setCanceledOnTouchOutside(boolean isCanceled) {

        this.isCanceled = isCanceled;
        return this;
    }

    /**
     * Works before or after the view exists: the adapter is stored, and if the list is already
     * inflated it is applied at once; otherwise onCreateView applies the stored one.
     */
    public ListDialog<T> setAdapter(ArrayAdapter<T> adapter) {
        this.adapter = adapter;
        if (btListView != null) {
            btListView.setAdapter(adapter);
        }
        return this;
    }

    /**
     * Receives item clicks from the handler set in onStart, with the dialog, the clicked position
     * and this adapter.
     */
    public ListDialog<T> setItemClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    /**
     * Set directly on the positive button in onStart, which replaces the AlertDialog's own
     * handling, so the dialog then stays open unless the listener dismisses it.
     */
    public ListDialog<T> setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }



    public ListDialog<T> setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public ListDialog<T> setTitle(int titleID) {
        this.titleID = titleID;
        return this;
    }

    public ListDialog<T> setPositiveButtonText(int positiveButtonTextID) {
        this.positiveButtonTextID = positiveButtonTextID;
        return this;
    }

    public ListDialog<T> setNegativeButtonText(int negativeButtonTextID) {
        this.negativeButtonTextID = negativeButtonTextID;
        return this;
    }

    public ListDialog<T> setNothingText(int nothingId) {
        this.nothingID = nothingId;
        return this;
    }

    public ListDialog<T> setAdjust(boolean isAdjust){
        this.isAdjust=isAdjust;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        if (titleID != -1) {
            builder.setTitle(titleID);
        }

        if (positiveButtonTextID != -1) {
            // With no listener here and no clickListener set, the button just dismisses the
            // dialog.
            builder.setPositiveButton(positiveButtonTextID, null);
        }

        if (negativeButtonTextID != -1) {
            builder.setNegativeButton(negativeButtonTextID, null);
        }


        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container (false), because the view goes into the AlertDialog rather
        // than the fragment.
        this.content = inflater.inflate(R.layout.layout_dialog_list, container, false);
        btListView = this.content.findViewById(R.id.lv_device);
        this.nothing = this.content.findViewById(R.id.tv_nothing);
        if (nothingID != -1) {
            nothing.setText(nothingID);
        }
        btListView.setAdapter(this.adapter);

        // the inflated content is attached to the AlertDialog in onActivityCreated
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AlertDialog dialog = (AlertDialog) getDialog();

        // getDialog is null when the fragment is not shown as a dialog, and content exists only
        // after onCreateView ran.
        if (dialog != null && this.content != null) {
            dialog.setView(this.content);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(dialog);
        }

    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the display height, so the 40% height is recomputed.
        setListHeight();
    }

    /**
     * Shows the list when the adapter has items and the empty text otherwise; a null adapter
     * counts as empty. It uses the views from onCreateView, so call it only after that, e.g. again
     * after the adapter's data changes.
     */
    public void checkShowList() {

        if (adapter == null || adapter.getCount() == 0) {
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

            // Applied here rather than in onCreateDialog, from the flag stored by
            // setCanceledOnTouchOutside.
            dialog.setCanceledOnTouchOutside(isCanceled);
            checkShowList();

            setListHeight();
            Button btn = dialog.getButton(Dialog.BUTTON_POSITIVE);

            if (clickListener != null) {
                btn.setOnClickListener(clickListener);
            }

            this.btListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (onClickListener != null) {
                        onClickListener.onClick(getDialog(), position, adapter);
                    }
                }
            });
        }

    }

    private void setListHeight() {
        if(isAdjust==false){
            WindowManager wm = getActivity().getWindowManager();
            Display display = wm.getDefaultDisplay();
            Rect rect = new Rect();
            display.getRectSize(rect);
            // The height follows the current display size, e.g. a display 2000 pixels tall gives a
            // list 800 pixels tall.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (rect.height() * 0.4));
            btListView.setLayoutParams(params);
        }

    }


    /**
     * Item click callback carrying the dialog, the clicked position and the list's adapter.
     */
    public static interface OnClickListener{
        public void onClick(DialogInterface dialog,int position,Adapter adapter);
    }
}
