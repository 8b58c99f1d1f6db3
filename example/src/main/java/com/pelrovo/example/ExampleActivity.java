package com.pelrovo.example;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelrovo.agent.android.ruem.app.Activity;
import com.pelrovo.agent.android.ruem.callback.Callback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The example's one page: a button whose tap loads a page, with the agent's hooks called as instrumented code calls
 * them.
 */
public class ExampleActivity extends Activity {
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        button = new Button(this);
        button.setText("Buy");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Callback.onClick_ENTER(v);
                // Android allows no network on the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            load("http://127.0.0.1:8090/shop");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                Callback.onClick_EXIT();
            }
        });
        setContentView(button);
    }

    private static void load(String url) throws Exception {
        URLConnection connection = Callback.openConnection(new URL(url).openConnection());
        System.out.println("GET " + url + " -> " + Callback.getResponseCode((HttpURLConnection) connection));
        InputStream in = Callback.getInputStream((HttpURLConnection) connection);
        try {
            while (in.read() != -1) {
            }
        } finally {
            in.close();
        }
    }
}
