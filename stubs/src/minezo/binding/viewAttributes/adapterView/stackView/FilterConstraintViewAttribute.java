// Stand-in of the minezo.binding library: "filterConstraint" of a StackView.
package minezo.binding.viewAttributes.adapterView.stackView;

import android.widget.StackView;

public class FilterConstraintViewAttribute extends minezo.binding.viewAttributes.adapterView.FilterConstraintViewAttribute<StackView> {
	public FilterConstraintViewAttribute(StackView view) {
		super(view);
	}
}
