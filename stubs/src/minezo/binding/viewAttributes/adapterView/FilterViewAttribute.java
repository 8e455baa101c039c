// Stand-in of the minezo.binding library: "filter", the Filter that "filterConstraint" runs.
package minezo.binding.viewAttributes.adapterView;

import android.widget.AdapterView;
import android.widget.Filter;

import minezo.binding.ViewAttribute;

public class FilterViewAttribute<Tv extends AdapterView<?>> extends ViewAttribute<Tv, Filter> {
	public FilterViewAttribute(Tv view) {
		super(Filter.class, view, "filter");
	}

	@Override
	protected void doSetAttributeValue(Object newValue) {
		FilterState state = FilterState.of(getView());
		state.filter = newValue instanceof Filter ? (Filter) newValue : null;
		state.apply();
	}
}
