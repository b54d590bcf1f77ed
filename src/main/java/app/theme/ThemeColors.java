/*
 * Resolves colors from theme attributes and blends them, leaving attribute lookups to
 * ThemeAttributes and color arithmetic to ColorMath. blendViewColors resolves two attributes
 * against a view and feeds them to blendColors. blendColors scales the overlay's alpha before
 * compositeColors lays it over the base.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import attributes.ThemeAttributes;

import colors.ColorMath;

public class ThemeColors {
    public static int resolveViewColor(View view, int attrId) {
        return ThemeAttributes.resolveColor(view, attrId);
    }

    /**
     * The overlay's own alpha is scaled by amount before compositing. With alpha 255 and amount
     * 0.5, Math.round gives 128.
     */
    public static int blendColors(int baseColor, int overlayColor, float amount) {
        return compositeColors(baseColor, ColorMath.withAlpha(overlayColor, Math.round(amount * Color.alpha(overlayColor))));
    }

    public static int blendViewColors(View view, int highlightAttrId, int normalAttrId, float placeholderAmount) {
        // The highlight color is the base and the normal color the overlay, so placeholderAmount
        // scales the normal color's alpha.
        return blendColors(resolveViewColor(view, highlightAttrId), resolveViewColor(view, normalAttrId), placeholderAmount);
    }

    public static int resolveColorOrDefault(Context context, int attr, int defaultValue) {
        TypedValue value = ThemeAttributes.resolveAttribute(context, attr);
        // For a color attribute TypedValue.data holds the packed ARGB value; a null lookup returns
        // defaultValue unchanged.
        return value != null ? value.data : defaultValue;
    }

    public static int resolveViewColorOrDefault(View view, int attr, int defaultValue) {
        return resolveColorOrDefault(view.getContext(), attr, defaultValue);
    }

    public static int compositeColors(int baseColor, int overlayColor) {
        // Passes the overlay first and the base second to ColorMath.composite.
        return ColorMath.composite(overlayColor, baseColor);
    }

    public static int resolveAttrColor(Context context, int attrId, String str) {
        return ThemeAttributes.resolveColor(context, attrId, str);
    }
}
