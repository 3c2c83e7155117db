package cn.valnetia.ca.sdk.utils;

/**
 * 证书生成辅助工具的基类
 */
public class CertGenHelper {
}
