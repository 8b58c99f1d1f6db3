package com.pelrovo.agent.android.ruem.util.http;

import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.callback.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Http请求 帮助类
 */
public class HttpRequestHelper {

    /**
     * 请求URL
     *
     * @param url 链接地址
     * @return 返回输入流的String内容，如果返回null则请求失败
     * @throws IOException
     */
    public static String requestUrl(String url) throws IOException {
        String result = null;

        URL requestUrl;
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            Callback.openConnection(connection);

            // 设置请求信息
            connection.setReadTimeout(3000);
            connection.setConnectTimeout(3000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();// 连接到网络资源

            // 获取返回状态
            Callback.getResponseCode(connection);

            inputStream = Callback.getInputStream(connection);
            if (inputStream != null) {
                result = readStream(inputStream);
            }
        } catch (Exception e) {
            Utility.zlogD("TrueHttpRequestHelper", e.getMessage());
        } catch (OutOfMemoryError e) {
            Utility.zlogE("TrueHttpRequestHelper", e.getMessage());
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * 读取输入流
     *
     * @param inStream 输入流
     * @return 输入流的utf-8字符串内容
     * @throws Exception
     */
    public static String readStream(InputStream inStream) throws Exception {
        String result = null;
        if (inStream != null) {
            byte[] buffer = new byte[1024 * 2];
            int len = 0;
            int total = 0;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            try {
                while ((len = inStream.read(buffer)) > 0) {
                    total += len;
                    outStream.write(buffer, 0, len);
                }

                //内存溢出风险！！
            } catch (IOException e) {
                throw new Exception("输入流读取异常");
            } catch (OutOfMemoryError e) {
                Utility.zlogE("TrueHttpRequestHelper", e.getMessage());
                throw new Exception("输入流读取异常");
            } finally {
                try {
                    inStream.close();
                } catch (IOException e) {
                    throw new Exception("输入流关闭异常");
                }
            }
            try {
                result = outStream.toString("utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new Exception("输出异常");
            }
        } else {
            throw new Exception("输入流为null");
        }
        return result;
    }


}
