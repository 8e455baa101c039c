// Stand-in of the minezo.binding library: an observable value.
package minezo.binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Observable<T> implements IObservable<T> {
	private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
	private volatile T value;

	public Observable(Class<T> type) {
	}

	public Observable(Class<T> type, T initialValue) {
		value = initialValue;
	}

	public T get() {
		return value;
	}

	// Notifies even when the value is unchanged: setting the same value re-applies it.
	public void set(T newValue) {
		value = newValue;
		for (Observer observer : observers) {
			observer.onPropertyChanged(this, new ArrayList<Object>());
		}
	}

	public void subscribe(Observer observer) {
		observers.add(observer);
	}

	public void unsubscribe(Observer observer) {
		observers.remove(observer);
	}
}
