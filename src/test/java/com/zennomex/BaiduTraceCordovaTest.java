/*
 * Drives the BaiduTraceCordova plugin through a CordovaHost the way JavaScript calls it, and
 * checks what each callback gets. JUnit builds a new test instance per method, so every test gets
 * a fresh host, with a new PluginManager and a cleared isTraceStart. A test sets the device's GPS
 * fix, calls exec with the JSON argument arrays START and STOP, and reads a successful answer as
 * JSON through ok. MyBaiduTraceService.toTimeStamp is also checked on its own.
 */
package com.zennomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BaiduTraceCordovaTest {
    /**
     * The first element reaches the trace stub as the entity name:
     * refusedTraceAnswersTheServersMessage empties it and gets the "entity name is empty" refusal.
     */
    static final String START = "[\"car-1\",30,30,0,0,123]";
    static final String STOP = "[\"car-1\",0,0,123]";
    /**
     * Milliseconds, and a whole number of seconds, so FIX_TIME / 1000 is exact: 1_797_000_000_000
     * ms gives 1_797_000_000 s.
     */
    static final long FIX_TIME = 1_797_000_000_000L;

    final CordovaHost host = new CordovaHost();

    /** The answer as the JavaScript callback gets it, with OK as its status. */
    static JSONObject ok(PluginResult result) throws Exception {
        // getStatus gives the ordinal of PluginResult.Status, so values() maps it back to a name
        // that can be compared with "OK".
        assertEquals("OK", PluginResult.Status.values()[result.getStatus()].name());
        return new JSONObject(result.getStrMessage());
    }

    @Test
    public void startReportsTheFixConvertedToBd09() throws Exception {
        host.setFix(39.9042, 116.4074, FIX_TIME);
        JSONObject answer = ok(host.exec("start", START));
        assertEquals("success", answer.getString("status"));
        // The trace stub formats locTime in the default time zone, and toTimeStamp reads it back
        // in that same zone, so the round trip holds whatever zone the JVM runs in.
        assertEquals(FIX_TIME / 1000, MyBaiduTraceService.toTimeStamp(answer.getString("locTime")));
        // The windows bracket the WGS-84 to BD-09 shift that the converter stub gives near this
        // point; a difference near zero would mean the fix was passed on unconverted.
        double north = answer.getDouble("latitude") - 39.9042;
        double east = answer.getDouble("longitude") - 116.4074;
        assertTrue("moved " + north + " north", north > 0.007 && north < 0.009);
        assertTrue("moved " + east + " east", east > 0.012 && east < 0.014);
    }

    @Test
    public void stopReportsTheLastFixAndStopsTheService() throws Exception {
        host.setFix(39.9042, 116.4074, FIX_TIME);
        JSONObject started = ok(host.exec("start", START));
        JSONObject stopped = ok(host.exec("stop", STOP));
        assertEquals("success", stopped.getString("status"));
        // Stop answers with exactly the JSON that start gave, down to field order, because both
        // report the same last fix.
        assertEquals(started.toString(), stopped.toString());
        assertNull(host.service);
        assertEquals(1, shadowOf(host.application).getRegisteredReceivers().size());
    }

    @Test
    public void startWhileStartedAndStopWhileStoppedRepeat() throws Exception {
        host.setFix(39.9042, 116.4074, FIX_TIME);
        host.exec("start", START);
        JSONObject again = ok(host.exec("start", START));
        assertEquals("repeat", again.getString("status"));
        assertEquals("鹰眼已打开", again.getString("message"));
        host.exec("stop", STOP);
        JSONObject stopped = ok(host.exec("stop", STOP));
        assertEquals("repeat", stopped.getString("status"));
        assertEquals("鹰眼已关闭", stopped.getString("message"));
    }

    @Test
    public void deniedPermissionsAnswerAnErrorAndStartNoService() throws Exception {
        // With grant false, CordovaHost answers every permission in the request with
        // PERMISSION_DENIED and grants none to the application.
        host.grant = false;
        assertEquals("ERROR 未获取权限！", CordovaHost.describe(host.exec("start", START)));
        // The plugin asks for coarse and then fine location in one request; assertArrayEquals also
        // checks that order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertNull(host.service);
    }

    @Test
    public void unknownActionAnswersError() throws Exception {
        // "pause" is not an action the plugin handles, and its arguments are never looked at.
        assertEquals("ERROR error", CordovaHost.describe(host.exec("pause", STOP)));
    }

    @Test
    public void refusedTraceAnswersTheServersMessage() throws Exception {
        host.setFix(39.9042, 116.4074, FIX_TIME);
        assertEquals("ERROR {entity name is empty}",
                CordovaHost.describe(host.exec("start", "[\"\",30,30,0,0,123]")));
    }

    @Test
    public void fixesWithAnErrorStatusOrAtZeroGetNoAnswer() throws Exception {
        // No setFix here, so the trace stub reports its no-fix status and the plugin sends
        // nothing, which leaves exec with no result for the callback.
        assertNull(host.exec("start", START));
        CordovaHost atZero = new CordovaHost();
        // A second host, because the first one already ran start. This fix lies within a
        // thousandth of a degree of 0,0.
        atZero.setFix(0.001, -0.001, FIX_TIME);
        assertNull(atZero.exec("start", START));
    }

    @Test
    public void toTimeStampReadsSecondsInTheDefaultTimeZone() {
        TimeZone saved = TimeZone.getDefault();
        // toTimeStamp reads in the default zone, so UTC makes "1970-01-01 00:00:10" exactly 10
        // seconds. The finally block puts back the JVM's zone so later tests don't inherit UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals(10, MyBaiduTraceService.toTimeStamp("1970-01-01 00:00:10"));
            // Text that does not parse as a date gives 0 instead of throwing.
            assertEquals(0, MyBaiduTraceService.toTimeStamp("yesterday"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
