package com.evvorix.stdlib;

import android.text.Spanned;

/**
 * HTML to styled text, handed on to android.text.Html with a handler for the tags it does not
 * know.
 */
public class Html {

    public interface TagHandler extends android.text.Html.TagHandler {
    }

    public static Spanned fromHtml(String source, TagHandler tagHandler) {
        return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY, null, tagHandler);
    }
}
