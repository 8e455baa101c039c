// Stand-in of the minezo.binding library: an observable Boolean.
package minezo.binding.observables;

import minezo.binding.Observable;

public class BooleanObservable extends Observable<Boolean> {
	public BooleanObservable(Boolean initialValue) {
		super(Boolean.class, initialValue);
	}
}
