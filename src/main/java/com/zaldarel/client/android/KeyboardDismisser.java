/*
 * Walks a view tree and adds touch listeners that close the soft keyboard whenever the user
 * touches anything other than a text field or a checkable image button.
 */
package com.zaldarel.client.android;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputEditText;

public class KeyboardDismisser {

    /**
     * Hides the keyboard through the focused view's window, and only while the input method
     * reports that it is taking text.
     */
    private static void hideKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm.isAcceptingText()){
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void attachKeyboardDismiss(final View view, final Activity activity){
        // Text inputs and checkable image buttons are skipped, so touching them leaves the
        // keyboard up.
        if(!(view instanceof EditText) && !(view instanceof TextInputEditText) && !(view instanceof CheckableImageButton)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so the view still handles it as
                    // usual.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if(view instanceof ViewGroup){
            for(int i=0;i<((ViewGroup)view).getChildCount();i++){
                View innerView = ((ViewGroup)view).getChildAt(i);
                attachKeyboardDismiss(innerView, activity);
            }
        }
    }
}
