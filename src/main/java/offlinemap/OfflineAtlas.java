package offlinemap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import geo.convert.Sk42Converter;
import geo.convert.UtmCoordinate;
import trbw.note_2b16.R;

/**
 * The offline atlas of the target-fire screen (MapsService 4). An atlas is a folder of tile
 * archives in the formats osmdroid reads offline (zip, sqlite, mbtiles, gemf); one archive at a
 * time is shown, picked in the map spinner. The map shows the KNP, the target while the screen
 * asks for it, and a tap shows that point's coordinates in the info view.
 */
public class OfflineAtlas {
    /** zoom used when the atlas centres on the fire position */
    static final double ZOOM = 13.0;
    /** the deviations correction page: there the shown target gets the deviation grid */
    static final int DEVIATIONS_PAGE = 3;
    /** cells of the deviation grid on each side of the target */
    static final int GRID_CELLS = 5;

    /** shows the name of the archive on the map */
    public View currentDataView;
    /** the correction page (1 to 4) the screen shows */
    public int currentPage;
    /** step in metres of the deviation grid drawn round the target on the deviations page */
    public int scale;

    private final Context context;
    private MapView mapView;
    private TextView infoView;
    private int coordSystem;
    private final ArrayList<File> archives = new ArrayList<>();
    private int selected;
    private Spinner mapSpinner;
    private OfflineTileProvider provider;
    private ITileSource tileSource;
    private Marker knpMarker, targetMarker;
    private final ArrayList<Polyline> grid = new ArrayList<>();

    /** @param mode the map service the screen runs (4) */
    public OfflineAtlas(Context context, int mode) {
        this.context = context;
    }

    /** The map to drive; it never goes online. */
    public void setMapView(MapView mapView) {
        this.mapView = mapView;
        mapView.setUseDataConnection(false);
        mapView.setMultiTouchControls(true);
    }

    /** @param coordSystem SysKrd: 2 shows UTM, 1 SK-42, 0 WGS-84 on the Gauss-Kruger grid */
    public void setInfoView(TextView infoView, int coordSystem) {
        this.infoView = infoView;
        this.coordSystem = coordSystem;
    }

