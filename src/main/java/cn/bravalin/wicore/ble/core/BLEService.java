/*
 * Android service that owns one BleManager and relays its connection, battery and error callbacks,
 * plus system Bluetooth on/off broadcasts, to listener lists kept here. onCreate publishes the
 * instance through a static field, builds the manager with the callbacks object and registers the
 * state receiver; onDestroy unregisters it and closes the manager. The device from the last
 * successful connection is remembered and reconnected when the adapter turns back on and the
 * manager allows auto-connect. Clients reach the service through the LocalBinder returned by
 * onBind or through getInstance.
 */
package cn.bravalin.wicore.ble.core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import cn.bravalin.wicore.ble.inter.BatteryStateListener;
import cn.bravalin.wicore.ble.inter.BleStateListener;
import cn.bravalin.wicore.ble.inter.ConnectionListener;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.model.BatteryInfor;
import cn.bravalin.wicore.ble.util.LogUtil;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p/>
 * 管理蓝牙接口的连接和与蓝牙通信
 * 
 */
public class BLEService extends Service {
	private static final String TAG = BLEService.class.getSimpleName();


	/**
	 * Set only in onCreate, so getInstance returns null until the service has been created.
	 */
	private static BLEService mBleService;

	public static BLEService getInstance() {
		return mBleService;
	}

	/** 本地Binder */
	private LocalBinder mBinder = new LocalBinder();

	/** 低功耗蓝牙管理封装类 */
	protected BleManager mBleManager;

	/** 电池电量状态改变的监听器 */
	protected CopyOnWriteArrayList<BatteryStateListener> mBatteryListenerSet;

	/** 蓝牙连接监听器集合的锁 */
	protected Object mConnListenerLock = new Object();

	/** 蓝牙连接监听器集合 */
	private CopyOnWriteArrayList<ConnectionListener> mConnListenerSet;

	/** 设备是否已经连接，蓝牙连接使用 */
	private boolean mConnected;

	/** 蓝牙设备 */
	private BluetoothDevice mBluetoothDevice;

	/** 等待更新标记 ，这个是true的时候，说明正在升级 */
	protected boolean isUpgrading;

	/** 监听手机蓝牙开关状态的通知 */
	private CopyOnWriteArrayList<BleStateListener> mBleStateListeners;

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d(TAG, "onCreate()");
		mBleService = this;

