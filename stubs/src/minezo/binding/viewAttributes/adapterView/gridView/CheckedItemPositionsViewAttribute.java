// Stand-in of the minezo.binding library: "checkedItemPositions" of a GridView with a multiple choice mode.
package minezo.binding.viewAttributes.adapterView.gridView;

import android.util.SparseBooleanArray;
import android.widget.GridView;

import minezo.binding.ViewAttribute;

public class CheckedItemPositionsViewAttribute extends ViewAttribute<GridView, SparseBooleanArray> {
	public CheckedItemPositionsViewAttribute(GridView view) {
		super(SparseBooleanArray.class, view, "checkedItemPositions");
	}

	@Override
	protected void doSetAttributeValue(Object newValue) {
		if (newValue instanceof SparseBooleanArray) {
			SparseBooleanArray checked = (SparseBooleanArray) newValue;
			getView().clearChoices();
			for (int i = 0; i < checked.size(); i++) {
				getView().setItemChecked(checked.keyAt(i), checked.valueAt(i));
			}
		}
	}
}
