package com.galdador.aopiot.sdk;

/**
 * The AoP IoT SDK KVS Application Program interface.
 *
 */
public interface AopIotKvsApi {
    /**
     * Get specified value from AoP Key-Value Store service.
     *
     * @param key key name as the query key
     * @return UTF-8 string value of specified key
     * @throws KvsException An error occurred
     */
    String aopIotCloudGetData(String key) throws KvsException;

    /**
     * Get specified value from AoP Key-Value Store service.
     *
     * @param key        key name as the query key
     * @param encodeType output encode type, including UTF-8, BASE64, etc.
     * @return key string
     * @throws KvsException An error occurred
     */
    String aopIotCloudGetData(String key, String encodeType) throws KvsException;

    /**
     * Update specified key value to AoP Key-Value Store service.
     *
     * @param key   key name as the specified key
     * @param value UTF-8 string value to be assigned to the specified key
     * @throws KvsException An error occurred
     */
    void aopIotCloudPutData(String key, String value) throws KvsException;

    /**
     * Update specified key value to AoP Key-Value Store service.
     *
     * @param key        key name as the specified key
     * @param value      string value to be assigned to the specified key
     * @param encodeType encoding format of input value, including UTF-8, BASE64, etc.
     * @throws KvsException An error occurred
     */
    void aopIotCloudPutData(String key, String value, String encodeType) throws KvsException;

    /**
     * Delete specified key value from AoP Key-Value Store service.
     *
     * @param key key name as specified key
     * @throws KvsException An error occurred
     */
    void aopIotCloudDeleteData(String key) throws KvsException;

    /**
     * Delete specified key <b>and</b> value pair from AoP Key-Value Store service.
     *
     * @param key   key name as the specified key
     * @param value UTF-8 string value to be assigned to the specified key
     * @throws KvsException An error occurred
     */
    void aopIotCloudDeleteData(String key, String value) throws KvsException;
}
