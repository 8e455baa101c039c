// Stand-in of the minezo.binding library: "filter" of a StackView.
package minezo.binding.viewAttributes.adapterView.stackView;

import android.widget.StackView;

public class FilterViewAttribute extends minezo.binding.viewAttributes.adapterView.FilterViewAttribute<StackView> {
	public FilterViewAttribute(StackView view) {
		super(view);
	}
}
