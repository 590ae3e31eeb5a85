package com.drataza.lvgr;

import java.io.Serializable;
import java.util.List;

/**
 * Zoom data
 */
public class ZoomData implements Serializable {

    private static final long serialVersionUID = 2514244774625424702L;
    private int zoom = 0;
    private final int zoomMax;
    private final int zoomMin;
    private final List<Integer> zoomRatios;

    /**
     * Constructor
     * 
     * @param zoom Zoom value
     * @param zoomMin Min zoom value
     * @param zoomMax Max zoom value
     * @param zoomRatios Zoom ratios
     */
    ZoomData(int zoom, int zoomMin, int zoomMax, List<Integer> zoomRatios) {
        this.zoomMax = zoomMax;
        this.zoomMin = zoomMin;
        this.zoomRatios = zoomRatios;
        this.zoom = zoom;
    }

    /**
     * Get zoom value
     * 
     * @return Zoom value
     */
    public int getZoom() {
        return this.zoom;
    }

    /**
     * Get zoom max value
     * 
     * @return Zoom max value
     */
    public int getZoomMax() {
        return this.zoomMax;
    }

    /**
     * Get zoom min value
     * 
     * @return Zoom min value
     */
    public int getZoomMin() {
        return this.zoomMin;
    }

    /**
     * Get zoom ratio list
     * 
     * @return Zoom ratios
     */
    public List<Integer> getZoomRatios() {
        // Returns the list passed to the constructor, so changes made through it are visible here.
        return this.zoomRatios;
    }

}
