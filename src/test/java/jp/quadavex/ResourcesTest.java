/*
 * Checks the app's resources against the code that reads them by name. keysInCode scans each .java
 * file under src/main/java for literal keys passed to RR.getId or RR.isExistId. One test asks RR
 * whether each key exists and compares the layout keys with the LAYOUTS table. Another inflates
 * each table layout and checks each listed id and view class. A third checks the parents, child
 * order and decodable bitmaps that the code relies on. Each test calls activity() before any RR
 * lookup.
 */
package jp.quadavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.util.GS;

/** Every resource key that the code names through RR exists, and each layout holds what its code looks up in it. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** layout: the ids the code looks up in it, each with the class it casts the view to. */
    private static final String[] LAYOUTS = {
        "title_menu: View flTitleMenu, ImageView ImgTitleMenuBack, ViewFlipper TitleMenuFpStart, View TitleMenuLLShopInfo,"
            + " ViewFlipper TitleMenuFpShopInfo, TextView TitleMenuTvShopInfo",
        "title_menu_game_start: Button TitleMenuGameStartBtnStart, Button TitleMenuGameStartBtnContinue,"
            + " Button TitleMenuGameStartBtnLoad, Button TitleMenuGameStartBtnOptions, View TitleMenuCloseIv",
        "game_main: FrameLayout GameMainFrameLayout, VideoView GameMainVV, GLSurfaceView GameMainGLV, SurfaceView GameMainSv,"
            + " ListView GameMainListViewSelect, ProgressBar GameMainPb, TextView GameMainPbTv, TextView GameMainAutoTv, View swipe_help",
        "game_main_operation: Button GameOpeTitleMenuBtn, Button GameOpeHideTextBtn, Button GameOpeRotateBtn, View GameOpeCloseIv",
        "initialize: ProgressBar InitializePb",
        "game_list: ListView GameListLv",
        "game_list_row: ImageView GameListRowIv, TextView GameListRowTv1, Button GameListRowBtnDelete, View GameListRL",
        "game_list_item: CheckBox GliGameDeleteCb",
        "about: ImageView AboutTitleIv, TextView AboutTitleTv, View AboutJpEulaTv, View AboutBtn",
        "cg_list: GridView CgListGridview, View CgListCheckLL, View CgListTitleTv, View CgListCheckTv, View CgListUnCheckTv, View CgListCloseIv",
        "cg_list_item: ImageView CgListItemIv, CheckBox CgListItemCb, View CgListItemView, TextView GgListItemTv, View GgListItemLL",
        "cg_view: View CgViewFL, ViewFlipper CgViewVF, ImageView CgViewImg, ImageView CgViewImgNext, ImageView CgViewFadeImg,"
            + " ImageView CgViewFadeImgNext, View CgViewCloseIv",
        "scene_list: GridView SceneListGridview, ListView SceneListListview, View SceneListCloseIv",
        "scene_list_item: View SceneListItemLL, ImageView SceneListItemIv, View SceneListItemTvDebug",
        "scene_list_item_row: View SceneListItemLL, ImageView SceneListItemIv, TextView SceneListItemTv, View SceneListItemTvDebug",
        "save_load: TextView SaveLoadGvTitleTv, GridView SaveLoadGridview, View SaveLoadCloseIv",
        "save_load_item: TextView SaveLoadRowTvNumber, ImageView SaveLoadRowIv, TextView SaveLoadRowTvDate, TextView SaveLoadRowTvText",
        "empty_item:",
        "select_row_item:",
        "settings: TableLayout SettingsTL, LinearLayout SettingsUserSystemLL, TableLayout SettingsTL2, Spinner SettingsVibrationSpn,"
            + " Spinner SettingsSelectTapSpn, Spinner SettingsShopInfoSpn, Spinner SettingsUniversalEffectSpn, Spinner SettingsOrgSizeSpn,"
            + " Spinner SettingsSkipLevelSpn, Spinner SettingsSkipNotYetSpn, Spinner SettingsOOMMessageSpn, TableLayout SettingsTL3,"
            + " Button SettingsDataDeleteBtn, Button SettingsVerupBtn, Button SettingsBkupSaveBtn, View SettingsCloseIv, View SettingsHelpIv",
        "help: TextView HelpText, View HelpCloseIv",
        "debug: Button DbgClearAllBtn, Button DbgClearGameBtn, Button DbgCheckCgBtn, Button DbgCheckFileBtn, Button DbgTextHistoryBtn,"
            + " Button DbgMyWayBtn, Button DbgCompLabelBtn, Button DbgVarInfoBtn, Button DbgCgBtn, Button DbgSceneBtn, Button DbgMailBtn,"
            + " ToggleButton DbgRandomTb, ToggleButton DbgStepByStepTb, ToggleButton DbgCloudTb, ToggleButton DbgControlStepTb,"
            + " ToggleButton DbgForceDLTb, ToggleButton DbgAutoRunTb, ToggleButton DbgWarningMsgTb, ToggleButton DbgMemoryInfoTb,"
            + " ToggleButton DbgConsoleTb, ToggleButton DbgOnOffTb, View DebugCloseIv",
        "myway: TextView MywayText",
        "batch_download: TextView BatchDownloadTv, TextView BatchDownloadTv2, ProgressBar BatchDownloadPb, ProgressBar BatchDownloadPb2,"
            + " CheckBox BatchDownloadCb, View BatchDownloadCloseIv, Button BatchDownloadCloseBtn",
        "data_clear: CheckBox DcSaveDataCb, CheckBox DcSoundCb, CheckBox DcImageCb, CheckBox DcScenarioCb, CheckBox DcInitialCb,"
            + " View DcCloseIv, Button DcExecBtn",
        "text_history: TextView TextHistoryText, ScrollView TextHistoryScroller, View TextHistoryCloseIv",
    };

    /**
     * Builds a bare Activity through Robolectric's create step and applies the AppTheme style,
     * looked up by name in the jp.quadavex.dlsite package, so layouts inflate under the app's
     * theme. It then stores the activity in GS.ma.
     */
    private static Activity activity() {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        a.setTheme(a.getResources().getIdentifier("AppTheme", "style", "jp.quadavex.dlsite"));
        GS.ma = a;
        return a;
    }

    /**
     * Collects each key written as a string literal in an RR.getId or RR.isExistId call, reading
     * each file as UTF-8; the TreeSet sorts the keys and drops the duplicates that repeated calls
     * give.
     */
    private static List<String> keysInCode() throws IOException {
        // The key must be the call's first argument: a lowercase type, a dot and a name, so
        // RR.getId("layout.help") yields layout.help. The \s* also spans a line break after the
        // parenthesis. Keys built at run time are not seen.
        Pattern p = Pattern.compile("RR\\.(?:getId|isExistId)\\(\\s*\"([a-z]+\\.[A-Za-z0-9_]+)\"");
        TreeSet<String> keys = new TreeSet<>();
        // The path is relative to the working directory, so the test must run from the module's
        // root, or Files.walk throws.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The cast turns the stream's iterator method into an Iterable, so a plain loop can
            // run a body that throws IOException, which a lambda passed to forEach could not.
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
                Matcher m = p.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                while (m.find()) keys.add(m.group(1));
            }
        }
        return new ArrayList<>(keys);
    }

    /**
     * Fails on any scanned key that RR does not know. It also fails when the number of layout keys
     * differs from the LAYOUTS rows, so a layout newly named in code must get a row there.
     */
    @Test
    public void everyKeyTheCodeNamesExists() throws IOException {
        activity();
        List<String> keys = keysInCode();
        // A floor on the count matters because if the pattern or the path matched nothing, the
        // empty list would pass every check below.
        assertTrue("keys found: " + keys.size(), keys.size() > 400);
        assertTrue(keys.contains("string.java_batch_downlaod_90")); // split over two lines in the code
        List<String> missing = new ArrayList<>();
        for (String k : keys) if (!RR.isExistId(k)) missing.add(k);
        // Comparing with an empty list makes a failure print every missing key at once instead of
        // stopping at the first.
        assertEquals("missing resources", new ArrayList<String>(), missing);
        int layouts = 0;
        for (String k : keys) if (k.startsWith("layout.")) layouts++;
        // Counts keys starting with layout. against LAYOUTS.length; the table has 26 rows, so the
        // code must name exactly 26 distinct layouts.
        assertEquals("every layout the code names is checked below", LAYOUTS.length, layouts);
    }

    /**
     * Inflates each LAYOUTS row's layout without a parent, then finds each listed id in it and
     * checks the view's class.
     */
    @Test
    public void eachLayoutHoldsItsViewsWithTheirTypes() throws Exception {
        Activity a = activity();
        for (String spec : LAYOUTS) {
            // The name is the text before the colon: "initialize: ProgressBar InitializePb" gives
            // initialize and the single entry ProgressBar InitializePb.
            String name = spec.substring(0, spec.indexOf(':'));
            View root = LayoutInflater.from(a.getApplicationContext()).inflate(RR.getId("layout." + name), null);
            for (String entry : spec.substring(spec.indexOf(':') + 1).split(",")) {
                // Rows such as empty_item have nothing after the colon; splitting that empty text
                // gives one empty entry, skipped here, so only inflation is checked.
                if (entry.trim().isEmpty()) continue;
                // After trimming, each entry is a class name and an id separated by one space.
                String[] typeId = entry.trim().split(" ");
                View v = root.findViewById(RR.getId("id." + typeId[1]));
                assertNotNull(name + " lacks " + typeId[1], v);
                Class<?> type = viewClass(typeId[0]);
                // isInstance accepts subclasses, so a Button passes where the table lists View.
                assertTrue(name + ": " + typeId[1] + " is a " + typeId[0], type.isInstance(v));
            }
        }
    }

    /**
     * Tries android.widget, then android.view, then android.opengl and returns the first class
     * that loads. For example, View resolves in android.view and GLSurfaceView in android.opengl.
     * A name found in none throws.
     */
    private static Class<?> viewClass(String simple) throws ClassNotFoundException {
        for (String pkg : new String[] { "android.widget.", "android.view.", "android.opengl." }) {
            try {
                return Class.forName(pkg + simple);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new ClassNotFoundException(simple);
    }

    /** Where the code sets a parent's layout params or relies on children's order, the layout must match. */
    @Test
    public void parentsAndOrderTheCodeReliesOn() {
        Activity a = activity();
        LayoutInflater inf = LayoutInflater.from(a);
        View title = inf.inflate(RR.getId("layout.title_menu"), null);
        // The parent's class matters because layout params set in code must match the parent's
        // kind, such as LinearLayout.LayoutParams for a LinearLayout.
        assertTrue(title.findViewById(RR.getId("id.TitleMenuTvShopInfo")).getParent() instanceof android.widget.LinearLayout);
        View game = inf.inflate(RR.getId("layout.game_main"), null);
        // Each of the game screen's three drawing surfaces needs a LinearLayout parent, while the
        // choice list needs a FrameLayout parent.
        for (String id : new String[] { "GameMainGLV", "GameMainSv", "GameMainVV" }) {
            assertTrue(id, game.findViewById(RR.getId("id." + id)).getParent() instanceof android.widget.LinearLayout);
        }
        assertTrue(game.findViewById(RR.getId("id.GameMainListViewSelect")).getParent() instanceof android.widget.FrameLayout);
        android.widget.ViewFlipper vf = inf.inflate(RR.getId("layout.cg_view"), null).findViewById(RR.getId("id.CgViewVF"));
        // The flipper must hold exactly the two images, the current one at index 0 and the next at
        // index 1.
        assertEquals(2, vf.getChildCount());
        assertEquals(RR.getId("id.CgViewImg"), vf.getChildAt(0).getId());
        assertEquals(RR.getId("id.CgViewImgNext"), vf.getChildAt(1).getId());
        // The layout's root must itself be the TextView, not a container holding one.
        assertTrue(inf.inflate(RR.getId("layout.select_row_item"), null) instanceof android.widget.TextView);
        View history = inf.inflate(RR.getId("layout.text_history"), null);
        // The history text must be the scroller's direct child.
        assertEquals(history.findViewById(RR.getId("id.TextHistoryScroller")),
                history.findViewById(RR.getId("id.TextHistoryText")).getParent());
        // Raster bitmaps: the code decodes these with BitmapFactory.
        for (String d : new String[] { "no_picture", "no_save", "no_available" }) {
            // decodeResource returns null for a resource it cannot decode as a bitmap, so each of
            // these three drawables must be a raster image.
            assertNotNull(d, android.graphics.BitmapFactory.decodeResource(a.getResources(), RR.getId("drawable." + d)));
        }
    }
}
