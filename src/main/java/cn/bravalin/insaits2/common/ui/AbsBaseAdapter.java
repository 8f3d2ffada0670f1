package cn.bravalin.insaits2.common.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter基类
 * <p>
 * 对外：
 * 1.mContext：上下文信息，定义了该适配器使用的Context信息
 * 2.mDataList：列表数据，定义了该适配器展示的列表数据
 * <p>
 * 对内：
 * 1.ViewHolder的getView()方法是一种不错的实现方法；代码简洁，重用度高，效率也高；此处可以很方便地创建出支持getView()这种写法的ViewHolder
 * 2.AbsBaseAdapter通过提供一些保留方法;的方式让子类并不需要共享ViewHolder类
 */
public class AbsBaseAdapter<T extends Parcelable, H extends AbsBaseAdapter.ViewHolder> extends BaseAdapter {

    /**
     * Created with this adapter so that registered populations can be handed the adapter when view
     * types are first counted.
     */
    private ItemPopulationRegistry<T> mItemPopulationRegistry = new ItemPopulationRegistry<>(this);

    //  上下文信息
    protected final Context mContext;
    //  列表数据
    protected final List<T> mDataList;
    //选择item列表数据
    protected List<T> mSelectedList;
    //  布局id
    protected final int mLayoutResId;

    public AbsBaseAdapter(Context ctx, int layoutResId) {
        this(ctx, layoutResId, null);
    }

    private static final String BUNDLE_KEY = "selections";


    public AbsBaseAdapter(Context ctx, List<T> dataList) {
        this(ctx, -1, dataList);
    }

    /**
     * 初始化方法,接受上下文信息、资源布局id、数据集
     *
     * @param ctx          上下文信息
     * @param layoutResId  资源布局ID
     * @param initDataList 初始化数据集
     */
    public AbsBaseAdapter(Context ctx, int layoutResId, List<T> initDataList) {
        mContext = ctx;
        mLayoutResId = layoutResId;
        // The incoming list is copied, so later changes to the caller's list do not affect the
        // adapter, and null becomes an empty list.
        mDataList = initDataList == null ? new ArrayList<T>() : new ArrayList<T>(initDataList);
        mSelectedList = new ArrayList<>();
    }

    public List<T> getDataList() {
        return mDataList;
    }

    @Override
    public int getCount() {
        return getDataList().size();
    }

    @Override
    public T getItem(int position) {
        // Positions past the end yield null rather than throwing; negative positions still throw.
        return position >= getDataList().size() ? null : getDataList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids shift when items are inserted or removed; hence
        // hasStableIds reports false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cv = convertView;
        if (cv == null) {
            // With no typed population this returns null and ViewHolder.get then fails on the null
            // view, so subclasses must implement TypedPopulation or override getConvertView.
            cv = getConvertView(position);
        }

        T obj = getItem(position);

        @SuppressWarnings("unchecked")
        ViewHolder holder = getViewHolder(position, cv, parent, obj);
        convert(holder, obj, position);

        return holder.getConvertView();
    }

    /**
     * 获取字符串资源文件
     *
     * @param resId 资源id
     * @return 该资源id对应的字符串
     */
    protected String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * 获取颜色资源文件
     *
     * @param id 资源id
     * @return 该资源id对应的颜色值
     */
    protected int getColor(int id) {
        return getContext().getResources().getColor(id);
    }

