/*
 * Tests SensorDataCollector on Robolectric's SensorManager. Ordinary sensors are fed through the
 * shadow's listener delivery. The one-shot significant-motion sensor goes through the framework's
 * trigger queue, which the nested shadow lets run. setUp registers four sensors and sets their
 * reporting modes; collector builds a collector from two of them by their positions in the
 * TYPE_ALL list; recorder logs each delivery as timestamp#sequence:accuracy[values]; trigger fires
 * the motion sensor on every armed queue. The tests follow start, pause and stop, and the
 * re-arming of the trigger sensor after each event, including when arming fails.
 */
package tnl.sensorprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.MessageQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorDataCollectorTest.ShadowEventQueue.class)
public class SensorDataCollectorTest {

    /**
     * Robolectric 4.18.1 shadows no trigger sensors: SensorManager.requestTriggerSensor runs the framework's
     * own TriggerEventQueue, whose native queue handle is 0 here. Any non-zero handle lets it run; enabling a
     * sensor answers success unless enableFails is set (the device refuses to arm it).
     */
    @Implements(className = "android.hardware.SystemSensorManager$BaseEventQueue", isInAndroidSdk = false)
    public static class ShadowEventQueue {
        /**
         * Static, so it outlives a test; setUp resets it to false before each one.
         */
        static boolean enableFails;

        @Implementation
        protected static long nativeInitBaseEventQueue(long nativeManager, WeakReference<?> queue, MessageQueue msgQ,
                String packageName, int mode, String opPackageName, String attributionTag) {
            return 1;
        }

        @Implementation
        protected static int nativeEnableSensor(long queue, int handle, int rateUs, int maxBatchReportLatencyUs) {
            // A negative answer is what makes arming fail in the tests below; 0 lets it succeed.
            return enableFails ? -1 : 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private Sensor acc, motion, step;

    @Before
    public void setUp() {
        acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        motion = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION);
        step = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        for (Sensor s : new Sensor[] {ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE), acc, motion, step}) {
            shadowOf(sm).addSensor(s);
        }
        // The reporting modes of a device: significant motion is one-shot, the step detector a special trigger
        ReflectionHelpers.setField(motion, "mFlags", Sensor.REPORTING_MODE_ONE_SHOT << 1);
        ReflectionHelpers.setField(step, "mFlags", Sensor.REPORTING_MODE_SPECIAL_TRIGGER << 1);
        ShadowEventQueue.enableFails = false;
    }

    private DataSubscriber recorder(List<String> log) {
        // The cast assumes the collector hands each subscriber a SensorData.
        return (ts, seq, data) -> log.add(ts + "#" + seq + ":" + ((SensorData) data).accuracy
                + Arrays.toString(((SensorData) data).values));
    }

