/*
 * Runs JsonParser on two fixed JSON strings, one object and one array, and logs both results under
 * the "ucloud" tag.
 */
package zalnedex.ucloud.tests;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import zalnedex.ucloud.model.JsonParser;

public class JsonParseTestActivity extends Activity {

    /**
     * Target for the object sample: the field names match its keys x, y, z and t.
     */
    static class TestJsonParser {
        public String x;
        public int y;
        public double z;
        public List<Integer> t;

        @Override
        public String toString() {
            return String.format("x: %s, y: %d, z: %s, t: %s", x, y, z, t);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Every number in both samples is a quoted string, so the logs show how the parser fills
        // int, double and Integer targets from text.
        String OBJECT_EXAMPLE = "{ \"x\":\"hello\", \"y\":\"3\", \"z\":\"2.1\", \"t\":[\"1\",\"2\",\"3\",\"4\"] }";
        String ARRAY_EXAMPLE = "[ \"1\",\"2\",\"3\",\"4\" ]";

        Integer[] arrayValues = JsonParser.StringToArray(ARRAY_EXAMPLE, Integer[].class);
        TestJsonParser objectValues = JsonParser.StringToObject(OBJECT_EXAMPLE, TestJsonParser.class);

        Log.d("ucloud", Arrays.toString(arrayValues));
        Log.d("ucloud", objectValues.toString());
    }
}
