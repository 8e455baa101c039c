/*
 * Attaches touch listeners across a view tree so that touching anything other than a text field
 * dismisses the soft keyboard. The public method walks the tree, and the private helper hides
 * input for the touched view's window.
 */
package zalnedex.ucloud;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UIfix {

	/**
	 * Touching any view of the tree that is not an EditText hides the soft keyboard.
	 */
	public static void hideSoftKeyboardRecursive(View view) {
		if (!(view instanceof EditText)) {
			// This replaces any touch listener the view already had.
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(v);
					// Returning false leaves the touch unconsumed, so the view's own click and
					// scroll handling still run.
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				hideSoftKeyboardRecursive(group.getChildAt(i));
			}
		}
	}

	private static void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
