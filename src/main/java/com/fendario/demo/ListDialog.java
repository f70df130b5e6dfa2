/*
 * Shows an ArrayAdapter's items as a list inside an AlertDialog, with optional title and button
 * texts and a text shown in place of the list when it has no items. Callers chain setters before
 * showing it. onCreateDialog builds the dialog, onCreateView inflates the list layout,
 * onActivityCreated puts that layout into the dialog, and onStart applies outside-touch cancel,
 * list visibility, list height and the listeners. Texts and the positive-button listener are read
 * only during those steps.
 */
package com.fendario.demo;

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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

public class ListDialog<T> extends DialogFragment {

    private static String TAG = "ListDialog";
    /**
     * -1 marks a text resource as not set. The title, button and empty texts are applied only when
     * their id differs from it.
     */
    private int titleID = -1;
    private int positiveButtonTextID = -1;
    private int negativeButtonTextID = -1;
    private int nothingID = -1;
    /**
     * Read in onStart, so changing it after the dialog has started has no effect until the next
     * start.
     */
    private boolean isCanceled = false;
    /**
     * When true, setListHeight leaves the list's height to its layout instead of forcing 40% of
     * the display height.
     */
    private boolean isAdjust = false;

    private View content;
    private ListView btListView;
    private TextView nothing;
    private ArrayAdapter<T> adapter;
    private OnClickListener onClickListener;
    private View.OnClickListener clickListener;
    private DialogInterface.OnDismissListener dismissListener;

    public interface OnClickListener {
        void onClick(DialogInterface dialog, int which, Adapter adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public ListDialog<T> setCanceledOnTouchOutside(boolean cancel) {
        isCanceled = cancel;
        return this;
    }

    /**
     * Before onCreateView runs, only the field is stored and onCreateView attaches it. Afterwards
     * the list gets the new adapter at once, but checkShowList must be called to refresh the
     * empty-text visibility.
     */
    public ListDialog<T> setAdapter(ArrayAdapter<T> adapter) {
        this.adapter = adapter;
        if (btListView != null) {
            btListView.setAdapter(adapter);
        }
        return this;
    }

    public ListDialog<T> setItemClickListener(OnClickListener listener) {
        onClickListener = listener;
        return this;
    }

    public ListDialog<T> setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ListDialog<T> setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    public ListDialog<T> setTitle(@StringRes int textID) {
        titleID = textID;
        return this;
    }

    public ListDialog<T> setPositiveButtonText(@StringRes int textID) {
        positiveButtonTextID = textID;
        return this;
    }

    public ListDialog<T> setNegativeButtonText(@StringRes int textID) {
        negativeButtonTextID = textID;
        return this;
    }

    public ListDialog<T> setNothingText(@StringRes int nothingID) {
        this.nothingID = nothingID;
        return this;
    }

    public ListDialog<T> setAdjust(boolean adjust) {
        isAdjust = adjust;
        return this;
    }

    /**
     * The buttons get null listeners, so a press simply dismisses the dialog unless onStart
     * replaces the positive button's handler.
     */
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        if (titleID != -1) {
            builder.setTitle(titleID);
        }
        if (positiveButtonTextID != -1) {
            builder.setPositiveButton(positiveButtonTextID, null);
        }
        if (negativeButtonTextID != -1) {
            builder.setNegativeButton(negativeButtonTextID, null);
        }
        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        content = inflater.inflate(R.layout.layout_dialog_list, container, false);
        btListView = content.findViewById(R.id.lv_device);
        nothing = content.findViewById(R.id.tv_nothing);
        if (nothingID != -1) {
            nothing.setText(nothingID);
        }
        // The adapter may still be null here. A later setAdapter call fills it in because
        // btListView is now set.
        btListView.setAdapter(adapter);
        // The content view is attached to the AlertDialog in onActivityCreated
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null && content != null) {
            dialog.setView(content);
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
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setListHeight();
    }

    /**
     * Needs the views from onCreateView. A null adapter, or one with zero items, shows the empty
     * text in place of the list.
     */
    public void checkShowList() {
        if (adapter != null && adapter.getCount() != 0) {
            btListView.setVisibility(View.VISIBLE);
            nothing.setVisibility(View.GONE);
        } else {
            btListView.setVisibility(View.GONE);
            nothing.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(isCanceled);
            checkShowList();
            setListHeight();
            // A click listener set here replaces the dialog's own button handler, so the dialog no
            // longer closes on that press by itself. It needs a positive button text to be set,
            // since getButton returns null when there is no such button.
            Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
            if (clickListener != null) {
                button.setOnClickListener(clickListener);
            }
            // The item listener is read at click time, so setItemClickListener can be called even
            // while the dialog is showing. It receives the current dialog, the position and the
            // adapter, not the item itself.
            btListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
        if (!isAdjust) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Rect rect = new Rect();
            display.getRectSize(rect);
            // For example, a display 2000 px tall gives a list 800 px tall. This is redone on
            // configuration changes, so rotating the device resizes the list.
            int height = (int) (rect.height() * 0.4);
            btListView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }
}
