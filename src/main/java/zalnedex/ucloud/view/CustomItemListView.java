/*
 * Shows one file row by inflating a layout with a thumbnail, a file name and a size, then filling
 * them from an ItemData. Any ItemData field that is null leaves that widget showing what the
 * layout defines. The class implements Observer so it can be registered with an Observable. Its
 * update reaches the row panel through getChildAt(0), the same way init does.
 */
package zalnedex.ucloud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import zalnedex.ucloud.R;
import zalnedex.ucloud.model.ItemData;

public class CustomItemListView extends LinearLayout implements Observer{

    public CustomItemListView(Context context, AttributeSet attrs, ItemData itemData) {
        super(context, attrs);
        init(context, attrs, itemData);
    }

    /**
     * Used when inflated from XML. A new ItemData is passed in, so the row shows only what that
     * object holds after construction.
     */
    public CustomItemListView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        init(context, attrs, new ItemData());
    }

    public CustomItemListView(Context context, ItemData itemData ) {
        super(context);
        init(context, null, itemData);
    }

    private void init(Context context, AttributeSet attrs, ItemData itemData) {
        // setup the inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.custom_item_list_view, this, true);

        // The inflated root is this view's first child because nothing else has been added to it
        // yet. It is cast to LinearLayout, so the layout's root element must be one.
        LinearLayout customChildPanel = (LinearLayout) getChildAt(0);

        ImageView thumbImage = (ImageView) customChildPanel.findViewById(R.id.custom_item_list_thumbnail);
        // The image is set only for a non-null URI. Otherwise the thumbnail keeps the layout's own
        // image.
        if(itemData.thumbURI!=null) {
            thumbImage.setImageURI(itemData.thumbURI);
        }

        TextView fileName = (TextView) customChildPanel.findViewById(R.id.custom_item_list_filename);
        if(itemData.fileName!=null) {
            fileName.setText(itemData.fileName);
        }

        TextView fileSize = (TextView) customChildPanel.findViewById(R.id.custom_item_list_size);
        if(itemData.fileSize!=null) {
            fileSize.setText(itemData.fileSize);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        LinearLayout customChildPanel = (LinearLayout) getChildAt(0);

        ImageView thumbImage = (ImageView) customChildPanel.findViewById(R.id.custom_item_list_thumbnail);
        LinearLayout details = (LinearLayout) customChildPanel.findViewById(R.id.custom_item_list_details);
        CheckBox checkArea = (CheckBox) customChildPanel.findViewById(R.id.custom_item_list_checkbox);
    }
}
