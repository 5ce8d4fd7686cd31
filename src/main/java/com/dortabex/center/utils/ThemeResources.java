/*
 * Produces themed drawing resources. Two ColorStateLists derive their entries from one pressColor
 * by adjusting its alpha byte. A third method draws a button label, with direction words turned
 * into arrow glyphs, onto a copy of a background image. The methods share no state.
 */
package com.dortabex.center.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.dortabex.center.R;

public class ThemeResources {

    public static ColorStateList createCheckColorList(int pressColor) {
        int black = 0xFFBABABA;

        // ColorStateList picks the first state set that matches, so the disabled entries must come
        // first. Subtracting from an opaque pressColor lowers only the alpha: 0xFF2196F3 gives
        // 0x552196F3 for disabled checked and 0x662196F3 for pressed. The | 0xFF000000 makes
        // checked fully opaque, and unchecked is the fixed 0xFFEEEEEE.
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, // disabled checked
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_pressed, -android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed, android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}}, new int[]{pressColor - 0xAA000000, black,
                pressColor - 0x99000000, pressColor - 0x99000000, pressColor | 0xFF000000, 0xFFEEEEEE,});
    }

    public static ColorStateList createPressColorList(int pressColor) {
        int black = 0x10000000;
        // The same ordering rule applies. From an opaque colour the alpha becomes 0x1E for
        // disabled checked and 0x2F for pressed-checked and checked, while pressed-unchecked and
        // unchecked share the fixed 0x20000000.
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, // disabled checked
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_checked, android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed},
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}}, new int[]{pressColor - 0xE1000000, black,
                pressColor - 0xD0000000, 0x20000000, pressColor - 0xD0000000, 0x20000000,});
    }

    /**
     * 创建带有左右三角箭头的背景图片
     *
     * @param context     上下文
     * @param buttonLabel 按钮名称
     * @return 返回带有左右三角箭头的背景图片
     */
    public static Bitmap createArrowLabelBitmap(Context context, String buttonLabel) {
        try {
            Resources r = context.getResources();
            float scale = r.getDisplayMetrics().density;
            Bitmap bm = BitmapFactory.decodeResource(r, R.mipmap.team_bg_big);
            Bitmap.Config bitmapConfig = bm.getConfig();
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }

            // decodeResource may return an immutable bitmap, and a Canvas needs a mutable one,
            // hence the copy; a null config falls back to ARGB_8888.
            bm = bm.copy(bitmapConfig, true);
            Canvas canvas = new Canvas(bm);

            // set text properties
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(r.getColor(R.color.cl_yell));
            paint.setTextSize(r.getDimensionPixelSize(R.dimen.px25));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);

            Rect bounds = new Rect();
            // Bounds are measured on the label as passed in, before the arrow replacements, so the
            // position depends on the original word length.
            paint.getTextBounds(buttonLabel, 0, buttonLabel.length(), bounds);

            // For example, a 300x120 image with 60x30 text bounds gives x = 240/6 = 40 and y =
            // 150/6 - 2 = 23, before the dimension offsets added when drawing.
            int x = (bm.getWidth() - bounds.width()) / 6;
            int y = (bm.getHeight() + bounds.height()) / 6 - 2;
            // Each direction word is replaced by its glyph wherever it appears, so "LEFT" becomes
            // ◀ and "UP DOWN" becomes ▲ ▼.
            if (buttonLabel.contains("LEFT")) {
                buttonLabel = buttonLabel.replace("LEFT", "◀");
            }
            if (buttonLabel.contains("RIGHT")) {
                buttonLabel = buttonLabel.replace("RIGHT", "▶");
            }
            if (buttonLabel.contains("DOWN")) {
                buttonLabel = buttonLabel.replace("DOWN", "▼");
            }
            if (buttonLabel.contains("UP")) {
                buttonLabel = buttonLabel.replace("UP", "▲");
            }
            if (buttonLabel.contains("LEFT") && buttonLabel.contains("RIGHT")) {
                buttonLabel = buttonLabel.replace("LEFT", "\u25C0");
                buttonLabel = buttonLabel.replace("RIGHT", "\u25B6");
            }
            if (buttonLabel.contains("LEFT") && buttonLabel.contains("DOWN")) {
                buttonLabel = buttonLabel.replace("LEFT", "\u25C0");
                buttonLabel = buttonLabel.replace("DOWN", "\u25BC");
            }
            if (buttonLabel.contains("LEFT") && buttonLabel.contains("UP")) {
                buttonLabel = buttonLabel.replace("LEFT", "\u25C0");
                buttonLabel = buttonLabel.replace("UP", "\u25B2");
            }
            if (buttonLabel.contains("RIGHT") && buttonLabel.contains("UP")) {
                buttonLabel = buttonLabel.replace("LEFT", "\u25C0");
                buttonLabel = buttonLabel.replace("UP", "\u25B2");
            }
            if (buttonLabel.contains("RIGHT") && buttonLabel.contains("DOWN")) {
                buttonLabel = buttonLabel.replace("LEFT", "\u25C0");
                buttonLabel = buttonLabel.replace("DOWN", "\u25BC");
            }
            if (buttonLabel.contains("UP") && buttonLabel.contains("DOWN")) {
                buttonLabel = buttonLabel.replace("UP", "\u25B2");
                buttonLabel = buttonLabel.replace("DOWN", "\u25BC");
            }
            // draw text to the Canvas
            if (buttonLabel.length() == 4) {
                canvas.drawText(buttonLabel,
                        x + context.getResources().getDimension(R.dimen.px20),
                        y + context.getResources().getDimension(R.dimen.px40),
                        paint);
            } else if (buttonLabel.length() == 3) {
                canvas.drawText(buttonLabel,
                        x + context.getResources().getDimension(R.dimen.px20),
                        y + context.getResources().getDimension(R.dimen.px40),
                        paint);
            } else {
                canvas.drawText(buttonLabel,
                        x + context.getResources().getDimension(R.dimen.px10),
                        y + context.getResources().getDimension(R.dimen.px40),
                        paint);
            }
            return bm;
        } catch (Exception ex) {

        }
        // Any exception, such as a missing resource or a null label, lands in the empty catch, and
        // the caller receives null.
        return null;
    }
}
