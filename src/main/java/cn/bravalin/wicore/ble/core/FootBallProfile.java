/*
 * Recognises a supported device from discovered GATT services: the sensor data service must exist
 * with both required characteristics.
 */
package cn.bravalin.wicore.ble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import cn.bravalin.wicore.ble.util.Const;

public class FootBallProfile {

	/**
	 * 验证是足球设备
	 * 
	 * @param gatt
	 * @return
	 */
	public static boolean matchDevice(BluetoothGatt gatt) {
		// 传感器数据服务及其两个特征都存在时才算匹配
		BluetoothGattService sensorDataSvr = gatt
				.getService(Const.UUID_SERVICE_SENSOR_DATA);
		// The null check comes first, so characteristics are looked up only on a found service.
		return sensorDataSvr != null
				&& sensorDataSvr
						.getCharacteristic(Const.UUID_CHARA_W_CHANGE_MODEL) != null
				&& sensorDataSvr
						.getCharacteristic(Const.UUID_CHARA_R_N_ALGORITHM) != null;
	}

}
