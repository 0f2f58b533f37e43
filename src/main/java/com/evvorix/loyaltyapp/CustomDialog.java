/*
 * Shows a dialog with no title bar, holding a message, an optional title and up to three buttons,
 * shared through a single static instance. Callers fetch the instance, set the message, titles,
 * listeners and cancelability, then show it. onCreateDialog builds the window from two theme
 * attributes, and onCreateView copies the stored values into the inflated layout. Button clicks
 * only forward to the matching listener, so closing the dialog is left to that listener. onDestroy
 * clears the static instance, so the next getInstance builds a fresh dialog.
 */
package com.evvorix.loyaltyapp;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Custom Dialog with an optional title, a message and up to three buttons.
 *
 */
public class CustomDialog extends DialogFragment {

    /**
     * One instance is shared by every caller of getInstance until it is destroyed, so titles,
     * buttons and listeners from an earlier use remain until they are overwritten.
     */
    private static CustomDialog mInstance;
    protected String mMessage;
    protected String mTitle;

    public static CustomDialog getInstance() {
        // The check outside the lock skips locking once an instance exists; the second check
        // inside the lock keeps two threads from each creating one.
        if(mInstance == null){
            synchronized (EarnFeedbackDialog.class){
                if(mInstance == null){
                    mInstance = new CustomDialog();
                }
            }
        }
        return mInstance;
    }


    /**
     * Does nothing if getInstance was never called or its dialog was never shown.
     */
    public static void dismissInstance() {
        if(mInstance != null && mInstance.getFragmentManager() != null){
            mInstance.dismiss();
        }
    }

    protected CustomDialog.OnOkClickListener mOkClickListener;
    protected CustomDialog.OnCancelClickListener mCancelClickListener;
    protected CustomDialog.OnNeutralClickListener mNeutralClickListener;
    /**
     * False by default, so the dialog ignores back presses and touches outside it unless a caller
     * sets it to true.
     */
    protected boolean mCancelable = false;

    public void setOnOkClickListener(CustomDialog.OnOkClickListener okClickListener) { mOkClickListener = okClickListener; }

    public void setOnCancelClickListener(CustomDialog.OnCancelClickListener cancelClickListener) {
        mCancelClickListener = cancelClickListener;
    }

    public void setOnNeutralClickListener(CustomDialog.OnNeutralClickListener neutralClickListener) {
        mNeutralClickListener = neutralClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated from saved state, as after a rotation, has lost its message and
        // listeners, so it closes.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;

        // Reads the two theme attributes in AttrHelper order; a missing attribute yields 0, which
        // keeps the default dialog theme or background. The TypedArray is recycled right after the
        // reads.
        TypedArray arr = this.getActivity().obtainStyledAttributes(AttrHelper.ATTRS);
        int style = arr.getResourceId(AttrHelper.dialog_style, 0);
        int dialogBackground = arr.getResourceId(AttrHelper.dialog_background_resource, 0);
        arr.recycle();

        if (style != 0) {
            dialog = new Dialog(getActivity(), style);
        } else {
            dialog = new Dialog(getActivity());
        }

        if (dialogBackground != 0) {
            dialog.getWindow().setBackgroundDrawableResource(dialogBackground);
        }

        // The title bar is removed before the fragment sets its view as the dialog content,
        // because a window takes feature requests only before its content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Applies the stored flag to the newly built dialog, so a value set before showing takes
        // effect.
        setCancelable(mCancelable);
        return dialog;
    }

    @Override
    public void setCancelable(boolean cancelable){
        // The value is also kept in mCancelable so that onCreateDialog can apply it again whenever
        // the dialog is rebuilt.
        super.setCancelable(cancelable);
        mCancelable = cancelable;
    }



    public void setMessage(String message) {
        mMessage = message;
    }

    protected String mOkButtonTitle;
    protected String mCancelButtonTitle;
    protected String mNeutralButtonTitle;

    public void setTitle(String title) { mTitle = title; }

    public void setOkButton(String okButtonTitle) {
        mOkButtonTitle = okButtonTitle;
    }
    public void setCancelButton(String cancelButtonTitle) {
        mCancelButtonTitle = cancelButtonTitle;
    }
    public void setNeutralButton(String neutralButtonTitle) {
        mNeutralButtonTitle = neutralButtonTitle;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.custom_dialog, container, false);

        Button okButton = (Button) v.findViewById(R.id.la_custom_dialog_positive_button);
        Button cancelButton = (Button) v.findViewById(R.id.la_custom_dialog_negative_button);
        Button neutralButton = (Button) v.findViewById(R.id.la_custom_dialog_neutral_button);
        // Cancel and neutral appear only when their title is non-empty, so null or "" hides them;
        // the OK button always shows and keeps its layout text when no title is set.
        if (mCancelButtonTitle != null && mCancelButtonTitle.length() > 0) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
        if (mNeutralButtonTitle != null && mNeutralButtonTitle.length() > 0) {
            neutralButton.setVisibility(View.VISIBLE);
        } else {
            neutralButton.setVisibility(View.GONE);
        }
        if (mOkButtonTitle != null){ okButton.setText(mOkButtonTitle); }
        if (mCancelButtonTitle != null) { cancelButton.setText(mCancelButtonTitle); }
        if (mNeutralButtonTitle != null) { neutralButton.setText(mNeutralButtonTitle); }
        // Listeners are read at click time, so replacing one while the dialog is open takes effect
        // on the next click.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOkClickListener != null) {
                    mOkClickListener.onClick();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCancelClickListener != null) {
                    mCancelClickListener.onClick();
                }
            }
        });
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mNeutralClickListener != null) {
                    mNeutralClickListener.onClick();
                }
            }
        });

        TextView titleTextView = (TextView)v.findViewById(R.id.la_custom_dialog_title);
        // A null title hides the title view; an empty string keeps it visible with no text.
        if(mTitle != null){
            titleTextView.setText(mTitle);
            titleTextView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        TextView textView = (TextView)v.findViewById(R.id.la_custom_dialog_message);
        textView.setText(mMessage);

        return v;
    }


    @Override
    public void onDestroyView() {
        // For a retained fragment the dismiss message is cleared, so tearing down the view during
        // recreation does not dismiss the dialog.
        if (getDialog() != null && getRetainInstance()){
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (EarnFeedbackDialog.class){
            // Only the current singleton clears the field, so destroying an older instance cannot
            // drop a newer one.
            if(mInstance == this){
                mInstance = null;
            }
        }
    }


    public interface OnOkClickListener {
        void onClick();
    }

    public interface OnCancelClickListener {
        void onClick();
    }

    public interface OnNeutralClickListener {
        void onClick();
    }

    /**
     * The index constants give each attribute's position in ATTRS, so the array and the indexes
     * must change together.
     */
    static class AttrHelper {
     static final int[] ATTRS = {
             R.attr.la_dialog_style,
             R.attr.la_dialog_background_resource
     };
     static final int dialog_style = 0;
     static final int dialog_background_resource = 1;
    }
}
