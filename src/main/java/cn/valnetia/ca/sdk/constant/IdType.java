package cn.valnetia.ca.sdk.constant;

/**
 * 个人证件类型
 */
public enum IdType {

    /**
     * 居民身份证
     */
    ID_CARD,

    /**
     * 护照
     */
    PASSPORT
}