		// mBleManagerCallbacks is an instance field initializer, so it already exists when
		// onCreate runs and the manager never gets null callbacks.
		mBleManager = new BleManager(this, mBleManagerCallbacks);
		// The lists are built here, not at declaration, so register methods must not be called
		// before onCreate; copy-on-write lists let callbacks iterate while listeners are added or
		// removed.
		mBatteryListenerSet = new CopyOnWriteArrayList<BatteryStateListener>();
		mBleStateListeners = new CopyOnWriteArrayList<BleStateListener>();
		mConnListenerSet = new CopyOnWriteArrayList<ConnectionListener>();
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		// Must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(mBluetoothStateBroadcastReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(TAG, "onStartCommand()");
		// START_STICKY asks the system to recreate the service if its process is killed after a
		// start.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.d(TAG, "onBind()");
		// Every bind gets the same binder; callers cast it to LocalBinder and call getService.
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBluetoothStateBroadcastReceiver);
		mBleManager.close();
		// After this, getBleManager returns null.
		mBleManager = null;
		mConnected = false;
	}

	public boolean isBleTurnOn() {
		boolean result = false;
		// Reads through the static instance; the result is false when there is no Bluetooth
		// manager or adapter, as on hardware without Bluetooth.
		BluetoothManager bluetoothManager = (BluetoothManager) BLEService
				.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			BluetoothAdapter adapter = bluetoothManager.getAdapter();
			if (adapter != null) {
				result = adapter.isEnabled();
			}
		}
		return result;
	}

	public BleManager getBleManager() {
		return mBleManager;
	}

	/**
	 * 返回连接过的蓝牙
	 * 
	 * @return
	 */
	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice;
	}

	public void resetBluetoothDevice() {
		// With no remembered device, onBluetoothEnabled will not reconnect.
		mBluetoothDevice = null;
	}

	/**
	 * 设置更新状态
	 * 
	 * @param isUpgrading
	 *            true 正在更新 .false 不在更新
	 */
	public void setUpgrading(boolean isUpgrading) {
		// Read by onError: while true, errors do not force a disconnect.
		this.isUpgrading = isUpgrading;
	}

	private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the state extra defaults to STATE_OFF and is handled as
			// disabled.
			final int state = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.STATE_OFF);

			switch (state) {
			// Both OFF and TURNING_OFF notify listeners, so one power-down can call onBleStateOff
			// twice; STATE_TURNING_ON is ignored.
			case BluetoothAdapter.STATE_OFF:
				// fall through
			case BluetoothAdapter.STATE_TURNING_OFF:
				onBluetoothDisabled();
				break;
			case BluetoothAdapter.STATE_ON:
				onBluetoothEnabled();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 蓝牙关闭 通知ui
	 */
	protected void onBluetoothDisabled() {
		// Locks on the list itself, the same monitor used by register and unregister for this
		// list.
		synchronized (this.mBleStateListeners) {
			for (final BleStateListener callback : this.mBleStateListeners) {
				callback.onBleStateOff();
			}
		}
	}

	/**
	 * 蓝牙打开 通知ui
	 */
	protected void onBluetoothEnabled() {
		synchronized (this.mBleStateListeners) {
			for (final BleStateListener callback : this.mBleStateListeners) {
				callback.onBleStateOn();
			}
		}
		// Reconnects only if the manager allows auto-connect and a device was stored by
		// onDeviceConnected and not cleared by resetBluetoothDevice.
		if (mBleManager.shouldAutoConnect() && mBluetoothDevice != null) {
			mBleManager.connect(mBluetoothDevice);
		}
	}

	/**
	 * 注册蓝牙连接监听器
	 * 
	 * @param connListener
	 */
	public void registerConnListener(ConnectionListener connListener) {
		// Null is ignored; the same listener added twice is kept twice and notified twice, and
		// remove drops one occurrence.
		synchronized (mConnListenerLock) {
			if (connListener != null)
				mConnListenerSet.add(connListener);
		}
	}

	/**
	 * 取消注册蓝牙连接监听器
	 * 
	 * @param connListener
	 */
	public void unregisterConnCallback(ConnectionListener connListener) {
		synchronized (mConnListenerLock) {
			if (connListener != null)
				mConnListenerSet.remove(connListener);
		}
	}

	/**
	 * 注册手机蓝牙开关状态监听器。
	 * 
	 * @param listener
	 */
	public void registerBleStateListener(BleStateListener listener) {
		synchronized (this.mBleStateListeners) {
			if (listener != null) {
				this.mBleStateListeners.add(listener);
			}
		}
	}

	/**
	 * 取消注册手机蓝牙开关状态监听器。
	 * 
	 * @param listener
	 */
	public void unregisterBleStateListener(BleStateListener listener) {
		synchronized (this.mBleStateListeners) {
			if (listener != null) {
				this.mBleStateListeners.remove(listener);
			}
		}
	}

	/**
	 * 注册电池电量状态的监听器.
	 * 
	 * @param callback
	 */
	public void registerBatterChangedListener(BatteryStateListener callback) {
		// Unlike the connection list, add and remove here take no lock.
		if (callback != null)
			mBatteryListenerSet.add(callback);
	}

	/**
	 * 取消注册电池电量状态的监听器.
	 * 
	 * @param callback
	 */
	public void unregisterBatteryChangedListener(BatteryStateListener callback) {
		if (callback != null)
			mBatteryListenerSet.remove(callback);
	}

	/**
	 * 设置传感器数据监听器
	 * 
	 * @param l
	 */
	public void registerDataListener(SensorDataListener l) {
		// Sensor data listeners are held by the BleManager, not by this service.
		if (l != null)
			mBleManager.registerDataListener(l);
	}

	/**
	 * 注销传感器数据监听器
	 * 
	 * @param l
	 */
	public void unRegisterDataListener(SensorDataListener l) {
		if (l != null)
			mBleManager.unRegisterDataListener(l);
	}

	/**
	 * Lets clients in the same process get the service object directly.
	 */
	public class LocalBinder extends Binder {
		public BLEService getService() {
			return BLEService.this;
		}
	}

	private BleManagerCallbacks mBleManagerCallbacks = new BleManagerCallbacks() {

		@Override
		public void onDeviceConnecting(final BluetoothDevice device) {
			LogUtil.d(TAG, "onDeviceConnecting()");
			synchronized (mConnListenerLock) {
				for (final ConnectionListener connListener : mConnListenerSet) {
					connListener.onConnecting();
				}
			}
		}

		@Override
		public void onDeviceConnected(BluetoothDevice device) {
			LogUtil.d(TAG, "onDeviceConnected()");
			// The device stored here is the one reconnected when Bluetooth is switched back on.
			mConnected = true;
			mBluetoothDevice = device;

			synchronized (mConnListenerLock) {
				for (final ConnectionListener connListener : mConnListenerSet) {
					connListener.onServiceDiscovered();
				}
			}
		}

		@Override
		public void onDeviceReady(BluetoothDevice device) {
			LogUtil.d(TAG, "onDeviceReady()");
		}

		@Override
		public void onDeviceDisconnecting(BluetoothDevice device) {
			LogUtil.d(TAG, "onDeviceDisconnecting()");
		}

		@Override
		public void onDeviceDisconnected(BluetoothDevice device) {
			LogUtil.d(TAG, "onDeviceDisconnected()");
			// The remembered device is kept, so a later adapter STATE_ON can still reconnect it.
			mConnected = false;
			synchronized (mConnListenerLock) {
				for (final ConnectionListener connListener : mConnListenerSet) {
					connListener.onConnectFail();
				}
			}
		}

		@Override
		public void onDeviceNotSupported(BluetoothDevice device) {
		}

		@Override
		public void onBondingRequired(BluetoothDevice device) {

		}

		@Override
		public void onBonded(BluetoothDevice device) {
		}

		@Override
		public void onError(BluetoothDevice device, String message,
				int errorCode) {
			// During an upgrade errors are ignored so the link stays up.
			if (!isUpgrading) {
				mBleManager.disconnect();
			}
		}

		/**
		 * 不订阅电池电量通知
		 */
		@Override
		public boolean shouldEnableBatteryLevelNotifications(
				BluetoothDevice device) {
			// Returning false tells the manager not to subscribe to battery level notifications.
			return false;
		}

		@Override
		public void onBatteryStateChanged(BatteryInfor batteryInfor) {
			synchronized (mBatteryListenerSet) {
				for (BatteryStateListener listener : mBatteryListenerSet) {
					listener.onBatteryStateChanged(batteryInfor);
				}
			}
		}

		@Override
		public void onLinklossOccur(final BluetoothDevice device) {
			LogUtil.d(TAG, "onLinklossOccur()");
			// Link loss is reported to listeners the same way as a disconnect, through
			// onConnectFail.
			mConnected = false;
			synchronized (mConnListenerLock) {
				for (final ConnectionListener connListener : mConnListenerSet) {
					connListener.onConnectFail();
				}
			}
		}
	};
}
