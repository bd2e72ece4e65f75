/*
 * Loads the chsecurity native library when the class is first initialised and wraps its AES-CBC
 * decryption. An Exception thrown by the native call is logged and turned into an empty string, so
 * callers get the same result for a failure as for empty plaintext.
 */
package com.syvovio.security;

import android.util.Log;

public final class Encrypts {
    private static final String TAG = Encrypts.class.getSimpleName();


    static {
        System.loadLibrary("chsecurity");
    }

    /**
     * aes-cbc算法解密数据
     *
     * @param key  密钥
     * @param iv   向量
     * @param data 数据
     * @return 解密后的字符串
     */
    public static String aesCbcDecrypt(String key, String iv, String data) {
        try {
            return aesCbcDecryptNative(key, iv, data);
        } catch (Exception e) {
            Log.e(TAG, "aesCbcDecrypt: " + e.getMessage());
        }
        return "";
    }

    public static native String aesCbcDecryptNative(String key, String iv, String data);
}
