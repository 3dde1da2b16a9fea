/*
 * A WebView that lets the base class build the input connection for a focused field. It then ORs
 * the no-suggestions flag into the editor info the keyboard receives, keeping the input type the
 * page chose.
 */
package com.galdano.sdk.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * A WebView whose text fields get no keyboard suggestions.
 */
public class NoSuggestionsWebView extends WebView {
    public NoSuggestionsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        return connection;
    }
}
