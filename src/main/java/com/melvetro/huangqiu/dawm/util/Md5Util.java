package com.melvetro.huangqiu.dawm.util;

import java.security.MessageDigest;

/**
 * MD5工具类
 * 
 */
public final class Md5Util {

    /**
     * Returns 32 uppercase hex characters, e.g. byte 0xA7 becomes "A7". A null input throws inside
     * the try, so the method returns null.
     */
    public final static String md5(String s) {
        // 用来将字节转换成 16 进制表示的字符
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F'};
        try {
            // getBytes() uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            byte[] strTemp = s.getBytes();
            // 使用 MD5 创建安全散列（信息摘要）
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(strTemp);
            // MD5 的计算结果是一个 128 位的长整数，用字节表示就是 16 个字节
            byte[] tmp = md.digest();
            // 每个字节用 16 进制表示的话，使用两个字符，所以表示成 16 进制需要 32 个字符
            char[] str = new char[16 * 2];
            // 表示转换结果中对应的字符位置
            int k = 0;
            // 从第一个字节开始，对 MD5 的每一个字节转换成 16 进制字符
            for (int i = 0; i < 16; i++) {
                // 取第 i 个字节
                byte byte0 = tmp[i];
                // 取字节中高 4 位的数字转换
                str[k++] = hexDigits[byte0 >>> 4 & 0x0f];
                // 取字节中低 4 位的数字转换
                str[k++] = hexDigits[byte0 & 0x0f];
            }
            // 转换后的结果转换为字符串
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
