/*
 * Keeps process-wide static state shared between screens: the list of drawing paths, the list of
 * polygon scribbles, a map of selected string pairs and the latest known location, each read and
 * replaced through plain static accessors with no copying.
 */
package dk.brivelia.general.view;

import android.location.Location;
import android.util.Pair;

import dk.brivelia.app.desktop.entity.PolygonData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DrawingPathHolder {
    
    /**
     * The default lists are synchronized wrappers, but a list passed to a setter is stored as
     * given; iterating either still needs a synchronized block on the list.
     */
    public static List<DrawingPath> container = Collections.synchronizedList(new ArrayList<DrawingPath>());
    
    /**
     * Null until setSelectedPairs is called.
     */
    public static HashMap<String, Pair<String, Integer>> selectedPairs;
    
    public static Location currentBestLocation;
    
    public static List<DrawingPath> getContainer() {
        return container;
    }
    
    public static void setContainer(List<DrawingPath> container) {
        DrawingPathHolder.container = container;
    }
    
    public static List<PolygonData> scribbleContainer = Collections.synchronizedList(new ArrayList<PolygonData>());
    
    public static List<PolygonData> getScribbleContainer() {
        return scribbleContainer;
    }
    
    public static void setScribbleContainer(List<PolygonData> scribbleContainer) {
        DrawingPathHolder.scribbleContainer = scribbleContainer;
    }
    
    public static HashMap<String, Pair<String, Integer>> getSelectedPairs() {
        return selectedPairs;
    }
    
    public static void setSelectedPairs(HashMap<String, Pair<String, Integer>> selectedPairs) {
        DrawingPathHolder.selectedPairs = selectedPairs;
    }
    
    public static Location getCurrentBestLocation() {
        return currentBestLocation;
    }
    
    public static void setCurrentBestLocation(Location currentBestLocation) {
        DrawingPathHolder.currentBestLocation = currentBestLocation;
    }
    
}
