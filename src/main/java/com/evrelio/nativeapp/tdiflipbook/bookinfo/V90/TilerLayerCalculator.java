/*
 * Measures the pixel widths of page-one tiles from a tile map in which the array is named "level"
 * and the tile size is fixed at 512. Every tile it needs is taken from the local tiles folder or
 * downloaded there synchronously, and its width is read by decoding only the bounds. The first
 * level's row-0 widths are summed into a base width. Each level's row-0 widths are summed and
 * stored in that level as "layerwidth". It then calls enableGSIVwithValues with the annotated
 * array and returns true. A failed download or a JSON error returns false first. Because the
 * downloads block, callers must keep this off the main thread.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.V90;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TilerLayerCalculator {
    private static final String TAG = "TilerLayerCalculator";

    public static boolean calculateLayerSizes(JSONObject tilemapjson, BookInfo bookInfo) {

        try{
            // Fixed here because this tile-map format has no tile size field.
            Integer tile_size = 512;
            // This format names the array "level" rather than "levels". A missing key throws and
            // the method returns false.
            JSONArray levels = tilemapjson.getJSONArray("level");
            // Only row 0 of each level is measured.
            int custom_rows = 1;
            // Level 0 is the base. An empty array throws and ends in the JSON catch.
            int default_columns = levels.getJSONObject(0).getInt("columns");
            int default_zoom = Integer.parseInt(levels.getJSONObject(0).getString("zoom"));

            // calculate tiles width sum
            String remoteUrl = bookInfo.getFlipbookFilesUrl() + "pages/tiles/";
            // Downloads are saved into the same folder that is checked, so existing tiles are
            // never fetched again.
            String localPathTileFolder = bookInfo.getLocalFilesDirectory() + "files/pages/tiles/";

            int total_width_px = 0;
            for(int i=0; i < default_columns; i++){
                // For example, zoom 2 and column 1 give "p1_2_1_0.jpg". Only page 1 is used.
                String fileName = "p1_" + default_zoom + "_"+ i + "_0.jpg";

                boolean exists = new File(localPathTileFolder + fileName).exists();

                ANResponse download = null;
                if (!exists) {

                    // Synchronous download that returns once the file is saved or the request has
                    // failed.
                    download = AndroidNetworking.download(remoteUrl + "{pageName}", localPathTileFolder, fileName)
                            .addPathParameter("pageName", fileName)
                            .build().executeForDownload();
                }

                if(exists || download.isSuccess()){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Reads only the image size, without allocating the bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(localPathTileFolder + fileName, options);

                    // For example, widths 512 and 256 give a base of 768 pixels.
                    total_width_px += options.outWidth;
                    Log.i(TAG, "Tile base width calculating: " + total_width_px + "px");
                }else {
                    Log.e(TAG, "Tile did not download. " + download.toString());
                    return false;
                }
            }

            // measure the layer width of each level
            for (int i = 0; i < levels.length(); i++){

                JSONObject level = levels.getJSONObject(i);
                int level_columns = level.getInt("columns");
                int level_rows = custom_rows;
                int level_zoom = Integer.parseInt( level.getString("zoom"));
                int level_layerwidth = 0;

                for (int x = 0; x < level_columns; x++) {
                    for (int y = 0; y < level_rows; y++) {
                        // The tile for column x and row y at this level's zoom, where y is always
                        // 0.
                        String fileName = "p1_" + level_zoom + "_" +x+ "_" + y + ".jpg";

                        boolean exists = new File(localPathTileFolder + fileName).exists();

                        ANResponse download = null;
                        if (!exists) {
                            download = AndroidNetworking.download(remoteUrl + "{pageName}", localPathTileFolder, fileName)
                                .addPathParameter("pageName", fileName)
                                .build().executeForDownload();
                        }

                        if(exists || download.isSuccess()){
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(localPathTileFolder + fileName, options);

                                level_layerwidth += options.outWidth;
                            }catch (Exception e){
                                return false;
                            }

                        }else {
                            Log.e(TAG, "Tile did not download. " + download.toString());
                            return false;
                        }
                    }
                }
                // Writes into the shared levels array, which is what is passed to BookInfo below.
                level.put("layerwidth", level_layerwidth);
            }
            // Reached only if every tile of every level was found or downloaded.
            bookInfo.enableGSIVwithValues(levels, 1f, levels.length(), total_width_px, tile_size);
        }catch (JSONException e){
            Log.e(TAG, "failed to measure tiles",e);
            return false;
        }


        return true;
    }
}
