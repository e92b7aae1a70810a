/*
 * Maps the integer source code of a post to a label. Weibo.setFrom calls getByType and puts its
 * own prefix in front of the label.
 */
package com.lt.econimics.model.enums;

public enum WeiboFrom {

    WEB(0, "网站"), PHONEWEB(1, "手机网页版"), ANDROID(2, "android"), IPHONE(3, "iphone");
    int type;
    String from;

    /**
     * Codes 0 to 3 map to their own constants; any other value, negative or larger, falls back to
     * WEB, so the result is never null.
     */
    public static WeiboFrom getByType(int _type) {
        WeiboFrom res = null;
        switch (_type) {
            case 0:
                res = WeiboFrom.WEB;
                break;
            case 1:
                res = WeiboFrom.PHONEWEB;
                break;
            case 2:
                res = WeiboFrom.ANDROID;
                break;
            case 3:
                res = WeiboFrom.IPHONE;
                break;
            default:
                res = WeiboFrom.WEB;
                break;
        }

        return res;
    }

    WeiboFrom(int _type, String _from) {
        type = _type;
        from = _from;
    }


    public int getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }
}
