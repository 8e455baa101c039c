// Stand-in of the minezo.binding library: "checked" of a CompoundButton, two-way.
package minezo.binding.viewAttributes;

import android.widget.CompoundButton;

import minezo.binding.ViewAttribute;

public class CheckedViewAttribute extends ViewAttribute<CompoundButton, Boolean> {
	public CheckedViewAttribute(CompoundButton view) {
		super(Boolean.class, view, "checked");
		view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				notifyViewChanged();
			}
		});
	}

	@Override
	protected void doSetAttributeValue(Object newValue) {
		getView().setChecked(Boolean.TRUE.equals(newValue));
	}

	@Override
	public Boolean get() {
		return getView().isChecked();
	}
}
