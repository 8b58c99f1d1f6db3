package com.pelrovo.cordova.agent.android.util;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.lang.reflect.Field;

public class ReflectionUtils {
    private static final String LOG_TAG = "PelroVo-" + ReflectionUtils.class.getSimpleName();


    /**
     *
     * 获取对象的属性值
     *
     * @param o 目标对象
     * @param fieldName 属性名
     * @return 属性值，获取失败时为null
     */
    public static Object getFieldValue(Object o,String fieldName){
        Utility.zlogE(LOG_TAG,"setWebViewClient readAttributeValue====="+o.getClass());

        Object result=null;
        Class clazz=o.getClass();
        Field field=null;

        try {
            field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            //先尝试子类获取
            result = field.get(o);

            //子类找不到的时候父类获取一次
            if(result ==null){
                field = clazz.getSuperclass().getDeclaredField(fieldName);
                field.setAccessible(true);
                result = field.get(o);
            }
        } catch (IllegalAccessException e) {
            Utility.zlogE(LOG_TAG,e.getMessage());
            result = null;
        } catch (NoSuchFieldException e) {
            field = null;
            try {
                field = clazz.getSuperclass().getDeclaredField(fieldName);
            } catch (NoSuchFieldException e1) {
                Utility.zlogE(LOG_TAG,e1.getMessage());
            }

            if(field==null){
                return  null;
            }

            field.setAccessible(true);

            try {
                result = field.get(o);
                Utility.zlogD(LOG_TAG,""+o+" value"+result);
            } catch (IllegalAccessException e2) {
                Utility.zlogE(LOG_TAG,e2.getMessage());
            }
        }
        return result;
    }

}
