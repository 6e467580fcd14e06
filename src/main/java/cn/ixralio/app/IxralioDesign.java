/*
 * Paints the app's frosted-glass look: a fixed backdrop of four soft colour spots over a pale
 * fill, and rounded Glass drawables that sit on top of it. drawBackdrop feeds both the full-size
 * backdrop drawable and frost, which renders it small, box-blurs it and caches the result in
 * static fields keyed by size and density. A sampling Glass maps that cached bitmap back onto its
 * owner's place inside the root view, so it seems to blur what lies behind it, then adds a tint, a
 * per-surface gradient and clipped edge strokes. style installs a Glass on a view, with elevation
 * and shadow colours.
 */
package cn.ixralio.app;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

final class IxralioDesign {
    /**
     * Chooses the gradient and stroke colours a Glass paints; BUTTON has no case of its own and
     * takes the default gradient.
     */
    enum Surface {PANEL, ACTION, METRIC, BUTTON, PRIMARY, MEMBER, ICON, DIALOG, RANGE}

    /**
     * One Paint shared by every drawBackdrop call; its shader is replaced for each spot and
     * cleared at the end.
     */
    private static final Paint BACKDROP_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Last blurred backdrop and the width, height and density it was made for; frost reuses it
     * only when all three match.
     */
    private static Bitmap frosted;
    private static int frostW, frostH;
    private static float frostDensity;

    static void drawBackdrop(Canvas canvas, float width, float height) {
        canvas.drawColor(0xffe7ecf2);
        // Each row is a centre x and y as fractions of the canvas, then a size factor.
        float[][] spots = {
                {0.03f, 0.12f, 0.38f},
                {0.94f, 0.22f, 0.42f},
                {0.20f, 0.70f, 0.43f},
                {0.82f, 0.94f, 0.42f}
        };
        int[] colors = {0xffafd8cb, 0xffb9c9ee, 0xffeed4bf, 0xffd0bde9};
        // Spots are drawn from last to first, so spot 0 ends up on top.
        for (int i = spots.length - 1; i >= 0; i--) {
            // Each radius reaches the farthest edge scaled by sqrt(2) and the spot's size.
            float radiusX = Math.max(spots[i][0], 1f - spots[i][0]) * 1.414214f * spots[i][2] * width;
            // For spot 0 on a 2000-pixel-tall canvas, max(.12, .88) = .88, times 1.414214 and .38,
            // gives a radiusY near 946 pixels.
            float radiusY = Math.max(spots[i][1], 1f - spots[i][1]) * 1.414214f * spots[i][2] * height;
            canvas.save();
            canvas.translate(width * spots[i][0], height * spots[i][1]);
            // Scaling by the two radii stretches the unit-radius gradient below into an ellipse
            // radiusX wide and radiusY tall around the spot centre.
            canvas.scale(radiusX, radiusY);
            // The end colour keeps the RGB with zero alpha, so each spot fades to transparent at
            // its rim, and CLAMP keeps it transparent beyond.
            BACKDROP_PAINT.setShader(new RadialGradient(0, 0, 1f, new int[]{colors[i], colors[i] & 0x00ffffff}, null, Shader.TileMode.CLAMP));
            // Bounds are in scaled units; dividing by the radii makes them reach a full canvas
            // width and height each way from the centre, which covers the whole canvas.
            canvas.drawRect(-width / radiusX, -height / radiusY, width / radiusX, height / radiusY, BACKDROP_PAINT);
            canvas.restore();
        }
        // Clearing the shader stops the shared paint from holding the last gradient between calls.
        BACKDROP_PAINT.setShader(null);
    }

