/*
 * Watches one EditText and reports every edit that changes the text length to a listener, with
 * timing, screen position and selection data. beforeTextChanged snapshots the old text.
 * onTextChanged compares that snapshot with the new text and, while the view has focus, calls
 * notifyChange. notifyChange gathers the view's id, input type, tag and on-screen location and
 * fires TextEventListener.onTextEvent. Because the EditText is held softly, each accessor falls
 * back to a placeholder (-1 or "untagged") once the view is gone, and detach removes the watcher
 * from the view.
 */
package com.teltatec.signalssdk.keyboard;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.teltatec.signalssdk.util.Logger;

import java.lang.ref.SoftReference;

class EditTextWatcher implements TextWatcher {
    interface TextEventListener {
        /**
         * Called once per length-changing edit; this class always passes an empty string as
         * tagSlot.
         */
        public void onTextEvent(int viewId, int inputType, long eventNano, long eventMillis,
                                long eventTime, String text, int operation, int cursorIndex, String tagSlot,
                                String tagName,
                                float left, float top, int selectionStart, int selectionEnd, int textLength);
    }

    /**
     * Text as it was just before the current edit; written in beforeTextChanged and diffed in
     * onTextChanged.
     */
    private String lastText;
    private SoftReference<EditText> targetRef;
    private TextEventListener callback;

    EditTextWatcher(final EditText target, final TextEventListener callback) {
        this.targetRef = new SoftReference<>(target);
        // The view now holds this watcher in its listener list until detach removes it.
        target.addTextChangedListener(this);
        this.callback = callback;
    }

    private void notifyChange(String changed, int diff, int cursor, int selectionStart, int selectionEnd,
                              int textLength) {
        if (callback != null) {
            // Location is read when the edit is reported, so it reflects where the field is on
            // screen at that moment.
            int[] xy = getScreenLocation();
            callback.onTextEvent(getViewId(), getInputType(), System.nanoTime(),
                    System.currentTimeMillis(), SystemClock.uptimeMillis(),
                    changed, diff, cursor, "", getTagName(), xy[0], xy[1],
                    selectionStart, selectionEnd, textLength);
        }
    }

    private int[] getScreenLocation() {
        EditText target;
        if (targetRef != null && (target = targetRef.get()) !=null) {
            int[] xy = new int[2];
            target.getLocationOnScreen(xy);
            return xy;
        }
        // (-1, -1) signals that the EditText is no longer reachable.
        return new int[] { -1, -1};
    }

    private String getTagName() {
        EditText target;
        if (targetRef != null && (target = targetRef.get()) != null && target.getTag() != null) {
            return String.valueOf(target.getTag());
        }
        return "untagged";
    }

    private int getInputType() {
        EditText target;
        if (targetRef != null && (target = targetRef.get()) != null) {
            return target.getInputType();
        }
        return -1;
    }

    /**
     * Returns the new text from the first differing index onward. For example, old "cat" and new
     * "cart" first differ at index 2, giving "rt". Equal strings give "".
     */
    private String getChangedSuffix(String oldSubStr, String newSubStr) {
        if (oldSubStr == null) {
            return newSubStr;
        } else if (newSubStr == null) {
            return oldSubStr;
        }

        int diffStart = findFirstDifference(oldSubStr, newSubStr);

        if (diffStart == -1) // both strings are equal
            return "";
        return newSubStr.substring(diffStart);
    }

    /**
     * Walks the common prefix and returns its length when the strings differ, or -1 when they are
     * equal. For example, "ab" against "abc" stops at i = 2 and returns 2.
     */
    private int findFirstDifference(String a, String b) {
        if (a.equals(b)) {
            return -1;
        }

        if (b == null) {
            return 0;
        }

        int i = 0;
        while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) {
            i++;
        }

        if (i < b.length() || i < a.length()) {
            return i;
        }

        return -1;
    }

    void detach() {
        EditText target;
        if (targetRef != null && (target= targetRef.get()) != null) {
            // Nulling targetRef after removal makes later callbacks and accessors treat the view
            // as gone.
            target.removeTextChangedListener(this);
            targetRef = null;
        } else {
            Logger.warn("Text watcher attempt to unregister itself but its target EditText was already removed from memory");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        try {
            // Copied to a String because the CharSequence passed in can be changed in place by the
            // edit that follows.
            lastText = s.toString();
        } catch (Exception ex) {
            Logger.warnWithException(ex, "beforeTextChanged failed");
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            if (targetRef != null) {
                EditText target = targetRef.get();
                if (target != null) {
                    // Edits to a field that does not hold focus, such as text set from code, are
                    // not reported.
                    if (!target.isFocused()) {
                        return;
                    }
                    // Without a snapshot from beforeTextChanged there is nothing to diff against.
                    if (lastText == null) {
                        return;
                    }
                    int newSize = s.length();
                    int oldSize = lastText.length();
                    // start + count is the index just past the inserted text.
                    int cursorPosition = start + count;
                    // Positive for insertions and negative for deletions: typing one character
                    // gives 1, and one backspace gives -1.
                    int diff = newSize - oldSize;
                    int selectionStart;
                    int selectionEnd;
                    int textLength;

                    // Replacements that keep the length, such as swapping one letter for another,
                    // are not reported.
                    if (diff != 0) {
                        // For a 3-character paste at start 5 with count 3, the cursor is at 8 and
                        // the selection spans 5..8. A backspace at start 4 gives cursor 4,
                        // selectionStart 5 and selectionEnd 4.
                        selectionStart = cursorPosition - diff;
                        selectionEnd = cursorPosition;
                        textLength = s.length();
                        notifyChange(getChangedSuffix(lastText, s.toString()), diff, cursorPosition, selectionStart,
                                selectionEnd, textLength);
                    }
                    return;
                }
            }
            // Reached when the view was collected or detach already cleared the reference.
            Logger.warn("Text change detected but the target reference was null");
        }
        catch (Exception ex) {
            Logger.warnWithException(ex, "onTextChanged failed");
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    int getViewId() {
        EditText target;
        if (targetRef != null && (target = targetRef.get()) != null) {
            return target.getId();
        }
        return -1;
    }
}
