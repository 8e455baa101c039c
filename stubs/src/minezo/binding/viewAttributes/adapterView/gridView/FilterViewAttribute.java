// Stand-in of the minezo.binding library: "filter" of a GridView.
package minezo.binding.viewAttributes.adapterView.gridView;

import android.widget.GridView;

public class FilterViewAttribute extends minezo.binding.viewAttributes.adapterView.FilterViewAttribute<GridView> {
	public FilterViewAttribute(GridView view) {
		super(view);
	}
}
