/*
 * Base for typed HTTP callbacks. The constructor captures T once, and OkHttpUtils later reads
 * mType to choose between the raw body and Gson parsing. OkHttpUtils then calls onLoadingBefore,
 * followed by one of onSuccess, onFailure or onError.
 */
package com.norvezo.bhshare.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Callbacks of OkHttpUtils, all run on the main thread. Subclasses are anonymous
 * (new MyCallBack<X>(){...}), so X is read back from the generic superclass: String gets the raw
 * body, any other type is parsed from the JSON body with Gson.
 */
public abstract class MyCallBack<T> {

    /**
     * Package-private so that OkHttpUtils can read it. A subclass declared without type arguments
     * has a plain Class as superclass and falls back to String.
     */
    final Type mType;

    public MyCallBack() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            mType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        } else {
            mType = String.class;
        }
    }

    public abstract void onLoadingBefore(Request request);

    public abstract void onSuccess(Response response, T t);

    public abstract void onFailure(Request request, Exception e);

    public abstract void onError(Response response);
}
