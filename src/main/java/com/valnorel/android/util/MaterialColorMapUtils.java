package com.valnorel.android.util;

/**
 * Colour palettes of the in-call screen: a primary colour for large surfaces and a secondary
 * (darker) one for the status bar and task description.
 */
public class MaterialColorMapUtils {

    private MaterialColorMapUtils() {
    }

    /**
     * An immutable pair of colours. Two palettes are equal when both colours are equal, so a
     * recomputed palette with the same colours counts as unchanged.
     */
    public static class MaterialPalette {
        public final int primaryColor;
        public final int secondaryColor;

        public MaterialPalette(int primaryColor, int secondaryColor) {
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof MaterialPalette)) {
                return false;
            }
            MaterialPalette other = (MaterialPalette) obj;
            return primaryColor == other.primaryColor && secondaryColor == other.secondaryColor;
        }

        @Override
        public int hashCode() {
            return 31 * primaryColor + secondaryColor;
        }
    }
}
