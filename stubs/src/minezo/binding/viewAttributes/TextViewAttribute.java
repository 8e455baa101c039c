// Stand-in of the minezo.binding library: "text" of a TextView, written back from an EditText.
package minezo.binding.viewAttributes;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import minezo.binding.ViewAttribute;

public class TextViewAttribute extends ViewAttribute<TextView, String> {
	public TextViewAttribute(TextView view) {
		super(String.class, view, "text");
		if (view instanceof EditText) {
			view.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					notifyViewChanged();
				}
			});
		}
	}

	@Override
	protected void doSetAttributeValue(Object newValue) {
		String text = newValue == null ? "" : String.valueOf(newValue);
		// Same text is not set again, so an EditText keeps its cursor.
		if (!text.contentEquals(getView().getText())) {
			getView().setText(text);
		}
	}

	@Override
	public String get() {
		return getView().getText().toString();
	}
}
