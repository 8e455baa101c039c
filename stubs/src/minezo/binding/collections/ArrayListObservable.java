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
	public void add(int index, T item) {
		super.add(index, item);
		changed();
	}

	@Override
	public boolean addAll(Collection<? extends T> items) {
		boolean result = super.addAll(items);
		changed();
		return result;
	}

	@Override
	public T set(int index, T item) {
		T old = super.set(index, item);
		changed();
		return old;
	}

	@Override
	public T remove(int index) {
		T old = super.remove(index);
		changed();
		return old;
	}

	@Override
	public boolean remove(Object item) {
		boolean result = super.remove(item);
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
