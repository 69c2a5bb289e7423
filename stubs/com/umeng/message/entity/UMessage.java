// Stand-in for the Umeng push SDK's UMessage, not the vendor's code: a received push message.
package com.umeng.message.entity;

public class UMessage {
}
