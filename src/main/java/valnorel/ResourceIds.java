/*
 * Integer resource ids for the color picker: attributes, colors, dimensions, drawables, view ids
 * and layouts, plus styleable arrays with index constants that locate each attribute inside its
 * array.
 */
package valnorel;

public final class ResourceIds {

    public static final class Attr {

        public static final int colorpicker_noneSelectedSummaryText=2130772208;
        public static final int colorpicker_selectNoneButtonText=2130772207;
        public static final int colorpicker_showAlpha=2130772209;
        public static final int colorpicker_showHex=2130772210;
        public static final int radialMargin=2130772363;
    }

    public static final class Color2 {

        public static final int disabled_gray=2131755162;
        public static final int gray600=2131755195;
    }

    public static final class Dimen {

        public static final int hexFieldWidth=2131493265;
        public static final int margin=2131493294;
        public static final int preference_thumbnail_size=2131493386;
        public static final int sliderWidth=2131493461;
    }

    /**
     * checker_background is the bitmap that PickerPaints tiles behind the slider gradient.
     */
    public static final class Drawable2 {

        public static final int checker_background=2130837622;
        public static final int thumbnail_border=2130837927;
    }

    public static final class Id {

        public static final int alphaView=2131821065;
        public static final int colorPreview=2131820853;
        public static final int hexEdit=2131821066;
        public static final int hueSatView=2131821063;
        public static final int swatchView=2131821062;
        public static final int thumbnail=2131820852;
        public static final int valueView=2131821064;
    }

    public static final class Layout {

        public static final int color_preference_thumbnail=2130968649;
        public static final int color_preference_thumbnail_disabled=2130968650;
        public static final int picker=2130968750;
    }

    public static final class Styleable {

        /**
         * Holds the four Attr ids in ascending order. Each ColorPicker_ index points to its own
         * entry: selectNoneButtonText at 0, noneSelectedSummaryText at 1, showAlpha at 2 and
         * showHex at 3. Reordering the array would require changing these indexes to match.
         */
        public static final int[] ColorPicker=
        {
            2130772207, 2130772208, 2130772209, 2130772210
        };
        public static final int ColorPicker_colorpicker_noneSelectedSummaryText=1;
        public static final int ColorPicker_colorpicker_selectNoneButtonText=0;
        public static final int ColorPicker_colorpicker_showAlpha=2;
        public static final int ColorPicker_colorpicker_showHex=3;
        /**
         * A single entry, the radialMargin attribute id, located by SwatchView_radialMargin = 0.
         */
        public static final int[] SwatchView={
            2130772363
        };
        public static final int SwatchView_radialMargin=0;
    }
}
