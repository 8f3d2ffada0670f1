/*
 * Shows scanned BLE devices as a clickable list, one row per device with its name, ordered by
 * signal strength. getConvertView inflates each row and, when the skin type is 1, swaps the row's
 * ball image. convert fills the row through displayItem, which wires the row's click to the
 * registered BleConnectAdapterListener. addDevice appends devices not already in the list and then
 * re-sorts the whole list.
 */
package cn.bravalin.insaits2.modules.ble.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.AbsBaseAdapter;
import cn.bravalin.insaits2.modules.ble.entity.DeviceEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConnectListAdapter extends AbsBaseAdapter<DeviceEntity,AbsBaseAdapter.ViewHolder> {

    private BleConnectAdapterListener mBleConnectAdapterListener;

    public ConnectListAdapter(Context ctx, List<DeviceEntity> data) {
        super(ctx, data);
    }

    @Override
    protected View getConvertView(int position) {
        View view = View.inflate(getContext(), R.layout.item_ble_connect_list, null);
        if (BaseApp.getInstance().getSkinType() == 1) {
            ((ImageView) view.findViewById(R.id.img_item_ball)).setImageResource(R.mipmap.pf2_ic_ball_30);
        }
        return view;
    }


    @Override
    protected void convert(ViewHolder holder, final DeviceEntity item, int position) {
        super.convert(holder, item, position);
        displayItem(holder, item);
    }

    public void displayItem(ViewHolder holder, final DeviceEntity item) {
        View itemLayout = holder.getView(R.id.layout_item);
        TextView deviceNameTv = (TextView) holder.getView(R.id.tv_connect_device_name);
        deviceNameTv.setText(item.getDeviceName());

        // The listener field is read when the click happens, not when the row is bound, so a
        // listener set after binding still receives clicks; with none set the click is ignored.
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBleConnectAdapterListener != null) mBleConnectAdapterListener.onClickListItem(item);
            }
        });

    }

    /**
     * The list is sorted on every call, even when the device was already present and nothing was
     * added.
     */
    public void addDevice(DeviceEntity deviceEntiy) {
        if (!contains(deviceEntiy)) {
            add(deviceEntiy);
        }
        sort();
    }

    public void sort(){
        Collections.sort(getDataList(), new Comparator<DeviceEntity>() {
            @Override
            public int compare(DeviceEntity lhs, DeviceEntity rhs) {
                // The arguments are swapped so that higher RSSI comes first: with lhs at -40 and
                // rhs at -70, Long.compare(-70, -40) is negative, so the -40 device stays ahead.
                return Long.compare(rhs.getRssi(), lhs.getRssi());
            }
        });
    }

    public interface BleConnectAdapterListener {
        void onClickListItem(DeviceEntity item);
    }

    public void setBleConnectAdapterListener(BleConnectAdapterListener bleConnectAdapterListener) {
        mBleConnectAdapterListener = bleConnectAdapterListener;
    }
}
