// Stand-in of the minezo.binding library: "checkedItemPosition" of a GridView with a choice mode.
package minezo.binding.viewAttributes.adapterView.gridView;

import android.widget.GridView;

import minezo.binding.ViewAttribute;

public class CheckedItemPositionViewAttribute extends ViewAttribute<GridView, Integer> {
	public CheckedItemPositionViewAttribute(GridView view) {
		super(Integer.class, view, "checkedItemPosition");
	}

	@Override
	protected void doSetAttributeValue(Object newValue) {
		if (newValue instanceof Integer) {
			getView().setItemChecked((Integer) newValue, true);
		}
	}
}
