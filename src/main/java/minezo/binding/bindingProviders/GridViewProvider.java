/*
 * Builds binding attributes for GridView. Five attribute names each map to a GridView-specific
 * ViewAttribute: checked position, checked positions, filter, filter constraint and item source.
 * Any other view type or unknown name yields null, and so does a constructor that throws, because
 * the exception is swallowed and the variable keeps its initial null.
 */
package minezo.binding.bindingProviders;

import android.view.View;
import android.widget.GridView;

import minezo.binding.ViewAttribute;
import minezo.binding.viewAttributes.adapterView.gridView.CheckedItemPositionViewAttribute;
import minezo.binding.viewAttributes.adapterView.gridView.CheckedItemPositionsViewAttribute;
import minezo.binding.viewAttributes.adapterView.gridView.FilterConstraintViewAttribute;
import minezo.binding.viewAttributes.adapterView.gridView.FilterViewAttribute;
import minezo.binding.viewAttributes.adapterView.gridView.ItemSourceViewAttribute;

public class GridViewProvider extends BindingProvider{

    @Override
    public <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(
            View view, String attribute) {
        // Raw type, so each concrete attribute can be returned as the generic ViewAttribute<Tv, ?>
        // without casts per branch.
        ViewAttribute newAttribute = null;
        if (view instanceof GridView) {
            try {
                if (attribute.equals("checkedItemPosition")) {
                    newAttribute = new CheckedItemPositionViewAttribute((GridView) view);
                } else if (attribute.equals("checkedItemPositions")) {
                    newAttribute = new CheckedItemPositionsViewAttribute((GridView) view);
                } else if (attribute.equals("filter")) {
                    newAttribute = new FilterViewAttribute((GridView) view);
                } else if (attribute.equals("filterConstraint")) {
                    newAttribute = new FilterConstraintViewAttribute((GridView) view);
                } else if (attribute.equals("itemSource")) {
                    // Only the item source attribute is told its own name through the constructor.
                    newAttribute = new ItemSourceViewAttribute((GridView) view, "itemSource");
                }
            } catch (Exception e) {
                // Just ignore here, created attribute need to be null
            }
        }
        // Null here means this provider does not handle the view or the name.
        return newAttribute;
    }

}
