// Stand-in of the minezo.binding library: receives the changes of an observable.
package minezo.binding;

import java.util.Collection;

public interface Observer {
	void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators);
}
