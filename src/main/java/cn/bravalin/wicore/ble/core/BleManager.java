/*
 * Manages one Bluetooth LE GATT connection at a time: connecting with a 10-second timeout,
 * optional automatic reconnects, disconnecting and releasing the connection. The GATT callbacks
 * update shared connection flags (mConnected, mConnectionState, mUserDisconnected, isAutoConnect).
 * They report lifecycle events to BleManagerCallbacks and sensor, battery and command results to
 * the registered SensorDataListener set. Reads, writes and notification setups go into
 * mCommandQueue. A single sender thread runs them strictly one at a time, gated by
 * mOperationInProgress, which the matching GATT callback clears. After a successful service
 * discovery the manager queues a battery read, and battery bytes are parsed into one shared
 * BatteryInfor. A receiver for adapter state changes treats Bluetooth being switched off as a
 * disconnect and releases everything through close().
 */
package cn.bravalin.wicore.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import cn.bravalin.wicore.ble.helper.CommandNode;
import cn.bravalin.wicore.ble.helper.CommandQueue;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.model.BatteryInfor;
import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.DataUtil;
import cn.bravalin.wicore.ble.util.LogUtil;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @Description: 球连接管理类
 */
public class BleManager {
    private static final String TAG = "BleManager";
    // Connection states Connecting, Connected, Disconnecting, Disconnected etc.
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Receives every connection lifecycle event, error, battery update and unsupported-device
     * report; it is never null-checked, so a non-null instance must be passed to the constructor.
     */
    protected final BleManagerCallbacks mCallbacks;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this manager; delayed service discovery and automatic reconnects run on that thread.
     */
    private final Handler mHandler;
    /**
     * Guards swapping and releasing mBluetoothGatt in connect() and close(), so the two never
     * close the same GATT object at once.
     */
    private final Object mLock = new Object();
    /**
     * Enables the reconnect path in onConnectionStateChange and stops the timeout thread from
     * giving up; disconnect() turns it off again.
     */
    protected boolean isAutoConnect;
    protected BluetoothDevice mBluetoothDevice;
    protected String mBleName; //蓝牙设备名字
    protected String mShortName;
    /**
     * Listeners are notified in registration order by every callback that fans data out; the set
     * is created in the constructor and never replaced.
     */
    private Set<SensorDataListener> mDataListenerSet;
    /**
     * True only between a successful connection state change and the next disconnect or close();
     * isConnected() also requires mConnectionState to be STATE_CONNECTED.
     */
    private boolean mConnected;
    /**
     * One-shot request: the next successful connection tries to clear the GATT cache, and the flag
     * is cleared only when that refresh succeeds.
     */
    protected boolean isRequestRefreshCache;
    /**
     * Selects the reuse branch in connect(); the shown code only ever resets it to false.
     */
    private boolean mInitialConnection;
    /**
     * Decides how a disconnect is reported: true leads to onDeviceDisconnected plus close(), false
     * to onLinklossOccur or an automatic reconnect.
     */
    private boolean mUserDisconnected;
    /**
     * While true, onConnectionStateChange ignores every connection state change, so neither
     * discovery nor reconnects start.
     */
    protected boolean isUpgrading;

    /**
     * Reacts to the Bluetooth adapter being switched off by tearing the connection down.
     */
    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both extras default to STATE_OFF when absent, which makes the previous-state check
            // treat the change as already off.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    // Reports the disconnect only once, on the first off transition; a second
                    // broadcast whose previous state is already TURNING_OFF or OFF just calls
                    // close() again.
                    if (mConnected && previousState != BluetoothAdapter.STATE_TURNING_OFF && previousState != BluetoothAdapter.STATE_OFF) {
                        mGattCallback.notifyDeviceDisconnected(mBluetoothDevice);
                    }
                    // Runs even when nothing was connected, so the GATT object, the flags and this
                    // receiver's registration are always released once the adapter goes off.
                    close();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * At most one timeout watcher is live; connect() interrupts the previous one before starting a
     * new one.
     */
    protected Thread mTimeoutThread;
    /**
     * Shared by the public join*Command methods and the sender thread in BleManagerGattCallback;
     * disconnect() and a link drop clear it.
     */
    protected CommandQueue mCommandQueue = new CommandQueue();
    /**
     * One instance is updated in place and handed to every battery callback, so a listener that
     * keeps it sees later readings too.
     */
    protected BatteryInfor mBatteryInfo;
    /**
     * Replaced with a new callback on each fresh connectGatt and set to null by close(); while
     * null, queued commands wait until a later join*Command runs.
     */
    private BleManagerGattCallback mGattCallback;
    private final Context mContext;
    /**
     * Read into a local variable by the internal GATT helpers, so a concurrent close() that nulls
     * this field cannot break their null check.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * 注册数据监听
     *
     * @param dataListener
     */
    public void registerDataListener(SensorDataListener dataListener) {
        // Backed by a CopyOnWriteArraySet: a listener added twice is notified once, and the
        // callbacks' iteration is safe while listeners change on another thread.
        if (null != dataListener) {
            mDataListenerSet.add(dataListener);
        }
    }

