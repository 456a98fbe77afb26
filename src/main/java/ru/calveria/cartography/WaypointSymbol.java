/*
 * Defines the waypoint icon set: each constant carries a string id looked up by fromId(), a
 * Russian display label and a fill colour, and strokes a glyph path built once on a 24-unit grid.
 * drawMarker() paints layered discs behind the glyph for map pins, while drawable() wraps the same
 * stroking in a Drawable for pickers and lists. Both end in the private draw(), which maps the
 * 24-unit grid onto the requested size around a centre point.
 */
package ru.calveria.cartography;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Freely drawn nautical map glyphs used for iconic waypoints. */
enum WaypointSymbol {
    WAYPOINT("waypoint", "Метка", 0xFF18756C), FISHING("fishing", "Рыба", 0xFF16794C),
    ANCHOR("anchor", "Якорь", 0xFF365C99), RAMP("ramp", "Слип", 0xFF805932), MARINA("marina", "Причал", 0xFF5262A1),
    DANGER("danger", "Опасность", 0xFFB1462E), ROCK("rock", "Камень", 0xFF64574D),
    BUOY("buoy", "Буй", 0xFFA23950);

    /**
     * Outer disc radius of a map marker, before it is multiplied by the display scale.
     */
    static final float MAP_RADIUS_DP = 14f;
    final String id, label;
    final int color;
    /**
     * Built lazily on the first draw and then reused by every call on this constant. The paint's
     * colour and filter are overwritten on each call.
     */
    private Path outline;
    private Paint ink;

    WaypointSymbol(String id, String label, int color) { this.id = id; this.label = label; this.color = color; }

    /**
     * Unknown or null ids fall back to WAYPOINT instead of failing; equals is called on the
     * constant's id, so a null argument simply matches nothing.
     */
    static WaypointSymbol fromId(String id) {
        for (WaypointSymbol symbol : values()) if (symbol.id.equals(id)) return symbol;
        return WAYPOINT;
    }

    void draw(Canvas canvas, float cx, float cy, float size, int strokeColor) {
        draw(canvas, cx, cy, size, strokeColor, null);
    }

