package cn.bravalin.insaits2.modules.upgrade;

import android.app.Activity;

import cn.bravalin.insaits2.SplashActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU library's service, started by SensorUpgradeDialog to write a firmware zip to the
 * ball.
 */
public class DfuService extends DfuBaseService {

    /**
     * Tapping the DFU progress notification opens SplashActivity.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return SplashActivity.class;
    }
}
