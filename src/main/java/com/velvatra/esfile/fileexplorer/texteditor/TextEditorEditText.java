/*
 * Editor text field that opts out of autofill and wraps its input connection, so that
 * one-character deletes at the very start or end of the text arrive as DEL and FORWARD_DEL key
 * events instead of surrounding-text edits.
 */
package com.velvatra.esfile.fileexplorer.texteditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class TextEditorEditText extends AppCompatEditText {
    public TextEditorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Each connection the keyboard gets is the wrapper around the platform connection.
        return new DeleteKeyInputConnection(
                super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    public int getAutofillType() {
        // The editor's contents are not offered to autofill.
        return View.AUTOFILL_TYPE_NONE;
    }

    // Turns delete requests at the text edges into key events
    class DeleteKeyInputConnection extends InputConnectionWrapper {
        public DeleteKeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Backspace at position 0 or forward delete at the end has nothing to remove as text,
            // so it is sent as a key down and key up where key handling can see it. The up event
            // is sent only if the down succeeds, and true means both were sent.
            if (beforeLength == 1 && afterLength == 0
                    && TextEditorEditText.this.getSelectionStart() == 0) {
                // backspace key
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));

            } else if (beforeLength == 0 && afterLength == 1
                    && TextEditorEditText.this.getSelectionStart() == TextEditorEditText.this.length()) {
                // delete key
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL));

            } else {
                // Every other deletion goes unchanged to the wrapped connection.
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        }
    }
}
