/*
 * Callback that receives the map-pixel position of a tap on the map view.
 */
package brabenia.lbsofflineclient.map;

import android.graphics.PointF;

public interface OnMapClickListener {
    /**
     * Position is the tap point run through the inverted matrix and then divided by the decode
     * scale.
     */
    void onMapClick(PointF position);
}
