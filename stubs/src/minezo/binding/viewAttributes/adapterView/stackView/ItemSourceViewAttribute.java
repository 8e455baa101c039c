// Stand-in of the minezo.binding library: "itemSource" of a StackView.
package minezo.binding.viewAttributes.adapterView.stackView;

import android.widget.StackView;

public class ItemSourceViewAttribute extends minezo.binding.viewAttributes.adapterView.ItemSourceViewAttribute<StackView> {
	public ItemSourceViewAttribute(StackView view, String name) {
		super(view, name);
	}
}
