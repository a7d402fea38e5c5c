/*
 * Tracks inserted mentions as character ranges in an editable field, colors them, and keeps the
 * caret from landing inside them. addMentionText splices text and records a Range; a text watcher
 * then shifts ranges as the user types or deletes, and colorMentionString drops ranges whose text
 * no longer matches. When a listener is set, typing a registered one-character tag removes it
 * after a delay, saves its offset in atSelection and notifies the listener, so the next insert
 * lands there. The input connection and onSelectionChanged share mIsSelected and
 * mLastSelectedRange so a first backspace selects a mention and a second deletes it.
 */
package im.tower.plus.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.hanks.lineheightedittext.LineHeightEditText;

import im.tower.plus.android.data.Member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionEditText extends LineHeightEditText {
    public static final String DEFAULT_METION_TAG = "@";
    public static final String DEFAULT_MENTION_PATTERN = "@[\\u4e00-\\u9fa5\\w\\-]+\\s{1}";

    /**
     * Mention spans in the current text, from inclusive and to exclusive, each text without the
     * trailing space addRange adds; kept in insertion order until getTextWithMention sorts it.
     */
    private List<Range> mRangeArrayList;
    /**
     * Delimiter to compiled regex; keys are also compared with each single typed character to
     * detect a tag.
     */
    private Map<String, Pattern> mPatternMap = new HashMap<>();

    private int mMentionTextColor;

    /**
     * Range selected by the first backspace; onSelectionChanged ignores a selection equal to it in
     * either direction.
     */
    private Range mLastSelectedRange;

    private OnMentionInputListener mOnMentionInputListener;

    /**
     * True between the backspace that selects a mention and the one that deletes it; any text
     * change clears it in colorMentionString.
     */
    private boolean mIsSelected;

    private Runnable mAction;

    private static class ComparatorRange implements Comparator<Range> {
        @Override
        public int compare(Range o1, Range o2) {
            return o1.from - o2.from;
        }
    }

    public interface OnTextChangedListener {
        void onTextChanged(CharSequence text);
    }

    public interface OnMentionInputListener {
        void onMentionCharacterInput(String character);
    }

    private class Range {
        int from;
        int to;
        String text;

        public Range(int from, int to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }

        /**
         * True when start or end lies strictly inside the range; a caret exactly at from or to
         * does not count, so snapping stops once it reaches an edge.
         */
        boolean isWrappedBy(int start, int end) {
            return (start > from && start < to) || (end > from && end < to);
        }

        /**
         * Inclusive at both ends, so a caret at either edge, or the whole mention selected, is
         * contained.
         */
        boolean contains(int start, int end) {
            return from <= start && to >= end;
        }

        /**
         * Reversed order is accepted because the backspace handler selects from to back to from.
         */
        boolean isEqual(int start, int end) {
            return (from == start && to == end) || (from == end && to == start);
        }

        /**
         * Picks the nearer edge, ties going to the end: with from 4 and to 10, caret 6 gives 2 - 4
         * < 0, so 4; caret 7 gives 3 - 3 = 0, so 10.
         */
        int getAnchorPosition(int start) {
            if ((start - from) - (to - start) >= 0) {
                return to;
            } else {
                return from;
            }
        }
    }

    /**
     * One mention segment in the list from getTextWithMention, holding its text as it appears in
     * the field.
     */
    public class Mention {
        public String text;

        public Mention(String text) {
            this.text = text;
        }
    }

    // Selects a whole mention on the first backspace and deletes it on the second.
    private class HackInputConnection extends InputConnectionWrapper {
        private EditText editTextView;

        HackInputConnection(InputConnection target, boolean mutable, MentionEditText editTextView) {
            super(target, mutable);
            this.editTextView = editTextView;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DEL:
                        final int start = editTextView.getSelectionStart();
                        final int end = editTextView.getSelectionEnd();

                        // Range containing the caret or selection, edges included; null means an
                        // ordinary delete.
                        Range range = getRangeOfClosestMentionString(start, end);
                        if (range == null) {
                            mIsSelected = false;
                            return super.sendKeyEvent(event);
                        }

                        // A second backspace deletes the selected mention normally; a caret at the
                        // mention's start deletes the character before it, outside the mention.
                        if (mIsSelected || start == range.from) {
                            mIsSelected = false;
                            return super.sendKeyEvent(event);
                        }

                        // First backspace inside or right after a mention selects it whole and
                        // consumes the key, so nothing is deleted yet.
                        mIsSelected = true;
                        mLastSelectedRange = range;

                        setSelection(range.to, range.from);
                        return true;
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A one-character delete arriving through this call instead of key events is rerouted
            // through sendKeyEvent, so the same select-then-delete rule applies; the key-up takes
            // the default path.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    public MentionEditText(Context context) {
        super(context);
        init();
    }

    public MentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MentionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Every input connection is wrapped so backspace goes through the mention handling.
        return new HackInputConnection(super.onCreateInputConnection(editorInfo), true, this);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);

        // After each setText the caret is moved to the end, deferred with post; the runnable is
        // built once and reused.
        if (mAction == null) {
            mAction = new Runnable() {
                @Override
                public void run() {
                    MentionEditText.this.setSelection(getText().length());
                }
            };
        }
        post(mAction);
    }

    public void addMentionText(List<Member> members) {
        // An empty list changes nothing and keeps atSelection.
        if (members.size() <= 0) return;

        String str = getText().toString();

        // Members are spliced into a local copy; after the first, atSelection points past the
        // previous mention and its space, so "@Ann" then "@Bo" at offset 0 of an empty field give
        // "@Ann @Bo " with ranges [0,4) and [5,8).
        for (Member member: members) {
            int start = atSelection;
            if (atSelection < 0) {
                start = getSelectionEnd();
            }
            String mentionPrefix = DEFAULT_METION_TAG + member.getNickname();
            str = addRange(start, str, mentionPrefix);
        }
        // A full replacement reaches the text watcher with nonzero old and new lengths, or from an
        // empty field, and neither shifts ranges, so addRange's own shifts are the only
        // adjustment; resetting atSelection makes the next insert use the caret.
        setText(str);
        atSelection = -1;
    }

    /**
     * Same as the list form for one ready-made string, stored as the range text exactly as given.
     */
    public void addMentionText(String mention) {
        int start = atSelection;
        if (atSelection < 0) {
            start = getSelectionEnd();
        }
        String str = addRange(start, getText().toString(), mention);
        setText(str);
        atSelection = -1;
    }

    private String addRange(int start, String str, String mentionPrefix) {
        Range range = new Range(start, start + mentionPrefix.length(), mentionPrefix);
        // start must lie between 0 and the string length, or substring throws.
        String before = str.substring(0, start);
        String after = str.substring(start);
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(before)) sb.append(before);
        if (!StringUtils.isEmpty(mentionPrefix)) {
            sb.append(mentionPrefix);
            sb.append(" ");
        }

        if (!StringUtils.isEmpty(after)) sb.append(after);
        for (Range range1: mRangeArrayList) {
            if (range1.from >= range.from) {
                range1.from += mentionPrefix.length() + 1;
                range1.to += mentionPrefix.length() + 1;
            }
        }
        mRangeArrayList.add(range);

        atSelection = start + mentionPrefix.length() + 1;
        return sb.toString();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int added) {
        // Recoloring also prunes stale ranges before the superclass and the listener see the
        // change.
        colorMentionString();
        super.onTextChanged(text, start, before, added);
        if (mOnTextChangedListener != null) {
            mOnTextChangedListener.onTextChanged(text);
        }
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);

        // Leaves the selection the backspace handler just made as it is, without widening or
        // snapping.
        if (mLastSelectedRange != null && mLastSelectedRange.isEqual(start, end)) {
            return;
        }
        // A caret or selection ending exactly at a mention's end clears the pending select state.
        if (getRangeOfClosestMentionString(start, end) != null && getRangeOfClosestMentionString(start, end).to == end) {
            mIsSelected = false;
        }

        Range range = getRangeOfNearbyMentionString(start, end);

        if (range == null) {
            return;
        }

        if (start == end) {
            // A caret inside a mention jumps to its nearer edge; each setSelection re-enters this
            // method.
            setSelection(range.getAnchorPosition(start));
        } else {
            // A selection with an end inside a mention is widened to take in the whole mention.
            if (end < range.to) setSelection(start, range.to);
            if (start > range.from) setSelection(range.from, end);
        }
    }

    public void setPattern(String delimiter, String pattern) {
        // Replaces every pattern, including the default one set in init.
        mPatternMap.clear();
        addPattern(delimiter, pattern);
    }

    public void addPattern(String delimiter, String pattern) {
        // Adds or replaces the pattern for one delimiter; an invalid regex throws
        // PatternSyntaxException here.
        mPatternMap.put(delimiter, Pattern.compile(pattern));
    }

    public void setMentionTextColor(int color) {
        mMentionTextColor = color;
    }

    public List<Object> getTextWithMention() {
        List<Object> output = new ArrayList<>();
        CharSequence text = getText().toString();

        int lastIndex = 0;
        // Sorting reorders the shared range list in place by start offset.
        Collections.sort(mRangeArrayList, new ComparatorRange());

        // Builds alternating plain segments, with newlines turned into "<br>", and Mention
        // objects: "hi @Ann ok" with range [3,7) gives "hi ", Mention "@Ann", " ok"; the space
        // after a mention stays in the next segment.
        for (Range range: mRangeArrayList) {
            int start = range.from;
            int end = range.to;
            if (lastIndex < start && lastIndex >= 0 && start < text.length()) {
                output.add(text.subSequence(lastIndex, start).toString().replaceAll("\\n", "<br>"));
            }
            // add mention
            if (start >= 0 && end <= text.length()) {
                output.add( new Mention(text.subSequence(start, end).toString()) );
            }

            lastIndex = end;
        }

        // Clearing the text shifts a mention's range below 0, and an empty text keeps it.
        if (lastIndex >= 0 && lastIndex < text.length()) {
            output.add(text.subSequence(lastIndex, text.length()).toString().replaceAll("\\n", "<br>"));
        }

        return output;
    }

    /**
     * Scans the whole text with each registered pattern, apart from the recorded ranges; matches
     * keep their trailing whitespace, removePrefix drops only the first character, duplicates are
     * kept once, and order across delimiters follows HashMap iteration.
     */
    public List<String> getMentionList(boolean removePrefix) {
        List<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(getText().toString())) return list;
        for (Map.Entry<String, Pattern> entry: mPatternMap.entrySet()) {
            Matcher matcher = entry.getValue().matcher(getText().toString());
            while (matcher.find()) {
                String item = matcher.group();
                if (removePrefix) {
                    item = item.substring(1);
                }
                if (!list.contains(item)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Same scan limited to the pattern registered for delimiter; an unknown delimiter yields an
     * empty list.
     */
    public List<String> getMentionList(String delimiter, boolean removePrefix) {
        List<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(getText().toString())) return list;
        for (Map.Entry<String, Pattern> entry: mPatternMap.entrySet()) {
            if (entry.getKey().equals(delimiter)) {
                Matcher matcher = entry.getValue().matcher(getText().toString());
                while (matcher.find()) {
                    String item = matcher.group();
                    if (removePrefix) {
                        item = item.substring(1);
                    }
                    if (!list.contains(item)) {
                        list.add(item);
                    }
                }
                break;
            }
        }
        return list;
    }

    public void setOnMentionInputListener(OnMentionInputListener listener) {
        mOnMentionInputListener = listener;
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        mOnTextChangedListener = listener;
    }

    /**
     * Runs after the superclass constructor, so the null checks on the range list cover the time
     * before this assigns it.
     */
    private void init() {
        mRangeArrayList = new ArrayList<>(5);
        setPattern(DEFAULT_METION_TAG, DEFAULT_MENTION_PATTERN);
        mMentionTextColor = Color.parseColor("#5bc4c8");
        addTextChangedListener(new MentionTextWatcher());
    }

    private OnTextChangedListener mOnTextChangedListener;

    /**
     * Offset where the next mention is inserted; -1 means use the current selection end.
     */
    int atSelection = -1;

    private class MentionTextWatcher implements TextWatcher {

        /**
         * Lets filling an empty field skip shifting: otherwise every range starting at or after 0,
         * including one addMentionText just recorded, would move by the new length.
         */
        boolean isBeforeEmpty = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            isBeforeEmpty = StringUtils.isEmpty(s);
        }

        @Override
        public void onTextChanged(CharSequence str, int start, int before, int count) {
            // Pure inserts shift ranges starting at or after the insert point, pure deletions
            // those starting after it; typing one character at 3 moves [5,9) to [6,10).
            // Replacements shift nothing and are left to colorMentionString.
            for (Range range: mRangeArrayList) {
                if (count > 0 && before == 0 && !isBeforeEmpty) {
                    if (range.from >= start) {
                        range.from += count;
                        range.to += count;
                    }
                } else if (count == 0 && before > 0) {
                    if (range.from > start) {
                        range.from -= before;
                        range.to -= before;
                    }
                }
            }

            if (count == 1 && !TextUtils.isEmpty(str)) {
                final int index = start;
                char c = str.toString().charAt(index);
                for (Map.Entry<String, Pattern> entry: mPatternMap.entrySet()) {
                    if (entry.getKey().equals(String.valueOf(c)) && mOnMentionInputListener != null) {
                        // Remove the typed tag character; the mention is inserted at its position later.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder builder = new StringBuilder();
                                builder.append(str.subSequence(0, index));
                                if (str.length() > index + 1) {
                                    builder.append(str.subSequence(index + 1, str.length()));
                                }

                                // Undoes the one-place shift the typed tag gave later ranges.
                                for (Range range: mRangeArrayList) {
                                    if (range.to > index) {
                                        range.from --;
                                        range.to --;
                                    }
                                }
                                setText(builder.toString());
                                atSelection = index;
                            }
                        }, 100);
                        // Notified at once; atSelection is set only when the delayed task runs 100
                        // ms later.
                        mOnMentionInputListener.onMentionCharacterInput(entry.getKey());
                        break;
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private void colorMentionString() {
        // Any text change ends the pending backspace selection.
        mIsSelected = false;

        Editable str = getText();
        List<Range> list = new ArrayList<>();

        // An empty field returns early, so ranges are neither colored nor pruned then.
        if (str == null || mRangeArrayList == null || TextUtils.isEmpty(str.toString())) return;

        // Removes every foreground color span in the text, not only those added here.
        ForegroundColorSpan spans[] = str.getSpans(0, str.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span: spans) {
            str.removeSpan(span);
        }

        // Out-of-bounds ranges and those whose text no longer matches are collected and removed
        // after the loop, not during iteration.
        for (Range range: mRangeArrayList) {
            if (range.from > str.length() || range.to > str.length()) {
                list.add(range);
            } else if (range.from < 0 || range.to < 0) {
                list.add(range);
            } else if (!str.subSequence(range.from, range.to).toString().equals(range.text)) {
                list.add(range);
            } else {
                str.setSpan(new ForegroundColorSpan(mMentionTextColor), range.from, range.to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        mRangeArrayList.removeAll(list);
    }

    /**
     * First range in list order containing the selection, edges included.
     */
    private Range getRangeOfClosestMentionString(int start, int end) {
        if (mRangeArrayList == null) {
            return null;
        }

        for (Range range: mRangeArrayList) {
            if (range.contains(start, end)) {
                return range;
            }
        }
        return null;
    }

    private Range getRangeOfNearbyMentionString(int start, int end) {
        if (mRangeArrayList == null) {
            return null;
        }

        for (Range range : mRangeArrayList) {
            if (range.isWrappedBy(start, end)) {
                return range;
            }
        }
        return null;
    }
}
