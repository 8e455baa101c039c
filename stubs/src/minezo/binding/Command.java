// Stand-in of the minezo.binding library: an action a view invokes (click, item selection).
package minezo.binding;

import android.view.View;

public interface Command {
	void Invoke(View view, Object... args);
}
