// Stand-in of the minezo.binding library: "filterConstraint", each value set runs the view's filter.
package minezo.binding.viewAttributes.adapterView;

import android.widget.AdapterView;

import minezo.binding.ViewAttribute;

public class FilterConstraintViewAttribute<Tv extends AdapterView<?>> extends ViewAttribute<Tv, Object> {
	public FilterConstraintViewAttribute(Tv view) {
		super(Object.class, view, "filterConstraint");
	}

	@Override
	protected void doSetAttributeValue(Object newValue) {
		FilterState state = FilterState.of(getView());
		state.constraint = newValue;
		state.constrained = true;
		state.apply();
	}
}
