// Stand-in of the minezo.binding library: a list that tells its observers when it changes.
package minezo.binding;

import java.util.List;

public interface IObservableCollection<T> extends List<T> {
	void subscribe(CollectionObserver observer);

	interface CollectionObserver {
		void onCollectionChanged(IObservableCollection<?> collection);
	}
}
