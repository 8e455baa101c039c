/*
 * Builds binding attributes for StackView: filter, filterConstraint and itemSource. Other views
 * and names yield null, and on devices below Honeycomb null is returned for every request.
 */
package minezo.binding.bindingProviders;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.StackView;

import minezo.binding.ViewAttribute;
import minezo.binding.viewAttributes.adapterView.stackView.FilterConstraintViewAttribute;
import minezo.binding.viewAttributes.adapterView.stackView.FilterViewAttribute;
import minezo.binding.viewAttributes.adapterView.stackView.ItemSourceViewAttribute;

public class StackViewProvider extends BindingProvider {

    @Override
    public <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(
            View view, String attribute) {
        ViewAttribute newAttribute = null;
        // StackView only exists from API 11, so the version test must come first to keep older
        // devices from touching the class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (view instanceof StackView)) {
            try {
                if (attribute.equals("filter")) {
                    newAttribute = new FilterViewAttribute((StackView) view);
                } else if (attribute.equals("filterConstraint")) {
                    newAttribute = new FilterConstraintViewAttribute((StackView) view);
                } else if (attribute.equals("itemSource")) {
                    newAttribute = new ItemSourceViewAttribute((StackView) view, "itemSource");
                }
            } catch (Exception e) {
                // Created attribute stays null
                Log.e("ucloud", "err " + e.getMessage());
                // Unlike the sibling providers, a creation failure is logged with its stack trace
                // under the app's log tag before null is returned.
                e.printStackTrace();
            }
        }
        return newAttribute;
    }

}
