/*
 * Draws one line of text that scrolls from right to left across the view, with segments colored by
 * inline tags such as <#RRGGBBAA>...</#>. init parses the TextView's current text with the nested
 * ParserString, which strips the tags and splits the plain text into colored ranges, then
 * precomputes the width-based bounds. startScroll sets the flag that makes each onDraw advance
 * step by speed and request another frame. The draw offset is viewWidth + textLength - step, so
 * the text enters at the right edge and counts as finished once it has fully left on the left,
 * when the listener is called. Scroll position and flags survive state saving through SavedState.
 */
package com.ralnevan.android.cn.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Auto scrolling label.
 * 
 * Call init do initialization of label param. Text colors for multi color text are set with color tags in the text.
 * Call startScroll to start scrolling text. Call stopScroll to stop scrolling text. Get scroll state by
 * isScrollFinished
 * 
 */
public class CNAutoScrollTextView extends TextView {
    public static final String TAG = CNAutoScrollTextView.class.getSimpleName();
    private float textLength = 0f;// 文本长度
    private float viewWidth = 0f;
    private float y = 0f;// 第一行文字的Y坐标
    private float temp_view_plus_text_length = 0.0f;// 用于计算的临时变量
    private float temp_view_plus_two_text_length = 0.0f; // 用于计算的临时变量
    private Paint paint = null;// 绘图
    private String text = "";// 文本内容

    private ParserString parserText;

    private float step = 0.0f;// 文字的横坐标
    public boolean isStarting = false;// 是否开始滚动
    private float speed = 0.5f;
    private boolean isScrollFinished = false;// scroll is finished

    private float temp = 0.0f;

    private ScrollFinishedListener scrollFinishedListener = null;

    /**
     * Tag colors use this nine-character #RRGGBBAA form. parseText keeps only tag contents of
     * exactly this length, and RgbaToArgb moves the trailing alpha pair to the front before
     * Color.parseColor.
     */
    private String defaultColor = "#FFFFFFFF"; // #RRGGBBAA

    public CNAutoScrollTextView(Context context) {
        super(context);
        initView();
    }

