/*
 * Reply model of the guard list: two lists of the same GuardBean shape, one for each direction of
 * the relation, both starting empty. GuardBean carries the fields that GuardCardItemBean takes,
 * apart from style.
 */
package com.ty.safepolice.bean

/**
 * guard/list.json：byGuards 我守护的人，guards 守护我的人
 */
class GuardListJsonBean {
    var code: Int = 0
    var data: DataBean = DataBean()

    class DataBean {
        var byGuards: ArrayList<GuardBean> = ArrayList()
        var guards: ArrayList<GuardBean> = ArrayList()
    }

    class GuardBean {
        var id: String = ""
        var userId: String = ""
        var byGuardId: String = ""
        var name: String = ""
        var mobile: String = ""
        var headUrl: String = ""
        var latitude: String = ""
        var longitude: String = ""
        var address: String = ""
        var inviteStatus: Boolean = false
        var cloaking: Boolean = false
        var newsFlag: Boolean = false
    }
}