    /**
     * 资源获取布局方法（此方法子类基本用不上）
     *
     * @param position 数据集的位置
     * @return 资源布局
     */
    protected View getConvertView(int position) {
        TypedPopulation<T> typedPopulation = getTypedPopulation();
        if (typedPopulation != null) {
            T obj = getItem(position);
            ItemPopulation<T> population = typedPopulation.getItemPopulation(obj);
            if (population != null) {
                return population.getConvertView(getContext(), obj, position);
            }
        }
        return null;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * 获取上下文信息
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 添加指定的对象到指定的位置
     *
     * @param index 添加到的位置
     * @param o     添加的对象
     */
    public void add(int index, T o) {
        getDataList().add(index, o);
        notifyDataSetChanged();
    }

    /**
     * 添加指定的对象到列表中
     *
     * @param o 添加的对象
     */
    public void add(T o) {
        getDataList().add(o);
        notifyDataSetChanged();
    }


    /**
     * 删除指定的对象到列表中
     *
     * @param o 删除的对象
     */
    public void remove(T o) {
        getDataList().remove(o);
        notifyDataSetChanged();
    }

    /**
     * 替换掉所有的对象并刷新全部
     *
     * @param datas 新的数据集
     */
    public void replaceAll(List<T> datas) {
        getDataList().clear();
        // datas must not be null; the list is cleared before addAll, so a failure leaves the
        // adapter empty.
        getDataList().addAll(datas);
        notifyDataSetChanged();
    }


    /**
     * 是否存在这个对象
     *
     * @param o 对象
     */
    public boolean contains(T o) {
        return getDataList().contains(o);
    }

    /**
     * 清空所有记录
     */
    public void clear() {
        getDataList().clear();
        notifyDataSetChanged();
    }

    /**
     * 选择T条目
     *
     * @param o 对象
     */
    public void select(T o) {
        // Keeps the selection free of duplicates; unlike selectAll, this does not refresh the
        // views.
        if (!isSelected(o)) {
            getSelection().add(o);
        }
    }

    /**
     * 反选T条目
     *
     * @param o 对象
     */
    public void deselect(T o) {
        getSelection().remove(o);
    }

    /**
     * 是否选择T条目
     *
     * @param o 对象
     */
    public boolean isSelected(T o) {
        return getSelection().contains(o);
    }

    /**
     * 返回所有选择
     *
     * @return 返回选择集合
     */
    public List<T> getSelection() {
        return mSelectedList;
    }

    /**
     * 清楚选择的数据
     */
    public void clearSeletion() {
        getSelection().clear();
    }

    /**
     * 全选
     */
    public void selectAll() {
        getSelection().clear();
        // Duplicate entries in the data list are copied into the selection as they are.
        for (T t : getDataList()) {
            getSelection().add(t);
        }
        notifyDataSetChanged();
    }

    /**
     * 全不选
     */
    public void deselectAll() {
        getSelection().clear();
        notifyDataSetChanged();
    }

    /**
     * 添加一个集合
     *
     * @param c 要添加的集合
     */
    public void addAll(Collection<T> c) {
        // Null or empty input is ignored and causes no refresh.
        if (c != null && !c.isEmpty()) {
            mDataList.addAll(c);
            notifyDataSetChanged();
        }
    }

    private ViewHolder getViewHolder(int position, View convertView, ViewGroup parent, Object obj) {
        return ViewHolder.get(getContext(), convertView, parent, position, obj);
    }

    @Override
    public int getViewTypeCount() {
        // When the adapter is its own typed population, the registry's summed count is used; this
        // takes priority over the population's own getViewTypeCount.
        if (this instanceof TypedPopulation) {
            return mItemPopulationRegistry.getViewTypeCount();
        }

        TypedPopulation<T> pop = getTypedPopulation();
        if (pop != null) {
            return pop.getViewTypeCount();
        }
        return super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewType(getItem(position), position);
    }

    protected int getItemViewType(T obj, int position) {
        TypedPopulation<T> typedPopulation = getTypedPopulation();
        if (typedPopulation != null) {
            ItemPopulation<T> population = typedPopulation.getItemPopulation(obj);
            if (population != null) {
                return population.getItemViewType(obj);
            }
        }
        // Items with no population share view type 0.
        return 0;
    }

    /**
     * 展示数据填充到view中
     *
     * @param holder   view持有人
     * @param obj      数据
     * @param position 位置
     */
    protected void convert(ViewHolder holder, T obj, int position) {
        TypedPopulation<T> typedPopulation = getTypedPopulation();
        if (typedPopulation != null) {
            ItemPopulation<T> population = typedPopulation.getItemPopulation(obj);
            if (population != null) {
                population.convert(getContext(), holder, obj, position);
            }
        }
    }

    /**
     * Handles a click on an item and refers the event to onItemClick().
     * <p>
     * Subclasses should not override this method directly, but rather
     * {@link #onItemClick(AdapterView, View, int, long)}.
     *
     * @param parent   For matching the parent view.
     * @param view     For matching the clicked view.
     * @param position Position of the clicked item.
     * @param id       Row id of the clicked item.
     * @return True if the click has been handled.
     */
    @SuppressWarnings("WeakerAccess")
    public final boolean handleItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (processPopulationItemClick(parent, view, position, id)) {
            return true;
        }
        return onItemClick(parent, view, position, id);
    }


