// Stand-in of the minezo.binding library: an observable computed from other observables.
package minezo.binding;

import java.util.Collection;

public abstract class DependentObservable<T> extends Observable<T> {
	private final IObservable<?>[] dependencies;

	public DependentObservable(Class<T> type, IObservable<?>... dependencies) {
		super(type);
		this.dependencies = dependencies;
		Observer observer = new Observer() {
			public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
				recalculate();
			}
		};
		for (IObservable<?> dependency : dependencies) {
			dependency.subscribe(observer);
		}
		recalculate();
	}

	public abstract T calculateValue(Object... dependencyValues) throws Exception;

	private void recalculate() {
		Object[] values = new Object[dependencies.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = dependencies[i].get();
		}
		T newValue;
		try {
			newValue = calculateValue(values);
		} catch (Exception e) {
			return;
		}
		set(newValue);
	}
}
