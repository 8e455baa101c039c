/*
 * Exposes an AdapterView's adapter as the bindable attribute stableAdapter. Setting a value
 * installs the adapter, and get reads back whatever adapter the view currently holds. A lazy-load
 * adapter on an AbsListView is also handed that list as its root. On a DynamicListView, the
 * adapter's items are passed to the view when they are an ArrayListObservable.
 */
package minezo.binding.viewAttributes.adapterView;

import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import minezo.binding.IObservableCollection;
import minezo.binding.ViewAttribute;
import minezo.binding.app.dynamicListView.DynamicListView;
import minezo.binding.collections.ArrayListObservable;
import minezo.binding.collections.CollectionAdapter;
import minezo.binding.collections.LazyLoadAdapter;

public class StableAdapterViewAttribute<T extends Adapter>
		extends ViewAttribute<AdapterView<T>, Adapter> {

	public StableAdapterViewAttribute(AdapterView<T> view) {
		super(Adapter.class, view, "stableAdapter");
	}

	@Override
	protected void doSetAttributeValue(Object newValue) {
		// The view can be gone, so both setting and reading treat a null view as a no-op or a null
		// result.
		if (getView() == null)
			return;
		// Values that are not Adapters, including null, are ignored and leave the current adapter
		// in place.
		if (newValue instanceof Adapter) {
			((AdapterView<Adapter>) getView()).setAdapter((Adapter) newValue);
			if (newValue instanceof LazyLoadAdapter && getView() instanceof AbsListView)
				((LazyLoadAdapter) newValue).setRoot((AbsListView) getView());
			
			if(getView() instanceof DynamicListView)// DynamicList gets its items on first bind
				if(newValue instanceof CollectionAdapter){
					IObservableCollection items = ((CollectionAdapter) newValue).getItems();
					// Any other collection type leaves the DynamicListView's own list untouched.
					if(items instanceof ArrayListObservable)
						((DynamicListView) getView()).setCheeseList((ArrayListObservable) items);
				}
		}
	}

	@Override
	public Adapter get() {
		// Returns the live adapter from the view, not the last value set, so outside changes to
		// the view are seen.
		return getView() == null ? null : getView().getAdapter();
	}

}
