/*
 * Builds, inside a given layout, a vertical block holding a SeekBar and an evenly spaced row of
 * labels, one label per frequency, all tinted in one colour. The constructor only stores its
 * arguments; addSeekBar creates the views.
 */
package com.galvirix.ilm.newpark;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvirix.ilm.newpark.models.LocationCaptureFrequencyModel;

import java.util.List;

/**
 * A SeekBar with one step per frequency and the frequencies written underneath. The progress is
 * the index of the chosen entry in the list.
 */
public class CustomSeekBar {

    private Context mContext;
    private List<LocationCaptureFrequencyModel> mFrequencies;
    private int mColor;
    /**
     * Package-visible so callers can read the chosen index from it; it stays null until addSeekBar
     * runs.
     */
    SeekBar mSeekBar;

    public CustomSeekBar(Context context, List<LocationCaptureFrequencyModel> frequencies, int color) {
        this.mContext = context;
        this.mFrequencies = frequencies;
        this.mColor = color;
    }

    public void addSeekBar(LinearLayout parent) {
        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);

        mSeekBar = new SeekBar(mContext);
        // Max is size minus one, so progress runs over the list indices: four frequencies give
        // steps 0 to 3.
        mSeekBar.setMax(mFrequencies.size() - 1);
        mSeekBar.getProgressDrawable().setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
        container.addView(mSeekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout labels = new LinearLayout(mContext);
        labels.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < mFrequencies.size(); i++) {
            TextView label = new TextView(mContext);
            label.setText(mFrequencies.get(i).getFrequencyUnit());
            label.setTextColor(mColor);
            // The first and last labels sit under the ends of the bar.
            if (i == 0) {
                label.setGravity(Gravity.START);
            } else if (i == mFrequencies.size() - 1) {
                label.setGravity(Gravity.END);
            } else {
                label.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            // Zero width with weight 1 splits the row evenly, so each of four labels gets a
            // quarter of the width.
            labels.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        container.addView(labels, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        parent.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