    static Drawable backdrop() {
        return new Drawable() {
            // Only the bounds' size is used; spots are placed from the canvas origin.
            @Override public void draw(Canvas canvas) { drawBackdrop(canvas, getBounds().width(), getBounds().height()); }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            // Opaque holds because drawBackdrop starts with a full-alpha fill; alpha and
            // colour-filter calls have no effect.
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    // Renders a downscaled, blurred copy of the backdrop, cached per size and density.
    private static Bitmap frost(int width, int height, float density) {
        // Any change of width, height or density renders a new bitmap.
        if (frosted != null && width == frostW && height == frostH && density == frostDensity) return frosted;
        frostW = width;
        frostH = height;
        frostDensity = density;
        // Ceiling division by 6 with a floor of 2: a 1080 by 2340 root gives a 180 by 390 bitmap.
        int scale = 6;
        int w = Math.max(2, (width + scale - 1) / scale);
        int h = Math.max(2, (height + scale - 1) / scale);
        Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The backdrop is drawn straight at the small size, since drawBackdrop places everything
        // by fractions of the canvas.
        drawBackdrop(new Canvas(small), w, h);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // density * 24 / 12 is twice the density: at density 3 the radius is 6 small pixels, about
        // 36 screen pixels once scaled up by 6.
        int radius = Math.max(1, Math.round(density * 24f / 12f));
        // Three horizontal-then-vertical box passes approximate a Gaussian blur; each pass returns
        // a new array.
        for (int pass = 0; pass < 3; pass++) pixels = blur(blur(pixels, w, h, radius, true), w, h, radius, false);
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        frosted = small;
        return small;
    }

    // One box-blur pass along rows or columns.
    private static int[] blur(int[] source, int width, int height, int radius, boolean horizontal) {
        // Results go to a fresh array, so the window always reads unblurred source pixels.
        int[] out = new int[source.length];
        int length = horizontal ? width : height;
        int lines = horizontal ? height : width;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int red = 0, green = 0, blue = 0;
            // Seeds the running sums with the window centred on index 0; indices below 0 clamp to
            // the first pixel, repeating the edge.
            for (int i = -radius; i <= radius; i++) {
                int p = Math.max(0, Math.min(length - 1, i));
                int c = source[horizontal ? line * width + p : p * width + line];
                red += (c >> 16) & 255;
                green += (c >> 8) & 255;
                blue += c & 255;
            }
            for (int i = 0; i < length; i++) {
                // Each output is the integer mean of the window, with alpha forced to opaque.
                out[horizontal ? line * width + i : i * width + line] =
                        0xff000000 | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                // Slides the window one step by dropping index i - radius and adding i + radius +
                // 1, both clamped to the line. With radius 1 and a channel row 0, 30, 60, the sums
                // 30, 90, 150 give 10, 30, 50.
                int drop = Math.max(0, i - radius), add = Math.min(length - 1, i + radius + 1);
                int dropColor = source[horizontal ? line * width + drop : drop * width + line];
                int addColor = source[horizontal ? line * width + add : add * width + line];
                red += ((addColor >> 16) & 255) - ((dropColor >> 16) & 255);
                green += ((addColor >> 8) & 255) - ((dropColor >> 8) & 255);
                blue += (addColor & 255) - (dropColor & 255);
            }
        }
        return out;
    }

    /**
     * Elevation is 9 dp for ACTION, 5 for PANEL and 3 for every other surface; shadow colours are
     * set only from API 28, where these View methods exist.
     */
    static void style(View view, Surface surface, int tint, float radius, boolean sample) {
        view.setBackground(new Glass(view, surface, tint, radius, sample));
        view.setElevation((surface == Surface.ACTION ? 9f : surface == Surface.PANEL ? 5f : 3f)
                * view.getResources().getDisplayMetrics().density);
        if (Build.VERSION.SDK_INT >= 28) {
            view.setOutlineAmbientShadowColor(0xff33465c);
            view.setOutlineSpotShadowColor(0xff314a65);
        }
    }

    /**
     * The tint NativeUi.GREEN selects PRIMARY with no tint fill. Any other tint is a BUTTON filled
     * with that tint. With no owner view, dp() does no scaling, so radius and stroke widths are
     * raw pixels.
     */
    static Drawable glass(int tint, float radius) {
        return new Glass(null, tint == NativeUi.GREEN ? Surface.PRIMARY : Surface.BUTTON, tint == NativeUi.GREEN ? 0 : tint, radius, false);
    }

    /**
     * Every setting is fixed at construction; only alpha changes, through setAlpha or the enabled
     * state.
     */
    private static final class Glass extends Drawable {
        final View owner;
        final Surface surface;
        final int tint;
        final float radius;
        final boolean sample;
        /**
         * paint, rect and clip are reused across draws, so draw puts shader and style back after
         * each layer it changes.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect = new RectF();
        final Path clip = new Path();
        /**
         * Drawable alpha, 255 when enabled and 128 when not; color and gradient scale by it.
         */
        int alpha = 255;

        Glass(View owner, Surface surface, int tint, float radius, boolean sample) {
            this.owner = owner;
            this.surface = surface;
            this.tint = tint;
            this.radius = radius;
            this.sample = sample;
        }

        /**
         * Converts dp to pixels with the owner's density; with no owner the value is returned as
         * is.
         */
        float dp(float value) {
            return owner == null ? value : value * owner.getResources().getDisplayMetrics().density;
        }

        /** Sets a solid colour with its own alpha scaled by the drawable's alpha. */
        void color(int value) {
            paint.setColor(value);
            paint.setAlpha(Color.alpha(value) * alpha / 255);
        }

        /**
         * The angle runs clockwise from bottom-to-top: 0 degrees goes bottom to top, 90 left to
         * right, 180 top to bottom.
         */
        void gradient(Canvas canvas, int[] colors, float[] stops, float degrees) {
            paint.setAlpha(alpha);
            double radians = Math.toRadians(degrees);
            float dx = (float)Math.sin(radians), dy = -(float)Math.cos(radians);
            // half is half the rect's extent along that direction, so the first and last stops
            // land on opposite corners; at 90 degrees it is half the width and the gradient spans
            // edge to edge.
            float half = (Math.abs(rect.width() * dx) + Math.abs(rect.height() * dy)) / 2f;
            paint.setShader(new LinearGradient(
                    rect.centerX() - dx * half, rect.centerY() - dy * half,
                    rect.centerX() + dx * half, rect.centerY() + dy * half,
                    colors, stops, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setShader(null);
        }

        @Override
        public void draw(Canvas canvas) {
            rect.set(getBounds());
            rect.inset(dp(.5f), dp(.5f));
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.FILL);
            // Sampling needs an owner for the root and density, so drawables from glass() never
            // sample.
            if (sample && owner != null) {
                // Uses the activity's root field when the context is MainActivity, otherwise the
                // window's root view.
                View root = owner.getContext() instanceof MainActivity ? ((MainActivity)owner.getContext()).root : owner.getRootView();
                int rootWidth = root.getWidth(), rootHeight = root.getHeight();
                // Before the root has a size the frosted layer is skipped for this draw.
                if (rootWidth > 0 && rootHeight > 0) {
                    int[] own = new int[2], origin = new int[2];
                    owner.getLocationInWindow(own);
                    root.getLocationInWindow(origin);
                    Bitmap sampleBitmap = frost(rootWidth, rootHeight, owner.getResources().getDisplayMetrics().density);
                    BitmapShader shader = new BitmapShader(sampleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Matrix matrix = new Matrix();
                    // Scales the small bitmap up to root size, then shifts it by the root's window
                    // position minus the owner's, so the drawable's corner shows the backdrop at
                    // the owner's spot: with the root at 0,0 and the owner at 40,300, local 0,0
                    // samples root point 40,300.
                    matrix.setScale(rootWidth / (float)sampleBitmap.getWidth(),
                            rootHeight / (float)sampleBitmap.getHeight());
                    matrix.postTranslate(origin[0] - own[0], origin[1] - own[1]);
                    shader.setLocalMatrix(matrix);
                    paint.setShader(shader);
                    ColorMatrix saturation = new ColorMatrix();
                    // Saturation above 1 strengthens the colour of the blurred spots, more for
                    // ACTION.
                    saturation.setSaturation(surface == Surface.ACTION ? 1.8f : 1.6f);
                    paint.setColorFilter(new ColorMatrixColorFilter(saturation));
                    canvas.drawRoundRect(rect, radius, radius, paint);
                    // Shader and filter are cleared so the tint and gradients after this paint
                    // plain.
                    paint.setShader(null);
                    paint.setColorFilter(null);
                }
            }
            // A zero tint means no tint layer.
            if (tint != 0) {
                color(tint);
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
            // One gradient layer per surface, two stacked for ACTION.
            switch (surface) {
                case PANEL:
                    gradient(canvas, new int[]{0x8affffff, 0x32ffffff, 0x62ffffff}, new float[]{0f, .48f, 1f}, 125f);
                    break;
                case ACTION:
                    gradient(canvas, new int[]{0xb0ffffff, 0x55ffffff, 0x16ffffff, 0x66ffffff}, new float[]{0f, .32f, .65f, 1f}, 135f);
                    gradient(canvas, new int[]{0x85ffffff, 0x26ffffff, 0x00ffffff, 0x00ffffff, 0x30ffffff},
                            new float[]{0f, .34f, .35f, .72f, 1f}, 155f);
                    break;
                case METRIC:
                    gradient(canvas, new int[]{0xa8ffffff, 0x29ffffff, 0x60ffffff}, new float[]{0f, .68f, 1f}, 135f);
                    break;
                case PRIMARY:
                    gradient(canvas, new int[]{0xe85c927a, 0xf5285b49}, null, 150f);
                    break;
                case MEMBER:
                    gradient(canvas, new int[]{0xcc567d6b, 0xe82b5143}, null, 145f);
                    break;
                case ICON:
                    gradient(canvas, new int[]{0xdeffffff, 0x50ffffff}, null, 145f);
                    break;
                case DIALOG:
                    gradient(canvas, new int[]{0xebf8fcff, 0xd9edf4f5, 0xe8f4f0f9}, new float[]{0f, .58f, 1f}, 135f);
                    break;
                case RANGE:
                    gradient(canvas, new int[]{0xff398769, 0xff226148}, null, 145f);
                    break;
                default:
                    gradient(canvas, new int[]{0xdbffffff, 0x57ffffff}, null, 145f);
                    break;
            }
            // Clipping to the shape hides the outer half of each stroke, so the offset strokes
            // below show only as thin inner edges.
            clip.reset();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2f));
            // PRIMARY and MEMBER get a fainter highlight and a dark green shade; the other
            // surfaces a bright highlight and a grey-blue shade.
            color(surface == Surface.PRIMARY || surface == Surface.MEMBER ? 0x82ffffff : 0xedffffff);
            canvas.save();
            // Moving the light stroke down 1.5 dp puts its top side inside the shape as a
            // highlight along the top edge.
            canvas.translate(0, dp(1.5f));
            canvas.drawRoundRect(rect, radius, radius, paint);
            canvas.restore();
            color(surface == Surface.PRIMARY || surface == Surface.MEMBER ? 0x75163d39 : 0x3275879e);
            canvas.save();
            // Moving the dark stroke up shows it as a shade along the bottom inner edge.
            canvas.translate(0, -dp(1.5f));
            canvas.drawRoundRect(rect, radius, radius, paint);
            canvas.restore();
            // A 1 dp rim on the shape's own edge, its outer half clipped.
            paint.setStrokeWidth(dp(1f));
            color(surface == Surface.PRIMARY ? 0xa6ffffff : 0xebffffff);
            canvas.drawRoundRect(rect, radius, radius, paint);
            // Removes the clip; style returns to FILL for the next draw.
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * The value holds until the next state change replaces it.
         */
        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Stateful so the view passes its state set to onStateChange.
         */
        @Override public boolean isStateful() { return true; }

        /**
         * Alpha is 255 when the state set contains state_enabled and 128 otherwise, an empty set
         * included; returning true only on a change lets the caller redraw only then.
         */
        @Override
        protected boolean onStateChange(int[] states) {
            boolean enabled = false;
            for (int state : states) if (state == android.R.attr.state_enabled) enabled = true;
            int next = enabled ? 255 : 128;
            if (alpha == next) return false;
            alpha = next;
            invalidateSelf();
            return true;
        }

        @Override
        public void getOutline(Outline outline) {
            // Uses the full bounds, not the inset rect, and half alpha, which lightens the
            // elevation shadow.
            outline.setRoundRect(getBounds(), radius);
            outline.setAlpha(.5f);
        }
    }
}
