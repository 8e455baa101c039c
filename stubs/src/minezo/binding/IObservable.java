// Stand-in of the minezo.binding library: a value that tells its observers when it is set.
package minezo.binding;

public interface IObservable<T> {
	T get();

	void set(T newValue);

	void subscribe(Observer observer);
}
