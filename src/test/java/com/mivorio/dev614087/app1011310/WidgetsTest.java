/*
 * Checks the app's custom widgets and its Glide setup by measuring, laying out and drawing them
 * directly. A three-row adapter of 50×50 text views, whose holders all ask for a divider, feeds
 * the list tests. laidOutList lays a list out at 400×400, and drawnDividers replaces the
 * decoration's private divider with one that records its bounds instead of painting. Expected
 * rectangles are built from the divider size and the material_padding dimension, so they hold
 * whatever that dimension is.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Returning true makes every row one that the decoration gives a divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerVisible() {
            return true;
        }
    }

    static class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // A fixed 50×50 size lets the tests work out each row's position exactly.
            view.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * Only fields declared on the target's own class are found; a field inherited from a
     * superclass would throw NoSuchFieldException.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static RecyclerView laidOutList(Activity activity, int orientation) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        list.setAdapter(new Adapter());
        activity.setContentView(list);
        // Measuring and laying out by hand gives the children their positions before the test
        // reads them.
        list.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        return list;
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Adapter());
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Taking the list out of the window detaches it, and at that point it clears its own
        // adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void dividerDecorationOffsetsItemsAndRefusesBadOrientation() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        RecyclerView list = laidOutList(activity, LinearLayoutManager.VERTICAL);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        GradientDrawable divider = new GradientDrawable();
        divider.setSize(30, 7);
        // For a vertical list the divider's thickness is its height, 7.
        setField(decoration, "divider", divider);

        Rect first = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(0), list, null);
        // The first row gets no offset; with padding p the second gets 7 + 2p above, and the last
        // gets 7 + p above and p below.
        assertEquals(new Rect(0, 0, 0, 0), first);
        Rect second = new Rect();
        decoration.getItemOffsets(second, list.getChildAt(1), list, null);
        assertEquals(new Rect(0, 7 + padding + padding, 0, 0), second);
        Rect last = new Rect();
        decoration.getItemOffsets(last, list.getChildAt(2), list, null);
        assertEquals(new Rect(0, 7 + padding, 0, padding), last);

        try {
            // 5 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1), so the constructor
            // throws IllegalArgumentException.
            new SelectiveDividerItemDecoration(activity, null, 5);
            fail("orientation 5 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Adds a decoration whose divider records where it is drawn, lays the list out at 400 x height
     * and draws the decoration.
     */
    private static List<Rect> drawnDividers(RecyclerView list, int orientation, int dividerWidth, int dividerHeight, int height) throws Exception {
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(list.getContext(), null, orientation);
        List<Rect> drawn = new ArrayList<>();
        GradientDrawable divider = new GradientDrawable() {
            @Override
            public void draw(Canvas canvas) {
                // Copies the bounds because the drawable keeps and reuses its bounds rectangle.
                drawn.add(new Rect(getBounds()));
            }
        };
        divider.setSize(dividerWidth, dividerHeight);
        setField(decoration, "divider", divider);
        // Adding the decoration makes the next layout apply its offsets; onDraw is then called
        // directly with a plain Canvas.
        list.addItemDecoration(decoration);
        list.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, height);
        decoration.onDraw(new Canvas(), list, null);
        return drawn;
    }

    @Test
    public void dividersAreDrawnInTheGapBeforeEachDividedItemOnScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        RecyclerView list = laidOutList(activity, LinearLayoutManager.VERTICAL);
        // A short list scrolled to its second row: that row is the first child on screen.
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        // Taller than the rows left after scrolling, so both divided rows are on screen.
        List<Rect> drawn = drawnDividers(list, LinearLayoutManager.VERTICAL, 30, 7, 100);
        assertEquals(1, list.getChildLayoutPosition(list.getChildAt(0)));
        // Row 1's gap starts at 0, so its divider covers 0 to 7 across the full width of 400; row
        // 1 then spans 7 + 2p to 57 + 2p, and row 2's divider covers 57 + 2p to 64 + 2p.
        assertEquals(Arrays.asList(new Rect(0, 0, 400, 7), new Rect(0, 57 + 2 * padding, 400, 64 + 2 * padding)), drawn);
    }

    @Test
    public void horizontalDividerIsDrawnAsWideAsItsOffset() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        RecyclerView list = laidOutList(activity, LinearLayoutManager.HORIZONTAL);
        // In the gap reserved before the second and the third item.
        assertEquals(Arrays.asList(new Rect(50, 0, 53, 400), new Rect(103 + 2 * padding, 0, 106 + 2 * padding, 400)),
                drawnDividers(list, LinearLayoutManager.HORIZONTAL, 3, 40, 400));
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fitting by width with an exact width of 300 and a 200×100 drawable gives a height of 300
        // × 100 / 200 = 150.
        AttributeSet byWidth = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, byWidth);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        AttributeSet both = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build();
        AspectRatioImageView boxed = new AspectRatioImageView(activity, both);
        boxed.setImageDrawable(drawable);
        // Scaling to the width would give 300×150, which exceeds the 100 limit, so the height
        // bounds the scale at 1 and the result is 200×100.
        boxed.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(200, boxed.getMeasuredWidth());
        assertEquals(100, boxed.getMeasuredHeight());
        // In a vertical scroll container the height is free: the width alone sets the scale.
        boxed.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, boxed.getMeasuredWidth());
        assertEquals(150, boxed.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIgnoresAnAncestorIdThatIsNotThere() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.parent, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        // No ancestor has the id @android:id/list, so the ratio is not applied and the height
        // comes out 150, as with fit by width alone.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view);
        activity.setContentView(root);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void glideConfigurationPrefersArgb8888() {
        final List<DecodeFormat> formats = new ArrayList<>();
        // The subclass records every format passed to setDecodeFormat and still applies it.
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        };
        new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
        // The configuration must set exactly one format, ARGB_8888.
        assertEquals(Arrays.asList(DecodeFormat.PREFER_ARGB_8888), formats);
    }
}
