// Stand-in of the minezo.binding library: an observable Float.
package minezo.binding.observables;

import minezo.binding.Observable;

public class FloatObservable extends Observable<Float> {
	public FloatObservable(Float initialValue) {
		super(Float.class, initialValue);
	}
}