    /**
     * 注销数据监听
     *
     * @param dataListener
     */
    public void unRegisterDataListener(SensorDataListener dataListener) {
        if (null != dataListener) {
            mDataListenerSet.remove(dataListener);
        }
    }

    /**
     * Must be built on a thread with a Looper, because the Handler is created here; the state
     * receiver is registered right away, before any connect.
     */
    public BleManager(final Context context, final BleManagerCallbacks callbacks) {
        mContext = context;
        mHandler = new Handler();
        mCallbacks = callbacks;
        mDataListenerSet = new CopyOnWriteArraySet<>();
        mBatteryInfo = new BatteryInfor();
        // Registered here and again in every fresh connect(); close() unregisters it and ignores
        // the exception thrown when it is not registered.
        context.registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    }

    public void setBleName(String bleName) {
        mBleName = bleName;
    }

    public String getBleName(){
        return mBleName;
    }

    public void setUpgrading(boolean upgrading) {
        isUpgrading = upgrading;
    }

    /**
     * 连接一个蓝牙设备或者重新连接
     *
     * @return 已处于连接状态时为 1，否则为 0
     */
    public int connect(final BluetoothDevice device) {
        int state;
        LogUtil.d(TAG, "connect start");
        // Both flags must agree. For example, after disconnect() has set STATE_DISCONNECTING but
        // before the callback arrives, a new connect() goes on to the else branch.
        if (mConnected && mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            state = 1;
            LogUtil.d(TAG, "is connecting");
        } else {
            state = 0;
            LogUtil.d(TAG, "connect()==>" + device);
            // interrupt() ends the old thread, so it cannot run its check against this newer
            // attempt.
            if (mTimeoutThread != null) {
                mTimeoutThread.interrupt();
                mTimeoutThread = null;
            }
            // If there is a gatt object
            synchronized (mLock) {
                if (mBluetoothGatt != null) {
                    // Reuses the existing GATT object and returns early, without starting a
                    // timeout thread or a new callback.
                    if (mInitialConnection) {
                        //Use same BluetoothGatt object and connect again
                        mInitialConnection = false;

                        //若是重连
                        mConnectionState = BluetoothProfile.STATE_CONNECTING;
                        mCallbacks.onDeviceConnecting(device);

                        mBluetoothGatt.connect();

                        // Returns 0 even though no new watcher was started for this attempt.
                        return state;
                    } else {
                        //Clean up the existing BluetoothGatt object
                        mBluetoothGatt.close();
                        //The connect will create a BluetoothGatt object,So set it null;
                        mBluetoothGatt = null;
                        try {
                            // Pauses 200 ms between closing the old GATT object and creating a new
                            // one; an interrupt only ends the pause early.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {

                        }
                    }
                }
            }
            // Registers the adapter-state receiver again, since a previous close() may have
            // unregistered it.
            mContext.registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            /*
                when the mGattCallback.onConnectionStateChange,it use the mGattCallback.notifyDeviceDisconnected to deal 'BluetoothProfile.STATE_DISCONNECTED'
                when the user disconnect by self, the flag is true;
                when the link disconnect, the flag is false
             */

            //是否自动连接
            boolean autoConnect = shouldAutoConnect();
            // With the base shouldAutoConnect() returning true, this is false, so a later link
            // drop is treated as link loss rather than a user disconnect.
            mUserDisconnected = !autoConnect;
            mBluetoothDevice = device;
            //connecting
            mConnectionState = BluetoothProfile.STATE_CONNECTING;
            // The new callback is stored in mGattCallback before connectGatt returns, so
            // join*Command calls made right after connect() can start the sender thread.
            mBluetoothGatt = device.connectGatt(mContext, autoConnect, mGattCallback = new BleManagerGattCallback());

            mCallbacks.onDeviceConnecting(device);
            // Checks once a second. When more than 10 s have passed, it gives up only if
            // auto-connect is off and no connection was made. With isAutoConnect set it never
            // disconnects, but it always exits after its deadline, or at once when interrupted.
            mTimeoutThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long threadStartTime = System.currentTimeMillis();
                    // 被中断后即结束，不再检查连接状态
                    while (true) {
                        try {
                            Thread.sleep(1000);
                            long threadEndTime = System.currentTimeMillis();
                            if (threadEndTime - threadStartTime > 10 * 1000) {
                                if (!isAutoConnect && !mConnected) {
                                    disconnect();
                                    LogUtil.d(TAG, "thread connect ble timeout");
                                    mCallbacks.onDeviceDisconnected(device);
                                }
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                }
            });
            LogUtil.d(TAG, "thread connect ble timeout start");
            mTimeoutThread.start();
            // Stores the platform's device name, which may be null; setDeviceName() keeps its own
            // short name separately in mShortName.
            setBleName(device.getName());
        }
        return state;
    }

