/*
 * Serializable holder for a list of per-surface counts that starts empty; serializing succeeds
 * only if every element's class is itself Serializable.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.io.Serializable;
import java.util.ArrayList;

public class PrintingInformationData implements Serializable {

    private ArrayList<SurfaceCountData> surfaces = new ArrayList<SurfaceCountData>();

    public ArrayList<SurfaceCountData> getSurfaces() {
        return surfaces;
    }

    public void setSurfaces(ArrayList<SurfaceCountData> surfaces) {
        this.surfaces = surfaces;
    }
}
