package firemap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gridlines.LatLonGridlineOverlay2;

import java.util.ArrayList;
import java.util.List;

import trbw.note_2b16.R;

/**
 * The target-fire screen's own map (MapsService 3): an osmdroid map in a fragment showing the fire
 * position with its main direction (ON) and range arcs, the KNP, the targets and the front line.
 * The screen hands everything over right after committing the fragment, before the view exists,
 * so the data is kept in fields and drawn once the MapView is made. A point at 0, 0 is "not set".
 */
public class FireMapView extends Fragment {
    /** zoom used when the map centres on a point */
    static final double ZOOM = 13.0;

    private MapView mapView;
    private Activity owner;
    private TextView infoLabel;
    private int azimuthDivisions = 60, coordSystem, mapGrid, mapPref, dX, dY;
    private boolean largeScreen, showTrgNum, showTrgSize, editMode;
    private final ArrayList<Target> targets = new ArrayList<>();
    private Target shown;
    private ArrayList<Float> lineLats, lineLngs;
    private String fpName = "", knpName;
    private int mainDirection = -1, sectorWidth, range1, range2;
    private float fpLat, fpLng, knpLat, knpLng;

    /** One target as the map shows it; lat/lng as given, before the SK-42 offset. */
    private static class Target {
        String name, number, coords, front, depth;
        int hemi;
        float lat, lng;
    }

    /**
     * @param azimuthDivisions 60 or 64: a full turn is azimuthDivisions * 100 mils
     * @param coordSystem      SysKrd; 1 (SK-42) applies the offset of setOffset to every point
     * @param infoLabel        gets the range and direction from the fire position of the shown target
     * @param editable         edit mode at the start (see setEditMode)
     * @param mapGrid          non-zero draws a latitude/longitude grid
     * @param mapPref          index of the osmdroid tile source
     */
    public void configure(int azimuthDivisions, int coordSystem, boolean largeScreen, TextView infoLabel,
                          boolean showTrgNum, boolean editable, boolean showTrgSize, int mapGrid, int mapPref) {
        this.azimuthDivisions = azimuthDivisions;
        this.coordSystem = coordSystem;
        this.largeScreen = largeScreen;
        this.infoLabel = infoLabel;
        this.showTrgNum = showTrgNum;
        this.editMode = editable;
        this.showTrgSize = showTrgSize;
        this.mapGrid = mapGrid;
        this.mapPref = mapPref;
    }

    /** SK-42 offset of the map in metres: dX to the north, dY to the east. */
    public void setOffset(int dX, int dY) {
        this.dX = dX;
        this.dY = dY;
    }

    /**
     * Parallel per-target lists: name, number, X, zone, Y, two lists the screen leaves null (not
     * read), front, depth, latitude, longitude, hemisphere (HemiS position) and unit picture (not
     * read: the map uses one pin for all). The lists are copied.
     */
    public void setTargets(ArrayList<String> names, ArrayList<String> numbers, ArrayList<String> xs,
                           ArrayList<String> zones, ArrayList<String> ys, ArrayList<String> spare1,
                           ArrayList<String> spare2, ArrayList<String> fronts, ArrayList<String> depths,
                           ArrayList<Float> lats, ArrayList<Float> lngs, ArrayList<Integer> hemis,
                           ArrayList<Integer> images) {
        targets.clear();
        for (int i = 0; i < names.size(); i++) {
            Target t = target(names.get(i), numbers.get(i), lats.get(i), lngs.get(i), fronts.get(i), depths.get(i));
            t.coords = xs.get(i) + " " + zones.get(i) + " " + ys.get(i);
            t.hemi = hemis.get(i);
            targets.add(t);
        }
    }

    public void setFrontLine(ArrayList<Float> lats, ArrayList<Float> lngs) {
        lineLats = lats;
        lineLngs = lngs;
    }

