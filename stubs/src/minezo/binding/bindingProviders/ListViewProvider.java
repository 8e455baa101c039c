// Stand-in of the minezo.binding library: attributes of adapter views (ListView, Spinner and others).
package minezo.binding.bindingProviders;

import android.view.View;
import android.widget.AdapterView;

import minezo.binding.ViewAttribute;
import minezo.binding.viewAttributes.adapterView.FilterConstraintViewAttribute;
import minezo.binding.viewAttributes.adapterView.FilterViewAttribute;
import minezo.binding.viewAttributes.adapterView.ItemSourceViewAttribute;
import minezo.binding.viewAttributes.adapterView.OnItemSelectedViewAttribute;
import minezo.binding.viewAttributes.adapterView.SelectedPositionViewAttribute;

public class ListViewProvider extends BindingProvider {

	@Override
	public <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(View view, String attribute) {
		if (!(view instanceof AdapterView)) {
			return null;
		}
		AdapterView<?> adapterView = (AdapterView<?>) view;
		ViewAttribute newAttribute = null;
		if (attribute.equals("itemSource")) {
			newAttribute = new ItemSourceViewAttribute<AdapterView<?>>(adapterView, attribute);
		} else if (attribute.equals("filter")) {
			newAttribute = new FilterViewAttribute<AdapterView<?>>(adapterView);
		} else if (attribute.equals("filterConstraint")) {
			newAttribute = new FilterConstraintViewAttribute<AdapterView<?>>(adapterView);
		} else if (attribute.equals("selectedPosition")) {
			newAttribute = new SelectedPositionViewAttribute(adapterView);
		} else if (attribute.equals("onItemSelected")) {
			newAttribute = new OnItemSelectedViewAttribute(adapterView);
		}
		return newAttribute;
	}
}