    /**
     * Callback. Derived classes override this to take the proper action for an Item when it is clicked.
     * <p>
     * Called by {@link #handleItemClick(AdapterView, View, int, long)} after processing by ItemPopulation.
     *
     * @param parent   For matching the parent view.
     * @param view     For matching the clicked view.
     * @param position Position of the clicked item.
     * @param id       Row id of the clicked item.
     */
    protected boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    protected boolean processPopulationItemClick(AdapterView<?> parent, View view, int position, long id) {
        TypedPopulation<T> typedPopulation = getTypedPopulation();
        if (typedPopulation != null) {
            // Reads the item through the list's adapter, so header rows shift the position
            // correctly when the list wraps this adapter.
            T obj = (T) parent.getAdapter().getItem(position);
            ItemPopulation<T> population = typedPopulation.getItemPopulation(obj);
            if (population != null) {
                boolean handled = population.onItemClick(getContext(), obj);
                if (handled) {
                    return true;
                }
            }
        }
        return false;
    }


    public void registerItemPopulation(ItemPopulation<T> itemPopulation) {
        mItemPopulationRegistry.registerItemPopulation(itemPopulation);
    }


    protected TypedPopulation<T> getTypedPopulation() {
        if (this instanceof TypedPopulation) {
            return (TypedPopulation) this;
        }

        return null;
    }


    /**
     * AbsBaseAdapter的数据管理类
     * <p>
     * 负责注册数据管理器并统计itemType数目
     */
    public static class ItemPopulationRegistry<T extends Parcelable> {

        // 数据管理核心类
        private List<ItemPopulation<T>> mItemPopulations = new ArrayList<>();
        //  所有数据管理器的itemType总数（-1表示尚未计算）
        private int mItemTypeCount = -1;
        // 关联的数据适配器
        private AbsBaseAdapter<T, ?> mAdapter;

        public ItemPopulationRegistry(AbsBaseAdapter<T, ?> adapter) {
            mAdapter = adapter;
        }

        /**
         * 注册一个级联数据管理方法
         *
         * @param itemPopulation 级联数据管理方法的实现方法类
         */
        public void registerItemPopulation(ItemPopulation<T> itemPopulation) {
            mItemPopulations.add(itemPopulation);
        }

        /**
         * 遍历所有的级联数据管理器的itemType个数
         *
         * @return itemType总数
         */
        public int getViewTypeCount() {
            // The count is computed once and cached; populations registered afterwards are not
            // assigned types or counted.
            if (mItemTypeCount < 0) {
                if (mItemPopulations.size() > 0) {
                    // Each population receives a consecutive block of view types: for example, a
                    // Simple (1 type) followed by a sub-population with 3 types gets type 0 and
                    // prefix 1, for a total of 4.
                    int typeBase = 0;
                    for (ItemPopulation<T> itemPopulation : mItemPopulations) {
                        if (itemPopulation instanceof ItemPopulationImpl) {
                            //noinspection unchecked
                            ((ItemPopulationImpl) itemPopulation).setAdapter(mAdapter);
                        }
                        // 为当前级联数据管理器的施行数据方法设定一个位置标记,以此来区分数据方法所对应的数据
                        if (itemPopulation instanceof ItemPopulationSimple) {
                            ((ItemPopulationSimple) itemPopulation).setGeneratedViewType(typeBase);
                        }
                        // 为级联数据管理器设定itemViewType前缀
                        if (itemPopulation instanceof SubPopulationSupport) {
                            ((SubPopulationSupport) itemPopulation).setItemViewTypePrefix(typeBase);
                        }
                        // 累加该数据管理方法的ViewType数目
                        typeBase += itemPopulation.getViewTypeCount();
                    }
                    mItemTypeCount = typeBase;
                } else {
                    // With nothing registered, one view type is reported so the list still has a
                    // valid count.
                    mItemTypeCount = 1;
                }
            }
            return mItemTypeCount;
        }
    }