    /** The activity the map belongs to; its context sets up osmdroid and makes the map. */
    public void setOwner(Activity owner) {
        this.owner = owner;
    }

    /**
     * The fire position: name, ON and sector width in big divisions (ON below 0: none; width 30 =
     * half a turn), the two ranges in metres (arcs in red and magenta, as the screen's labels) and
     * the position; the shown target's label is measured again from it.
     */
    public void setMapParams(String fpName, int mainDirection, int sectorWidth, int range1, int range2, float lat, float lng) {
        this.fpName = fpName;
        this.mainDirection = mainDirection;
        this.sectorWidth = sectorWidth;
        this.range1 = range1;
        this.range2 = range2;
        fpLat = lat;
        fpLng = lng;
        if (shown != null) showInfo(shown.name, point(shown.lat, shown.lng));
    }

    public void clearKnp() {
        knpName = null;
        refreshMap();
    }

    public void showKnp(String name, float lat, float lng) {
        knpName = name;
        knpLat = lat;
        knpLng = lng;
        refreshMap();
    }

    /** Removes every target from the map. */
    public void clearMarkers() {
        targets.clear();
        shown = null;
        refreshMap();
    }

    /**
     * Shows one target (adding it unless a target already sits there), centres the map on it and
     * puts its range and direction from the fire position into the info label.
     */
    public void showTarget(String name, String number, float lat, float lng, int img, String front, String depth) {
        shown = null;
        for (Target t : targets) {
            if (t.lat == lat && t.lng == lng) shown = t;
        }
        if (shown == null) {
            shown = target(name, number, lat, lng, front, depth);
            targets.add(shown);
        }
        showInfo(name, point(lat, lng));
        refreshMap();
        centre();
    }

