/*
 * Turns ul, ol and li tags met during HTML parsing into indented list formatting in the output
 * text. Two stacks hold the open lists and, for each open ordered list, the next number to print.
 * An opening li drops a zero-length marker span at the current end of the text and, for ordered
 * lists, writes the number. The closing li replaces that marker with leading-margin and bullet
 * spans covering the item's text. Tags must arrive in document order, since every li is matched to
 * whichever list is on top of the stack.
 */
package com.evvorix.stdlib;

import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {
    /**
     * Keeps track of lists (ol, ul). On bottom of Stack is the outermost list
     * and on top of Stack is the most nested list.
     */
    private Stack<String> mLists = new Stack<String>();
    /**
     * Tracks indexes of ordered lists so that after a nested list ends
     * we can continue with correct index of outer list.
     */
    private Stack<Integer> mOLNextIndex = new Stack<Integer>();

    /**
     * List indentation in pixels. Nested lists use multiple of this.
     */
    private static final int LIST_ITEM_INDENT = 50;
    /**
     * Gap width in pixels given to bullet spans; the shared mBullet with this gap is used only to
     * measure a bullet's leading margin.
     */
    private static final int INTENT = 25;
    private static final BulletSpan mBullet = new BulletSpan(INTENT);

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            if (opening) {
                // handle <ul>
                mLists.push(tag);
            } else {
                // handle </ul>
                mLists.pop();
            }
        } else if (tag.equalsIgnoreCase("ol")) {
            if (opening) {
                // handle <ol>
                // use default start index of 1
                mLists.push(tag);
                // Each ordered list gets its own counter, so after a nested ol closes the outer
                // list continues from its own number, e.g. 1, 2, then nested 1, 2, then outer 3.
                mOLNextIndex.push(1);
            } else {
                // handle </ol>
                mLists.pop();
                mOLNextIndex.pop();
            }
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                // handle <li>
                if (output.length() > 0 && (output.charAt(output.length() - 1) != '\n')) {
                    output.append("\n");
                }

                // The newline check above puts each item on its own line, and the item's type is
                // taken from the innermost open list.
                String parentList = mLists.peek();
                if (parentList.equalsIgnoreCase("ol")) {
                    start(output, new Ol());
                    output.append(mOLNextIndex.peek().toString() + ". ");
                    // Pop, add one and push replaces the top counter, so the next item of the same
                    // list prints the following number.
                    mOLNextIndex.push(mOLNextIndex.pop() + 1);
                } else if (parentList.equalsIgnoreCase("ul")) {
                    start(output, new Ul());
                }
            } else {
                // handle </li>
                if (mLists.peek().equalsIgnoreCase("ul")) {
                    if (output.length() > 0 && (output.charAt(output.length() - 1) != '\n')) {
                        output.append("\n");
                    }
                    // Nested BulletSpans increases distance between BULLET_SPAN
                    // and text, so we must prevent it.
                    int bulletMargin = INTENT;
                    // With M as mBullet's leading margin, a top-level ul item gets gap 25, a
                    // second-level item 25 - M - 50, and a third-level one 25 - M - 100,
                    // offsetting the larger leading margin of nested items.
                    if (mLists.size() == 2) {
                        bulletMargin = INTENT - mBullet.getLeadingMargin(true) - LIST_ITEM_INDENT;
                    } else if (mLists.size() > 2) {
                        bulletMargin = INTENT -
                                mBullet.getLeadingMargin(true) - (mLists.size() - 1) * LIST_ITEM_INDENT;
                    }

                    // The item is indented by depth times 50 pixels, e.g. 100 at depth 2, and both
                    // spans run from the marker position to the current end.
                    end(output, Ul.class, false, new LeadingMarginSpan.Standard(
                                    mLists.size() * LIST_ITEM_INDENT),
                            new BulletSpan(bulletMargin)
                    );
                } else if (mLists.peek().equalsIgnoreCase("ol")) {
                    if (output.length() > 0 && (output.charAt(output.length() - 1) != '\n')) {
                        output.append("\n");
                    }
                    // Ordered items are indented 50 at depth 1 and 100 at depth 2; from depth 3
                    // on, the subtraction leaves 50.
                    int bulletMargin = mLists.size() * LIST_ITEM_INDENT;
                    if (mLists.size() > 2) {
                        bulletMargin = bulletMargin - (mLists.size() - 1) * LIST_ITEM_INDENT;
                    }

                    end(output, Ol.class, false,
                            new LeadingMarginSpan.Standard(bulletMargin)
                    );
                }
            }
        }
    }

    /**
     * The SPAN_MARK_MARK flag keeps this zero-length span at the offset where the item started
     * while text is appended after it.
     */
    private void start(Editable text, Object mark) {
        int len = text.length();
        text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
    }

    @SuppressWarnings("unchecked")
    private void end(Editable text, Class kind, boolean paraSpan,
                     Object... replaces) {
        // Only the marker's start offset is kept; the marker itself is removed and, if the item
        // produced any text, the replacement spans cover the range from that offset to the current
        // end.
        Object obj = getLast(text, kind);
        int where = text.getSpanStart(obj);
        int len = text.length();
        text.removeSpan(obj);

        if (where != len) {
            // Every call in this class passes false, so no trailing newline is added here.
            if (paraSpan) {
                len++;
                text.append("\n");
            }

            for (Object replace : replaces) {
                text.setSpan(replace, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Scans the matching spans from the end of the array and returns the first one still flagged
     * SPAN_MARK_MARK, or null when none matches.
     */
    private static Object getLast(Editable text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        } else {
            for (int i = objs.length; i > 0; i--) {
                if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    return objs[i - 1];
                }
            }
            return null;
        }
    }

    /**
     * Empty marker types let end() find the open item of the right list kind.
     */
    private static class Ul {
    }

    private static class Ol {
    }
}
