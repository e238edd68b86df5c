package com.norvezo.core.model.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * desc：底层基类bean：按照项目来说只携带最底层必然需要的参数
 *<p>
 * 目前有以下字段
 * {@link BaseBean#chooseLayoutId}  为列表布局时的选中布局id
 * {@link BaseBean#isChoose}    列表布局集合选中时使用
 * {@link BaseBean#chooseContentText} 已选中时的内容文案
 * {@link BaseBean#chooseContentId} 已选中时的id

 */
public class BaseBean implements Serializable {
    /**
     * These flags are only skipped by fastjson output; Java serialization still carries them, so
     * deepCopyList and deepCopyObj keep selection state.
     */
    @JSONField(serialize = false)
    public int chooseLayoutId;
    @JSONField(serialize = false)
    public boolean isChoose;
    @JSONField(serialize = false)
    public String chooseContentId  = "";
    @JSONField(serialize = false)
    public String chooseContentText  = "";

}