    /**
     * 获取到的view会封装成ViewHolder
     * <p>
     * ViewHolder缓存已查找过的子view，
     * 这样方便了ViewHolder进行view复用时，不用重新查找子view
     */
    public static class ViewHolder {

        // 子view缓存（按viewId缓存已查找的view）
        private final SparseArray<View> mViews = new SparseArray<>();
        // 当前ViewHolder的位置
        private int mPosition;
        //  该ViewHolder一一对应的view对象(一般是经过布局内容设置之后的View对象）
        private View mConvertView;
        // 当前view的数据对象（用于记录该viewholder显示的数据）
        private Object mObj;
        private Object extObj;

        /**
         * ViewHolder构造方法
         *
         * @param ctx         ListView对应所处的上下文信息
         * @param parent      ListView对象
         * @param convertView 当前获取的view对象
         * @param position    当前的view对应的位置
         */
        public ViewHolder(Context ctx, ViewGroup parent, View convertView, int position) {
            // The position is set again by get() each time the view is recycled for another row.
            mPosition = position;
            mConvertView = convertView;
            //  ViewHolder与实际的View对象进行绑定'
            mConvertView.setTag(this);
        }

        /**
         * 将一个可显示的view转化为viewholder持有的view并填充数据
         *
         * @param context     上下文信息
         * @param convertView view对象
         * @param parent      父级view
         * @param position    view的位置
         * @return 返回全新的ViewHolder
         */
        @SuppressWarnings("WeakerAccess")
        public static ViewHolder get(Context context, View convertView, ViewGroup parent, int position, Object item) {
            // The view's tag must be unused or already be a ViewHolder; any other tag object
            // causes a ClassCastException.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            //  对同一个转输view进行简单的判断（正常应该可以直接对同一个view进行内容的重新填充）
            if (holder == null) {
                holder = new ViewHolder(context, parent, convertView, position);
            }
            //  为该ViewHolder填充数据
            holder.mPosition = position;
            holder.mObj = item;
            return holder;
        }

        /**
         * 为一个大view展示一个子view
         *
         * @param viewId 子view的id
         * @return 返回子view的view对象
         */
        @SuppressWarnings("unchecked")
        public <T extends View> T getView(int viewId) {
            return retrieveView(viewId);
        }

        /**
         * 获取一个view对象
         *
         * @param viewId 该view的标识记录
         * @return 返回绑定viewid的view对象
         */
        private <T extends View> T retrieveView(int viewId) {
            View v = mViews.get(viewId);
            //  若还没收集到该view对象，则通过findViewById方法进行获取并收集
            if (v == null) {
                // Lookups that miss are cached as null and retried on the next call.
                v = mConvertView.findViewById(viewId);
                mViews.put(viewId, v);
            }
            // 返回（ViewHolder持有）找到的view
            return (T) v;
        }

        /**
         * 返回该ViewHolder对应的view对象
         *
         * @return 返回该ViewHolder对应的view对象
         */
        public View getConvertView() {
            return mConvertView;
        }

        /**
         * 返回该ViewHolder对应的list位置
         *
         * @return 该holder在list中的位置
         */
        public int getPosition() {
            return mPosition;
        }

        /**
         * 返回该ViewHolder对应的数据（该数据为该viewHolder显示的数据）
         *
         * @return 该viewHolder对应的数据
         */
        public Object getObj() {
            return mObj;
        }

        public void setExtObj(Object o) {
            extObj = o;
        }

        public Object getExtObj() {
            return extObj;
        }
    }

