package offlinemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trbw.note_2b16.R;

/** The atlas page as the target-fire screen drives it (MapsService 4). */
@RunWith(RobolectricTestRunner.class)
public class OfflineAtlasTest {
    private Activity activity;
    private OfflineAtlas atlas;
    private MapView map;
    private File maps;

    @Before
    public void openPage() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.content_offline_atlas);
        map = activity.findViewById(R.id.OffAtlasMapView);
        atlas = new OfflineAtlas(activity, 4);
        atlas.setMapView(map);
        atlas.currentDataView = activity.findViewById(R.id.OffAtlas_CurrData);
        maps = new File(activity.getFilesDir(), "OffLineMaps");
        atlas.setMapsFolder(maps.getPath());
    }

    /** an atlas folder Atlas1 in maps holding one zip of one plain tile, Topo/13/4951/2561.png */
    public static File atlasWithOneTile(File maps) throws Exception {
        File folder = new File(maps, "Atlas1");
        folder.mkdirs();
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(0xFFE0E0C0);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "area.zip")))) {
            zip.putNextEntry(new ZipEntry("Topo/13/4951/2561.png"));
            tile.compress(Bitmap.CompressFormat.PNG, 100, zip);
            zip.closeEntry();
        }
        return folder;
    }

    @Test
    public void opensAnAtlasShowsItsArchiveAndListsIt() throws Exception {
        assertTrue(atlas.openAtlas(atlasWithOneTile(maps).getPath()));
        atlas.loadMapList();
        atlas.loadTiles();
        atlas.loadOverlays();
        atlas.showAtlas();
        atlas.centerMap();
        atlas.refreshMap();
        Spinner spinner = activity.findViewById(R.id.OffAtlas_SelectMaps);
        atlas.setMapSpinner(spinner);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, spinner.getCount());
        assertEquals("area.zip", spinner.getSelectedItem());
        assertEquals("area.zip", ((TextView) atlas.currentDataView).getText().toString());
        OfflineTileProvider tiles = (OfflineTileProvider) map.getTileProvider();
        assertEquals("Topo", tiles.getTileSource().name());
        assertNotNull(tiles.getArchives()[0].getInputStream(tiles.getTileSource(),
                MapTileIndex.getTileIndex(13, 4951, 2561)));
    }

    @Test
    public void aFolderWithoutTileArchiveDoesNotOpen() throws Exception {
        File folder = new File(maps, "Notes");
        folder.mkdirs();
        new FileOutputStream(new File(folder, "readme.txt")).close();
        assertFalse(atlas.openAtlas(folder.getPath()));
        assertFalse(atlas.openAtlas(new File(maps, "Missing").getPath()));
    }

    @Test
    public void theTargetMarkerGoesOnAndOff() {
        atlas.showTarget(55.75f, 37.62f, 1);
        Marker target = null;
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) target = (Marker) o;
        assertNotNull(target);
        assertEquals(55.75, target.getPosition().getLatitude(), 1e-5);
        assertEquals(37.62, target.getPosition().getLongitude(), 1e-5);

        atlas.hideTarget();
        assertFalse(map.getOverlays().contains(target));
    }
}
