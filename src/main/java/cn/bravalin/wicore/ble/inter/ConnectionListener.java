/*
 * Callbacks for the stages and failures of connecting to a device.
 */
package cn.bravalin.wicore.ble.inter;

public interface ConnectionListener {

    void onConnecting();

    void onDisconnected();

    void onServiceDiscovered();

    void onConnectFail();
}