    /**
     * 数据管理器
     * <p>
     * 作为一级级联数据管理器的数据管理抽象方法
     * <p>
     * 1.getViewTypeCount()：返回的是当前数据管理方法可处理的数据的类型数目
     */
    public interface ItemPopulation<T> extends IItemPopulation<T> {
        int getViewTypeCount();

        int getItemViewType(T obj);

        boolean onItemClick(Context ctx, T obj);
    }

    /**
     * 数据管理器父级接口
     * <p>
     * <p>
     * 1.getConvertView()：这个抽象方法实际上就是ListView的getView()的数据映射
     */
    public interface IItemPopulation<T> {

        View getConvertView(Context context, T object, int position);

        void convert(Context context, ViewHolder holder, T object, int position);
    }

    /**
     * 类型填充器
     */
    public interface TypedPopulation<T> {
        void registerItemPopulation(ItemPopulation<T> itemPopulation);

        /**
         * 获取适合当前position（或者obj）使用的数据管理器
         *
         * @param obj 该list中position对应的数据对象
         * @return 返回obj所在管理器
         */
        ItemPopulation<T> getItemPopulation(T obj);

        /**
         * 返回该管理器对应的数据类型数目
         *
         * @return 数据类型数目
         */
        int getViewTypeCount();
    }

    /**
     * 数据管理器实现类
     */
    public static abstract class ItemPopulationImpl<T extends Parcelable> implements ItemPopulation<T> {

        // 该数据管理器关联的AbsBaseAdapter
        protected AbsBaseAdapter<T, ?> mAdapter;

        /**
         * 为当前数据管理器设置一个AbsBaseAdapter
         *
         * @param adapter 当前获取到的AbsBaseAdapter
         */
        public void setAdapter(AbsBaseAdapter<T, ?> adapter) {
            this.mAdapter = adapter;
        }
    }

    /**
     * 级联数据管理器子类
     */
    public static abstract class ItemPopulationSimple<T extends Parcelable> extends ItemPopulationImpl<T> {

        // 当前管理器对应的管理类型（由ItemPopulationRegistry#getViewTypeCount()按注册顺序累加分配）
        private int mGeneratedViewType;

        /**
         * Simple的ViewType数目固定为1
         * @return 1
         */
        @Override
        public final int getViewTypeCount() {
            return 1;
        }

        /**
         * 返回{@link ItemPopulationRegistry#getViewTypeCount()}中分配的viewType
         */
        @Override
        public final int getItemViewType(T obj) {
            return mGeneratedViewType;
        }

        @Override
        public boolean onItemClick(Context ctx, T obj) {
            return false;
        }

        public void setGeneratedViewType(int generatedViewType) {
            this.mGeneratedViewType = generatedViewType;
        }
    }

    /**
     * 子级填充器(级联填充器)
     */
    public static abstract class SubPopulationSupport<T extends Parcelable, SubT> extends ItemPopulationImpl<T> {

        // 页面View的itemviewtype前缀
        private int mItemViewTypePrefix;

        //获取子级
        protected abstract SubT getSubItem(T item);

        //获取子级填充器
        protected abstract ItemPopulation<SubT> getSubPopulation(T item);

        @Override
        public int getItemViewType(T item) {
            // The sub-population's types are offset by this prefix, so its getItemViewType values
            // must stay below its declared getViewTypeCount to avoid overlapping the next block.
            return mItemViewTypePrefix + getSubPopulation(item).getItemViewType(getSubItem(item));
        }

        @Override
        public View getConvertView(Context ctx, T item, int position) {
            return getSubPopulation(item).getConvertView(ctx, getSubItem(item), position);
        }

        @Override
        public void convert(Context ctx, ViewHolder holder, T item, int position) {
            getSubPopulation(item).convert(ctx, holder, getSubItem(item), position);
        }

        @Override
        public boolean onItemClick(Context ctx, T item) {
            return getSubPopulation(item).onItemClick(ctx, getSubItem(item));
        }

        public void setItemViewTypePrefix(int prefix) {
            this.mItemViewTypePrefix = prefix;
        }
    }
}
