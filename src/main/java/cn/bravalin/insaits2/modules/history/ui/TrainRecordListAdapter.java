/*
 * Binds training history records to list rows that show name, value, unit, time and a three-star
 * rating, with a second look when the app skin type is 1. The skin is read in two places: the
 * constructor picks the star icons for every row, and each newly inflated row gets its fonts, text
 * colours and clock icon restyled before binding. Binding then fills each row's texts and stars
 * from one HistoryEntity.
 */
package cn.bravalin.insaits2.modules.history.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.AbsBaseAdapter;
import cn.bravalin.insaits2.modules.ble.entity.DeviceEntity;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.utils.TimeUtil;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

import java.util.List;

public class TrainRecordListAdapter extends AbsBaseAdapter<HistoryEntity, AbsBaseAdapter.ViewHolder> {

    private TrainRecordListAdapterListener mTrainRecordListAdapterListener;
    /**
     * These star icon resource ids are chosen once in the constructor, so a skin change after the
     * adapter exists does not reach them.
     */
    private int starEmptyResId;
    private int starFullResId;

    public TrainRecordListAdapter(Context context, List<HistoryEntity> datas) {
        super(context, datas);
        if (BaseApp.getInstance().getSkinType() == 1) {
            starEmptyResId = R.mipmap.pf2_ic_star_sblank;
            starFullResId = R.mipmap.pf2_ic_star_s;
        } else {
            starEmptyResId = R.mipmap.ic_star_sblank;
            starFullResId = R.mipmap.ic_star_s;
        }
    }

    @Override
    protected View getConvertView(int position) {
        View view = View.inflate(getContext(), R.layout.item_trian_record_list, null);

        // The skin-1 styling is applied here, when the row view is created, rather than in
        // displayItem, so it runs once per row view instead of on every bind.
        if (BaseApp.getInstance().getSkinType() == 1) {
            MyriadProRegularTextView titleTv = view.findViewById(R.id.tv_train_record_name);
            titleTv.toNorwesterReqular();
            titleTv.setTextColor(getContext().getResources().getColor(R.color.white));

            MyriadProBoldTextView valueTv = view.findViewById(R.id.tv_train_record_value);
            valueTv.setTextColor(getContext().getResources().getColor(R.color.yellow_FFF800));
            valueTv.toNorwesterReqular();

            ((ImageView) view.findViewById(R.id.img_time)).setImageResource(R.mipmap.pf2_ic_clock);
        }

        return view;
    }

    @Override
    protected void convert(ViewHolder holder, HistoryEntity entity, int pos) {
        super.convert(holder, entity, pos);
        displayItem(holder, entity);
    }



    public void displayItem(ViewHolder holder, HistoryEntity entity) {
        TextView trainNameTv = holder.getView(R.id.tv_train_record_name);
        TextView trainValueTv = holder.getView(R.id.tv_train_record_value);
        TextView timeValueTv = holder.getView(R.id.tv_time_value);
        TextView trainValueUnitTv = holder.getView(R.id.tv_train_value_unit);
        // The value is shown in its plain string form, and the time is formatted from createTime
        // by TimeUtil.timeToHHmm. The unit goes into its own view.
        trainNameTv.setText(entity.trainName);
        trainValueTv.setText(String.valueOf(entity.trainValue));
        trainValueUnitTv.setText(entity.unitName);
        timeValueTv.setText(TimeUtil.timeToHHmm(entity.createTime));
        displayStarViews(holder, entity.starNumber);
    }

    /**
     * 按星星数量显示实心或空心星星
     */
    public void displayStarViews(ViewHolder holder, int starNumber) {
        // Only counts 1 to 3 fill stars, starting from the left. Any other count, including 0, a
        // negative number or more than 3, shows all three empty. For example, 2 gives full, full,
        // empty.
        ImageView star1Img = holder.getView(R.id.img_record_star1);
        ImageView star2Img = holder.getView(R.id.img_record_star2);
        ImageView star3Img = holder.getView(R.id.img_record_star3);
        switch (starNumber) {
            case 1:
                star1Img.setImageResource(starFullResId);
                star2Img.setImageResource(starEmptyResId);
                star3Img.setImageResource(starEmptyResId);
                break;
            case 2:
                star1Img.setImageResource(starFullResId);
                star2Img.setImageResource(starFullResId);
                star3Img.setImageResource(starEmptyResId);
                break;
            case 3:
                star1Img.setImageResource(starFullResId);
                star2Img.setImageResource(starFullResId);
                star3Img.setImageResource(starFullResId);
                break;
            default:
                star1Img.setImageResource(starEmptyResId);
                star2Img.setImageResource(starEmptyResId);
                star3Img.setImageResource(starEmptyResId);
                break;
        }
    }


    /**
     * Replaces any earlier listener; null is stored as given.
     */
    public void setTrainRecordListAdapterListener(TrainRecordListAdapterListener trainRecordListAdapterListener) {
        mTrainRecordListAdapterListener = trainRecordListAdapterListener;
    }

    /**
     * Callback contract for a tapped list item, which receives a DeviceEntity rather than the
     * row's HistoryEntity.
     */
    public interface TrainRecordListAdapterListener {
        public void onClickListItem(DeviceEntity deviceEntity);
    }
}
