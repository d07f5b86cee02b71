/*
 * Fills a grid with images decoded from Base64 text held in ImageSaved records, one cell per
 * record in list order.
 */
package com.galvirix.ilm.newpark.fleet_driver.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.ImageSaved;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private List<ImageSaved> savedList;

    public ImageAdapter(Context c, List<ImageSaved> savedImages) {
        mContext = c;
        savedList = savedImages;
    }

    public int getCount() {
        return savedList.size();
    }

    public Object getItem(int position) {
        return savedList.get(position);
    }

    /**
     * The list position doubles as the row id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh cell is inflated on every call, ignoring convertView, and the context must be an
        // Activity for the cast.
        View grid = ((Activity)mContext).getLayoutInflater().inflate(R.layout.row_grid, null);
        ImageView imageView = grid.findViewById(R.id.item_image);

        String path= savedList.get(position).getImageString();
        TLog.e("checkPath","--->"+path);

        // Base64.decode throws IllegalArgumentException on malformed text; if the bytes are not a
        // decodable image, decodeByteArray returns null and the cell stays empty.
        byte[] decodedString = Base64.decode(path, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        imageView.setImageBitmap(decodedByte);
        return grid;
    }

}
