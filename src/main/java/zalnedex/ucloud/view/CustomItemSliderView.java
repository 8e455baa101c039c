/*
 * Icon-and-label item whose image and text come from the custom_item_slider XML attributes. init
 * inflates the layout into this view and reads both attributes. When either attribute is absent,
 * it falls back to a fixed drawable and a fixed string resource.
 */
package zalnedex.ucloud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalnedex.ucloud.R;

public class CustomItemSliderView extends LinearLayout {

    public CustomItemSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomItemSliderView(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        // setup the inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.custom_item_slider_view, this, true);

        // With the code-only constructor, attrs is null, so neither attribute is found and both
        // defaults apply.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom_item_slider);

        int img_src_ref = typedArray.getResourceId(R.styleable.custom_item_slider_src, R.drawable.icon_setari);
        int txt_res_id = typedArray.getResourceId(R.styleable.custom_item_slider_text,R.string.account_information);

        ImageView iv = (ImageView) findViewById(R.id.custom_item_slider_image);
        iv.setImageResource(img_src_ref);

        TextView tv = (TextView) findViewById(R.id.custom_item_slider_text);
        // The int overload of setText treats its argument as a string resource id, not as literal
        // text.
        tv.setText(txt_res_id);
    }
}
