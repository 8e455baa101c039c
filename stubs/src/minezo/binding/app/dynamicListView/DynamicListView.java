// Stand-in of the minezo.binding library: the list view that takes its items from a stable adapter.
package minezo.binding.app.dynamicListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import minezo.binding.collections.ArrayListObservable;

public class DynamicListView extends ListView {
	public DynamicListView(Context context) {
		super(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// The stand-in has no drag-to-reorder, which is what the list would be needed for.
	public void setCheeseList(ArrayListObservable items) {
	}
}
