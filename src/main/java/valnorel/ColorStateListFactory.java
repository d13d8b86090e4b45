/*
 * Static helpers that build ColorStateLists from color resource ids. Each id is resolved through
 * the shared ThemeColorResolver instance, and the result is stored in the caller's SparseArray
 * under listResId, replacing any earlier entry for that key.
 */
package valnorel;

import android.content.res.ColorStateList;
import android.util.SparseArray;

public class ColorStateListFactory {

  private ColorStateListFactory() {

  }

  public static void putPressedColorList(SparseArray<ColorStateList> colorStateListSparseArray, int resIdPressed, int resId, int listResId) {
    ColorResolver colorResolver = ThemeColorResolver.getInstance();

    // Colors are listed in the same order as the state specs below: pressed first, then not
    // pressed.
    int[] colors = new int[] { colorResolver.getColor(resIdPressed), colorResolver.getColor(resId) };

    colorStateListSparseArray.put(
        listResId,
        new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { -android.R.attr.state_pressed } }, colors));
  }

  public static void putEnabledColorList(SparseArray<ColorStateList> colorStateListSparseArray, int resId, int resIdDisabled, int listResId) {
    ColorResolver colorResolver = ThemeColorResolver.getInstance();

    int[] colors = new int[] { colorResolver.getColor(resIdDisabled), colorResolver.getColor(resId) };

    colorStateListSparseArray.put(
        listResId,
        new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] { android.R.attr.state_enabled } }, colors));
  }

  public static void putThreeStateColorList(SparseArray<ColorStateList> colorStateListSparseArray, int resIdDisabled, int resIdPressed,
      int resIdNormal, int listResId) {
    ColorResolver colorResolver = ThemeColorResolver.getInstance();

    // A ColorStateList takes the first spec that matches. Disabled wins, then enabled and pressed,
    // and the empty spec catches everything else, for example an enabled view that is not pressed.
    int[] colors = new int[] { colorResolver.getColor(resIdDisabled), colorResolver.getColor(resIdPressed), colorResolver.getColor(resIdNormal) };

    colorStateListSparseArray.put(
        listResId,
        new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled },
            new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, new int[] {} }, colors));
  }

  public static void putPressedSelectedColorList(SparseArray<ColorStateList> colorStateListSparseArray, int resIdPressed, int resIdSelected,
      int resId, int listResId) {
    ColorResolver colorResolver = ThemeColorResolver.getInstance();

    // Pressed is checked before selected, so a view that is both pressed and selected gets the
    // pressed color.
    int[] colors = new int[] { colorResolver.getColor(resIdPressed), colorResolver.getColor(resIdSelected), colorResolver.getColor(resId) };

    colorStateListSparseArray.put(
        listResId,
        new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected },
            new int[] {} }, colors));
  }

}
