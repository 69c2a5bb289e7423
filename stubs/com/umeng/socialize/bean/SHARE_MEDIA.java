// Stand-in for the Umeng share SDK's SHARE_MEDIA, not the vendor's code: the share targets the app offers.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, SMS
}
