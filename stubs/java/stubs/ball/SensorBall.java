package stubs.ball;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.DataUtil;

/**
 * Stand-in for the sensor ball, a Bluetooth LE device that cannot be had here. It runs on
 * Robolectric's Bluetooth shadows: it advertises for a scan, offers the services and
 * characteristics the app matches, and answers every read, write and descriptor write on its own
 * "radio" thread, after the call that asked (as a phone's Bluetooth stack does), so the app's
 * one-at-a-time command queue sees each answer. It keeps a battery, a serial, versions, use
 * counters and a name, walks the calibration steps and records trainings.
 *
 * Frames (multi-byte numbers little-endian, times are 6-byte milliseconds):
 * battery [level 0-100, status (1 charging)]; device state [state << 4 | type] (state 0 idle,
 * 4 training with type = mode, 7 calibrating with type = step 1-3); calibration [2 = valid or 0,
 * 0]; use info [charge seconds, charge count, use seconds, use seconds since charge] as 4-byte
 * ints; hardware version 8 ASCII bytes; firmware 5 ASCII bytes; serial 6 bytes.
 * Commands written: [command, payload length, payload]; 4 = training (payload mode 1 juggle,
 * 2 pullback, 3 tiptap, 4 kick, then duration short at 1, start time at 3; 0xFF stops; a
 * training with a duration ends by itself once that many seconds have passed),
 * 6 = calibration (1 start, 2 validate, 0xFF stop), 4 on the settings characteristic = short
 * name. Training frames (notified live and read as the record) are 20 bytes, mode first:
 * juggle [times s16, calories u16/10, revolution u16/10, consecutive s16, drops s16,
 * frequency u8/10, duration s16, start time]; pullback and tiptap [times s16, frequency u8/10,
 * duration s16, start time]; kick [speed u16/10, force u16/10, revolution u16/10,
 * vertical u16/10, horizontal s16/10, 0, start time]. A frame's duration counts whole seconds
 * since the start command on the host's clock (SystemClock) and stops where the training ends:
 * at its duration when time is up, or at the stop command; its start time is the phone's.
 *
 * Firmware update: writing 1 to the upgrade service's characteristic (with notifications on) is
 * answered [0x20, 1, 1]; the ball then restarts into its bootloader, which offers Nordic's Secure
 * DFU service (control point: 2 receipt notifications, 6 select, 1 create, 3 checksum, 4 execute,
 * answered [0x60, op code, 1, ...]; packet: the object's bytes) and advertises again with the same
 * address. The init packet is taken as it comes; the image's CRC32 is what the phone checks. The
 * executed data object shorter than the largest object is the image's last: the ball then keeps
 * the image and restarts into the application, reporting the image's first 5 bytes, its version
 * in the ball's firmware format, as its firmware.
 */
public class SensorBall {

    public static final int STATE_IDLE = 0;
    public static final int STATE_TRAINING = 4;
    public static final int STATE_CALIBRATING = 7;

    private static final int FRAME_LENGTH = 20;

    public static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    public static final UUID DFU_PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    private static final int DFU_COMMAND_MAX = 256;
    private static final int DFU_DATA_MAX = 4096;

    private final BluetoothDevice mDevice;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final List<BluetoothGattService> mBootloaderServices = new ArrayList<>();
    private final Map<BluetoothGatt, BluetoothGattCallback> mAppCallbacks = new ConcurrentHashMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    private final Set<UUID> mNotifying = ConcurrentHashMap.newKeySet();
    private final ExecutorService mRadio = Executors.newSingleThreadExecutor();
    /** The ball's own timer, on the host's clock (SystemClock), which the phone's timers follow. */
    private final Handler mTimer = new Handler(Looper.getMainLooper());

    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mAppCallback;
    private volatile boolean mInRange = true;
    private volatile boolean mConnected;
    private volatile boolean mInBootloader;
    private volatile boolean mStalled;

    private final ByteArrayOutputStream mInitPacket = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private boolean mCommandObject;
    private int mObjectStart;
    private int mReceiptEvery;
    private int mPackets;
    private byte[] mFirmwareImage;

