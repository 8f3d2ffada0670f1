/*
 * Callback that receives a new battery level and charging state.
 */
package cn.bravalin.wicore.ble.inter;

import cn.bravalin.wicore.ble.model.BatteryInfor;

public interface BatteryStateListener {
    void onBatteryStateChanged(BatteryInfor batteryInfor);
}
