/*
 * Turns emotion codes written as bracketed names in text into inline images. txtToImg wraps the
 * text in a SpannableString, and formatImgSpan scans it for [...] tokens. Each token is looked up
 * among the Emotion values and covered with an ImageSpan of that emotion's drawable.
 */
package com.lt.econimics.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.lt.econimics.model.enums.Emotion;

public class SpannableTool {
    public static SpannableString txtToImg(String content, Context mContext) {

        SpannableString strSpan = new SpannableString(content);
        formatImgSpan(content, mContext, strSpan);
        return strSpan;
    }

    private static void formatImgSpan(String content, Context mContext, SpannableString strSpan) {
        int startIndex = 0;
        int endIndex = 0;

        int subStarts = 0;// 下一次查找的起始索引
        while (true) {
            startIndex = content.indexOf("[", subStarts);
            if (startIndex == -1) {
                break;
            }
            // A token runs from a '[' to the next ']', and the scan stops when no closing bracket
            // follows. The next search starts after that ']', so in "[[x]" the whole "[[x]" is the
            // token and the inner "[x]" is never tried.
            endIndex = content.indexOf("]", startIndex);
            if (endIndex == -1) {
                break;
            }
            subStarts = endIndex + 1;
            String findStr = content.substring(startIndex, endIndex + 1);
            Emotion targetEmotion = null;
            for (Emotion emotion : Emotion.values()) {
                if (emotion.getName().equals(findStr)) {
                    targetEmotion = emotion;
                    break;
                }
            }
            if (targetEmotion == null) {
                continue;
            }
            try {
                Drawable d = mContext.getResources().getDrawable(targetEmotion.getRes());
                if (d != null)
                {
                    // Every icon is drawn at 30 by 30 pixels.
                    d.setBounds(0, 0, 30, 30);
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

                    strSpan.setSpan(span, startIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
}
