// Stand-in of the minezo.binding library: "itemSource", the collection an adapter view shows through "itemTemplate".
package minezo.binding.viewAttributes.adapterView;

import android.widget.Adapter;
import android.widget.AdapterView;

import minezo.binding.IObservableCollection;
import minezo.binding.ViewAttribute;
import minezo.binding.collections.CollectionAdapter;

public class ItemSourceViewAttribute<Tv extends AdapterView<?>> extends ViewAttribute<Tv, Object> {
	private int template;

	public ItemSourceViewAttribute(Tv view, String name) {
		super(Object.class, view, name);
	}

	public void setTemplate(int layoutId) {
		template = layoutId;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doSetAttributeValue(Object newValue) {
		if (newValue instanceof IObservableCollection) {
			((AdapterView<Adapter>) (AdapterView<?>) getView()).setAdapter(
					new CollectionAdapter(getView().getContext(), (IObservableCollection<?>) newValue, template));
		}
	}
}
