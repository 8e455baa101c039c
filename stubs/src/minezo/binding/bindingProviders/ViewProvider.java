// Stand-in of the minezo.binding library: attributes of plain views.
package minezo.binding.bindingProviders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import minezo.binding.Command;
import minezo.binding.ViewAttribute;
import minezo.binding.viewAttributes.CheckedViewAttribute;
import minezo.binding.viewAttributes.TextViewAttribute;

public class ViewProvider extends BindingProvider {

	@Override
	public <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(View view, String attribute) {
		ViewAttribute newAttribute = null;
		if (attribute.equals("visibility")) {
			newAttribute = new ViewAttribute<View, Boolean>(Boolean.class, view, attribute) {
				@Override
				protected void doSetAttributeValue(Object newValue) {
					getView().setVisibility(Boolean.TRUE.equals(newValue) ? View.VISIBLE : View.GONE);
				}
			};
		} else if (attribute.equals("onClick")) {
			newAttribute = new ViewAttribute<View, Command>(Command.class, view, attribute) {
				@Override
				protected void doSetAttributeValue(Object newValue) {
					if (newValue instanceof Command) {
						final Command command = (Command) newValue;
						getView().setOnClickListener(new View.OnClickListener() {
							public void onClick(View clicked) {
								command.Invoke(clicked);
							}
						});
					}
				}
			};
		} else if (attribute.equals("text") && view instanceof TextView) {
			newAttribute = new TextViewAttribute((TextView) view);
		} else if (attribute.equals("checked") && view instanceof CompoundButton) {
			newAttribute = new CheckedViewAttribute((CompoundButton) view);
		} else if (attribute.equals("source") && view instanceof ImageView) {
			newAttribute = new ViewAttribute<ImageView, Drawable>(Drawable.class, (ImageView) view, attribute) {
				@Override
				protected void doSetAttributeValue(Object newValue) {
					getView().setImageDrawable(newValue instanceof Drawable ? (Drawable) newValue : null);
				}
			};
		} else if (attribute.equals("progress") && view instanceof ProgressBar) {
			newAttribute = new ViewAttribute<ProgressBar, Integer>(Integer.class, (ProgressBar) view, attribute) {
				@Override
				protected void doSetAttributeValue(Object newValue) {
					if (newValue instanceof Number) {
						getView().setProgress(((Number) newValue).intValue());
					}
				}
			};
		}
		return newAttribute;
	}
}
