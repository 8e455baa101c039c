// Stand-in of the minezo.binding library: an observable Integer.
package minezo.binding.observables;

import minezo.binding.Observable;

public class IntegerObservable extends Observable<Integer> {
	public IntegerObservable(Integer initialValue) {
		super(Integer.class, initialValue);
	}
}
