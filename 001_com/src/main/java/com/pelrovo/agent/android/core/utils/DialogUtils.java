/*
 * Logs a tip message at error level and, only in debug mode, also shows it on the main thread
 * through TipDisplayRunnable.
 */
package com.pelrovo.agent.android.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelrovo.agent.android.PelroVoAgent;

/**
 * 弹框
 *
 */
public class DialogUtils {



    /**
     * 记录提示信息，调试模式下在主线程弹窗
     * @param context
     * @param text
     */
    public static void showDialog(Context context, String text) {

        // Empty or null text, or a null context, is dropped silently without even logging.
        if (TextUtils.isEmpty(text) || context == null  ) return;

        String message =  text + "\n  For more help ,please contact support@examplesoft.example ! \n" ;

        Log.e("examplesoft",message);

        if (!PelroVoAgent.DEBUG) {
            return;
        }

        (new Handler(Looper.getMainLooper())).post(new TipDisplayRunnable(context, message));
    }


}