    /** Puts the KNP of that name, as the settings file keeps it, on the map instead of the last one. */
    public void showKnp(String name) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        if (knpMarker != null) mapView.getOverlays().remove(knpMarker);
        knpMarker = null;
        int count = prefs.getInt("Keep_KNP", 0);
        for (int i = 0; i < count; i++) {
            if (name.equals(prefs.getString(String.format("KNP_NAME%d", i), ""))) {
                knpMarker = marker(name, prefs.getFloat(String.format("Lat_KNP%d", i), 0),
                        prefs.getFloat(String.format("Lng_KNP%d", i), 0));
                mapView.getOverlays().add(knpMarker);
                break;
            }
        }
        mapView.invalidate();
    }

    /** The folder of the atlases; osmdroid keeps its own files there too. */
    public void setMapsFolder(String folder) {
        Configuration.getInstance().setOsmdroidBasePath(new File(folder));
    }

    /** Reads the tile archives of an atlas folder; false when it holds none. */
    public boolean openAtlas(String path) {
        archives.clear();
        selected = 0;
        File[] files = new File(path).listFiles();
        if (files == null) return false;
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            if (f.isFile() && dot > 0
                    && ArchiveFileFactory.isFileExtensionRegistered(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                archives.add(f);
            }
        }
        return !archives.isEmpty();
    }

    /** Lists the atlas's archives in the map spinner, once there is one. */
    public void loadMapList() {
        if (mapSpinner == null) return;
        ArrayList<String> names = new ArrayList<>();
        for (File f : archives) names.add(f.getName());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapSpinner.setAdapter(adapter);
        if (!names.isEmpty()) mapSpinner.setSelection(selected);
    }

    /** Opens the selected archive and finds the tile source named in it. */
    public void loadTiles() {
        if (archives.isEmpty()) return;
        provider = new OfflineTileProvider(new SimpleRegisterReceiver(context), new File[]{archives.get(selected)});
        tileSource = TileSourceFactory.DEFAULT_TILE_SOURCE;
        IArchiveFile[] opened = provider.getArchives();
        if (opened.length > 0 && !opened[0].getTileSources().isEmpty()) {
            tileSource = FileBasedTileSource.getSource(opened[0].getTileSources().iterator().next());
        }
    }

    /** The tap read-out, then the KNP and target markers already made. */
    public void loadOverlays() {
        List<Overlay> overlays = mapView.getOverlays();
        overlays.clear();
        grid.clear();
        overlays.add(new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                showCoordinates(p);
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        }));
        if (knpMarker != null) overlays.add(knpMarker);
        if (targetMarker != null) overlays.add(targetMarker);
    }

    /** Shows the archive loadTiles opened and names it in the current-data view. */
    public void showAtlas() {
        if (provider == null) return;
        mapView.setTileProvider(provider);
        mapView.setTileSource(tileSource);
        if (currentDataView instanceof TextView) {
            ((TextView) currentDataView).setText(archives.get(selected).getName());
        }
    }

    /** Centres on the current fire position of the settings file, if it has one. */
    public void centerMap() {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        float lat = prefs.getFloat("Lat_FP", 0), lng = prefs.getFloat("Lng_FP", 0);
        if (lat == 0 && lng == 0) return;
        mapView.getController().setZoom(ZOOM);
        mapView.getController().setCenter(new GeoPoint(lat, lng));
    }

    /** Draws the deviation grid again for the page and scale now set, and redraws the map. */
    public void refreshMap() {
        mapView.getOverlays().removeAll(grid);
        grid.clear();
        if (targetMarker != null && currentPage == DEVIATIONS_PAGE && scale > 0) {
            GeoPoint t = targetMarker.getPosition();
            double half = GRID_CELLS * scale;
            for (int i = -GRID_CELLS; i <= GRID_CELLS; i++) {
                GeoPoint east = t.destinationPoint(i * scale, 90), north = t.destinationPoint(i * scale, 0);
                grid.add(line(east.destinationPoint(half, 0), east.destinationPoint(half, 180)));
                grid.add(line(north.destinationPoint(half, 270), north.destinationPoint(half, 90)));
            }
            mapView.getOverlays().addAll(grid);
        }
        mapView.invalidate();
    }

    /** The spinner of the atlas's archives; picking one shows it. */
    public void setMapSpinner(Spinner spinner) {
        mapSpinner = spinner;
        loadMapList();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == selected) return;
                selected = position;
                loadTiles();
                showAtlas();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Puts the target's marker on at lat/lng and centres on it; page is the correction page. */
    public void showTarget(float lat, float lng, int page) {
        if (targetMarker != null) mapView.getOverlays().remove(targetMarker);
        currentPage = page;
        targetMarker = marker("", lat, lng);
        mapView.getOverlays().add(targetMarker);
        mapView.getController().setCenter(targetMarker.getPosition());
        refreshMap();
    }

    /** Takes the target's marker, and its grid, off the map. */
    public void hideTarget() {
        if (targetMarker != null) mapView.getOverlays().remove(targetMarker);
        targetMarker = null;
        refreshMap();
    }

    private Marker marker(String title, float lat, float lng) {
        Marker m = new Marker(mapView);
        m.setPosition(new GeoPoint(lat, lng));
        m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        m.setTitle(title);
        return m;
    }

    private Polyline line(GeoPoint from, GeoPoint to) {
        Polyline line = new Polyline(mapView);
        line.addPoint(from);
        line.addPoint(to);
        line.setColor(Color.DKGRAY);
        line.setWidth(1);
        return line;
    }

    /** X, zone and Y of a tapped point in the coordinate system of the info view. */
    private void showCoordinates(GeoPoint p) {
        if (infoView == null) return;
        long x, y;
        String zone;
        if (coordSystem == 2) {
            UtmCoordinate utm = new UtmCoordinate(p.getLatitude(), p.getLongitude());
            if (!utm.fromLatLon()) return;
            x = Math.round(utm.northing);
            y = Math.round(utm.easting);
            zone = utm.zone + utm.hemisphere;
        } else {
            Sk42Converter gk = new Sk42Converter(p.getLatitude(), p.getLongitude(), coordSystem == 0, 6, 0);
            if (gk.recalculate() == 0) return;
            x = gk.northing;
            y = gk.easting;
            zone = String.valueOf(gk.zone);
        }
        infoView.setText(String.format("X %d  %s %s  Y %d", x, context.getString(R.string.lab_NZ), zone, y));
    }
}
