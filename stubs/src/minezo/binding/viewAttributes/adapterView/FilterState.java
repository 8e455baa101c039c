// Stand-in of the minezo.binding library: the filter and constraint bound to one adapter view.
package minezo.binding.viewAttributes.adapterView;

import android.view.View;
import android.widget.Filter;

import java.util.Map;
import java.util.WeakHashMap;

final class FilterState {
	private static final Map<View, FilterState> states = new WeakHashMap<View, FilterState>();
	Filter filter;
	Object constraint;
	boolean constrained;

	static FilterState of(View view) {
		FilterState state = states.get(view);
		if (state == null) {
			state = new FilterState();
			states.put(view, state);
		}
		return state;
	}

	void apply() {
		if (filter != null && constrained) {
			filter.filter(String.valueOf(constraint));
		}
	}
}
