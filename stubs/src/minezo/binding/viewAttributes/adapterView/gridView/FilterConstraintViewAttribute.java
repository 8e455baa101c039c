// Stand-in of the minezo.binding library: "filterConstraint" of a GridView.
package minezo.binding.viewAttributes.adapterView.gridView;

import android.widget.GridView;

public class FilterConstraintViewAttribute extends minezo.binding.viewAttributes.adapterView.FilterConstraintViewAttribute<GridView> {
	public FilterConstraintViewAttribute(GridView view) {
		super(view);
	}
}
