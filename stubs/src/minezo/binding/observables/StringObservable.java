// Stand-in of the minezo.binding library: an observable String.
package minezo.binding.observables;

import minezo.binding.Observable;

public class StringObservable extends Observable<String> {
	public StringObservable() {
		super(String.class);
	}

	public StringObservable(String initialValue) {
		super(String.class, initialValue);
	}
}
