package com.mivorio.dev626263.app690063;

/**
 * Told when a photo of the index is tapped.
 */
public interface PhotoClickListener {
    /** Opens the photo at that adapter position (-1 when the cell has no position any more). */
    void openPhotoContent(int position);
}