    /**
     * Delivers one event, stamped in nanoseconds, to the listeners the shadow holds for s.
     */
    private void send(Sensor s, long ns, int accuracy, float... values) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                .setTimestamp(ns).setAccuracy(accuracy).setValues(values).build(), s);
    }

    /** A significant motion as the framework delivers it: each armed trigger queue disarms the sensor, then calls onTrigger. */
    private void trigger(long ns) {
        // dispatchSensorEvent resolves the handle through this map, so the motion sensor is put
        // there first.
        ReflectionHelpers.<Map<Integer, Sensor>>getField(sm, "mHandleToSensor").put(motion.getHandle(), motion);
        Map<?, ?> queues = ReflectionHelpers.getField(sm, "mTriggerListeners");
        // Iterates over a copy because dispatching disarms the sensor and the collector may re-arm
        // it, and both change mTriggerListeners during the loop.
        for (Object queue : new ArrayList<>(queues.values())) {
            ReflectionHelpers.callInstanceMethod(queue, "dispatchSensorEvent", from(int.class, motion.getHandle()),
                    from(float[].class, new float[] {1f}), from(int.class, 3), from(long.class, ns));
        }
    }

    private SensorDataCollector collector(Sensor a, Sensor b) throws NullSensorException {
        List<Sensor> all = sm.getSensorList(Sensor.TYPE_ALL);
        // getSensorFromSystemIdList takes positions in the TYPE_ALL list, so each sensor's index
        // is looked up there.
        return new SensorDataCollector(context,
                SensorUtil.getSensorFromSystemIdList(sm, new int[] {all.indexOf(a), all.indexOf(b)}));
    }

    @Test
    public void eventsReachEachSensorsSubscribersInMsAndTheTriggerSensorIsReArmed() throws Exception {
        SensorDataCollector c = collector(acc, motion);
        List<String> accLog = new ArrayList<>(), motionLog = new ArrayList<>();
        c.addSubscriber(0, recorder(accLog));
        c.addSubscriber(1, recorder(motionLog));
        assertTrue(c.start());

        // 1_500_000_999 ns is logged as 1500 ms because the sub-millisecond remainder is
        // truncated.
        send(acc, 1_500_000_999L, 3, 1f, 2f);
        trigger(2_000_000_000L);
        send(acc, 1_520_000_000L, 2, 4f);
        // This second trigger is delivered only because the collector re-armed the one-shot sensor
        // after the first.
        trigger(2_600_000_000L);
        assertEquals(Arrays.asList("1500#0:3[1.0, 2.0]", "1520#1:2[4.0]"), accLog);
        // Trigger events are logged with accuracy -1 although dispatch passed 3. Each sensor
        // counts its own sequence from 0.
        assertEquals(Arrays.asList("2000#0:-1[1.0]", "2600#1:-1[1.0]"), motionLog);
        assertEquals(0, c.getCorruptedSensorIndices().length);

        c.stop();
        // After stop, neither sensor delivers anything more.
        send(acc, 3_000_000_000L, 3, 1f);
        trigger(3_000_000_000L);
        assertEquals(2, accLog.size());
        assertEquals(2, motionLog.size());
    }

    @Test
    public void theStepDetectorDeliversItsStepsAsSensorEvents() throws Exception {
        SensorDataCollector c = collector(step, acc);
        List<String> log = new ArrayList<>();
        c.addSubscriber(0, recorder(log));
        assertTrue(c.start());
        // The special-trigger step detector arrives through the ordinary listener, one event per
        // step.
        send(step, 2_000_000_000L, 3, 1f);
        send(step, 2_600_000_000L, 3, 1f);
        assertEquals(Arrays.asList("2000#0:3[1.0]", "2600#1:3[1.0]"), log);
        assertEquals(0, c.getCorruptedSensorIndices().length);
    }

    @Test
    public void pausedEventsAreDroppedUntilUnpausedOrRestarted() throws Exception {
        SensorDataCollector c = collector(acc, motion);
        List<String> accLog = new ArrayList<>(), motionLog = new ArrayList<>();
        c.addSubscriber(0, recorder(accLog));
        c.addSubscriber(1, recorder(motionLog));
        c.start();

        // While paused, events are dropped without using up a sequence number, since the next
        // delivery is still #0.
        c.pauseNotifySubscriber();
        send(acc, 1_000_000_000L, 3, 1f);
        trigger(1_100_000_000L);
        assertEquals(Arrays.asList(), accLog);
        assertEquals(Arrays.asList(), motionLog);

        c.unpauseNotifySubscriber();
        send(acc, 2_000_000_000L, 3, 2f);
        trigger(2_100_000_000L); // re-armed while paused
        assertEquals(Arrays.asList("2000#0:3[2.0]"), accLog);
        assertEquals(Arrays.asList("2100#0:-1[1.0]"), motionLog);

        c.pauseNotifySubscriber();
        // Pausing just before stop shows that a restart clears the pause.
        c.stop();
        c.start();
        send(acc, 3_000_000_000L, 3, 3f);
        // The sequence continues at 1 across stop and start; it isn't reset.
        assertEquals("3000#1:3[3.0]", accLog.get(1));
    }

    @Test
    public void aTriggerSensorThatCannotBeReArmedIsReportedAndRetried() throws Exception {
        SensorDataCollector c = collector(acc, motion);
        List<String> corrupt = new ArrayList<>(), motionLog = new ArrayList<>();
        c.setOnCorruptedSensorListener((i, status) -> corrupt.add(i + ":" + status));
        c.addSubscriber(1, recorder(motionLog));

        // Only index 1, the trigger sensor, fails to start; the flag doesn't affect the
        // accelerometer's registration.
        ShadowEventQueue.enableFails = true;
        assertFalse(c.start());
        assertArrayEquals(new int[] {1}, c.getCorruptedSensorIndices());
        ShadowEventQueue.enableFails = false;
        assertTrue(c.retrySensor(1));
        // Retrying a sensor that isn't corrupted also answers true.
        assertTrue(c.retrySensor(0));
        assertEquals(0, c.getCorruptedSensorIndices().length);

        ShadowEventQueue.enableFails = true;
        // The event is delivered, but re-arming it afterwards fails, so the listener hears once of
        // index 1 and that index is marked corrupted.
        trigger(1_000_000_000L);
        assertEquals(Arrays.asList("1000#0:-1[1.0]"), motionLog);
        assertEquals(Arrays.asList("1:true"), corrupt);
        assertArrayEquals(new int[] {1}, c.getCorruptedSensorIndices());
        // While arming keeps failing, retries answer false and the disarmed sensor gets no further
        // events.
        assertFalse(c.retrySensor(1));
        assertFalse(c.retryAllSensors());
        trigger(2_000_000_000L);
        assertEquals(1, motionLog.size());

        ShadowEventQueue.enableFails = false;
        assertTrue(c.retryAllSensors());
        assertEquals(0, c.getCorruptedSensorIndices().length);
        trigger(3_000_000_000L);
        assertEquals("3000#1:-1[1.0]", motionLog.get(1));
        // Recovering doesn't call the corruption listener again.
        assertEquals(1, corrupt.size());

        c.stop();
        // stop clears the corrupted list, and retries on a stopped collector answer false.
        assertEquals(0, c.getCorruptedSensorIndices().length);
        assertFalse(c.retrySensor(1));
        assertFalse(c.retryAllSensors());
    }

    @Test
    public void nullSensorsAndBadIndicesAreRejected() throws Exception {
        List<Sensor> all = sm.getSensorList(Sensor.TYPE_ALL);
        // Index 7 lies past the list and yields null, which the constructor refuses.
        Sensor[] picked = SensorUtil.getSensorFromSystemIdList(sm, new int[] {2, 0, 7});
        assertSame(all.get(2), picked[0]);
        assertSame(all.get(0), picked[1]);
        assertNull(picked[2]);
        try {
            new SensorDataCollector(context, picked);
            fail("null sensor accepted");
        } catch (NullSensorException expected) {
        }

        SensorDataCollector c = new SensorDataCollector(context, new Sensor[] {acc});
        try {
            // The index is checked even while stopped, before the stopped state can make the retry
            // answer false.
            c.retrySensor(1);
            fail("index 1 accepted while stopped");
        } catch (IndexOutOfBoundsException expected) {
        }
        c.start();
        try {
            c.addSubscriber(-1, recorder(new ArrayList<>()));
            fail("index -1 accepted");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void sensorTypeNamesComeInBothForms() {
        assertEquals("Step Detector", SensorUtil.getSensorTypeString(Sensor.TYPE_STEP_DETECTOR, true));
        assertEquals("StepDetector", SensorUtil.getSensorTypeString(Sensor.TYPE_STEP_DETECTOR, false));
        assertEquals("Barometer (Air Pressure)", SensorUtil.getSensorTypeString(Sensor.TYPE_PRESSURE, true));
        assertEquals("Barometer", SensorUtil.getSensorTypeString(Sensor.TYPE_PRESSURE, false));
        assertEquals("Accelerometer", SensorUtil.getSensorTypeString(Sensor.TYPE_ACCELEROMETER, true));
        assertEquals("Accelerometer", SensorUtil.getSensorTypeString(Sensor.TYPE_ACCELEROMETER, false));
        // Types outside the known set map to Unknown in both forms.
        assertEquals("Unknown", SensorUtil.getSensorTypeString(Sensor.TYPE_DEVICE_PRIVATE_BASE + 1, true));
        assertEquals("Unknown", SensorUtil.getSensorTypeString(Sensor.TYPE_DEVICE_PRIVATE_BASE + 1, false));
    }
}
