package googlemap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import trbw.note_2b16.R;

/**
 * The Google map of the target-fire screen: the fire position with its main direction (ON) and
 * range arcs, the front line and the KNP. It is the callback of SupportMapFragment.getMapAsync, so
 * the screen hands everything over first and the drawing happens once the map is ready. A point
 * at 0, 0 is "not set".
 */
public class GoogleMapHelper implements OnMapReadyCallback {
    /** zoom used when the camera moves to the fire position */
    static final float ZOOM = 12f;

    private final Context context;
    private final int mapType;
    private GoogleMap map;
    private int azimuthDivisions = 60;
    private String fpName = "", knpName;
    private int mainDirection = -1, sectorWidth, range1, range2;
    private float fpLat, fpLng, knpLat, knpLng;
    private ArrayList<Float> lineLats, lineLngs;
    private Marker knpMarker;

    /** @param mapType a GoogleMap.MAP_TYPE_* value (4 = hybrid) */
    public GoogleMapHelper(Context context, int mapType) {
        this.context = context;
        this.mapType = mapType;
    }

    /** Reads the angle unit from the settings file: PrefBDU 1 is 60-00, any other value 64-00. */
    public void initialize() {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        azimuthDivisions = prefs.getInt(context.getString(R.string.PrefBDU), 1) == 1 ? 60 : 64;
    }

    /** @param mainDirection the ON in big divisions; below 0 none, and the range arcs become circles */
    public void setMainDirection(int mainDirection) {
        this.mainDirection = mainDirection;
    }

    /** @param sectorWidth width of the sector around the ON in big divisions (30 = half a turn) */
    public void setSectorWidth(int sectorWidth) {
        this.sectorWidth = sectorWidth;
    }

    /** Ranges in metres, drawn in red and magenta as the screen's two labels. */
    public void setRanges(int range1, int range2) {
        this.range1 = range1;
        this.range2 = range2;
    }

    public void setFrontLine(ArrayList<Float> lats, ArrayList<Float> lngs) {
        lineLats = lats;
        lineLngs = lngs;
    }

    /** The fire position's name, ON, sector width, ranges and position at once. */
    public void setMapParams(String fpName, int mainDirection, int sectorWidth, int range1, int range2, float lat, float lng) {
        this.fpName = fpName;
        setMainDirection(mainDirection);
        setSectorWidth(sectorWidth);
        setRanges(range1, range2);
        fpLat = lat;
        fpLng = lng;
    }

    /** Draws the map again from the data held now and moves to the fire position. */
    public void refreshMap() {
        clearMarkers();
        drawMarkers();
        moveCamera();
    }

    public void clearKnp() {
        knpName = null;
        if (knpMarker != null) knpMarker.remove();
        knpMarker = null;
    }

    public void showKnp(String name, float lat, float lng) {
        knpName = name;
        knpLat = lat;
        knpLng = lng;
        drawKnp();
    }

    /** Takes everything off the map; the data stays for drawMarkers. */
    public void clearMarkers() {
        if (map == null) return;
        map.clear();
        knpMarker = null;
    }

    public void drawMarkers() {
        if (map == null) return;
        if (lineLats != null && lineLats.size() > 1) {
            PolylineOptions line = new PolylineOptions().color(Color.BLUE);
            for (int i = 0; i < lineLats.size(); i++) line.add(new LatLng(lineLats.get(i), lineLngs.get(i)));
            map.addPolyline(line);
        }
        if (fpLat != 0 || fpLng != 0) {
            LatLng fp = new LatLng(fpLat, fpLng);
            double on = mainDirection < 0 ? 0 : mainDirection * 360.0 / azimuthDivisions;
            double half = mainDirection < 0 ? 180 : sectorWidth * 180.0 / azimuthDivisions;
            map.addPolyline(arc(fp, range1, on - half, on + half).color(Color.RED));
            map.addPolyline(arc(fp, range2, on - half, on + half).color(Color.MAGENTA));
            if (mainDirection >= 0) map.addPolyline(new PolylineOptions().add(fp, offset(fp, range1, on)));
            map.addMarker(new MarkerOptions().position(fp).title(fpName));
        }
        drawKnp();
    }

    public void moveCamera() {
        if (map == null || (fpLat == 0 && fpLng == 0)) return;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(fpLat, fpLng), ZOOM));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(mapType);
        refreshMap();
    }

    private void drawKnp() {
        if (map == null || knpName == null || (knpLat == 0 && knpLng == 0)) return;
        knpMarker = map.addMarker(new MarkerOptions().position(new LatLng(knpLat, knpLng)).title(knpName));
    }

    private static PolylineOptions arc(LatLng centre, double radius, double from, double to) {
        PolylineOptions line = new PolylineOptions();
        for (double a = from; a < to; a += 2) line.add(offset(centre, radius, a));
        return line.add(offset(centre, radius, to));
    }

    /** The point at a distance (m) and bearing (degrees) from another, on a sphere. */
    private static LatLng offset(LatLng from, double distance, double bearing) {
        double d = distance / 6371009.0, b = Math.toRadians(bearing);
        double lat = Math.toRadians(from.latitude), lng = Math.toRadians(from.longitude);
        double lat2 = Math.asin(Math.sin(lat) * Math.cos(d) + Math.cos(lat) * Math.sin(d) * Math.cos(b));
        double lng2 = lng + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat),
                Math.cos(d) - Math.sin(lat) * Math.sin(lat2));
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }
}
