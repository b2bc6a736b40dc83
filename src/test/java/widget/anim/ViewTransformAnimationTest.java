/*
 * Checks that the animation attached to a view applies the alpha and x position set on it through
 * the Transformation that Android's animation framework reads back from it.
 */
package widget.anim;

import static org.junit.Assert.*;

import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewTransformAnimationTest {
    @Test
    public void appliesTransformToView() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View view = new View(parent.getContext());
        parent.addView(view);
        // The view's left is 5 and its size is 20 by 10, the same width and height passed to
        // initialize below.
        view.layout(5, 7, 25, 17);
        ViewTransformAnimation anim = ViewTransformAnimation.of(view);
        assertSame(anim, view.getAnimation());
        assertSame(anim, ViewTransformAnimation.of(view));
        anim.setAlpha(0.5f);
        anim.setTranslationX(10f);
        // setX overrides the earlier translation, since the test expects x = left + translationX:
        // x 20 with left 5 gives translationX 15.
        anim.setX(20f);
        assertEquals(15f, anim.getTranslationX(), 0f);
        assertEquals(20f, anim.getX(), 0f);

        Transformation t = new Transformation();
        anim.initialize(20, 10, 100, 100);
        anim.setStartTime(0);
        anim.getTransformation(0, t);
        assertEquals(0.5f, t.getAlpha(), 0f);
        float[] p = {0, 0};
        // Mapping the origin exposes only the matrix's translation, (15, 0), since no y
        // translation was set.
        t.getMatrix().mapPoints(p);
        assertEquals(15f, p[0], 0.001f);
        assertEquals(0f, p[1], 0.001f);
    }
}
