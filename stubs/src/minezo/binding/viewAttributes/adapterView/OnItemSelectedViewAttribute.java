// Stand-in of the minezo.binding library: "onItemSelected", a Command invoked as (parent, itemView, position, id).
package minezo.binding.viewAttributes.adapterView;

import android.view.View;
import android.widget.AdapterView;

import minezo.binding.Command;
import minezo.binding.ViewAttribute;

public class OnItemSelectedViewAttribute extends ViewAttribute<AdapterView<?>, Command> {
	private Command command;

	public OnItemSelectedViewAttribute(AdapterView<?> view) {
		super(Command.class, view, "onItemSelected");
		// Chained to any listener already set, as "selectedPosition" listens to the same view.
		final AdapterView.OnItemSelectedListener previous = view.getOnItemSelectedListener();
		view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				if (previous != null) {
					previous.onItemSelected(parent, itemView, position, id);
				}
				if (command != null) {
					command.Invoke(parent, itemView, position, id);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				if (previous != null) {
					previous.onNothingSelected(parent);
				}
			}
		});
	}

	@Override
	protected void doSetAttributeValue(Object newValue) {
		command = newValue instanceof Command ? (Command) newValue : null;
	}
}
