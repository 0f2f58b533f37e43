/*
 * Shows feedback after an earn action through one static dialog instance: a message, optional HTML
 * extra text, an optional image and an optional button that opens an internal link. Each setter
 * stores its value and calls init, which updates whichever views exist. onCreateView binds the
 * views and also calls init, so values can be set before or after the dialog is shown. Dismissal
 * notifies the registered listener and clears every value except the message. The key listener
 * consumes every key press and closes the dialog on back, home or app switch.
 */
package com.evvorix.loyaltyapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.volley.RequestManager;

/**
 * Dialog showing earn feedback: a message, an extra HTML message, an image and a call-to-action button.
 *
 */
public class EarnFeedbackDialog extends DialogFragment {

    public interface OnDismissListener {
        void onDismiss();
    }


    /**
     * One instance is shared by every caller of getInstance until it is destroyed; it forgets a result's extras when it
     * is dismissed.
     */
    private static EarnFeedbackDialog mInstance;

    public static EarnFeedbackDialog getInstance() {
        // The outer test avoids the lock once an instance exists; the inner test stops two threads
        // from each creating one.
        if(mInstance == null){
            synchronized (EarnFeedbackDialog.class){
                if(mInstance == null){
                    mInstance = new EarnFeedbackDialog();
                }
            }
        }
        return mInstance;
    }


    public static void dismissInstance() {
        // An instance whose dialog was never shown has nothing to dismiss.
        if(mInstance != null && mInstance.getFragmentManager() != null){
            mInstance.dismiss();
        }
    }

    protected OnDismissListener mOnDismissListener;
    protected TextView mMessageTextView;
    protected HtmlTextView mExtraHtmlMessageView;
    protected Button mCTAButton;
    protected NetworkImageView mImageView;
    protected Button mOkButton;
    protected String mMessage;
    protected String mExtraMessage;
    protected String mInternalLinkType;
    protected String mInternalLink;
    protected String mCallToAction;
    protected String mImageUrl;


    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.earn_feedback_dialog, container );
        // The title bar is dropped here, before the returned view becomes the dialog content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mMessageTextView = (TextView)view.findViewById(R.id.la_earn_feedback_dialog_message);
        mExtraHtmlMessageView = (HtmlTextView)view.findViewById(R.id.la_earn_feedback_dialog_extra_message);
        mCTAButton = (Button)view.findViewById(R.id.la_earn_feedback_dialog_cta_button);
        mImageView = (NetworkImageView)view.findViewById(R.id.la_earn_feedback_dialog_image);
        mOkButton = (Button)view.findViewById(R.id.la_earn_feedback_dialog_ok_button);
        getDialog().setOnKeyListener(new DialogKeyListner());
        init();
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // OK closes the dialog directly, which still runs onDismiss and the registered listener.
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EarnFeedbackDialog.this.getDialog().dismiss();
            }
        });
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
        // The message survives so a reused instance keeps it, while the image, extra text and link
        // fields reset so the next result does not show stale extras.
        mExtraMessage = mImageUrl = mInternalLinkType = mInternalLink = mCallToAction = null;
    }


    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }


    public void setMessage(String message){
        mMessage = message;
        init();
    }


    public void setExtraMessage(String extraMessage){
        mExtraMessage = extraMessage;
        init();
    }


    public void setImageUrl(String imageUrl){
        mImageUrl = imageUrl;
        init();
    }


    public void setInternalLinkType(String internalLinkType){
        mInternalLinkType = internalLinkType;
        init();
    }


    public void setInternalLink(String internalLink){
        mInternalLink = internalLink;
        init();
    }


    public void setCallToAction(String callToAction) {
        mCallToAction = callToAction;
        init();
    }


    /**
     * Each view is null-checked because setters can run before onCreateView has bound the views;
     * the fields then change alone, and onCreateView applies them later.
     */
    protected void init(){

        if(mMessageTextView != null){
            if(!TextUtils.isEmpty(mMessage)){
                mMessageTextView.setText(mMessage);
                mMessageTextView.setVisibility(View.VISIBLE);
                mMessageTextView.setSingleLine(false);
            } else {
                mMessageTextView.setVisibility(View.GONE);
            }
        }

        if(mExtraHtmlMessageView != null){
            // The literal text "null" counts as empty and hides the view.
            if(!TextUtils.isEmpty(mExtraMessage) && !mExtraMessage.equals("null")){
                mExtraHtmlMessageView.setHtmlFromString(mExtraMessage);
                mExtraHtmlMessageView.setVisibility(View.VISIBLE);
            } else {
                mExtraHtmlMessageView.setVisibility(View.GONE);
            }
        }

        if(mCTAButton != null){
            // The button needs a link type; for example, link type "x" with empty call-to-action
            // text keeps the button hidden even though a click listener is attached. The listener
            // reads the link fields when clicked, not when attached.
            if(!TextUtils.isEmpty(mInternalLinkType) && !mInternalLinkType.equals("null")){
                if(!TextUtils.isEmpty(mCallToAction)){
                    mCTAButton.setText(mCallToAction);
                    mCTAButton.setVisibility(View.VISIBLE);
                }else{
                    mCTAButton.setVisibility(View.GONE);
                }
                mCTAButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationHelper.openInternalLink(EarnFeedbackDialog.this.getContext(),mInternalLinkType,mInternalLink );
                    }
                });
            } else {
                mCTAButton.setVisibility(View.GONE);
            }
        }

        if (mImageView != null){
            // The image loads through Volley with the image loader from RequestManager; with no
            // URL the view is hidden.
            if(!TextUtils.isEmpty(mImageUrl)){
                mImageView.setImageUrl(mImageUrl, RequestManager.getImageLoader(getContext()));
                mImageView.setVisibility(View.VISIBLE);
            } else {
                mImageView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Clearing the dismiss message on a retained fragment keeps view teardown during
        // recreation from dismissing the dialog.
        if (getDialog() != null && getRetainInstance()){
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (EarnFeedbackDialog.class){
            // Only the current singleton clears the field, so destroying an older instance leaves
            // a newer one in place.
            if(mInstance == this){
                mInstance = null;
            }
        }
    }


    public class DialogKeyListner implements  DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back, home and app switch close the dialog; the method returns true for every key,
            // so no key press reaches the dialog's default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK ||
                    keyCode == KeyEvent.KEYCODE_HOME ||
                    keyCode == KeyEvent.KEYCODE_APP_SWITCH){
                EarnFeedbackDialog.this.getDialog().dismiss();
            }
            return true;
        }
    }
}
