/*
 * Serializable holder for one surface count, described by a paper size and by two-sided and color
 * flags. Until set, the fields keep Java defaults: a null size, false flags and zero surfaces.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.io.Serializable;

public class SurfaceCountData implements Serializable {
    private String paper_size;
    private boolean two_sided;
    private boolean color;
    /**
     * Stored as given with no range check, so zero or negative counts pass through.
     */
    private int num_surfaces;

    public String getPaper_size() {
        return paper_size;
    }

    public void setPaper_size(String paper_size) {
        this.paper_size = paper_size;
    }

    public boolean isTwo_sided() {
        return two_sided;
    }

    public void setTwo_sided(boolean two_sided) {
        this.two_sided = two_sided;
    }

    public boolean isColor() {
        return color;
    }

    public void setColor(boolean color) {
        this.color = color;
    }

    public int getNum_surfaces() {
        return num_surfaces;
    }

    public void setNum_surfaces(int num_surfaces) {
        this.num_surfaces = num_surfaces;
    }

}
