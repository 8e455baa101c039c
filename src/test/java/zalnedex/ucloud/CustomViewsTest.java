/*
 * Robolectric tests of the app's custom widgets: the confirm footer's buttons, the item and slider
 * views' text and icons, and FlowLayout's wrapping. The views are built on a started
 * SplashActivity, so they inflate with a real activity context and their clicks act on that
 * activity.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import zalnedex.ucloud.model.ItemData;
import zalnedex.ucloud.view.CustomFooterConfirmView;
import zalnedex.ucloud.view.CustomItemListView;
import zalnedex.ucloud.view.CustomItemSliderView;
import zalnedex.ucloud.view.FlowLayout;

public class CustomViewsTest extends Harness {

	@Test
	public void footerOkGoesToTheNextViewAndCancelFinishes() throws Exception {
		SplashActivity host = start(SplashActivity.class);
		CustomFooterConfirmView footer = new CustomFooterConfirmView(host);
		footer.findViewById(R.id.custom_footer_button_ok).performClick();
		// Before setNextView is called, OK starts nothing.
		assertNull(shadowOf(host).getNextStartedActivity());

		footer.setNextView(LoginActivity.class);
		footer.findViewById(R.id.custom_footer_button_ok).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// OK only starts the next screen; only cancel finishes the host.
		assertFalse(host.isFinishing());
		footer.findViewById(R.id.custom_footer_button_cancel).performClick();
		assertTrue(host.isFinishing());
	}

	@Test
	public void itemAndSliderViewsShowTheirData() throws Exception {
		SplashActivity host = start(SplashActivity.class);
		ItemData data = new ItemData();
		data.fileName = "song.mp3";
		data.fileSize = "12 KB";
		CustomItemListView item = new CustomItemListView(host, data);
		assertEquals("song.mp3", text(item, R.id.custom_item_list_filename));
		assertEquals("12 KB", text(item, R.id.custom_item_list_size));

		// This slider is taken from the splash layout, so the check covers the text and icon that
		// layout gives it. The view built in code below gets the account information text and its
		// own icon.
		View pictures = host.findViewById(R.id.slider_view_pictures);
		assertEquals(host.getString(R.string.pictures), text(pictures, R.id.custom_item_slider_text));
		assertEquals(R.drawable.icon_poze, imageOf(pictures));
		CustomItemSliderView built = new CustomItemSliderView(host);
		assertEquals(host.getString(R.string.account_information), text(built, R.id.custom_item_slider_text));
		assertEquals(R.drawable.icon_setari, imageOf(built));
	}

	private static int imageOf(View slider) {
		ImageView image = (ImageView) slider.findViewById(R.id.custom_item_slider_image);
		// The resource id comes from the Robolectric shadow, because a Drawable does not record
		// which resource it was created from.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void flowLayoutWrapsWhenNarrow() {
		FlowLayout flow = new FlowLayout(App.getInstance());
		for (int i = 0; i < 3; i++) {
			View child = new View(App.getInstance());
			child.setLayoutParams(new ViewGroup.LayoutParams(100, 40));
			flow.addView(child);
		}
		// An UNSPECIFIED height lets the layout report its content height unchanged.
		int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		flow.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), unbounded);
		assertEquals(300, flow.getMeasuredWidth());
		assertEquals(40, flow.getMeasuredHeight());

		// At 250 only two 100-wide children fit, so the third wraps below them: the height is 80,
		// child 1 sits at left 100, and child 2 sits at left 0, top 40.
		flow.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY), unbounded);
		assertEquals(80, flow.getMeasuredHeight());
		flow.layout(0, 0, 250, 80);
		assertEquals(100, flow.getChildAt(1).getLeft());
		assertEquals(0, flow.getChildAt(2).getLeft());
		assertEquals(40, flow.getChildAt(2).getTop());
	}
}
