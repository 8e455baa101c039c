// Stand-in of the minezo.binding library: an adapter that loads its items as the list scrolls.
package minezo.binding.collections;

import android.widget.AbsListView;

public interface LazyLoadAdapter {
	void setRoot(AbsListView root);
}
