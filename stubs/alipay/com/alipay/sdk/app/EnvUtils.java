/*
 * Stand-in for the Alipay SDK's EnvUtils (com.alipay.sdk:alipaysdk-android), which can't be used
 * here: the real SDK reaches Alipay's own servers. It only remembers which environment the app chose.
 */
package com.alipay.sdk.app;

public final class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    private static volatile EnvEnum environment = EnvEnum.ONLINE;

    private EnvUtils() {}

    public static void setEnv(EnvEnum value) { environment = value; }
}
