package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import attributes.ThemeAttributes;

import colors.ColorMath;

public class ThemeColors {
    public static int resolveViewColor(View view, int i) {
        return ThemeAttributes.resolveColor(view, i);
    }

    /**
     * The overlay's own alpha is scaled by f before compositing. With alpha 255 and f 0.5,
     * Math.round gives 128.
     */
    public static int blendColors(int baseColor, int overlayColor, float f) {
        return compositeColors(baseColor, ColorMath.withAlpha(overlayColor, Math.round(f * Color.alpha(overlayColor))));
    }

    /**
     * The highlight colour is the base, and the normal colour is laid over it at
     * placeholderAmount.
     */
    public static int blendViewColors(View view, int highlightAttrId, int normalAttrId, float placeholderAmount) {
        return blendColors(resolveViewColor(view, highlightAttrId), resolveViewColor(view, normalAttrId), placeholderAmount);
    }

    public static int resolveColorOrDefault(Context context, int attr, int defaultValue) {
        TypedValue value = ThemeAttributes.resolveAttribute(context, attr);
        // The raw data of the resolved attribute is returned as the colour.
        return value != null ? value.data : defaultValue;
    }

    public static int resolveViewColorOrDefault(View view, int attr, int defaultValue) {
        return resolveColorOrDefault(view.getContext(), attr, defaultValue);
    }

    public static int compositeColors(int baseColor, int overlayColor) {
        // ColorMath.composite takes the overlay first, so the arguments are swapped here.
        return ColorMath.composite(overlayColor, baseColor);
    }

    public static int resolveAttrColor(Context context, int i, String str) {
        return ThemeAttributes.resolveColor(context, i, str);
    }
}
