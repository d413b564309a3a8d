package com.jalvibex.library.view;

import java.util.Collections;
import java.util.List;

/**
 * The mask of one frame; its views hold the screen rects to blank when the type is Rects.
 */
public class MaskResult {

    private final MaskType type;
    private final List<SensitiveView> views;

    public MaskResult(MaskType type, List<SensitiveView> views) {
        this.type = type;
        this.views = views == null ? Collections.<SensitiveView>emptyList() : views;
    }

    public MaskType getType() {
        return type;
    }

    /**
     * Never null.
     */
    public List<SensitiveView> getViews() {
        return views;
    }
}