    /**
     * Layers from the outside in: a dark disc of radius 14, a white disc of 13 and the symbol
     * colour at 11, all times scale, then the white glyph. With scale 3 the outer disc is 84 px
     * across and the glyph box is 60 px.
     */
    void drawMarker(Canvas canvas, float cx, float cy, float scale, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF18302F);
        canvas.drawCircle(cx, cy, MAP_RADIUS_DP * scale, paint);
        paint.setColor(0xFFffffff);
        canvas.drawCircle(cx, cy, 13 * scale, paint);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, 11 * scale, paint);
        /* Marker glyphs are drawn at a larger scale than the list/selector icons. */
        draw(canvas, cx, cy, 20 * scale, 0xFFffffff);
    }

    /**
     * The translate moves the box's top-left corner to the centre minus half the size, and the
     * scale maps 24 units to size pixels. The stroke width scales too, so size 60 gives a factor
     * of 2.5 and a 5.375 px stroke. save/restore keeps the transform from leaking into later
     * drawing.
     */
    private void draw(Canvas canvas, float cx, float cy, float size, int strokeColor, ColorFilter filter) {
        if (outline == null) {
            outline = makeOutline();
            ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(2.15f);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);
        }
        ink.setColor(strokeColor);
        ink.setColorFilter(filter);
        canvas.save();
        float half = size / 2f;
        canvas.translate(cx - half, cy - half);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        canvas.drawPath(outline, ink);
        canvas.restore();
    }

    /**
     * Coordinates lie on a 24 by 24 grid. moveTo starts a separate open stroke, and close() shuts
     * only the contour it ends.
     */
    private Path makeOutline() {
        Path p = new Path();
        switch (this) {
            case WAYPOINT:
                p.moveTo(12, 21); p.cubicTo(10, 18, 5, 13, 5, 9);
                p.cubicTo(5, .5f, 19, .5f, 19, 9); p.cubicTo(19, 13, 14, 18, 12, 21); p.close();
                p.addCircle(12, 9, 2.2f, Path.Direction.CW);
                break;
            case FISHING:
                /* A compact fish for map pins emphasizes shape rather than fine detail. */
                p.moveTo(7, 12); p.quadTo(12, 3, 20, 10); p.lineTo(22, 12); p.quadTo(15, 21, 7, 13);
                p.lineTo(2, 17); p.lineTo(3, 12); p.lineTo(2, 7); p.close();
                p.moveTo(16, 8); p.quadTo(13, 12, 16, 16);
                p.addCircle(18.5f, 11f, .45f, Path.Direction.CW);
                break;
            case ANCHOR:
                p.addCircle(12, 5, 2.1f, Path.Direction.CW);
                p.moveTo(12, 7); p.lineTo(12, 20); p.moveTo(8, 10); p.lineTo(16, 10);
                p.moveTo(3, 13); p.quadTo(4, 19, 12, 21); p.quadTo(20, 19, 21, 13);
                p.moveTo(3, 13); p.lineTo(6, 14); p.moveTo(21, 13); p.lineTo(18, 14);
                break;
            case RAMP:
                /* A boat on a slipway above the waterline. */
                p.moveTo(2, 7); p.lineTo(7, 7); p.lineTo(20, 17);
                p.moveTo(4, 10); p.lineTo(6, 12); p.lineTo(9, 12);
                p.moveTo(3, 20); p.quadTo(5, 18, 7, 20); p.quadTo(9, 22, 11, 20);
                p.quadTo(13, 18, 15, 20); p.quadTo(17, 22, 19, 20); p.lineTo(21, 19);
                p.moveTo(11, 4); p.lineTo(19, 9); p.lineTo(16, 10); p.lineTo(11, 7); p.close();
                break;
            case MARINA:
                p.moveTo(3, 6); p.lineTo(19, 6); p.lineTo(19, 10); p.lineTo(3, 10); p.close();
                p.moveTo(7, 10); p.lineTo(7, 16); p.moveTo(16, 10); p.lineTo(16, 16);
                p.moveTo(2, 19); p.quadTo(5, 16, 8, 19); p.quadTo(11, 21, 14, 19); p.quadTo(17, 16, 21, 19);
                break;
            case DANGER:
                p.moveTo(12, 3); p.lineTo(22, 20); p.lineTo(2, 20); p.close();
                p.moveTo(12, 9); p.lineTo(12, 13);
                p.addCircle(12, 16.5f, .55f, Path.Direction.CW);
                break;
            case ROCK:
                p.moveTo(2, 18); p.lineTo(6, 10); p.lineTo(11, 6); p.lineTo(16, 7);
                p.lineTo(21, 15); p.lineTo(20, 18); p.close();
                p.moveTo(11, 6); p.lineTo(9, 12); p.lineTo(13, 11); p.lineTo(16, 14);
                break;
            case BUOY:
                /* Pictographic navigation buoy: finial, signal cone, hull. */
                p.addCircle(12, 4, 1.4f, Path.Direction.CW);
                p.moveTo(12, 6); p.lineTo(12, 8); p.moveTo(10, 9);
                p.lineTo(14, 9); p.lineTo(16, 15); p.lineTo(8, 15); p.close();
                p.moveTo(6, 15); p.lineTo(18, 15); p.lineTo(16, 18); p.lineTo(8, 18); p.close();
                p.moveTo(3, 20); p.quadTo(6, 18, 9, 20); p.quadTo(12, 22, 15, 20); p.quadTo(18, 18, 21, 20);
                break;
        }
        return p;
    }

    /** Picker/list image of this symbol, stroked in the given colour. */
    Drawable drawable(int normalColor) {
        // The Drawable's alpha replaces the top byte of normalColor, so that colour's own alpha is
        // dropped: alpha 128 with 0xFF2F4A94 strokes 0x802F4A94. The glyph uses the shorter side
        // of the bounds so it stays square and centred. Any filter set here is handed to the
        // shared paint on each draw.
        return new Drawable() {
            int alpha = 255;
            ColorFilter filter;

            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                WaypointSymbol.this.draw(canvas, bounds.exactCenterX(), bounds.exactCenterY(),
                        Math.min(bounds.width(), bounds.height()),
                        (alpha << 24) | (normalColor & 0xFFFFFF), filter);
            }
            // The intrinsic size matches the 24-unit path grid, so bounds of that size draw at a
            // factor of 1.
            @Override public int getIntrinsicWidth() { return 24; }
            @Override public int getIntrinsicHeight() { return 24; }
            @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
            @Override public void setColorFilter(ColorFilter value) { filter = value; invalidateSelf(); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
}
