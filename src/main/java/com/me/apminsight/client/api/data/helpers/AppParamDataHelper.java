package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONObject;

/**
 * App parameters shown together in an app parameter view.
 */
public class AppParamDataHelper {

    /** Column, row, width and height of a chart in the grid of its view, in grid cells. */
    private static final String[] GRID_KEYS = {"col", "row", "size_x", "size_y"};

    /**
     * @param paramDetails what the view keeps of one of its app parameters
     * @return the place of the parameter's chart in the view's grid: col, row, size_x and size_y as the view
     * gives them, 1 (the first cell, one cell wide and high) where it gives none
     */
    public static JSONObject getGridDetails(JSONObject paramDetails) {
        JSONObject grid = new JSONObject();
        for (String key : GRID_KEYS) {
            Object value = paramDetails == null ? null : paramDetails.get(key);
            grid.put(key, value == null ? 1 : StringUtils.getAsInteger(value));
        }
        return grid;
    }
}
