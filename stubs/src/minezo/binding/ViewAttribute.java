// Stand-in of the minezo.binding library: one bindable attribute of a view.
package minezo.binding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collection;

public abstract class ViewAttribute<Tv extends View, T> {
	private final Tv view;
	private IObservable<Object> source;
	// Set while the view is being updated or the source written, so neither side echoes the other.
	private boolean updating;

	public ViewAttribute(Class<T> type, Tv view, String name) {
		this.view = view;
	}

	public Tv getView() {
		return view;
	}

	public T get() {
		return null;
	}

	protected abstract void doSetAttributeValue(Object newValue);

	@SuppressWarnings("unchecked")
	void bindTo(Object value) {
		if (value instanceof IObservable) {
			source = (IObservable<Object>) value;
			source.subscribe(new Observer() {
				public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
					if (!updating) {
						apply(prop.get());
					}
				}
			});
			apply(source.get());
		} else {
			apply(value);
		}
	}

	// Two-way attributes call this when the user changes the view.
	protected void notifyViewChanged() {
		if (updating || source == null) {
			return;
		}
		Object value = get();
		Object old = source.get();
		if (value == null ? old == null : value.equals(old)) {
			return;
		}
		updating = true;
		try {
			source.set(value);
		} finally {
			updating = false;
		}
	}

	private void apply(final Object value) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					apply(value);
				}
			});
			return;
		}
		updating = true;
		try {
			doSetAttributeValue(value);
		} finally {
			updating = false;
		}
	}
}
