/*
 * Lays out four fixed-size tags in a 300-pixel-wide TagFlowLayout and checks how they wrap into
 * rows and which position a tap reports.
 */
package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.tablayout.FlowLayout;
import com.pelvoria.popular.ringtones.tablayout.TagAdapter;
import com.pelvoria.popular.ringtones.tablayout.TagFlowLayout;

import org.junit.Test;

import java.util.Arrays;

public class FlowLayoutTest extends AppTest {

    @Test
    public void tagsWrapIntoRowsAndATapReportsItsPosition() {
        TagFlowLayout layout = new TagFlowLayout(app());
        layout.setAdapter(new TagAdapter<String>(Arrays.asList("one", "two", "three", "four")) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tag = new TextView(parent.getContext());
                tag.setText(s);
                tag.setLayoutParams(new ViewGroup.MarginLayoutParams(120, 40));
                return tag;
            }
        });
        // An array holds the tapped position because the anonymous listener can only capture
        // effectively final locals; -1 means no tap has happened.
        final int[] tapped = {-1};
        layout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                tapped[0] = position;
                return true;
            }
        });
        // The width is exactly 300 and the height is unbounded, so the height comes only from the
        // rows.
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 300, layout.getMeasuredHeight());

        assertEquals(4, layout.getChildCount());
        // Each tag is 120 by 40: two fit in 300, but a third would reach 360, so tags 0 and 1 fill
        // the first row and tags 2 and 3 the second; two rows of 40 give 80.
        assertEquals(80, layout.getMeasuredHeight());
        assertEquals(0, layout.getChildAt(1).getTop());
        assertEquals(120, layout.getChildAt(1).getLeft());
        assertEquals(40, layout.getChildAt(2).getTop());
        assertEquals(0, layout.getChildAt(2).getLeft());
        assertTrue(layout.getChildAt(3).getRight() <= 300);

        layout.getChildAt(2).performClick();
        assertEquals(2, tapped[0]);
    }
}
