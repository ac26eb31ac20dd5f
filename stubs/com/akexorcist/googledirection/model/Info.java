// Stand-in for Google Direction Library (not served here): a value with its display text (e.g. a leg's distance in metres).
package com.akexorcist.googledirection.model;

public class Info {
    private final String mText;
    private final String mValue;

    public Info(String text, String value) {
        mText = text;
        mValue = value;
    }

    public String getText() { return mText; }

    public String getValue() { return mValue; }
}
