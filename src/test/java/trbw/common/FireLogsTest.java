/*
 * Writes two fire records through LogsLoader, opens the log list activity and checks ordering,
 * date display, search filtering and saving. Saving writes the currently filtered entries to a
 * .txt file in MainActivity.saveDir, and a folder that does not exist must produce no toast.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import caltaro.anote.MainActivity;
import caltaro.anote.StartFromMain;
import trbw.note_2b16.R;

@RunWith(RobolectricTestRunner.class)
public class FireLogsTest {

    @Test
    public void listsFilterAndSavesWrittenFires() throws Exception {
        // Five strings per record; the second is the title shown in the list, and the third and
        // fourth are saved joined by a comma.
        LogsLoader loader = new LogsLoader(org.robolectric.RuntimeEnvironment.getApplication());
        loader.writeLog("Д 4200 Пр 210", "Цель 12  ОП-1", "Осколочно-фугасный", "Ударный", "");
        loader.writeLog("Д 5100 Пр 265", "Цель 14  ОП-2", "Дымовой", "Ударный с замедлением", "ΔД +50");
        Activity_FireLoggs logs = StartFromMain.open(Activity_FireLoggs.class);
        assertEquals(2, logs.logsView.getAdapter().getItemCount());
        // the newest first
        assertEquals("Цель 14  ОП-2", logs.adapter.titles.get(0));
        // Both records were written just now, so the list shows the current day as yyyy.MM.dd.
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        assertEquals(today, logs.adapter.dates.get(0));

        // The query matches the third field of the second record, not its title, so search covers
        // more than titles.
        logs.searchView.setQuery("Дымовой", false);
        assertEquals(1, logs.adapter.getItemCount());
        assertEquals("Цель 14  ОП-2", logs.adapter.titles.get(0));
        logs.searchView.setQuery("", false);
        assertEquals(2, logs.adapter.getItemCount());

        // Submitting leaves only the ОП-1 record, and the save writes just that one.
        logs.searchView.setQuery("ОП-1", true);
        logs.findViewById(R.id.oz_LoggsSave).performClick();
        // settle lets the save finish before the folder is read.
        StartFromMain.settle();
        File[] saved = new File(MainActivity.saveDir).listFiles((d, n) -> n.endsWith(".txt"));
        assertEquals(1, saved.length);
        String text = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("# " + logs.getString(R.string.app_name)));
        assertTrue(text.contains("Цель 12  ОП-1"));
        assertTrue(text.contains("Осколочно-фугасный, Ударный"));
        assertTrue(text.contains("Д 4200 Пр 210"));
        assertTrue(!text.contains("ОП-2"));

        // a folder that cannot take the file: no saved message
        String folder = MainActivity.saveDir;
        MainActivity.saveDir = new File(folder, "absent").getPath();
        ShadowToast.reset();
        logs.findViewById(R.id.oz_LoggsSave).performClick();
        StartFromMain.settle();
        // saveDir is restored before the assert so a failure does not leave the bad folder for
        // later tests.
        MainActivity.saveDir = folder;
        assertNull(ShadowToast.getLatestToast());
    }
}