    public boolean isUserDisconnected() {
        return mUserDisconnected;
    }

    /**
     * 端开蓝牙连接
     */
    public boolean disconnect() {
        // Returns true only when a real GATT disconnect was started; its completion arrives later
        // through onConnectionStateChange.
        boolean disconnect = true;
        mUserDisconnected = true;
        mInitialConnection = false;
        isAutoConnect = false;
        // Dropped commands are never sent, even if the device reconnects later.
        mCommandQueue.clearAll();
        //If not connected
        if (!mConnected || mBluetoothGatt == null) {
            // Nothing to disconnect, so the call releases at once and no onDeviceDisconnected
            // callback is made.
            disconnect = false;
            LogUtil.d(TAG, "disconnect() close");
            close();
            return disconnect;
        }

        // The link is still up here; mConnected stays true until the STATE_DISCONNECTED callback,
        // which with mUserDisconnected set reports onDeviceDisconnected and then calls close().
        mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
        mCallbacks.onDeviceDisconnecting(mBluetoothGatt.getDevice());

        mBluetoothGatt.disconnect();

        LogUtil.d(TAG, "disconnect() start");
        return disconnect;
    }

    public void close() {

        // Unregistering fails when the receiver is not registered, for example on a second
        // close(); that exception is deliberately ignored.
        try {
            mContext.unregisterReceiver(mBluetoothStateBroadcastReceiver);
        } catch (Exception e) {

        }
        //Release the GATT object
        synchronized (mLock) {
            // Also clears mGattCallback, so later join*Command calls only queue their commands and
            // no sender thread starts until the next connect().
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }

            mConnected = false;
            mInitialConnection = false;
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            mGattCallback = null;
            mBluetoothDevice = null;
        }
    }

    public boolean isConnected() {
        // Requires both the boolean and the state constant, because disconnect() changes the state
        // before mConnected is cleared.
        return mConnected && mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public void setRequestRefreshCache(boolean requestRefreshCache) {
        isRequestRefreshCache = requestRefreshCache;
    }

    public void setIsAutoConnect(boolean isAutoConnect) {
        this.isAutoConnect = isAutoConnect;
    }

    /**
     * Overridable hook: its value is passed to connectGatt as autoConnect and sets
     * mUserDisconnected to its inverse on each fresh connect.
     */
    protected boolean shouldAutoConnect() {
        return true;
    }

    /**
     * Expects at least two bytes: byte 0 is the charge and byte 1 the status, both read as
     * unsigned. For example {0x50, 0x01} gives volume 80 and state 1, and a byte of 0xC8 gives 200
     * rather than -56.
     */
    private void onBatteryStateChanged(BluetoothGatt gatt, byte[] datas) {
        //解析数据
        //获取电量
        int power = datas[0] & 0xff;
        //获取电池状态
        int status = datas[1] & 0xff;
        LogUtil.d(TAG, "battery = " + power);
        LogUtil.d(TAG, "state = " + status);
        mBatteryInfo.setState(status);
        mBatteryInfo.setVolume(power);
        mCallbacks.onBatteryStateChanged(mBatteryInfo);
    }


    /**
     * 解析球状态字节：高 4 位为球的状态，低 4 位为类型，通知给所有监听
     *
     * @param uuid
     * @param bytes
     */
    private void onSensorStateChange(UUID uuid, byte[] bytes) {
        // With null or empty data, listeners still receive state -1 and type -1.
        int state = -1, type = -1;
        if (bytes != null && bytes.length > 0) {
            // The mask removes sign extension from the shift. For example, byte 0xA3 gives state
            // 10 and type 3, and 0x25 gives state 2 and type 5.
            state = (bytes[0] >> 4) & 0x0F;
            type = bytes[0] & 0x0F;
        }
        LogUtil.d(TAG, "球状态：" + state);
        for (SensorDataListener sensorDataListener : mDataListenerSet) {
            sensorDataListener.onDeviceStateChange(uuid, state, type);
        }
    }

    public BatteryInfor getBatteryInfo() {
        return mBatteryInfo;
    }


    public void setDeviceName(String name) {
        // Measures the name in the platform's default charset, so characters that take several
        // bytes count several times toward the limit.
        byte[] nameArray = name.getBytes();
        // Accepts 1 to 12 bytes; an empty or longer name is dropped silently, with no callback and
        // no change to mShortName.
        if (nameArray.length == 0 || nameArray.length > 0xc) {
            return;
        }
        mShortName = name;
        // The short name is recorded before the write is sent, so getDeviceShortName() reflects it
        // even if the write later fails.
        byte[] setNameCommand = DataUtil.makeCommand((byte) 4, name.getBytes());
        joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_W_SET_DEVICE, setNameCommand);
    }

    public String getDeviceShortName() {
        return mShortName;
    }

    public BluetoothDevice getCurrentDevice() {
        return mBluetoothDevice;
    }


    public void joinWriteCharaCommand(UUID sUUID, UUID charaUUID, byte[] cmdByte) {
        CommandNode cmd = new CommandNode(CommandNode.CommandType.WriteChara, sUUID, charaUUID, cmdByte);
        // The queue keeps the order of these calls, and the sender thread runs commands one at a
        // time in that order.
        mCommandQueue.joinQueue(cmd);
        // Without a live GATT callback the command only waits in the queue; the sender thread
        // starts on the next join after a connect.
        if (mGattCallback != null) {
            mGattCallback.startSendCommand();
        }
    }

    public void joinReadCharaCommand(UUID sUUID, UUID charaUUID) {
        CommandNode cmd = new CommandNode(CommandNode.CommandType.ReadChara, sUUID, charaUUID, null);
        mCommandQueue.joinQueue(cmd);
        if (mGattCallback != null) {
            mGattCallback.startSendCommand();
        }
    }

    public void joinNotifyCommand(UUID sUUID, UUID charaUUID) {
        CommandNode cmd = new CommandNode(CommandNode.CommandType.Notify, sUUID, charaUUID, null);
        mCommandQueue.joinQueue(cmd);
        if (mGattCallback != null) {
            mGattCallback.startSendCommand();
        }
    }


    /**
     * Enable the notifications for given characteristic.
     * Override this method if device requires extra configuration to receive notifications. Most
     * devices may use the standard way which is also implemented here.
     *
     * @param gatt           the GATT device to be configured
     * @param characteristic the characteristic to enable notifications for
     */
    protected boolean setCharacterNotification(final BluetoothGatt gatt,
                                               final BluetoothGattCharacteristic characteristic) {
        // Enables local delivery of notifications and then writes the client configuration
        // descriptor so the device starts sending them; the characteristic is expected to have
        // that descriptor.
        final boolean success = gatt.setCharacteristicNotification(characteristic, true);
        final BluetoothGattDescriptor clientCharacteristicConfig = characteristic.getDescriptor(Const.CLIENT_CHARACTERISTIC_CONFIG);
        clientCharacteristicConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Completion of this write arrives in onDescriptorWrite, which lets the sender thread move
        // on to the next command.
        final boolean descriptorWritten = gatt.writeDescriptor(clientCharacteristicConfig);
        // True only when both the local enable and the descriptor write were accepted.
        return success & descriptorWritten;
    }


    /**
     * 开启指定特征的通知
     */
    protected boolean internalEnableNotifications(UUID sUUID, UUID charaUUID) {
        // All three internal helpers fail the same way: no GATT object, missing service or missing
        // characteristic returns false, and the sender thread then clears its in-progress flag
        // itself.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            LogUtil.i(TAG, "sendGetBatteryCommand gatt == null");
            return false;
        }

        final BluetoothGattService service = gatt.getService(sUUID);
        if (service == null) {
            LogUtil.i(TAG, "sendGetBatteryCommand service == null");
            return false;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(charaUUID);
        if (characteristic == null) {
            LogUtil.i(TAG, "sendGetBatteryCommand Characteristic == null" + " commandUuid=>" + charaUUID);
            return false;
        }
        boolean result = setCharacterNotification(gatt, characteristic);
        LogUtil.e(TAG, "Notification = " + result);
        return result;
    }

    protected boolean internalWriteCharacteristic(UUID sUUID, UUID charaUUID, byte[] cmdByte) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            LogUtil.i(TAG, "sendWriteCharaCommand fail! gatt == null");
            return false;
        }

        final BluetoothGattService service = gatt.getService(sUUID);
        if (service == null) {
            LogUtil.i(TAG, "sendWriteCharaCommand fail! service == null");
            return false;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(charaUUID);
        if (characteristic == null) {
            return false;
        }
        // Sets the locally cached value that the write sends.
        characteristic.setValue(cmdByte);
        // Returns whether the write started. Only then does the sender wait for
        // onCharacteristicWrite.
        return gatt.writeCharacteristic(characteristic);
    }

    protected boolean internalReadCharacteristic(UUID serverUUID, UUID charaUUID) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            LogUtil.i(TAG, "sendReadCharaCommand fail! == null");
            return false;
        }

        final BluetoothGattService service = gatt.getService(serverUUID);
        if (service == null) {
            LogUtil.i(TAG, "sendReadCharaCommand fail! service == null");
            return false;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(charaUUID);
        if (characteristic == null) {
            return false;
        }

        // True means the read started; its data arrives in onCharacteristicRead.
        return gatt.readCharacteristic(characteristic);
    }

    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        LogUtil.d(TAG, "refreshDeviceCache()");
        try {
            if (gatt != null) {
                // BluetoothGatt has no public refresh method in the SDK, so it is looked up by
                // reflection; getMethod throws rather than returning null when it is absent.
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    // The invoked method's boolean result is returned as-is; the success log is
                    // written whatever that value is.
                    boolean refreshed = ((Boolean) refresh.invoke(gatt)).booleanValue();
                    LogUtil.d(TAG, "refreshDeviceCache() success.");
                    return refreshed;
                }
            }
        } catch (Exception e) {
            // Any reflection or invocation failure is reported as false, which makes the refresh
            // request stay pending in onConnectionStateChange.
            Log.i(TAG, "refreshDeviceCache() fail. An exception occured while refreshing device");
        }
        return false;
    }


    /**
     * 连接过程的处理
     */
    private final class BleManagerGattCallback extends BluetoothGattCallback {

        /**
         * Error messages passed to BleManagerCallbacks.onError together with the raw GATT status
         * code.
         */
        private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
        private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
        private static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";
        private static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";
        private static final String ERROR_WRITE_CHARACTERISTIC = "Error on writing characteristic";

        private static final String ERROR_READ_DESCRIPTOR = "Error on reading descriptor";
        private static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";

        /**
         * The flag set when an operation has been launched and not finished yet (a callback has not been called yet).
         * Volatile: the command thread waits on it in a loop while the Bluetooth callbacks clear it.
         */
        private volatile boolean mOperationInProgress = false;

        /**
         * The number of service discovery retries so far.
         */
        protected int mFindServicesCount;
        /**
         * Up to five discovery retries after the first failed profile check, six discovery results
         * in all, before the device is reported as not supported.
         */
        protected final int SEARCH_SERVICE_MAX = 5;
        /**
         * Delay in milliseconds before each discovery retry.
         */
        protected final int DelaySearchServiceTime = 1000;
        /**
         * Keeps the sender loop alive; the loop itself clears it when it finds the queue empty
         * while no operation is in progress.
         */
        protected volatile boolean isCommandSendRunning;
        /**
         * Non-null while a sender thread exists; the thread sets it back to null as it exits, so
         * the next startSendCommand creates a fresh one.
         */
        protected volatile Thread mCommandThread;


        /**
         * Called from the adapter-off receiver and from a STATE_DISCONNECTED callback that arrives
         * while mConnected is still true.
         */
        private void notifyDeviceDisconnected(final BluetoothDevice device) {
            mConnected = false;
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            // On a link loss the GATT object is kept open, so an auto-connect reconnect can still
            // use it.
            if (mUserDisconnected) {
                //主动断开
                mCallbacks.onDeviceDisconnected(device);
                close();
            } else {
                //提示 linkloss
                mCallbacks.onLinklossOccur(device);
            }
        }

        private void onError(final BluetoothDevice device, final String message, final int errorCode) {
            mCallbacks.onError(device, message, errorCode);
        }

        /**
         * 处理连接与断开，修改状态
         *
         * @param gatt
         * @param status
         * @param newState
         */
        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // While a firmware upgrade flag is set, connection changes are left for other code to
            // handle, and no discovery or reconnect starts.
            if (isUpgrading) {
                return;
            }
            long delayTime = 0;
            // A STATE_CONNECTED change with a non-success status matches neither branch and is
            // ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                delayTime = 1000;
                // With a pending cache refresh that succeeds, discovery is postponed to 3000 ms
                // and the request is cleared; if the refresh fails, the normal path below runs and
                // the request stays for the next connection.
                if (isRequestRefreshCache) {
                    //发送一次删除缓存命令
                    boolean refreshResult = refreshDeviceCache(gatt);
                    if (refreshResult) {
                        isRequestRefreshCache = false;
                        delayTime = 3000;
                        mConnected = true;
                        mConnectionState = BluetoothProfile.STATE_CONNECTED;
                        mFindServicesCount = 0;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
                                    gatt.discoverServices();
                                    LogUtil.d(TAG, "discoverServices() start success");
                                } else {
                                    LogUtil.d(TAG, "discoverServices() start fail");
                                }
                            }
                        }, delayTime);

                        return;
                    }
                }
                mConnected = true;
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                mFindServicesCount = 0;
                // 已绑定的设备延迟发现服务，否则立即发现
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Only bonded devices keep the 1000 ms delay; unbonded or bonding devices get
                    // a delay of 0.
                    delayTime = 0;
                }

                //Discover services
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If bonding is still in progress when the delay ends, discovery is not
                        // started and only a log line is written.
                        if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
                            gatt.discoverServices();
                            LogUtil.d(TAG, "discoverServices() start success");
                        } else {
                            LogUtil.d(TAG, "discoverServices() start fail");
                        }
                    }
                }, delayTime);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // Setting the flag stops the sender thread from taking new commands; it stays set
                // until a later successful service discovery clears it.
                mOperationInProgress = true;
                mCommandQueue.clearAll();

                LogUtil.d(TAG, "BluetoothProfile.STATE_DISCONNECTED");
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // With auto-connect off, a drop is reported like a user disconnect; if the link
                // never came up (mConnected false), nothing is reported here and the timeout
                // thread handles the failed attempt.
                if (mUserDisconnected || !isAutoConnect) {
                    //用户手动断开
                    LogUtil.d(TAG, "connect fail");
                    if (mConnected) {
                        notifyDeviceDisconnected(gatt.getDevice());
                    }
                } else {
                    //自动连接
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Calls connect() again after 500 ms; since mInitialConnection is
                            // false, connect() closes the old GATT object and opens a new one with
                            // a new callback and a new timeout thread.
                            connect(gatt.getDevice());
                        }
                    }, 500);
                }
            }
        }

        /**
         * 判定是否找到所需的服务uuid，未找到时延迟重试
         *
         * @param gatt
         * @param status
         */
        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

            // A non-success status is reported through onError only; discovery is not retried and
            // the connection stays as it is.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // BleProfileProvider decides whether the discovered services are the ones this
                // device needs.
                boolean result = BleProfileProvider.findProfile(gatt);
                if (result) {
                    LogUtil.d(TAG, "onServicesDiscovered() success");

                    // The battery read is queued before the in-progress flag is cleared, so the
                    // sender thread sends it only after the next line.
                    joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_BATTERY);

                    mOperationInProgress = false;
                    // The connected callback fires only after discovery succeeds, not when the
                    // link comes up.
                    mCallbacks.onDeviceConnected(gatt.getDevice());
                    // Ends the timeout thread: the connection is made, so it has nothing left to
                    // check.
                    if (mTimeoutThread != null) {
                        mTimeoutThread.interrupt();
                    }
                } else {
                    LogUtil.d(TAG, "onServicesDiscovered() fail");

                    // Gives up at once while bonding. Otherwise the count rises before the retry
                    // runs: failures one and two retry without a refresh, failures three to five
                    // refresh the cache first, and the sixth failure (count 5) gives up.
                    if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING && mFindServicesCount < SEARCH_SERVICE_MAX) {
                        mFindServicesCount++;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 多次失败后先刷新缓存再重新发现服务
                                if (mFindServicesCount > 2) {
                                    // Reads the count when the delayed task runs, so a retry
                                    // refreshes the cache from the third retry on.
                                    refreshDeviceCache(gatt);
                                }
                                gatt.discoverServices();
                            }
                        }, DelaySearchServiceTime);
                    } else {
                        // The count is reset so a later connection starts with a full set of
                        // retries; disconnect() here also clears the queue and marks the
                        // disconnect as the user's.
                        mFindServicesCount = 0;
                        mCallbacks.onDeviceNotSupported(gatt.getDevice());
                        disconnect();
                    }
                }
            } else {
                LogUtil.e(TAG, "onServicesDiscovered error " + status);
                onError(gatt.getDevice(), ERROR_DISCOVERY_SERVICE, status);
            }
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The flag is cleared before the status is checked, so a failed read still lets the
            // next queued command go.
            mOperationInProgress = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final UUID characteristicUUID = characteristic.getUuid();
                final byte[] datas = characteristic.getValue();
                LogUtil.i(TAG, "onCharacteristicRead : uuid = " + characteristicUUID);

                // Battery and device-state reads are parsed here and not passed to
                // onReadCommandResult; any other characteristic goes to the listeners as raw
                // bytes.
                if (Const.UUID_CHARA_R_N_BATTERY.equals(characteristicUUID)) {
                    onBatteryStateChanged(gatt, datas);
                } else if (Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE.equals(characteristicUUID)) {
                    onSensorStateChange(characteristicUUID, datas);
                } else {
                    // Failed reads are not reported to listeners, only through onError.
                    for (SensorDataListener sensorDataListener : mDataListenerSet) {
                        sensorDataListener.onReadCommandResult(characteristicUUID, datas, true);
                    }
                }
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // An authentication failure is reported only for a bonded or bonding device; with
                // no bond at all it is silently dropped.
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                    LogUtil.w(TAG, ERROR_AUTH_ERROR_WHILE_BONDED);
                    onError(gatt.getDevice(), ERROR_AUTH_ERROR_WHILE_BONDED, status);
                }
            } else {
                LogUtil.e(TAG, "onCharacteristicRead error " + status);
                onError(gatt.getDevice(), ERROR_READ_CHARACTERISTIC, status);
            }
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                                final int status) {
            // Like reads, any completed write, successful or not, lets the sender thread take the
            // next command.
            mOperationInProgress = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final UUID characteristicUUID = characteristic.getUuid();
                final byte[] cmdByte = characteristic.getValue();
                // Listeners receive the characteristic's current cached value, read here after the
                // write completed.
                for (SensorDataListener sensorDataListener : mDataListenerSet) {
                    sensorDataListener.onWriteCommandResult(characteristicUUID, cmdByte, true);
                }

                LogUtil.i(TAG, "onCharacteristicWrite : address = " + gatt.getDevice().getAddress() + " cmd=" + cmdByte);
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                    LogUtil.w(TAG, ERROR_AUTH_ERROR_WHILE_BONDED);
                    onError(gatt.getDevice(), ERROR_AUTH_ERROR_WHILE_BONDED, status);
                }
            } else {
                LogUtil.e(TAG, "onCharacteristicWrite error " + status);
                onError(gatt.getDevice(), ERROR_WRITE_CHARACTERISTIC, status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A successful descriptor read has no follow-up; only failures are reported.
            mOperationInProgress = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // do nothing
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                    LogUtil.w(TAG, ERROR_AUTH_ERROR_WHILE_BONDED);
                    onError(gatt.getDevice(), ERROR_AUTH_ERROR_WHILE_BONDED, status);
                }
            } else {
                LogUtil.e(TAG, "onDescriptorRead error " + status);
                onError(gatt.getDevice(), ERROR_READ_DESCRIPTOR, status);
            }
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Completes a notification setup started by internalEnableNotifications, so the next
            // queued command can run.
            mOperationInProgress = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Listeners get the UUID of the characteristic that owns the descriptor, not the
                // descriptor's own UUID.
                final UUID characteristicUUID = descriptor.getCharacteristic().getUuid();
                final byte[] cmdByte = descriptor.getCharacteristic().getValue();

                LogUtil.d(TAG, "onDescriptorWrite : address = " + gatt.getDevice().getAddress());
                gatt.getService(Const.UUID_SERVICE_SENSOR_DATA);
                for (SensorDataListener sensorDataListener : mDataListenerSet) {
                    sensorDataListener.onNotifyCommandResult(characteristicUUID, cmdByte, true);
                }
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                    LogUtil.w(TAG, ERROR_AUTH_ERROR_WHILE_BONDED);
                    onError(gatt.getDevice(), ERROR_AUTH_ERROR_WHILE_BONDED, status);
                }
            } else {
                LogUtil.e(TAG, "onDescriptorWrite error " + status);
                onError(gatt.getDevice(), ERROR_WRITE_DESCRIPTOR, status);
            }
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued operations, so this callback leaves
            // mOperationInProgress alone.
            final UUID characteristicUUID = characteristic.getUuid();
            final byte[] datas = characteristic.getValue();
            // Battery notifications share parsing with battery reads; UUIDs other than the three
            // checked here are ignored.
            if (characteristicUUID.equals(Const.UUID_CHARA_R_N_BATTERY)) {
                onBatteryStateChanged(gatt, datas);
            } else if (characteristicUUID.equals(Const.UUID_CHARA_R_N_ALGORITHM)) {
                for (SensorDataListener sensorDataListener : mDataListenerSet) {
                    sensorDataListener.onDataUpdated(datas);
                }
            } else if (Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE.equals(characteristicUUID)) {
                onSensorStateChange(characteristicUUID, datas);
            }

        }

        /**
         * Synchronized, so concurrent join*Command calls create at most one sender thread.
         */
        public synchronized void startSendCommand() {
            // A thread that already exists keeps running and picks up commands added since it
            // started.
            if (mCommandThread == null) {
                isCommandSendRunning = true;
                mCommandThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (isCommandSendRunning) {
                            // Commands are sent strictly one at a time. The flag is set before
                            // a start, as its callback may come at once, and cleared by a read or
                            // write callback, by a successful discovery, or by a failed start.
                            if (!mOperationInProgress) {
                                // Takes the oldest command; the flag below is set before the
                                // request starts because its GATT callback can arrive on another
                                // thread right away.
                                CommandNode currentNode = mCommandQueue.removeFirstQueue();
                                if (currentNode != null) {
                                    mOperationInProgress = true;
                                    boolean isSuccess = nextRequest(currentNode);
                                    if (!isSuccess) {
                                        mOperationInProgress = false;
                                    }
                                } else {
                                    // An empty queue seen while nothing is in flight ends the
                                    // loop; a command queued later starts a new thread.
                                    isCommandSendRunning = false;
                                }
                            }
                        }
                        // Clears the reference after the loop, so the next startSendCommand
                        // creates a new thread.
                        mCommandThread = null;
                    }
                });
                mCommandThread.start();
            }
        }

        /**
         * Maps the command type to its internal GATT helper; false means the operation never
         * started, so no callback will clear the in-progress flag.
         */
        private synchronized boolean nextRequest(CommandNode currentNode) {
            boolean result = false;
            switch (currentNode.commandType) {
                case Notify:
                    result = internalEnableNotifications(currentNode.serviceUUID, currentNode.charaUUID);
                    break;
                case ReadChara:
                    result = internalReadCharacteristic(currentNode.serviceUUID, currentNode.charaUUID);
                    break;
                case WriteChara:
                    result = internalWriteCharacteristic(currentNode.serviceUUID, currentNode.charaUUID, currentNode.commandBytes);
                    break;
            }
            // A type not handled by the switch returns false, and the sender thread skips that
            // command.
            return result;
        }
    }

}
