/*
 * Text field that sees keys before the input method does, so the back key can leave search mode.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Releasing back while the keyboard is up closes the search view
        if (keyCode == KeyEvent.KEYCODE_BACK &&  event.getAction() == KeyEvent.ACTION_UP){
            LaunchPad.switchSearchView(false, null);
            // Returning false leaves the event unconsumed, so the input method still receives it.
            return  false;
        }

        return super.dispatchKeyEvent(event);
    }

}
