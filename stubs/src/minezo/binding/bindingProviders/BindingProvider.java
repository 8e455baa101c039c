// Stand-in of the minezo.binding library: creates the attribute a view supports under a name.
package minezo.binding.bindingProviders;

import android.view.View;

import minezo.binding.ViewAttribute;

public abstract class BindingProvider {
	// Null when this provider does not handle the view or the attribute name.
	public abstract <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(View view, String attribute);
}
