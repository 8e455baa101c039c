// Stand-in of the minezo.binding library: inflates layouts with binding attributes and binds them to a model.
package minezo.binding;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import minezo.binding.bindingProviders.BindingProvider;
import minezo.binding.bindingProviders.DynamicListViewProvider;
import minezo.binding.bindingProviders.GridViewProvider;
import minezo.binding.bindingProviders.ListViewProvider;
import minezo.binding.bindingProviders.StackViewProvider;
import minezo.binding.bindingProviders.ViewProvider;
import minezo.binding.viewAttributes.adapterView.ItemSourceViewAttribute;

public class Binder {
	private static final String NAMESPACE = "http://minezo/binding";
	private static final String[] PREFIXES = {"android.widget.", "android.view.", "android.webkit."};
	private static final List<BindingProvider> providers = new ArrayList<BindingProvider>();

	public static class InflateResult {
		public View rootView;
		final Map<View, Map<String, String>> views = new LinkedHashMap<View, Map<String, String>>();
	}

	public static void init(Application application) {
		providers.clear();
		providers.add(new DynamicListViewProvider());
		providers.add(new GridViewProvider());
		providers.add(new StackViewProvider());
		providers.add(new ListViewProvider());
		providers.add(new ViewProvider());
	}

	public static InflateResult inflateView(Context context, int layoutId, ViewGroup parent, boolean attachToRoot) {
		final InflateResult result = new InflateResult();
		final LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			public View onCreateView(View parent, String name, Context viewContext, AttributeSet attrs) {
				return onCreateView(name, viewContext, attrs);
			}

			public View onCreateView(String name, Context viewContext, AttributeSet attrs) {
				XmlPullParser parser = (XmlPullParser) attrs;
				Map<String, String> bindings = new LinkedHashMap<String, String>();
				for (int i = 0; i < attrs.getAttributeCount(); i++) {
					if (NAMESPACE.equals(parser.getAttributeNamespace(i))) {
						bindings.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
				}
				if (bindings.isEmpty() || name.equals("fragment")) {
					return null;
				}
				View view = createView(inflater, name, attrs);
				result.views.put(view, bindings);
				return view;
			}
		});
		result.rootView = inflater.inflate(layoutId, parent, attachToRoot);
		return result;
	}

	private static View createView(LayoutInflater inflater, String name, AttributeSet attrs) {
		String[] prefixes = name.indexOf('.') >= 0 ? new String[] {null} : PREFIXES;
		for (String prefix : prefixes) {
			try {
				return inflater.createView(name, prefix, attrs);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new InflateException("Unknown view class " + name);
	}

	public static void bindView(Context context, InflateResult result, Object model) {
		for (Map.Entry<View, Map<String, String>> entry : result.views.entrySet()) {
			Map<String, String> attributes = entry.getValue();
			// The adapter goes first: setting it resets a selection bound before it.
			if (attributes.containsKey("itemSource")) {
				bindAttribute(context, entry.getKey(), "itemSource", attributes, model);
			}
			for (String name : attributes.keySet()) {
				if (!name.equals("itemSource") && !name.equals("itemTemplate")) {
					bindAttribute(context, entry.getKey(), name, attributes, model);
				}
			}
		}
	}

	private static void bindAttribute(Context context, View view, String name, Map<String, String> attributes,
			Object model) {
		Object source = valueOf(model, attributes.get(name));
		if (source == null) {
			return;
		}
		ViewAttribute<?, ?> attribute = null;
		for (BindingProvider provider : providers) {
			attribute = provider.createAttributeForView(view, name);
			if (attribute != null) {
				break;
			}
		}
		if (attribute == null) {
			return;
		}
		String template = attributes.get("itemTemplate");
		if (template != null && attribute instanceof ItemSourceViewAttribute) {
			((ItemSourceViewAttribute<?>) attribute).setTemplate(
					context.getResources().getIdentifier(template.substring(1), null, context.getPackageName()));
		}
		attribute.bindTo(source);
	}

	// "name" is the model's public field, "!name" the negation of a Boolean observable field.
	private static Object valueOf(Object model, String path) {
		boolean negate = path.startsWith("!");
		Object value;
		try {
			Field field = model.getClass().getField(negate ? path.substring(1) : path);
			field.setAccessible(true);
			value = field.get(model);
		} catch (Exception e) {
			return null;
		}
		if (!negate || !(value instanceof IObservable)) {
			return value;
		}
		return new DependentObservable<Boolean>(Boolean.class, (IObservable<?>) value) {
			@Override
			public Boolean calculateValue(Object... values) {
				return !Boolean.TRUE.equals(values[0]);
			}
		};
	}
}
