// Stand-in of the minezo.binding library: "itemSource" of a GridView.
package minezo.binding.viewAttributes.adapterView.gridView;

import android.widget.GridView;

public class ItemSourceViewAttribute extends minezo.binding.viewAttributes.adapterView.ItemSourceViewAttribute<GridView> {
	public ItemSourceViewAttribute(GridView view, String name) {
		super(view, name);
	}
}
