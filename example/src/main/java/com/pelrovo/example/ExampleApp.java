package com.pelrovo.example;

import com.pelrovo.agent.android.ruem.app.Application;

/** The example app: its Application is the agent's. */
public class ExampleApp extends Application {
}
