/*
 * setBadgeCount turns a number into badge text, and setBadgeText puts a new BadgeDrawable with
 * that text into the icon's ic_badge layer. The drawable paints a red circle with centered white
 * text at the top right of its bounds, or nothing when the text is empty.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import eu.pelnemex.conversations.R;

/** Draws a badge (a count or a short text) into the ic_badge layer of a menu icon. */
public class BadgeUtils {

    /** Shows the count on the icon; 0 or less leaves the badge empty. */
    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
        // Examples: 7 gives "7", 150 gives "99+", and 0 or -3 give "", so no badge is drawn.
        setBadgeText(context, icon, count > 0 ? (count > 99 ? "99+" : String.valueOf(count)) : "");
    }

    public static void setBadgeText(Context context, LayerDrawable icon, String text) {
        // mutate gives this icon its own state, so replacing a layer does not alter other
        // drawables loaded from the same resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, new BadgeDrawable(context, text));
        // Requests a redraw so the new badge shows.
        icon.invalidateSelf();
    }

    /** A red circle with white text in the top right corner of the bounds; nothing for an empty text. */
    public static class BadgeDrawable extends Drawable {
        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String text;

        BadgeDrawable(Context context, String text) {
            this.text = text;
            circle.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
            // The size is 11sp converted to pixels with scaledDensity, so the text follows the
            // user's font scale.
            textPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        public String getText() {
            return text;
        }

        @Override
        public void draw(Canvas canvas) {
            if (text.isEmpty()) {
                return;
            }
            Rect bounds = getBounds();
            // The radius is a quarter of the shorter side. For 48 by 48 bounds it is 12, and the
            // center sits 12 in from the right and top edges.
            float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            float cx = bounds.right - radius, cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, circle);
            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // The CENTER align centers the text horizontally, and moving the baseline down by half
            // the measured text height centers it vertically on the circle.
            canvas.drawText(text, cx, cy + textBounds.height() / 2f, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            circle.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Only the circle takes the filter; the text keeps its white paint.
            circle.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
