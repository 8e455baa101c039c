// Stand-in of the minezo.binding library: an ArrayList that notifies its observers on every change.
package minezo.binding.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import minezo.binding.IObservableCollection;

public class ArrayListObservable<T> extends ArrayList<T> implements IObservableCollection<T> {
	private final List<CollectionObserver> observers = new CopyOnWriteArrayList<CollectionObserver>();

	public ArrayListObservable(Class<T> type) {
	}

	public void subscribe(CollectionObserver observer) {
		observers.add(observer);
	}

	public void setArray(T[] array) {
		super.clear();
		super.addAll(Arrays.asList(array));
		changed();
	}

	@Override
	public boolean add(T item) {
		super.add(item);
		changed();
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends T> items) {
		boolean result = super.addAll(items);
		changed();
		return result;
	}

	@Override
	public void clear() {
		super.clear();
		changed();
	}

	private void changed() {
		for (CollectionObserver observer : observers) {
			observer.onCollectionChanged(this);
		}
	}
}
