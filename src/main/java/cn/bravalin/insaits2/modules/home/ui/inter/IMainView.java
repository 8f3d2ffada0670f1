/*
 * Callbacks for battery level changes and for sensor connection success or failure.
 */
package cn.bravalin.insaits2.modules.home.ui.inter;

public interface IMainView {
    void onBatteryChange(int battery, int charge);

    void onSensorConnect();

    void onSensorConnectFail();
}