    private String mName;
    private int mBattery = 80;
    private boolean mCharging;
    private int mState = STATE_IDLE;
    private int mType;
    private boolean mCalibrated;
    private final String mHardwareVersion = "BL_A1_02";
    private final String mFirmwareVersion = "1.4.2";
    private final byte[] mSerial;
    private int mChargeSeconds = 36000;
    private int mChargeCount = 12;
    private int mUseSeconds = 7200;
    private int mUseSecondsSinceCharge = 1800;

    /** Milliseconds the user takes for one calibration step. */
    private long mStepMillis = 100;

    private int mTrainMode;
    private long mTrainStart;
    /** When the start command came and when the training ended (-1 while it runs), on SystemClock. */
    private long mStartedAt;
    private long mEndedAt = -1;
    private int mTimes;
    private int mStreak;
    private int mBestStreak;
    private int mDrops;

    public SensorBall(String address, String name, boolean calibrated) {
        mName = name;
        mCalibrated = calibrated;
        mSerial = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            mSerial[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        }
        mDevice = adapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                attach(gatt);
            }
        });
        buildServices();
        updateValues();
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Turns the phone's Bluetooth on or off, with the broadcasts the system sends.
     */
    public static void setPhoneBluetooth(boolean on) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter());
        shadowAdapter.setEnabled(on);
        int previous = on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON;
        int[] steps = on ? new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
                : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
        for (int step : steps) {
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, step));
            previous = step;
        }
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public synchronized String getName() {
        return mName;
    }

    public synchronized boolean isCalibrated() {
        return mCalibrated;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public synchronized int getState() {
        return mState;
    }

    /** The last image the bootloader took, or null. */
    public synchronized byte[] getFirmwareImage() {
        return mFirmwareImage;
    }

    public synchronized void setStepMillis(long stepMillis) {
        mStepMillis = stepMillis;
    }

    // ---------------------------------------------------------------- advertising and the link

    /**
     * Puts the ball's advertisement on the air: scans started from now on, and those running,
     * see it.
     */
    public void advertise(int rssi) {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement()), rssi, System.nanoTime());
        shadowScanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams params : shadowScanner.getActiveScans()) {
            if (params.scanCallback() != null && matches(params.scanFilters(), result)) {
                params.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        UUID uuid = Const.UUID_SERVICE_SENSOR_DATA;
        for (int i = 0; i < 8; i++) {
            out.write((int) (uuid.getLeastSignificantBits() >> (8 * i)));
        }
        for (int i = 0; i < 8; i++) {
            out.write((int) (uuid.getMostSignificantBits() >> (8 * i)));
        }
        byte[] name = getName().getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /**
     * The ball leaves the phone's range: a live link drops.
     */
    public void goOutOfRange() {
        mInRange = false;
        final BluetoothGatt gatt = mGatt;
        answer(new Runnable() {
            @Override
            public void run() {
                if (gatt != null && mConnected) {
                    ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
                    shadowGatt.notifyDisconnection(mDevice.getAddress());
                }
            }
        });
    }

    /**
     * Back in range: a connection the phone still asks for is made.
     */
    public void comeBackInRange() {
        mInRange = true;
        final BluetoothGatt gatt = mGatt;
        if (gatt != null && !mConnected) {
            connectLater(gatt);
        }
    }

    /**
     * The link stalls, as it does at the edge of range before the phone notices a loss: nothing
     * crosses the air, each way, until it clears; then what waited goes on in order.
     */
    public void stall(boolean stalled) {
        mStalled = stalled;
    }

    /** Every answer crosses the air: see airTime. */
    private void answer(final Runnable delivery) {
        mRadio.execute(new Runnable() {
            @Override
            public void run() {
                airTime();
                while (mStalled) {
                    airTime();
                }
                delivery.run();
            }
        });
    }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        mAppCallback = shadowGatt.getGattCallback();
        mAppCallbacks.put(gatt, mAppCallback);
        shadowGatt.setGattCallback(mRadioCallback);
        for (BluetoothGattService service : mInBootloader ? mBootloaderServices : mServices) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowGatt.allowCharacteristicNotification(characteristic);
                }
            }
        }
        mGatt = gatt;
        mConnected = false;
        mNotifying.clear();
        if (mInRange) {
            connectLater(gatt);
        }
    }

    private void connectLater(final BluetoothGatt gatt) {
        answer(new Runnable() {
            @Override
            public void run() {
                ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
                if (gatt == mGatt && mInRange && !shadowGatt.isClosed()) {
                    shadowGatt.notifyConnection(mDevice.getAddress());
                }
            }
        });
    }

    /**
     * Sits between the phone's GATT calls and the app's callback: every answer goes out later on
     * the radio thread, and the ball acts on what was written.
     */
    private final BluetoothGattCallback mRadioCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (gatt == mGatt) {
                mConnected = newState == BluetoothProfile.STATE_CONNECTED;
                if (!mConnected) {
                    mNotifying.clear();
                }
            }
            final BluetoothGattCallback app = mAppCallbacks.get(gatt);
            answer(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            final BluetoothGattCallback app = mAppCallbacks.get(gatt);
            answer(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final byte[] value, final int status) {
            final BluetoothGattCallback app = mAppCallbacks.get(gatt);
            answer(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicRead(gatt, characteristic, value, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] command = characteristic.getValue().clone();
            final BluetoothGattCallback app = mAppCallbacks.get(gatt);
            answer(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(gatt, characteristic, status);
                    onCommand(characteristic.getUuid(), command);
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            final BluetoothGattCallback app = mAppCallbacks.get(gatt);
            answer(new Runnable() {
                @Override
                public void run() {
                    app.onMtuChanged(gatt, mtu, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
                mNotifying.add(uuid);
            } else {
                mNotifying.remove(uuid);
            }
            final BluetoothGattCallback app = mAppCallbacks.get(gatt);
            answer(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(gatt, descriptor, status);
                }
            });
        }
    };

    /**
     * An answer comes one connection interval after its request, never before the phone's call
     * that asked for it has returned.
     */
    private static void airTime() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- the ball's own side

    private void buildServices() {
        BluetoothGattService data = new BluetoothGattService(Const.UUID_SERVICE_SENSOR_DATA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(data, Const.UUID_CHARA_W_CHANGE_MODEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(data, Const.UUID_CHARA_W_SET_DEVICE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        int readNotify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        addCharacteristic(data, Const.UUID_CHARA_R_N_BATTERY, readNotify);
        addCharacteristic(data, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE, readNotify);
        addCharacteristic(data, Const.UUID_CHARA_R_N_ALGORITHM, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(data, Const.UUID_CHARA_R_TRAIN_DATA, BluetoothGattCharacteristic.PROPERTY_READ);
        addCharacteristic(data, Const.UUID_CHARA_R_CALIBRATION_VALUE, BluetoothGattCharacteristic.PROPERTY_READ);
        addCharacteristic(data, Const.UUID_CHARA_R_SENSOR_USE_INFO, BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattService info = new BluetoothGattService(Const.UUID_SERVICE_DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(info, Const.UUID_CHARA_R_HARDWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
        addCharacteristic(info, Const.UUID_CHARA_R_FIRMWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
        addCharacteristic(info, Const.UUID_CHARA_R_SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattService upgrade = new BluetoothGattService(Const.UUID_SERVICE_SENSOR_UPGRADE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(upgrade, Const.UUID_SERVICE_W_TO_DFU, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(dfu, DFU_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(dfu, DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        mServices.add(data);
        mServices.add(info);
        mServices.add(upgrade);
        mBootloaderServices.add(dfu);
        mCharacteristics.get(Const.UUID_CHARA_R_HARDWARE_VERSION).setValue(mHardwareVersion.getBytes(StandardCharsets.US_ASCII));
        mCharacteristics.get(Const.UUID_CHARA_R_FIRMWARE_VERSION).setValue(mFirmwareVersion.getBytes(StandardCharsets.US_ASCII));
        mCharacteristics.get(Const.UUID_CHARA_R_SERIAL_NUMBER).setValue(mSerial);
        mCharacteristics.get(Const.UUID_CHARA_R_TRAIN_DATA).setValue(new byte[FRAME_LENGTH]);
    }

    private void addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
        int permissions = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.PERMISSION_WRITE : BluetoothGattCharacteristic.PERMISSION_READ;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(Const.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        mCharacteristics.put(uuid, characteristic);
    }

    /** Refreshes what the readable characteristics hold. */
    private synchronized void updateValues() {
        mCharacteristics.get(Const.UUID_CHARA_R_N_BATTERY).setValue(new byte[]{(byte) mBattery, (byte) (mCharging ? 1 : 0)});
        mCharacteristics.get(Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE).setValue(new byte[]{(byte) (mState << 4 | mType)});
        mCharacteristics.get(Const.UUID_CHARA_R_CALIBRATION_VALUE).setValue(new byte[]{(byte) (mCalibrated ? 2 : 0), 0});
        byte[] use = new byte[16];
        int[] counters = {mChargeSeconds, mChargeCount, mUseSeconds, mUseSecondsSinceCharge};
        for (int i = 0; i < counters.length; i++) {
            for (int b = 0; b < 4; b++) {
                use[i * 4 + b] = (byte) (counters[i] >> (8 * b));
            }
        }
        mCharacteristics.get(Const.UUID_CHARA_R_SENSOR_USE_INFO).setValue(use);
    }

    /** Sends a notification, on the radio thread, if the phone subscribed to it. */
    private void notifyPhone(final UUID uuid, final byte[] value) {
        answer(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
                BluetoothGattCallback app = mAppCallback;
                if (mConnected && app != null && mNotifying.contains(uuid)) {
                    characteristic.setValue(value);
                    app.onCharacteristicChanged(mGatt, characteristic);
                }
            }
        });
    }

    private void setState(int state, int type) {
        synchronized (this) {
            mState = state;
            mType = type;
        }
        updateValues();
        notifyPhone(Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE, new byte[]{(byte) (state << 4 | type)});
    }

    /** The ball after the user's hands: the next step comes mStepMillis later. */
    private void later(final Runnable step) {
        final long delay;
        synchronized (this) {
            delay = mStepMillis;
        }
        mRadio.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                step.run();
            }
        });
    }

    public void setBattery(int level, boolean charging) {
        synchronized (this) {
            mBattery = level;
            mCharging = charging;
        }
        updateValues();
        notifyPhone(Const.UUID_CHARA_R_N_BATTERY, new byte[]{(byte) level, (byte) (charging ? 1 : 0)});
    }

    private void onCommand(UUID uuid, byte[] command) {
        if (Const.UUID_SERVICE_W_TO_DFU.equals(uuid) && command.length > 0 && command[0] == 1) {
            notifyPhone(uuid, new byte[]{0x20, 1, 1});
            restart(true);
            return;
        } else if (DFU_PACKET.equals(uuid)) {
            onDfuPacket(command);
            return;
        } else if (DFU_CONTROL_POINT.equals(uuid) && command.length > 0) {
            onDfuCommand(command);
            return;
        }
        if (command.length < 3) {
            return;
        }
        byte[] payload = Arrays.copyOfRange(command, 2, 2 + (command[1] & 0xFF));
        if (Const.UUID_CHARA_W_SET_DEVICE.equals(uuid) && command[0] == 4) {
            String name = new String(payload, StandardCharsets.UTF_8);
            synchronized (this) {
                mName = name;
            }
            ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
            shadowDevice.setName(name);
        } else if (Const.UUID_CHARA_W_CHANGE_MODEL.equals(uuid) && command[0] == 6) {
            onCalibrationCommand(payload[0] & 0xFF);
        } else if (Const.UUID_CHARA_W_CHANGE_MODEL.equals(uuid) && command[0] == 4) {
            onTrainingCommand(payload);
        }
    }

    private void onCalibrationCommand(int step) {
        if (step == 1) {
            // step 1: held still, then done
            setState(STATE_CALIBRATING, 1);
            later(new Runnable() {
                @Override
                public void run() {
                    setState(STATE_IDLE, 0);
                }
            });
        } else if (step == 2) {
            // validation: turned over, then checked, then done and stored
            setState(STATE_CALIBRATING, 2);
            later(new Runnable() {
                @Override
                public void run() {
                    setState(STATE_CALIBRATING, 3);
                    later(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (SensorBall.this) {
                                mCalibrated = true;
                            }
                            setState(STATE_IDLE, 0);
                        }
                    });
                }
            });
        } else if (step == 0xFF && getState() == STATE_CALIBRATING) {
            setState(STATE_IDLE, 0);
        }
    }

    private void onTrainingCommand(byte[] payload) {
        int mode = payload[0] & 0xFF;
        mTimer.removeCallbacksAndMessages(null);
        if (mode == 0xFF) {
            if (getState() == STATE_TRAINING) {
                endTraining(SystemClock.uptimeMillis());
            }
            return;
        }
        final long startedAt = SystemClock.uptimeMillis();
        synchronized (this) {
            mTrainMode = mode;
            mTrainStart = DataUtil.resolveTimeMills(payload, 3);
            mStartedAt = startedAt;
            mEndedAt = -1;
            mTimes = 0;
            mStreak = 0;
            mBestStreak = 0;
            mDrops = 0;
        }
        // a kick's frame goes out only when the ball is kicked
        if (mode != 4) {
            publishTraining(null);
        }
        setState(STATE_TRAINING, mode);
        final int seconds = payload.length > 2 ? (payload[1] & 0xFF) | (payload[2] & 0xFF) << 8 : 0;
        if (seconds > 0) {
            mTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // time is up: the training ends at its duration
                    if (getState() == STATE_TRAINING) {
                        endTraining(startedAt + seconds * 1000L);
                    }
                }
            }, seconds * 1000L);
        }
    }

    /** The training ends at {@code at}: the record carries the time it ran, then the ball is idle. */
    private void endTraining(long at) {
        boolean kick;
        synchronized (this) {
            mEndedAt = at;
            kick = mTrainMode == 4;
        }
        if (!kick) {
            record(null);
        }
        setState(STATE_IDLE, 0);
    }

    /**
     * The player touches the ball {@code touches} times in a row (juggle, pullback, tiptap).
     */
    public void play(int touches) {
        synchronized (this) {
            mTimes += touches;
            mStreak += touches;
            mBestStreak = Math.max(mBestStreak, mStreak);
        }
        publishTraining(null);
    }

    /** The ball falls to the ground during juggling. */
    public void drop() {
        synchronized (this) {
            mDrops++;
            mStreak = 0;
        }
        publishTraining(null);
    }

    /**
     * One kick: its frame goes out and the kick training ends.
     */
    public void kick(float speedKmh, float force, float revolution, float verticalDegrees, float horizontalDegrees) {
        publishTraining(new float[]{speedKmh, force, revolution, verticalDegrees, horizontalDegrees});
        setState(STATE_IDLE, 0);
    }

    /** A training frame cut short on the air: only its mode byte arrives. */
    public void cutFrame() {
        notifyPhone(Const.UUID_CHARA_R_N_ALGORITHM, new byte[]{(byte) mTrainMode});
    }

    /** Builds the training frame, keeps it as the record and notifies it live. */
    private void publishTraining(float[] kick) {
        notifyPhone(Const.UUID_CHARA_R_N_ALGORITHM, record(kick));
    }

    /** Builds the training frame and keeps it as the record. */
    private byte[] record(float[] kick) {
        byte[] frame = new byte[FRAME_LENGTH];
        synchronized (this) {
            long now = mEndedAt >= 0 ? mEndedAt : SystemClock.uptimeMillis();
            int seconds = (int) Math.max(0, (now - mStartedAt) / 1000);
            int frequency = seconds > 0 ? Math.min(255, mTimes * 10 / seconds) : 0;
            frame[0] = (byte) mTrainMode;
            int timeAt;
            if (mTrainMode == 1) {
                putShort(frame, 1, mTimes);
                putShort(frame, 3, mTimes);
                putShort(frame, 5, 0);
                putShort(frame, 7, mBestStreak);
                putShort(frame, 9, mDrops);
                frame[11] = (byte) frequency;
                putShort(frame, 12, seconds);
                timeAt = 14;
            } else if (mTrainMode == 4) {
                if (kick != null) {
                    for (int i = 0; i < kick.length; i++) {
                        putShort(frame, 1 + 2 * i, Math.round(kick[i] * 10));
                    }
                }
                timeAt = 12;
            } else {
                putShort(frame, 1, mTimes);
                frame[3] = (byte) frequency;
                putShort(frame, 4, seconds);
                timeAt = 6;
            }
            DataUtil.copyBytesToBytes(DataUtil.timeMills2Bytes(mTrainStart), frame, timeAt);
        }
        mCharacteristics.get(Const.UUID_CHARA_R_TRAIN_DATA).setValue(frame);
        return frame;
    }

    // ---------------------------------------------------------------- the bootloader

    /** The ball restarts: the link drops and it advertises again, as bootloader or application. */
    private void restart(final boolean toBootloader) {
        answer(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt gatt = mGatt;
                if (gatt != null && mConnected) {
                    ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
                    shadowGatt.notifyDisconnection(mDevice.getAddress());
                }
                synchronized (SensorBall.this) {
                    mInBootloader = toBootloader;
                    mInitPacket.reset();
                    mImage.reset();
                }
                advertise(-50);
            }
        });
    }

    private synchronized void onDfuPacket(byte[] packet) {
        ByteArrayOutputStream object = mCommandObject ? mInitPacket : mImage;
        object.write(packet, 0, packet.length);
        if (mReceiptEvery > 0 && ++mPackets % mReceiptEvery == 0) {
            dfuAnswer(3, checksum(object));
        }
    }

    private synchronized void onDfuCommand(byte[] command) {
        int op = command[0] & 0xFF;
        if (op == 2) {
            mReceiptEvery = (command[1] & 0xFF) | (command[2] & 0xFF) << 8;
            dfuAnswer(op, new byte[0]);
        } else if (op == 6 || op == 1) {
            mCommandObject = command[1] == 1;
            ByteArrayOutputStream object = mCommandObject ? mInitPacket : mImage;
            if (op == 6) {
                byte[] info = new byte[12];
                putInt(info, 0, mCommandObject ? DFU_COMMAND_MAX : DFU_DATA_MAX);
                System.arraycopy(checksum(object), 0, info, 4, 8);
                dfuAnswer(op, info);
                return;
            }
            if (mCommandObject) {
                mInitPacket.reset();
            }
            mObjectStart = mImage.size();
            mPackets = 0;
            dfuAnswer(op, new byte[0]);
        } else if (op == 3) {
            dfuAnswer(op, checksum(mCommandObject ? mInitPacket : mImage));
        } else if (op == 4) {
            dfuAnswer(op, new byte[0]);
            // Nordic's bootloader takes the image's end from the size in the init packet; this
            // stub takes it from an object shorter than 4096 bytes.
            if (!mCommandObject && mImage.size() - mObjectStart < DFU_DATA_MAX) {
                mFirmwareImage = mImage.toByteArray();
                mCharacteristics.get(Const.UUID_CHARA_R_FIRMWARE_VERSION).setValue(Arrays.copyOf(mFirmwareImage, 5));
                restart(false);
            }
        } else {
            notifyPhone(DFU_CONTROL_POINT, new byte[]{0x60, (byte) op, 2});
        }
    }

    /** [offset, CRC32] of what an object holds so far. */
    private static byte[] checksum(ByteArrayOutputStream object) {
        CRC32 crc = new CRC32();
        crc.update(object.toByteArray());
        byte[] answer = new byte[8];
        putInt(answer, 0, object.size());
        putInt(answer, 4, (int) crc.getValue());
        return answer;
    }

    private void dfuAnswer(int op, byte[] payload) {
        byte[] answer = new byte[3 + payload.length];
        answer[0] = 0x60;
        answer[1] = (byte) op;
        answer[2] = 1;
        System.arraycopy(payload, 0, answer, 3, payload.length);
        notifyPhone(DFU_CONTROL_POINT, answer);
    }

    private static void putInt(byte[] frame, int index, int value) {
        putShort(frame, index, value);
        putShort(frame, index + 2, value >> 16);
    }

    private static void putShort(byte[] frame, int index, int value) {
        frame[index] = (byte) value;
        frame[index + 1] = (byte) (value >> 8);
    }
}
