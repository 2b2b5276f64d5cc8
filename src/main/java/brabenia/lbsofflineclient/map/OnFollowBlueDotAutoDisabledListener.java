package brabenia.lbsofflineclient.map;

/**
 * A callback which will inform us when the "Follow Me" mode is automatically disabled because the
 * user has interacted with the map.
 */
public interface OnFollowBlueDotAutoDisabledListener {
    /**
     * Called from MapView.onGesture on every gesture, even if following had already been turned
     * off.
     */
    void onAutoDisabled();
}
