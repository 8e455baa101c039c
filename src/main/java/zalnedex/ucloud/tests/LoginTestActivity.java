/*
 * Starts a background task each time the activity becomes visible; the anonymous task reports
 * true, and its result handler does nothing with it. The nested File and Zip JsonData classes
 * describe the file-list response, in which a zip holds an array of files.
 */
package zalnedex.ucloud.tests;

import android.app.Activity;
import android.os.AsyncTask;

public class LoginTestActivity extends Activity {

    public class ProxyAsyncTask
        extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... arg0) {

            return false;
        }
    }


    @Override
    public void onStart() {

        super.onStart();

        // This override replaces the base doInBackground, so the task yields true instead of
        // false. A new task is built on every onStart because an AsyncTask instance can run only
        // once.
        ProxyAsyncTask worker = new ProxyAsyncTask() {

            @Override
            public Boolean doInBackground(String... arg0) {

                return true;
            }


            @Override
            protected void onPostExecute(Boolean isCorrect) {

            }
        };
        worker.execute();
    }

    private static class File {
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
    }

    private static class Zip {
        public static class JsonData {
            public String cod;
            public String coddel;
            public String dataora;
            public String dataoradel;
            public File.JsonData[] files;
            public String link;
            public String totalsize_KB;


            @Override
            public String toString() {

                return String.format("\n\tcod: %s\n\tcoddel: %s", this.cod,
                    this.coddel);
            }
        }

    }

}
