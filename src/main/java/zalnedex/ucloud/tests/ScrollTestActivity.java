/*
 * Fills a vertical list with 50 fixed tiles, each a placeholder image above an "item_N" label, to
 * exercise scrolling in the test_scroll_view layout.
 */
package zalnedex.ucloud.tests;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalnedex.ucloud.R;

public class ScrollTestActivity
    extends Activity {

    /**
     * The loop uses this count, so the tiles are labelled item_0 through item_49.
     */
    private static final int NUMBER_OF_ITEMS = 50;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.test_scroll_view);

        LinearLayout listFrame =
            (LinearLayout) findViewById(R.id.test_wrap_content);

        for (int i = 0; i < ScrollTestActivity.NUMBER_OF_ITEMS; ++i) {

            LinearLayout viewWrapper = new LinearLayout(getBaseContext());
            viewWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            viewWrapper.setOrientation(LinearLayout.VERTICAL);

            ImageView imageView = new ImageView(getBaseContext());
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            // Borrows the placeholder lookup from ImageManagementSchedulerTestActivity. It
            // resolves the drawable by name through App.getInstance(), so that instance must exist
            // when this runs.
            imageView.setImageResource(ImageManagementSchedulerTestActivity.ImageManager.getImagePlaceholderId());

            TextView textView = new TextView(getBaseContext());
            textView.setText("item_" + i);

            viewWrapper.addView(imageView);
            viewWrapper.addView(textView);

            listFrame.addView(viewWrapper);
        }
    }
}
