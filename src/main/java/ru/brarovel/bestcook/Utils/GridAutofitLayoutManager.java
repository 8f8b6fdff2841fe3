package ru.brarovel.bestcook.Utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class GridAutofitLayoutManager {
    // Ширина экрана в dp, на которую приходится базовое число колонок
    private static final int COLUMN_WIDTH_DP = 400;

    /**
     * Базовое число колонок, умноженное на число раз, которое COLUMN_WIDTH_DP умещается в ширину экрана.
     */
    public static int getDisplayColumns(Context context, int base) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int times = (int) (metrics.widthPixels / metrics.density / COLUMN_WIDTH_DP);
        return base * Math.max(1, times);
    }
}
