// Stand-in of the minezo.binding library: "selectedPosition" of an adapter view, two-way.
package minezo.binding.viewAttributes.adapterView;

import android.view.View;
import android.widget.AdapterView;

import minezo.binding.ViewAttribute;

public class SelectedPositionViewAttribute extends ViewAttribute<AdapterView<?>, Integer> {
	public SelectedPositionViewAttribute(AdapterView<?> view) {
		super(Integer.class, view, "selectedPosition");
		// Chained to any listener already set, as "onItemSelected" listens to the same view.
		final AdapterView.OnItemSelectedListener previous = view.getOnItemSelectedListener();
		view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				if (previous != null) {
					previous.onItemSelected(parent, itemView, position, id);
				}
				notifyViewChanged();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				if (previous != null) {
					previous.onNothingSelected(parent);
				}
			}
		});
	}

	@Override
	protected void doSetAttributeValue(Object newValue) {
		if (newValue instanceof Integer) {
			getView().setSelection((Integer) newValue);
		}
	}

	@Override
	public Integer get() {
		return getView().getSelectedItemPosition();
	}
}
