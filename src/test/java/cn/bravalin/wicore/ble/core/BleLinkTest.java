package cn.bravalin.wicore.ble.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import cn.bravalin.wicore.ble.dic.DeviceType;
import cn.bravalin.wicore.ble.inter.BatteryStateListener;
import cn.bravalin.wicore.ble.inter.BleStateListener;
import cn.bravalin.wicore.ble.inter.ConnectionListener;
import cn.bravalin.wicore.ble.inter.ScanListener;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.model.BatteryInfor;
import cn.bravalin.wicore.ble.util.Const;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ball.SensorBall;

/**
 * BLEService and BleManager against the ball stand-in: scan, connect, battery, link loss.
 */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

    private BLEService mService;
    private SensorBall mBall;
    private final AtomicInteger mDiscovered = new AtomicInteger();
    private final AtomicInteger mFailed = new AtomicInteger();

    /** Runs the main looper, its clock going on, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() {
        SensorBall.setPhoneBluetooth(true);
        mService = Robolectric.buildService(BLEService.class).create().get();
        mBall = new SensorBall("00:11:22:33:44:01", "Ball-01", true);
        mService.registerConnListener(new ConnectionListener() {
            public void onConnecting() {
            }

            public void onDisconnected() {
            }

            public void onServiceDiscovered() {
                mDiscovered.incrementAndGet();
            }

            public void onConnectFail() {
                mFailed.incrementAndGet();
            }
        });
    }

    @Test
    public void scannerFindsEveryBallInRange() throws Exception {
        new SensorBall("00:11:22:33:44:02", "Ball-02", true).advertise(-60);
        mBall.advertise(-50);
        final List<String> found = new ArrayList<>();
        BLEScanner scanner = new BLEScanner(RuntimeEnvironment.getApplication());
        scanner.setScanListener(new ScanListener() {
            public void onDeviceFound(DeviceType type, BluetoothDevice device, int rssi, byte[] scanRecord) {
                found.add(device.getName() + " " + rssi);
            }
        });
        assertTrue(scanner.startScan());
        assertEquals(2, found.size());
        assertTrue(found.contains("Ball-01 -50"));
        assertTrue(found.contains("Ball-02 -60"));
        scanner.stopScanBle();
    }

    @Test
    public void connectsAndReadsTheBattery() throws Exception {
        mBall.setBattery(64, true);
        final List<BatteryInfor> batteries = new ArrayList<>();
        mService.registerBatterChangedListener(new BatteryStateListener() {
            public void onBatteryStateChanged(BatteryInfor infor) {
                batteries.add(infor);
            }
        });
        mService.getBleManager().connect(mBall.getDevice());
        waitFor(() -> !batteries.isEmpty());
        assertEquals(1, mDiscovered.get());
        assertTrue(mService.getBleManager().isConnected());
        assertEquals(64, batteries.get(0).getVolume());
        assertEquals(1, batteries.get(0).getState());
    }

    @Test
    public void requestsThePhoneRefusesToStartDoNotHoldUpTheQueue() throws Exception {
        final List<BatteryInfor> batteries = new ArrayList<>();
        mService.registerBatterChangedListener(new BatteryStateListener() {
            public void onBatteryStateChanged(BatteryInfor infor) {
                batteries.add(infor);
            }
        });
        BleManager manager = mService.getBleManager();
        manager.connect(mBall.getDevice());
        waitFor(() -> batteries.size() == 1);
        // the live data is only notified: a read or a write of it does not start
        manager.joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_ALGORITHM);
        manager.joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_ALGORITHM, new byte[]{1});
        manager.joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_BATTERY);
        waitFor(() -> batteries.size() == 2);
    }

    @Test
    public void listenersChangedOnAnotherThreadLoseNoReply() throws Exception {
        final BleManager manager = mService.getBleManager();
        manager.connect(mBall.getDevice());
        waitFor(() -> mDiscovered.get() == 1);
        final Replies replies = new Replies();
        manager.registerDataListener(replies);
        final AtomicBoolean done = new AtomicBoolean();
        Thread screens = new Thread(() -> {
            while (!done.get()) {
                Replies other = new Replies();
                manager.registerDataListener(other);
                manager.unRegisterDataListener(other);
            }
        });
        screens.start();
        for (int i = 0; i < 30; i++) {
            manager.joinReadCharaCommand(Const.UUID_SERVICE_DEVICE_INFO, Const.UUID_CHARA_R_FIRMWARE_VERSION);
        }
        try {
            waitFor(() -> replies.count.get() == 30);
        } finally {
            done.set(true);
            screens.join();
        }
    }

    /** Counts the read replies it is given. */
    private static class Replies implements SensorDataListener {
        final AtomicInteger count = new AtomicInteger();

        public void onReadCommandResult(UUID uuid, byte[] data, boolean isSuccess) {
            count.incrementAndGet();
        }

        public void onWriteCommandResult(UUID uuid, byte[] data, boolean isSuccess) {
        }

        public void onNotifyCommandResult(UUID uuid, byte[] data, boolean isSuccess) {
        }

        public void onDataUpdated(byte[] data) {
        }

        public void onDeviceStateChange(UUID uuid, int state, int type) {
        }
    }

    @Test
    public void aSecondConnectIsGivenItsOwnTenSeconds() throws Exception {
        BleManager manager = mService.getBleManager();
        mBall.goOutOfRange();
        manager.connect(mBall.getDevice());
        Thread.sleep(3000);
        manager.connect(mBall.getDevice());
        long again = System.currentTimeMillis();
        waitFor(() -> mFailed.get() > 0);
        assertTrue(System.currentTimeMillis() - again >= 10000);
    }

    @Test
    public void lostLinkIsReportedOrWithAutoConnectReconnected() throws Exception {
        BleManager manager = mService.getBleManager();
        manager.connect(mBall.getDevice());
        waitFor(() -> mDiscovered.get() == 1);

        manager.setIsAutoConnect(true);
        mBall.goOutOfRange();
        waitFor(() -> !mBall.isConnected());
        mBall.comeBackInRange();
        waitFor(() -> mDiscovered.get() == 2);
        assertEquals(0, mFailed.get());
        assertTrue(manager.isConnected());

        manager.setIsAutoConnect(false);
        mBall.goOutOfRange();
        waitFor(() -> mFailed.get() == 1);
        assertTrue(!manager.isConnected());
    }

    @Test
    public void bluetoothTurnedOffIsReported() throws Exception {
        final AtomicInteger off = new AtomicInteger();
        mService.registerBleStateListener(new BleStateListener() {
            public void onBleStateOn() {
            }

            public void onBleStateOff() {
                off.incrementAndGet();
            }
        });
        SensorBall.setPhoneBluetooth(false);
        waitFor(() -> off.get() > 0);
        assertTrue(!mService.isBleTurnOn());
    }
}
