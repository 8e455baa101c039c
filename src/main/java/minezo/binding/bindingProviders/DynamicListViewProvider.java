/*
 * Builds binding attributes for DynamicListView: the name stableAdapter gets a
 * StableAdapterViewAttribute, and every other name goes to the ListViewProvider superclass. Other
 * view types, or a creation that throws, yield null.
 */
package minezo.binding.bindingProviders;

import android.view.View;

import minezo.binding.ViewAttribute;
import minezo.binding.app.dynamicListView.DynamicListView;
import minezo.binding.viewAttributes.adapterView.StableAdapterViewAttribute;

public class DynamicListViewProvider extends ListViewProvider {

    @Override
    public <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(
            View view, String attribute) {
        ViewAttribute newAttribute = null;
        if (view instanceof DynamicListView) {
            try {
                if (attribute.equals("stableAdapter")) {
                    newAttribute = new StableAdapterViewAttribute((DynamicListView) view);
                }else{
                    // Unknown names still reach the list-view attributes, because DynamicListView
                    // passed the instanceof check.
                    newAttribute = super.createAttributeForView(view, attribute);
                }
            } catch (Exception e) {
                // Just ignore here, created attribute need to be null
            }
        }
        return newAttribute;
    }

}
