/*
 * Fetches a file list from the cloud service on a worker thread. On the UI thread it then builds
 * one placeholder tile per file in a FlowLayout and records each tile in fileViewMap, keyed by the
 * file's link. onScrollChanged reads that map to gather the thumbnail links of tiles now on
 * screen, and it returns early until the first fetch has created the map. ImageManager is a lazily
 * created singleton that holds a bitmap cache and, per view hash code, a list of image ids; each
 * is built on first write. The nested JsonData classes give the shape JsonParser maps the response
 * onto: an array of zips, each holding an array of files.
 */
package zalnedex.ucloud.tests;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalnedex.ucloud.App;
import zalnedex.ucloud.R;
import zalnedex.ucloud.model.HttpClient;
import zalnedex.ucloud.model.JsonParser;
import zalnedex.ucloud.model.ScrollViewListener;
import zalnedex.ucloud.view.FlowLayout;
import zalnedex.ucloud.view.ObservableScrollView;

public class ImageManagementSchedulerTestActivity
    extends Activity
    implements ScrollViewListener {

    /**
     * Maps a file's link to its tile and parsed data. It stays null until the first list fetch
     * completes, and only the UI-thread callbacks onPostExecute and onScrollChanged touch it.
     */
    private Map<String, FileEntry> fileViewMap = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.test_list_images_view);

        URLUtil.isHttpUrl(null);

        // Builds the shared ImageManager now, so every later getInstance call returns this same
        // object.
        ImageManager.getInstance();

        ObservableScrollView scrollView =
            (ObservableScrollView) findViewById(R.id.test_list_images_scroll);
        // The listener is registered before the fetch starts, so scroll events can arrive while
        // fileViewMap is still null; onScrollChanged handles that by returning.
        scrollView.setScrollViewListener(this);

        ProxyAsyncTask1 populateListViewWithPlaceholdersTask =
            new ProxyAsyncTask1() {
                final String URL = "http://cloud.example/api/v1_1/?apikey=API_KEY&user=demo_user&pass=PASSWORD&function=get_file_list";
                Zip.JsonData[] zips = null;

                // Runs on a worker thread: downloads the list response and parses it into zips,
                // which onPostExecute reads once AsyncTask hands control back to the UI thread.
                public Void doInBackground(Void... arg0) {

                    String responseBody = HttpClient.getStringData(URL);
                    this.zips = JsonParser.StringToArray(responseBody,
                        Zip.JsonData[].class);

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    super.onPostExecute(result);

                    FlowLayout contentWrap =
                        (FlowLayout) findViewById(R.id.test_list_images_wrap_content);

                    // The map is created on the first run and emptied on later runs, so its
                    // entries describe only the list just fetched.
                    if (fileViewMap == null) {
                        fileViewMap = new HashMap<String, FileEntry>();
                    } else {
                        fileViewMap.clear();
                    }

                    // A null zips array adds no tiles, a zip whose files is null is passed over,
                    // and null entries inside files are skipped.
                    if (this.zips != null) {
                        for (Zip.JsonData zip : this.zips) {
                            if (zip.files != null) {
                                for (FileEntry.JsonData rawFile : zip.files) {
                                    if (rawFile != null) {
                                        LinearLayout viewWrapper =
                                            new LinearLayout(
                                                getBaseContext()
                                            );
                                        viewWrapper
                                            .setLayoutParams(
                                                new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                                )
                                            );
                                        viewWrapper
                                            .setOrientation(
                                                LinearLayout.VERTICAL
                                            );
                                        ImageView imageView =
                                            new ImageView(
                                                getBaseContext()
                                            );
                                        // Each tile starts with the placeholder drawable, and its
                                        // entry's thumbBitmap is left null.
                                        imageView.setImageResource(
                                            ImageManager.getImagePlaceholderId()
                                        );
                                        TextView textView =
                                            new TextView(getBaseContext());
                                        textView
                                            .setText(
                                                rawFile.name
                                            );
                                        viewWrapper.addView(imageView);
                                        viewWrapper.addView(textView);

                                        FileEntry fileEntry = new FileEntry();
                                        fileEntry.jsonData = rawFile;
                                        fileEntry.viewInfo.wrapper =
                                            viewWrapper;
                                        fileEntry.viewInfo.thumbBitmap =
                                            null;
                                        // Keyed by link, so when two files share a link only the
                                        // later one stays in the map, while both tiles are still
                                        // added to the layout.
                                        fileViewMap.put(
                                            rawFile.link,
                                            fileEntry
                                        );

                                        contentWrap
                                            .addView(
                                                viewWrapper
                                            );
                                    }
                                }
                            }
                        }
                    }

                    final ObservableScrollView scrollView =
                        (ObservableScrollView) findViewById(R.id.test_list_images_scroll);
                    // Asks the scroll view to redraw after all tiles have been added.
                    scrollView.invalidate();
                }
            };

        populateListViewWithPlaceholdersTask
            .execute();
    }


    /**
     * Pairs a file's parsed JSON fields with its on-screen tile. Both parts are created with the
     * entry, so neither starts null.
     */
    private static class FileEntry {

        public ViewInfo viewInfo = new ViewInfo();
        public JsonData jsonData = new JsonData();


        /**
         * Field names match the JSON keys of one file entry, and every value, size_KB included, is
         * kept as a string.
         */
        public static class JsonData {
            public String link;
            public String link_thumb;
            public String name;
            public String size_KB;
            public String type;


            @Override
            public String toString() {

                return String.format("\n\tname: %s\n\tsize_KB: %s", this.name,
                    this.size_KB);
            }
        }

        public static class ViewInfo {
            public LinearLayout wrapper;
            public Bitmap thumbBitmap;
        }
    }

    /**
     * Image helper shared by the whole process. It keeps a bitmap cache keyed by image id and a
     * map from a view's hash code to the ids that view asked for; both maps are wrapped with
     * Collections.synchronizedMap.
     */
    public static class ImageManager {

        private static ImageManager imageManager;

        private Map<Integer, List<String>> activeSessions;
        private Map<String, Bitmap> cacheImages;


        public static ImageManager getInstance() {

            // Built on the first call; every later call returns the same instance.
            if (ImageManager.imageManager == null) {
                ImageManager.imageManager = new ImageManager();
            }

            return ImageManager.imageManager;
        }


        private ImageManager() {

        }


        public void addImage(String imageId, Bitmap bitmap) {

            // The cache is created on the first add, so removeImage and getImage treat a null
            // cache as empty.
            if (this.cacheImages == null) {
                this.cacheImages =
                    Collections.synchronizedMap(
                        new HashMap<String, Bitmap>()
                    );
            }
            this.cacheImages.put(imageId, bitmap);
        }

        public void removeImage(String imageId) {

            if ((this.cacheImages != null) &&
                this.cacheImages.containsKey(imageId)) {
                this.cacheImages.remove(imageId);
            }
        }

        /**
         * Returns null both when nothing was ever cached and when this id is absent.
         */
        public Bitmap getImage(String imageId) {

            return (this.cacheImages != null) &&
            this.cacheImages.containsKey(imageId) ? this.cacheImages
                .get(imageId) : null;
        }

        /**
         * Looks the drawable up by its full "package:type/name" string, which is why the package
         * and type arguments are null. Resources.getIdentifier returns 0 when no such resource
         * exists.
         */
        public static int getImagePlaceholderId() {

            return App.getInstance()
                .getResources()
                .getIdentifier("zalnedex.ucloud:drawable/icon_fisiere",
                    null, null);
        }

        public Bitmap imageFromUrl(String url) {

            Bitmap bitmap = null;

            if (URLUtil.isHttpUrl(url)) {

                // fetch data
                byte[] fileBinary = HttpClient.getBinaryData(url);
                bitmap =
                    BitmapFactory.decodeByteArray(fileBinary, 0,
                        fileBinary.length);
            }

            return bitmap;
        }

        /**
         * Adds ids to one view's list, creating the list on first use and skipping ids already in
         * it. For example, adding a,b and then b,c leaves [a, b, c]. The annotation silences the
         * lint hint to use SparseArray for an Integer-keyed map.
         */
        @SuppressLint("UseSparseArrays")
        public void addToSession(int viewHashCode, String... imageIds) {

            if (this.activeSessions == null) {
                this.activeSessions =
                    Collections.synchronizedMap(
                        new HashMap<Integer, List<String>>()
                    );
            }

            List<String> imagesInSession = null;

            // Holding the map's own lock makes lookup-or-create and the list edits one step, since
            // the ArrayList inside has no locking of its own.
            synchronized (this.activeSessions) {
                if (!this.activeSessions.containsKey(viewHashCode)) {
                    imagesInSession = new ArrayList<String>();
                    this.activeSessions.put(viewHashCode, imagesInSession);
                } else {
                    imagesInSession = this.activeSessions.get(viewHashCode);
                }

                for (String id : imageIds) {
                    if (!imagesInSession.contains(id)) {
                        imagesInSession.add(id);
                    }
                }
            }
        }

        /**
         * Removes ids from a view's list, ignoring ids it does not hold. Once the list is empty
         * the view's entry is dropped, so the next addToSession starts a fresh list.
         */
        public void removeFromSession(int viewHashCode, String... imageIds) {

            if (this.activeSessions == null) {
                return;
            }

            synchronized (this.activeSessions) {
                if (this.activeSessions.containsKey(viewHashCode)) {
                    List<String> imagesInSession =
                        this.activeSessions.get(viewHashCode);
                    for (String id : imageIds) {
                        if (imagesInSession.contains(id)) {
                            imagesInSession.remove(id);
                        }
                    }
                    if (imagesInSession.size() == 0) {
                        // The cast boxes the key to Integer, matching how addToSession stored it.
                        this.activeSessions
                            .remove((Object) viewHashCode);
                    }
                }
            }
        }


        private static class SessionKey {

            int startIndex;
            int stopIndex;


            public SessionKey(int start, int stop) {

                this.startIndex = start;
                this.stopIndex = stop;
            }


            @Override
            public int hashCode() {

                // Multiplies the two indices by different primes, so swapping them changes the
                // hash. Start 1, stop 2 gives 997 ^ 1982 = 1115, while start 2, stop 1 gives 1994
                // ^ 991 = 1045.
                return (this.startIndex * 997) ^ (this.stopIndex * 991);
            }
        }
    }

    /**
     * Base AsyncTask with no input, progress or result values, whose hooks only call through. The
     * anonymous subclass in onCreate overrides doInBackground and onPostExecute.
     */
    public class ProxyAsyncTask1
        extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate();
        }


        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
        }


        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }
    }

    /**
     * Variant whose progress values are FileEntry objects and whose result is a String; its hooks
     * only call through or return null.
     */
    public class ProxyAsyncTask2
        extends AsyncTask<Void, FileEntry, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected void onProgressUpdate(FileEntry... values) {

            super.onProgressUpdate();
        }


        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }


        @Override
        protected String doInBackground(Void... params) {

            return null;
        }
    }

    private static class ProgressContent {

        public String string;
        public Bitmap bitmap;
    }

    /**
     * Shape of one zip in the file-list response: metadata kept as strings, plus the nested files
     * array that onPostExecute turns into tiles.
     */
    private static class Zip {

        public static class JsonData {
            public String cod;
            public String coddel;
            public String dataora;
            public String dataoradel;
            public FileEntry.JsonData[] files;
            public String link;
            public String totalsize_KB;


            @Override
            public String toString() {

                return String.format("\n\tcod: %s\n\tcoddel: %s", this.cod,
                    this.coddel);
            }
        }
    }

    /**
     * Gathers link_thumb from each tile that is at least partly on screen after a scroll.
     * getLocalVisibleRect returns true when some part of the wrapper is visible and writes that
     * part into rect.
     */
    @Override
    public void onScrollChanged(
        ObservableScrollView scrollView,
        int scrollPositionX,
        int scrollPositionY,
        int oldScrollPositionX,
        int oldScrollPositionY
    ) {

        if (this.fileViewMap == null) {
            return;
        }

        ImageManager.getInstance();

        Rect rect = new Rect();
        scrollView.getHitRect(rect);

        List<String> linkThumbRequests = new ArrayList<String>();

        // Entries come in HashMap order, not in the order the tiles appear in the layout.
        for (Map.Entry<String, FileEntry> fileMapEntry : this.fileViewMap
            .entrySet()) {

            FileEntry fileEntry = fileMapEntry.getValue();

            if (fileEntry.viewInfo.wrapper != null) {
                if (fileEntry.viewInfo.wrapper.getLocalVisibleRect(rect)) {
                    // this means is visible
                    linkThumbRequests.add(fileEntry.jsonData.link_thumb);
                }
            }
        }

        linkThumbRequests.size();
    }
}
