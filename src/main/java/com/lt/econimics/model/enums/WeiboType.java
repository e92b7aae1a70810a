package com.lt.econimics.model.enums;

/**
 * <p/>
 * 微博类型（显示不同的微博列表）
 */
public enum WeiboType {

    ALL(0),//所有微博,
    PIC(1),//带图片的微博,
    ORG(2),//原创的微博,
    VIDEO(3),//视频微博,
    MUSIC(4),//音乐微博,
    STOCK(5);//股票微博

    /**
     * The code sent for each list kind; it equals the ordinal only because constants are declared
     * in order.
     */
    int type;

    public int getType() {
        return type;
    }

    WeiboType(int t) {
        this.type = t;
    }

}
