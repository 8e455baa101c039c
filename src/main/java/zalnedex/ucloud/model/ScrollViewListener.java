/*
 * Callback through which an ObservableScrollView reports a scroll change, with two deltas and a
 * position.
 */
package zalnedex.ucloud.model;

import zalnedex.ucloud.view.ObservableScrollView;

public interface ScrollViewListener {
	void onScrollChanged(
			ObservableScrollView scrollView,
	        int deltaX, 
	        int deltaY, 
	        int x, 
	        int y
	        );
}
