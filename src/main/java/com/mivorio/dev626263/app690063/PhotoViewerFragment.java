/*
 * Builds one viewer page from its arguments Bundle: title and caption text, the caption panel's
 * shown or hidden state, and the photo at the asset path, taken from an ImageCache. newInstance
 * puts all page data in the arguments, so a page the system recreates rebuilds the same way. Only
 * the cache is a plain field, and it is looked up again when missing. setCaptionsVisible writes
 * the arguments as well as the panel, so both paths agree.
 */
package com.mivorio.dev626263.app690063;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo, and its title and caption in a sliding panel. A long
 * press on the photo opens the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ASSET_PATH = "assetPath";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTIONS_VISIBLE = "captionsVisible";

    private ImageCache imageCache;
    private SlidingPanel captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, ImageCache imageCache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ASSET_PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_page, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(CAPTION));
        captionPanel = (SlidingPanel) view.findViewById(R.id.caption_panel);
        // false: the page appears already in its state, without an animation.
        captionPanel.slide(args.getBoolean(CAPTIONS_VISIBLE), false);

        // A page the pager restores after a rotation is made without newInstance, so without the cache.
        if (imageCache == null) {
            imageCache = ImageCache.getInstance(getActivity());
        }
        String assetPath = args.getString(ASSET_PATH);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        registerForContextMenu(photo);
        // The view is tagged with the path it was asked to show, the same path given to the
        // ImageLoadTask.
        photo.setTag(assetPath);
        BitmapDrawable drawable = imageCache.getOrLoad(assetPath, new ImageLoadTask(photo, assetPath));
        // Only a drawable that getOrLoad returns now is set here; a null leaves the view as it was
        // inflated.
        if (drawable != null) {
            photo.setImageDrawable(drawable);
        }
        return view;
    }

    /** Shows or hides the caption panel; a page made later starts the same way. */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // This is stored first, so that onCreateView of a page rebuilt later reads the new value.
        getArguments().putBoolean(CAPTIONS_VISIBLE, visible);
        // The panel is null until onCreateView has run; before that, only the argument changes.
        if (captionPanel != null) {
            captionPanel.slide(visible, animate);
        }
    }
}
