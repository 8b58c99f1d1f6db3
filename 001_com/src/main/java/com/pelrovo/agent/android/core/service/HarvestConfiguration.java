package com.pelrovo.agent.android.core.service;

import org.json.JSONArray;

/**
 * The harvest configuration the server sends (see HarvestConfigParser), or its defaults.
 */
public class HarvestConfiguration {

    private boolean blueware_switch;
    private boolean http_header_switch;
    private boolean webview_switch;
    private boolean collect_crash_errors;
    private boolean activity_trace_switch;
    private boolean http_transaction_switch;
    private boolean http_error_switch;
    private boolean switch_http_params;
    private boolean anrSwitch;
    private boolean ajaxSwitch;
    private boolean sm_switch;
    private int sm_value;

    private double activity_trace_min_utilization;
    private int activity_trace_max_report_attempts;
    private int activity_trace_max_size;
    private int error_limit;
    private int httpThresholds;
    private int stack_trace_limit;
    private UserAppSessionConfig usdur;

    private JSONArray pingAddrs;
    private int pingFrequency;
    private int sampleRate;
    private int samplingStatus;

    private boolean send_data_use_ssl;
    private String at_capture;
    private boolean collect_network_errors;
    private String cross_process_id;
    private int report_max_transaction_age;
    private int report_max_transaction_count;
    private int response_body_limit;
    private long server_timestamp;
    private int[] data_token;

    public HarvestConfiguration() {
        setDefaultValues();
    }

    public static HarvestConfiguration getDefaultHarvestConfiguration() {
        return new HarvestConfiguration();
    }

    /** Back to the defaults: the switches as AgentSwitches starts, the thresholds of the parser, no data token. */
    public void setDefaultValues() {
        blueware_switch = false;
        http_header_switch = false;
        webview_switch = false;
        collect_crash_errors = true;
        activity_trace_switch = false;
        http_transaction_switch = true;
        http_error_switch = true;
        switch_http_params = false;
        anrSwitch = true;
        ajaxSwitch = false;
        sm_switch = false;
        sm_value = 40;
        activity_trace_min_utilization = 0.4000000059604645;
        activity_trace_max_report_attempts = 60;
        activity_trace_max_size = 0;
        error_limit = 50;
        httpThresholds = 100;
        stack_trace_limit = 10;
        usdur = new UserAppSessionConfig();
        pingAddrs = null;
        pingFrequency = 0;
        sampleRate = 0;
        samplingStatus = 1;
        send_data_use_ssl = false;
        at_capture = "";
        collect_network_errors = false;
        cross_process_id = "";
        report_max_transaction_age = 0;
        report_max_transaction_count = 0;
        response_body_limit = 0;
        server_timestamp = 0;
        data_token = new int[2];
    }

    public DataToken getDataToken() {
        return data_token == null || data_token.length != 2 ? null : new DataToken(data_token[0], data_token[1]);
    }

    public boolean getBlueware_switch() {
        return blueware_switch;
    }

    public boolean getHttp_header_switch() {
        return http_header_switch;
    }

    public boolean getWebview_switch() {
        return webview_switch;
    }

    public boolean getCollect_crash_errors() {
        return collect_crash_errors;
    }

    public boolean getActivity_trace_switch() {
        return activity_trace_switch;
    }

    public boolean getHttp_transaction_switch() {
        return http_transaction_switch;
    }

    public boolean getHttp_error_switch() {
        return http_error_switch;
    }

    public boolean getSwitch_http_params() {
        return switch_http_params;
    }

    public boolean getAnrSwitch() {
        return anrSwitch;
    }

    public boolean getAjaxSwitch() {
        return ajaxSwitch;
    }

    public boolean getSm_switch() {
        return sm_switch;
    }

    public void setBlueware_switch(boolean value) {
        blueware_switch = value;
    }

    public void setHttp_header_switch(boolean value) {
        http_header_switch = value;
    }

    public void setWebview_switch(boolean value) {
        webview_switch = value;
    }

    public void setCollect_crash_errors(boolean value) {
        collect_crash_errors = value;
    }

    public void setActivity_trace_switch(boolean value) {
        activity_trace_switch = value;
    }

    public void setHttp_transaction_switch(boolean value) {
        http_transaction_switch = value;
    }

    public void setHttp_error_switch(boolean value) {
        http_error_switch = value;
    }

    public void setSwitch_http_params(boolean value) {
        switch_http_params = value;
    }

    public void setAnrSwitch(boolean value) {
        anrSwitch = value;
    }

    public void setAjaxSwitch(boolean value) {
        ajaxSwitch = value;
    }

    public void setSm_switch(boolean value) {
        sm_switch = value;
    }

    public void setSm_value(int value) {
        sm_value = value;
    }

    public void setActivity_trace_min_utilization(double value) {
        activity_trace_min_utilization = value;
    }

    public void setActivity_trace_max_report_attempts(int value) {
        activity_trace_max_report_attempts = value;
    }

    public void setActivity_trace_max_size(int value) {
        activity_trace_max_size = value;
    }

    public void setError_limit(int value) {
        error_limit = value;
    }

    public void setHttpThresholds(int value) {
        httpThresholds = value;
    }

    public void setStack_trace_limit(int value) {
        stack_trace_limit = value;
    }

    public void setUsdur(UserAppSessionConfig value) {
        usdur = value;
    }

    public void setPingAddrs(JSONArray value) {
        pingAddrs = value;
    }

    public void setPingFrequency(int value) {
        pingFrequency = value;
    }

    public void setSampleRate(int value) {
        sampleRate = value;
    }

    public void setSamplingStatus(int value) {
        samplingStatus = value;
    }

    public void setSend_data_use_ssl(boolean value) {
        send_data_use_ssl = value;
    }

    public void setAt_capture(String value) {
        at_capture = value;
    }

    public void setCollect_network_errors(boolean value) {
        collect_network_errors = value;
    }

    public void setCross_process_id(String value) {
        cross_process_id = value;
    }

    public void setReport_max_transaction_age(int value) {
        report_max_transaction_age = value;
    }

    public void setReport_max_transaction_count(int value) {
        report_max_transaction_count = value;
    }

    public void setResponse_body_limit(int value) {
        response_body_limit = value;
    }

    public void setServer_timestamp(long value) {
        server_timestamp = value;
    }

    public void setData_token(int[] value) {
        data_token = value;
    }
}
