// Stand-in of the minezo.binding library: adapter over an observable collection, one bound item view per item.
package minezo.binding.collections;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import minezo.binding.Binder;
import minezo.binding.IObservableCollection;

public class CollectionAdapter extends BaseAdapter {
	private final Context context;
	private final IObservableCollection<?> items;
	private final int template;
	// A copy taken on the UI thread, so the list never sees a count the adapter has not announced.
	private List<Object> shown;
	private Map<Object, View> views = new IdentityHashMap<Object, View>();

	public CollectionAdapter(Context context, IObservableCollection<?> items, int template) {
		this.context = context;
		this.items = items;
		this.template = template;
		shown = new ArrayList<Object>(items);
		items.subscribe(new IObservableCollection.CollectionObserver() {
			public void onCollectionChanged(IObservableCollection<?> collection) {
				if (Looper.myLooper() == Looper.getMainLooper()) {
					refresh();
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							refresh();
						}
					});
				}
			}
		});
	}

	public IObservableCollection getItems() {
		return items;
	}

	private void refresh() {
		shown = new ArrayList<Object>(items);
		Map<Object, View> kept = new IdentityHashMap<Object, View>();
		for (Object item : shown) {
			View view = views.get(item);
			if (view != null) {
				kept.put(item, view);
			}
		}
		views = kept;
		notifyDataSetChanged();
	}

	public int getCount() {
		return shown.size();
	}

	public Object getItem(int position) {
		return shown.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// Item views stay bound to their item, so the list must not hand them to other positions.
	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = shown.get(position);
		View view = views.get(item);
		if (view == null) {
			view = createView(item, parent);
			views.put(item, view);
		}
		return view;
	}

	// The spinner's own view and its drop-down row cannot be one view.
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createView(shown.get(position), parent);
	}

	private View createView(Object item, ViewGroup parent) {
		Binder.InflateResult result = Binder.inflateView(context, template, parent, false);
		if (item instanceof CharSequence) {
			View text = result.rootView instanceof TextView ? result.rootView
					: result.rootView.findViewById(android.R.id.text1);
			if (text instanceof TextView) {
				((TextView) text).setText((CharSequence) item);
			}
		} else {
			Binder.bindView(context, result, item);
		}
		return result.rootView;
	}
}
