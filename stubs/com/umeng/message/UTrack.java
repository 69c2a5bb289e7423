// Stand-in for the Umeng push SDK's UTrack, not the vendor's code: only its alias-result callback is used.
package com.umeng.message;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
