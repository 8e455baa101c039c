// Stand-in of the minezo.binding library: an observable Double.
package minezo.binding.observables;

import minezo.binding.Observable;

public class DoubleObservable extends Observable<Double> {
	public DoubleObservable(Double initialValue) {
		super(Double.class, initialValue);
	}
}
