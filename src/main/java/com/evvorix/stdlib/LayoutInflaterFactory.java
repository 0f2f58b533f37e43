/*
 * Decides which view class to build for each layout tag during inflation, then applies typeface
 * and strike-through attributes to any TextView that results. A few tag names, including the old
 * support-library names, are mapped to HtmlTextView, androidx widgets or the nested toolbar. Other
 * names go to the activity's onCreateView and, if that yields null, to the AppCompat delegate. The
 * nested toolbar reads its title font and all-caps flag from attributes and reapplies them every
 * time a title is set. Only the four-argument onCreateView builds views; the three-argument form
 * always returns null.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.DialogTitle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.evvorix.stdlib.typeface.TypeFaceLoaderFactory;

public class LayoutInflaterFactory implements LayoutInflater.Factory2 {
    private static final String TAG = LayoutInflaterFactory.class.getSimpleName();
    /**
     * The activity supplies both fallbacks for tags this factory does not build itself.
     */
    private AppCompatActivity mAppCompatActivity;

    public LayoutInflaterFactory(AppCompatActivity activity) {
        mAppCompatActivity = activity;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View result = null;
        switch (name) {
            case "com.evvorix.stdlib.HtmlTextView":
                result = new HtmlTextView(context, attrs);
                break;
            // Layouts that still use the support-library tag names get the androidx classes here.
            case "android.support.v7.widget.SwitchCompat":
                result = new SwitchCompat(context, attrs);
                break;
            case "android.support.v7.widget.Toolbar":
                /**
                 * If a theme is set, new ContextThemeWrapper instance is created to wrap the main
                 * one and is used for Toolbar's inflation. If a "theme" is not set no wrapper
                 * is used.
                 */
                TypedArray a = context.obtainStyledAttributes(attrs, new int[]{R.attr.theme});
                // A resource id of 0 means the theme attribute is unset, so the original context
                // is kept.
                int themeId = a.getResourceId(0, 0);
                if (themeId != 0) {
                    context = new ContextThemeWrapper(context, themeId);
                }
                a.recycle();
                result = new TypefaceToolbarV7(context, attrs);
                break;
            case "android.support.v7.widget.DialogTitle":
                result = new DialogTitle(context, attrs);
                break;
            default:
                break;
        }

        // if we have not loaded any custom view above we delegate the load to either
        // the AppCompatActivity itself or to the delegate (as a worst case scenario)
        if (result == null) {
            result = mAppCompatActivity.onCreateView(name, context, attrs);
        }

        if (result == null) {
            result = mAppCompatActivity.getDelegate().createView(parent, name, context, attrs);
        }

        // if a TextView was created we look up the standard TextView attributes and inject,
        // if available, a font and strike through attribute
        if (result instanceof TextView) {
            // Any TextView subclass passes through here, including views built by the fallbacks;
            // the typeface is applied only when loadFont returns non-null.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.std_text_view);

            String typeFaceName = a.getString(R.styleable.std_text_view_typeface);
            boolean strikeThrough = a.getBoolean(R.styleable.std_text_view_strikeThrough, false);

            a.recycle();

            Typeface typeface = TypeFaceLoaderFactory.getInstance(context).loadFont(typeFaceName);
            if (typeface != null) {
                ((TextView) result).setTypeface(typeface);
                if (result instanceof SwitchCompat) {
                    ((SwitchCompat) result).setTypeface(typeface);
                }
            }

            // ORing keeps the existing paint flags while adding strike-through.
            if (strikeThrough) {
                ((TextView) result).setPaintFlags(((TextView) result).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        return result;
    }

    @Override
    public View onCreateView(String s, Context context, AttributeSet attributeSet) {
        // Returning null here leaves creation of the view to the inflater's other paths.
        return null;
    }

    /**
     * Toolbar whose title is drawn with a font and all-caps setting taken from the
     * std_action_bar_font and std_action_bar_all_caps attributes.
     */
    static class TypefaceToolbarV7 extends Toolbar {
        Typeface mTypeface;
        boolean mAllCaps;

        public TypefaceToolbarV7(Context context) {
            super(context);
            setTypeface(context, null);
        }

        public TypefaceToolbarV7(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(context, attrs);
            // The superclass constructor may set the title before the font and caps fields are
            // loaded, so setting it again applies them.
            setTitle(getTitle());
        }

        public TypefaceToolbarV7(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(context, attrs);
            setTitle(getTitle());
        }

        @Override
        public void setTitle(int resId) {
            if (resId == 0) {
                super.setTitle(resId);
            } else {
                // Resolving the resource here routes it through the CharSequence overload so the
                // font and caps apply.
                setTitle(getResources().getText(resId));
            }
        }

        @Override
        public void setTitle(CharSequence title) {
            // On SDK 17 and below the title is set unchanged, without caps or font.
            if (Build.VERSION.SDK_INT <= 17) {
                super.setTitle(title);
                return;
            }

            if (title == null) {
                super.setTitle(null);
                return;
            }

            if (mAllCaps) {
                // Upper-casing uses the default locale and goes through toString, so any spans on
                // the incoming title are dropped.
                title = title.toString().toUpperCase();
            }

            if (mTypeface == null) {
                super.setTitle(title);
            } else {
                SpannableString s = new SpannableString(title);
                // The span covers the whole title so the entire text uses mTypeface.
                s.setSpan(new CustomTypefaceSpan(null, mTypeface), 0, s.length(), Spanned
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                super.setTitle(s);
            }
        }

        protected void setTypeface(Context context, AttributeSet attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{R.attr.std_action_bar_font});
            String fontName = a.getString(0);
            a.recycle();

            // A null result leaves mTypeface null, and setTitle then sets the title without a
            // span.
            mTypeface = TypeFaceLoaderFactory.getInstance(context).loadFont(fontName);

            a = context.obtainStyledAttributes(attrs, new int[]{R.attr.std_action_bar_all_caps});
            mAllCaps = a.getBoolean(0, false);
            a.recycle();
        }
    }
}