    public CNAutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CNAutoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
    }

    /**
     * Run this after the text is set and before scrolling: until it runs, parserText is null and
     * onDraw draws nothing. It also resets step, so calling it after onRestoreInstanceState
     * replaces the restored position with the starting one.
     */
    public void init(double viewWidth, double speed) {
        parserText = new ParserString(getText().toString());

        // This is the TextView's own Paint, so the colors set here and in onDraw change it for
        // this view.
        paint = getPaint();
        paint.setColor(Color.WHITE);

        text = parserText.getParserText().toString();
        textLength = paint.measureText(text);

        // getWidth() is 0 before the first layout pass, so the viewWidth argument is the fallback;
        // a nonzero measured width always takes precedence.
        this.viewWidth = getWidth();
        if (this.viewWidth == 0) {
            this.viewWidth = (float) viewWidth;
        }

        // A speed of zero or less keeps the previous value, 0.5 pixels per drawn frame by default.
        if (speed > 0) {
            this.speed = (float) speed;
        }

        // Starting at step = textLength puts the first segment at x = viewWidth, just past the
        // right edge. For viewWidth 300 and textLength 100, the text scrolls until step exceeds
        // 500, when its start is below x = -100 and the whole line has left the view.
        step = textLength;
        temp_view_plus_text_length = this.viewWidth + textLength;
        temp_view_plus_two_text_length = this.viewWidth + textLength * 2;
        // The drawText baseline is approximated as one text size below the top padding.
        y = getTextSize() + getPaddingTop();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only the scroll position, speed and the two flags are saved; the parsed text and widths
        // come from init.
        SavedState ss = new SavedState(superState);
        ss.step = step;
        ss.speed = speed;
        ss.isStarting = isStarting;
        ss.isScrollFinished = isScrollFinished;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state not produced by this view's onSaveInstanceState goes straight to TextView.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        step = ss.step;
        speed = ss.speed;
        isStarting = ss.isStarting;
        isScrollFinished = ss.isScrollFinished;
    }

    public static class SavedState extends View.BaseSavedState {
        public boolean isStarting = false;
        public float step = 0.0f;
        private float speed = 0.5f;
        private boolean isScrollFinished = false;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Fields are written as the boolean pair, then step, then speed; the Parcel
            // constructor must read them in this same order.
            out.writeBooleanArray(new boolean[] { isStarting, isScrollFinished });
            out.writeFloat(step);
            out.writeFloat(speed);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);

            boolean[] states = new boolean[2];
            in.readBooleanArray(states);
            if (states != null && states.length > 1) {
                isStarting = states[0];
                isScrollFinished = states[1];
            }
            step = in.readFloat();
            speed = in.readFloat();
        }
    }

    /**
     * Clears isScrollFinished and triggers the first onDraw of the loop; onDraw keeps requesting
     * frames while isStarting is true.
     */
    public void startScroll() {
        isStarting = true;
        isScrollFinished = false;
        invalidate();
    }

    /**
     * Marks the scroll finished without calling the listener. The next onDraw draws the text once
     * at the current step and requests no further frames.
     */
    public void stopScroll() {
        isStarting = false;
        isScrollFinished = true;
        invalidate();
    }

    /**
     * These are per-frame scratch strings that onDraw uses to measure where each colored segment
     * begins.
     */
    String paintedStr = "";
    String paintingStr;

    @Override
    public void onDraw(Canvas canvas) {
        paintedStr = "";
        paintingStr = "";

        if (parserText == null) {
            return;
        }

        // Each segment is drawn at the width of all earlier segments, so the pieces line up as one
        // string. With segments "ab", "cd" and "ef", the pass for "ef" measures paintedStr "abcd".
        // paintedStr is appended before paintingStr is replaced, so it lags one segment behind.
        for (int i = 0; i < parserText.getParserItems().size(); i++) {
            paint.setColor(parserText.getParserItems().get(i).getColor());
            paintedStr += paintingStr;
            temp = paint.measureText(paintedStr);
            paintingStr = text.subSequence(parserText.getParserItems().get(i).getStart(),
                    parserText.getParserItems().get(i).getEnd()).toString();
            canvas.drawText(paintingStr, temp_view_plus_text_length + temp - step, y, paint);
        }

        if (!isStarting) {
            return;
        }

        // step grows by speed once per drawn frame, so the scroll speed depends on how often the
        // view redraws.
        step += speed;
        // The listener runs inside onDraw, on the UI thread.
        if (step > temp_view_plus_two_text_length) {
            isScrollFinished = true;
            if (scrollFinishedListener != null) {
                scrollFinishedListener.scrollFinished();
            }
        }
        // Requesting another draw is what drives the animation; no timer or handler is involved.
        invalidate();
    }

    public void setScrollFinishedListener(ScrollFinishedListener scrollFinishedListener) {
        this.scrollFinishedListener = scrollFinishedListener;
    }

    public interface ScrollFinishedListener {
        public void scrollFinished();
    }

    /**
     * Parses the tagged text once at construction; init and onDraw read the stripped text and the
     * item list.
     */
    private class ParserString {
        private static final String TAG = "ParserString";
        private String rawText;
        private StringBuffer parserText;
        private ArrayList<ParserItem> parserItems;

        public ParserString(String text) {
            rawText = text;
            parserText = new StringBuffer();
            parserItems = new ArrayList<ParserItem>();

            parseText(text);
        }

        public StringBuffer getParserText() {
            return parserText;
        }

        public ArrayList<ParserItem> getParserItems() {
            return parserItems;
        }

        private void parseText(String text) {
            // Matches opening tags like <#FF0000FF> and closing tags like </#>. \w allows letters,
            // digits and underscore, so the tag contents are not checked as hex here.
            Pattern pattern = Pattern.compile("</?#\\w*?>");
            Matcher matcher = pattern.matcher(text);

            ArrayList<Integer> indexList = new ArrayList<Integer>();
            ArrayList<String> colorStr = new ArrayList<String>();

            // removeLength counts all tag characters seen so far, including the current tag, so
            // matcher.end() - removeLength is the tag's position in the stripped text. For
            // "ab<#FF0000FF>cd</#>ef", the first tag gives 13 - 11 = 2 and the closing tag gives
            // 19 - 15 = 4.
            int removeLength = 0;
            while (matcher.find()) {
                removeLength += (matcher.end() - matcher.start());
                indexList.add(matcher.end() - removeLength);

                // Drops the angle brackets. An opening tag yields a nine-character "#RRGGBBAA",
                // which is kept, while "/#" from a closing tag is skipped.
                String color = text.substring(matcher.start() + 1, matcher.end() - 1);
                if (color.length() == defaultColor.length()) {
                    colorStr.add(color);
                }

                matcher.appendReplacement(parserText, "");
            }
            matcher.appendTail(parserText);

            if (indexList.size() > 0) {
                ParserItem firstitem = new ParserItem();
                firstitem.setColor(defaultColor);
                firstitem.setStart(0);
                firstitem.setEnd(indexList.get(0));
                parserItems.add(firstitem);

                // Tag positions are consumed in pairs: position i starts a colored item and i+1
                // ends it, so pair i/2 takes the (i/2)-th kept color. Text between pairs becomes a
                // default-colored gap item. In the example, the items are 0-2 default and 2-4
                // #FF0000FF, and the trailing check adds 4-6 default.
                for (int i = 0; i < indexList.size();) {
                    int lastEnd = parserItems.get(parserItems.size() - 1).getEnd();
                    if (lastEnd < indexList.get(i)) {
                        ParserItem gap = new ParserItem();
                        gap.setColor(defaultColor);
                        gap.setStart(lastEnd);
                        gap.setEnd(indexList.get(i));
                        parserItems.add(gap);
                    }
                    ParserItem item = new ParserItem();
                    // color from the tag in the text
                    if (i / 2 < colorStr.size()) {
                        item.setColor(colorStr.get(i / 2));
                    } else {
                        // no color given, use the default one
                        item.setColor(defaultColor);
                    }

                    item.setStart(indexList.get(i++));
                    // An unmatched final opening tag colors everything to the end of the text.
                    if (i < indexList.size()) {
                        item.setEnd(indexList.get(i++));
                    } else {
                        item.setEnd(parserText.toString().length());
                    }

                    parserItems.add(item);
                }

                // if has other content without color.
                if (parserItems.get(parserItems.size() - 1).getEnd() < parserText.toString()
                        .length()) {
                    ParserItem item = new ParserItem();
                    item.setColor(defaultColor);
                    item.setStart(parserItems.get(parserItems.size() - 1).getEnd());
                    item.setEnd(parserText.toString().length());

                    parserItems.add(item);
                }
            } else {
                // Without tags, the whole text is one default-colored item, so onDraw always has
                // at least one segment, even for empty text.
                ParserItem firstitem = new ParserItem();
                firstitem.setColor(defaultColor);
                firstitem.setStart(0);
                firstitem.setEnd(parserText.toString().length());
                parserItems.add(firstitem);
            }

            MLog.i(TAG, parserText.toString());
        }

        public class ParserItem {
            private int start;
            private int end;
            private String color;

            public int getStart() {
                return start;
            }

            public void setStart(int start) {
                this.start = start;
            }

            public int getEnd() {
                return end;
            }

            public void setEnd(int end) {
                this.end = end;
            }

            /**
             * Parses on each call, which means every segment of every frame. Color.parseColor
             * throws IllegalArgumentException if the tag held non-hex characters.
             */
            public int getColor() {
                return Color.parseColor(RgbaToArgb(color));
            }

            public void setColor(String color) {
                this.color = color;
            }
        }

        /**
         * Moves the last two characters (alpha) in front of the six after '#', so "#FF0000FF"
         * becomes "#FFFF0000". This is meant for nine-character input, which parseText ensures for
         * tag colors.
         */
        public String RgbaToArgb(String rgbaString) {
            int rgbaStrLen = rgbaString.length();
            StringBuilder argbString = new StringBuilder("#");
            argbString.append(rgbaString.substring(rgbaStrLen - 2, rgbaStrLen));
            argbString.append(rgbaString.substring(1, 7));
            return argbString.toString();
        }
    }

    public boolean isScrollFinished() {
        return isScrollFinished;
    }

}
