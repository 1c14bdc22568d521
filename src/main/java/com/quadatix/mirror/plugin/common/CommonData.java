package com.quadatix.mirror.plugin.common;

/**
 * The server addresses. The system property "mirror.server" (scheme and host, e.g.
 * http://127.0.0.1:8080) points every address at another server.
 */
public class CommonData {

    public static final String server = System.getProperty("mirror.server", "https://bus.dualapp.example");
    public static final String cdnServer = System.getProperty("mirror.server", "https://cdn.dualapp.example");

    public static final String busChkSdkUpUrl = server + "/apiservice/vm/checkUpdate";
    public static final String busAppReportUrl = server + "/apiservice/bi/appReport";
    public static final String busBehaveToBiUrl = server + "/apiservice/bi/behave";
    public static final String busRuleUrl = server + "/apiservice/rule/active";
    public static final String thirdReportDoUrl = server + "/apiservice/third/report";
}
