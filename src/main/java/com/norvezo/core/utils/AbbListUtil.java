/*
 * Static helpers that set the isChoose flag on lists and maps of BaseBean items and read back the
 * first chosen item or its index. They also rebuild a list from a map's values sorted by
 * chooseContentId, and deep-copy lists or objects through an in-memory Java serialization round
 * trip. The setters change the given objects in place, so anyone holding the same items sees the
 * change. The getters scan from index 0 and stop at the first match.
 */
package com.norvezo.core.utils;

import com.norvezo.core.model.bean.BaseBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * desc：列表工具类
 *
 */
public class AbbListUtil {

    /**
     * 根据position 设置单个开关 为true ，其他都为false((将列表中所有的isChoose都为设置为false)(适合单选))
     *
     * @param clickPosition
     */
    public static void setChoosePositionOnList(List<? extends BaseBean> list, int clickPosition) {
        // Only an in-range position is marked; any other value, such as -1 or list.size(), clears
        // every flag and leaves nothing chosen.
        if (clickPosition < list.size() && clickPosition >= 0) {
            for (BaseBean withChooseParam : list) {
                withChooseParam.isChoose = false;
            }
            // This runs after the clearing loop, so at most one item ends up true.
            list.get(clickPosition).isChoose = true;
        } else {
            for (BaseBean withChooseParam : list) {
                withChooseParam.isChoose = false;
            }
        }
    }

    /**
     * 将列表中所有的isChoose都为设置为false(适合多选不全选时)
     */
    public static void setAllFalseOnList(List<? extends BaseBean> list) {
        for (BaseBean withChooseParam : list) {
            withChooseParam.isChoose = false;
        }
    }

    /**
     * 将列表中所有的isChoose都为设置为false (适合map型集合  多选不全选时)
     */
    public static void setAllFalseOnMap(Map<String, ? extends BaseBean> map) {
        for (Map.Entry<String, ? extends BaseBean> stringWithChooseParamEntry : map.entrySet()) {
            stringWithChooseParamEntry.getValue().isChoose = false;
        }
    }

    /**
     * 将列表中所有的isChoose都为设置为true(适合多选全选时)
     */
    public static void setAllTrueOnList(List<? extends BaseBean> list) {
        for (BaseBean withChooseParam : list) {
            withChooseParam.isChoose = true;
        }
    }

    /**
     * 获取已选中项目(适合单选)
     *
     * @param list
     * @param <T>
     * @return
     */
    public static <T extends BaseBean> T getChoosePresetOnList(List<T> list) {
        //过滤已选中对象
        for (int i = 0; i < list.size(); i++) {
            T t = list.get(i);
            if (t.isChoose) {
                // The first chosen item in list order wins; null comes back when the list is empty
                // or nothing is chosen.
                return t;
            }
        }
        return null;
    }

    /**
     * 获取已选中项目(适用于单选)
     *
     * @param list
     */
    public static <T extends BaseBean> int getChoosePositionOnList(List<T> list) {
        //过滤已选中对象
        for (int i = 0; i < list.size(); i++) {
            T t = list.get(i);
            if (t.isChoose) {
                return i;
            }
        }
        // -1 means no item is chosen, including on an empty list.
        return -1;
    }

    /**
     * 深拷贝
     *
     * @param list
     * @param <T>
     * @return
     */
    public static <T> List<T> deepCopyList(List<T> list) {
        List<T> dest = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            // The list and every element must be Serializable; otherwise the exception is caught
            // below and null is returned.
            out.writeObject(list);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream in = new ObjectInputStream(byteIn);
            dest = (List<T>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dest;
    }

    /**
     * 深拷贝
     *
     * @param obj
     * @param <T>
     * @return
     */
    public static <T extends Serializable> T deepCopyObj(T obj) {
        T dest = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(obj);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream in = new ObjectInputStream(byteIn);
            dest = (T) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dest;
    }

    /**
     * map转list (可用于适配器集合转换)
     *
     * @param list
     * @param <T>
     */
    public static <T extends BaseBean> void mapToList(List<T> list, Map<String, T> map) {
        // The target list is emptied first, so afterwards it holds exactly the map's values.
        list.clear();
        for (Map.Entry<String, T> stringWithChooseParamEntry : map.entrySet()) {
            list.add(stringWithChooseParamEntry.getValue());
        }
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                // A null id sorts as an empty string, ahead of any non-empty id; compareTo is
                // lexicographic, so ids "2", null, "10" sort as null, "10", "2".
                return (o1.chooseContentId == null ? "" : o1.chooseContentId).compareTo(o2.chooseContentId == null ? "" : o2.chooseContentId);
            }
        });//根据id自然排序
    }

}