    /** In edit mode (the map page is shown) targets can be dragged; the label follows the drag. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        refreshMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = owner != null ? owner : requireContext();
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        mapView = new MapView(context);
        List<ITileSource> sources = TileSourceFactory.getTileSources();
        mapView.setTileSource(sources.get(mapPref >= 0 && mapPref < sources.size() ? mapPref : 0));
        mapView.setMultiTouchControls(true);
        refreshMap();
        centre();
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDetach();
        mapView = null;
    }

    /** Draws again the grid, front line, fire position, KNP and targets held now. */
    public void refreshMap() {
        if (mapView == null) return;
        List<Overlay> overlays = mapView.getOverlays();
        overlays.clear();
        float width = largeScreen ? 6 : 3;
        if (mapGrid != 0) overlays.add(new LatLonGridlineOverlay2());
        if (lineLats != null && lineLats.size() > 1) {
            Polyline line = new Polyline(mapView);
            for (int i = 0; i < lineLats.size(); i++) line.addPoint(point(lineLats.get(i), lineLngs.get(i)));
            line.setColor(Color.BLUE);
            line.setWidth(width);
            overlays.add(line);
        }
        if (isSet(fpLat, fpLng)) {
            GeoPoint fp = point(fpLat, fpLng);
            // without an ON the arcs close into circles
            double on = mainDirection < 0 ? 0 : mainDirection * 360.0 / azimuthDivisions;
            double half = mainDirection < 0 ? 180 : sectorWidth * 180.0 / azimuthDivisions;
            overlays.add(arc(fp, range1, on - half, on + half, Color.RED, width));
            overlays.add(arc(fp, range2, on - half, on + half, Color.MAGENTA, width));
            if (mainDirection >= 0) {
                Polyline direction = new Polyline(mapView);
                direction.addPoint(fp);
                direction.addPoint(fp.destinationPoint(range1, on));
                direction.setWidth(width);
                overlays.add(direction);
            }
            overlays.add(marker(fpName, fp));
        }
        if (knpName != null && isSet(knpLat, knpLng)) overlays.add(marker(knpName, point(knpLat, knpLng)));
        for (Target t : targets) {
            if (!isSet(t.lat, t.lng)) continue;
            GeoPoint at = point(t.lat, t.lng);
            if (showTrgSize) addSize(overlays, t, at, width);
            // the screen's target names begin with their number already
            boolean numbered = showTrgNum && !t.name.startsWith(t.number + " ");
            Marker m = marker((numbered ? t.number + " " + t.name : t.name).trim(), at);
            if (t.coords != null) {
                m.setSnippet(coordSystem == 2
                        ? t.coords + " " + mapView.getResources().getStringArray(R.array.HemiS)[t.hemi] : t.coords);
            }
            m.setDraggable(editMode);
            m.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker marker) {
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    showInfo(marker.getTitle(), marker.getPosition());
                }

                @Override
                public void onMarkerDragStart(Marker marker) {
                }
            });
            overlays.add(m);
        }
        mapView.invalidate();
    }

    private static Target target(String name, String number, float lat, float lng, String front, String depth) {
        Target t = new Target();
        t.name = name;
        t.number = number;
        t.lat = lat;
        t.lng = lng;
        t.front = front;
        t.depth = depth;
        return t;
    }

    private static boolean isSet(float lat, float lng) {
        return lat != 0 || lng != 0;
    }

    /** The map position of a point: with SK-42 (coordSystem 1) moved by the offset. */
    private GeoPoint point(float lat, float lng) {
        GeoPoint p = new GeoPoint(lat, lng);
        return coordSystem == 1 ? p.destinationPoint(dX, 0).destinationPoint(dY, 90) : p;
    }

    private Marker marker(String title, GeoPoint at) {
        Marker m = new Marker(mapView);
        m.setPosition(at);
        m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        m.setTitle(title);
        return m;
    }

    private Polyline arc(GeoPoint centre, double radius, double from, double to, int color, float width) {
        Polyline line = new Polyline(mapView);
        for (double a = from; a < to; a += 2) line.addPoint(centre.destinationPoint(radius, a));
        line.addPoint(centre.destinationPoint(radius, to));
        line.setColor(color);
        line.setWidth(width);
        return line;
    }

    /** The target's area: front across and depth along the line from the fire position. */
    private void addSize(List<Overlay> overlays, Target t, GeoPoint at, float width) {
        double front, depth;
        try {
            front = Double.parseDouble(t.front.trim());
            depth = Double.parseDouble(t.depth.trim());
        } catch (RuntimeException e) {
            return;
        }
        double along = isSet(fpLat, fpLng) ? point(fpLat, fpLng).bearingTo(at) : 0;
        Polygon area = new Polygon(mapView);
        for (int[] c : new int[][]{{1, 1}, {1, -1}, {-1, -1}, {-1, 1}}) {
            area.addPoint(at.destinationPoint(c[0] * depth / 2, along).destinationPoint(c[1] * front / 2, along + 90));
        }
        area.getOutlinePaint().setStrokeWidth(width);
        overlays.add(area);
    }

    /** Range in metres and direction in mils (big-small) from the fire position to a point. */
    private void showInfo(String name, GeoPoint at) {
        if (infoLabel == null || !isSet(fpLat, fpLng)) return;
        GeoPoint fp = point(fpLat, fpLng);
        int circle = azimuthDivisions * 100;
        int mils = (int) Math.round(fp.bearingTo(at) / 360 * circle) % circle;
        infoLabel.setText(String.format("%s  Д %d  %d-%02d", name,
                Math.round(fp.distanceToAsDouble(at)), mils / 100, mils % 100));
    }

    private void centre() {
        if (mapView == null) return;
        GeoPoint at = shown != null && isSet(shown.lat, shown.lng) ? point(shown.lat, shown.lng)
                : isSet(fpLat, fpLng) ? point(fpLat, fpLng) : null;
        if (at == null) return;
        mapView.getController().setZoom(ZOOM);
        mapView.getController().setCenter(at);
    }
}
