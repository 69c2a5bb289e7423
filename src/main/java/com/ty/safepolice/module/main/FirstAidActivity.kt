/*
 * Shows and edits the logged-in user's first-aid profile: height, weight, blood type, allergy
 * reactions and medical history. initData copies MyApplication.loginData into the form and into
 * two preset checklists. One shared popup edits one category at a time. It copies that category's
 * checklist into popList when opened and writes popList back on commit. Saving joins each category
 * into an underscore-separated string and posts a form. The HTTP callback reaches the UI only
 * through FirstAidHandler messages. onCreate must run initPopupWindow before initData, because
 * initData marks presets in lists that initPopupWindow fills.
 */
package com.ty.safepolice.module.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.adapter.main.AidPopAdapter
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.AidJsonBean
import com.ty.safepolice.bean.AidPopBean
import com.ty.safepolice.view.CheckedTextView
import com.ty.safepolice.view.RoundImageView

import java.io.IOException
import java.util.ArrayList

import kotterknife.bindView

import okhttp3.FormBody

//我的 急救档案
class FirstAidActivity : BaseActivity() {

    /**
     * Captured when the activity is constructed; it is used for toasts, intents, animations and
     * the adapter.
     */
    private val context: Context = this
    private var popupWindow: PopupWindow? = null
    private var popEdit: AppCompatEditText? = null
    private var popTitle: AppCompatTextView? = null
    private var popContent: LinearLayout? = null
    private var popRecycler: RecyclerView? = null
    private var healthLabel: CheckedTextView? = null
    private var popAdapter: AidPopAdapter? = null
    /**
     * Backs the popup grid. setPopData refills this same list in place and then notifies
     * popAdapter, which was built from it, so the reference must not be replaced.
     */
    private var popList: ArrayList<AidPopBean> = ArrayList()
    /**
     * Tells the commit button which category the open popup edits; only setPopData sets it.
     */
    private var popType = "allergy"
    /**
     * Current blood type sent on save; initData sets it from loginData and onActivityResult from
     * ChangeBloodTypeActivity.
     */
    private var bloodType = ""

    // 1: close popup, 10: network error, 1000: save result, 1001/1002: allergy/medical selection
    private inner class FirstAidHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // Message 1 is sent 300 ms after the close button starts the slide-down animation, so
            // the window disappears only once the animation has played.
            if (msg.what == 1) {
                popupWindow?.dismiss()
            } else if (msg.what == 10) {
                saveBtn.isEnabled = true
                CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
            } else if (msg.what == 1000) {
                saveBtn.isEnabled = true
                val bean = msg.obj as AidJsonBean
                // On success the cached login data is updated so other screens see the saved
                // values without reloading.
                if (bean.code == 200) {
                    MyApplication.loginData?.user?.weight = bean.data.weight
                    MyApplication.loginData?.grade?.score = bean.data.securityScore
                    MyApplication.loginData?.user?.stature = bean.data.stature
                    MyApplication.loginData?.user?.allergyReaction = bean.data.allergyReaction
                    MyApplication.loginData?.user?.medicalHistory = bean.data.medicalHistory
                    MyApplication.loginData?.user?.bloodType = bean.data.bloodType
                    // archives is true only when all five fields are non-empty; for example weight
                    // "60", stature "170", blood "A", allergy "" and history "高血压_" gives false.
                    MyApplication.loginData?.grade?.archives = bean.data.weight.isNotEmpty()
                            && bean.data.stature.isNotEmpty()
                            && bean.data.bloodType.isNotEmpty()
                            && bean.data.allergyReaction.isNotEmpty()
                            && bean.data.medicalHistory.isNotEmpty()
                    finish()
                } else if (bean.code == 401) {
                    showLoginConflictDialog()
                } else {
                    CommonUtils.showShortToast(context.applicationContext, bean.message)
                }

            } else if (msg.what == 1001) {
                // Message 1001 carries the string built by the commit button; underscores are
                // shown as " | ", and an empty result puts back the R.mipmap.gengduo drawable on
                // the right.
                val result = msg.obj.toString()
                if (result.isNotEmpty()) {
                    user_allergy_txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    user_allergy_txt.text = result.replace("_", " | ")
                } else {
                    user_allergy_txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.gengduo, 0)
                }
                popupWindow?.dismiss()
            } else if (msg.what == 1002) {
                // Same as 1001, for the medical-history row.
                val result = msg.obj.toString()
                if (result.isNotEmpty()) {
                    user_medical_txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    user_medical_txt.text = result.replace("_", " | ")
                } else {
                    user_medical_txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.gengduo, 0)
                }
                popupWindow?.dismiss()
            }
        }
    }

    /**
     * Built during construction on the main thread with no explicit Looper, so it handles messages
     * on that thread's looper.
     */
    private val handler: FirstAidHandler = FirstAidHandler()
    /**
     * Preset labels in grid order; initData matches stored tokens against them by exact text.
     */
    private val allergyNames: Array<String> = arrayOf("头孢过敏", "青霉素过敏", "抗生素过敏", "麻醉药过敏", "过敏体质",
            "镇痛药过敏", "磺胺类过敏", "链霉素过敏")
    private val medicalNames: Array<String> = arrayOf("恶性肿瘤", "有过重大手术", "糖尿病", "高血压",
            "肺结核", "传染病", "肝硬化", "心脏病", "中风后遗症", "贫血", "癌症", "肾功能衰竭")
    /**
     * Committed checked state for each preset; the popup edits copies and commit replaces these
     * lists.
     */
    private var allergyList: ArrayList<AidPopBean> = ArrayList()
    private var medicalList: ArrayList<AidPopBean> = ArrayList()
    /**
     * Free text typed in the popup for each category, stored without underscores.
     */
    private var allergyEditValue = ""
    private var medicalEditValue = ""
    /**
     * Whether the "healthy" label is selected for each category.
     */
    private var allergyHealth = false
    private var medicalHealth = false
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val user_head_img: RoundImageView by bindView(R.id.first_aid_head)
    val user_name: AppCompatTextView by bindView(R.id.first_aid_name)
    val user_phone: AppCompatTextView by bindView(R.id.first_aid_phone)
    val user_sex: AppCompatTextView by bindView(R.id.first_aid_sex)
    val user_age: AppCompatTextView by bindView(R.id.first_aid_age)
    val user_height: AppCompatEditText by bindView(R.id.first_aid_height)
    val user_weight: AppCompatEditText by bindView(R.id.first_aid_weight)
    val user_blood: LinearLayout by bindView(R.id.first_aid_blood)
    val user_blood_type: AppCompatTextView by bindView(R.id.first_aid_blood_type)
    val user_medical: LinearLayout by bindView(R.id.first_aid_medical)
    val user_allergy: LinearLayout by bindView(R.id.first_aid_allergy)
    val saveBtn: AppCompatTextView by bindView(R.id.first_aid_save)
    private val user_medical_txt: AppCompatTextView by bindView(R.id.first_aid_medical_txt)
    private val user_allergy_txt: AppCompatTextView by bindView(R.id.first_aid_allergy_txt)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_aid)
        initToolBar()
        initView()
        initPopupWindow()
        initData()
    }

    private fun initToolBar() {
        toolbar.title = "急救档案"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun initData() {
        // With no login data, the form stays empty and every preset stays unchecked.
        val user = MyApplication.loginData?.user ?: return
        user_age.text = user.age
        user_name.text = user.name
        // The stored headUrl is placed between a fixed base URL and an image-processing query
        // string.
        Glide.with(this).load("http://cdn.example/" + user.headUrl + "?imageView2/0/q/60|imageslim").centerCrop().placeholder(R.mipmap.wdxx_touxiang).into(user_head_img)
        user_phone.text = user.mobile
        user_sex.text = if (user.gender == "1") "男" else "女"
        if (!user.stature.isNullOrEmpty()) {
            user_height.setText(user.stature)
            // Moves the cursor to the end of the prefilled text.
            user_height.setSelection(user.stature.length)
        }

        if (!user.weight.isNullOrEmpty()) {
            user_weight.setText(user.weight)
            user_weight.setSelection(user.weight.length)
        }

        if (!user.bloodType.isNullOrEmpty()) {
            user_blood_type.text = user.bloodType
        }
        bloodType = user.bloodType

        // Strings built by sendSaveData end every preset name with an underscore, so any saved
        // preset takes this branch. Each token matching a preset checks it and is blanked so it is
        // used once. Example: "头孢过敏_花粉" checks 头孢过敏 and leaves "花粉" as free text. Empty tokens
        // from a trailing underscore are skipped, and if several leftovers remain, only the last
        // becomes allergyEditValue.
        if (user.allergyReaction.contains("_")) {
            val result = user.allergyReaction.split("_")
            val workList: ArrayList<String> = ArrayList(result)
            for (i in allergyList.indices) {
                // Cleared first so stale checks from an earlier call do not survive.
                allergyList[i].checked = false
                for (j in workList.indices) {
                    if (allergyList[i].name == workList[j]) {
                        allergyList[i].checked = true
                        workList[j] = ""
                    }
                }
            }
            for (k in workList.indices) {
                if (workList[k].isNotEmpty()) {
                    if (workList[k] == "我很健康，身体棒棒") {
                        allergyHealth = true
                    } else {
                        allergyEditValue = workList[k]
                    }
                }
            }
        } else {
            // A value with no underscore is never matched to a preset; it is either the health
            // phrase or free text.
            if (user.allergyReaction == "我很健康，身体棒棒") {
                allergyHealth = true
            } else {
                allergyEditValue = user.allergyReaction
            }
        }
        if (user.allergyReaction.isNotEmpty()) {
            user_allergy_txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            user_allergy_txt.text = user.allergyReaction.replace("_", " | ")
        } else {
            user_allergy_txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.gengduo, 0)
        }

        // Same token matching as for allergies, applied to medical history.
        if (user.medicalHistory.contains("_")) {
            val result = user.medicalHistory.split("_")
            val workList: ArrayList<String> = ArrayList(result)
            for (i in medicalList.indices) {
                medicalList[i].checked = false
                for (j in workList.indices) {
                    if (medicalList[i].name == workList[j]) {
                        medicalList[i].checked = true
                        workList[j] = ""
                    }
                }
            }
            for (k in workList.indices) {
                if (workList[k].isNotEmpty()) {
                    if (workList[k] == "我很健康，身体棒棒") {
                        medicalHealth = true
                    } else {
                        medicalEditValue = workList[k]
                    }
                }
            }
        } else {
            if (user.medicalHistory == "我很健康，身体棒棒") {
                medicalHealth = true
            } else {
                medicalEditValue = user.medicalHistory
            }
        }
        if (user.medicalHistory.isNotEmpty()) {
            user_medical_txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            user_medical_txt.text = user.medicalHistory.replace("_", " | ")
        } else {
            user_medical_txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.gengduo, 0)
        }
    }

    private fun initView() {
        user_blood.setOnClickListener {
            // Passes the current blood type to the picker; request code 2 is what onActivityResult
            // checks.
            startActivityForResult(Intent(context, ChangeBloodTypeActivity::class.java).putExtra("typeStr", bloodType).putExtra("headName", "血型"), 2)
        }
        user_medical.setOnClickListener {
            // The single popup is dismissed and refilled for this category before being shown
            // centred over the toolbar's window.
            popupWindow?.dismiss()
            popTitle!!.text = resources.getString(R.string.aid_pop_medical)
            popEdit!!.hint = resources.getString(R.string.other_medical)
            setPopData("medical")
            popupWindow?.showAtLocation(toolbar, Gravity.CENTER, 0, 0)
            popContent!!.clearAnimation()
            popContent!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.detail_pop_up))
        }
        user_allergy.setOnClickListener {
            popupWindow?.dismiss()
            popTitle!!.text = resources.getString(R.string.aid_pop_allergy)
            popEdit!!.hint = resources.getString(R.string.other_allergy)
            setPopData("allergy")
            popupWindow?.showAtLocation(toolbar, Gravity.CENTER, 0, 0)
            popContent!!.clearAnimation()
            popContent!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.detail_pop_up))
        }
        saveBtn.setOnClickListener {
            val height = user_height.text.toString()
            val weight = user_weight.text.toString()
            // Only height and weight are required; blood type, allergy and history may be empty.
            if (height.isEmpty()) {
                CommonUtils.showShortToast(context, "请填写您的身高")
            } else if (weight.isEmpty()) {
                CommonUtils.showShortToast(context, "请填写您的体重")
            } else {
                sendSaveData(height, weight)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            if (data != null) {
                bloodType = data.getStringExtra("blood")
                user_blood_type.text = bloodType
            }
        }
    }

    private fun sendSaveData(stature: String, weight: String) {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        // Stays disabled until the handler receives message 10 or 1000, which stops repeated taps
        // from sending duplicate posts.
        saveBtn.isEnabled = false
        // Example: checked 头孢过敏 and 青霉素过敏 with free text "花粉" gives "头孢过敏_青霉素过敏_花粉". Checked
        // presets alone leave a trailing underscore, as in "头孢过敏_".
        var allergy = ""
        for (i in allergyList) {
            if (i.checked) {
                allergy += i.name + "_"
            }
        }
        // Any checked preset clears the health flag, so the health phrase and presets are never
        // sent together.
        if (allergy.isNotEmpty()) {
            allergyHealth = false
        }
        if (allergyHealth) {
            allergy = "我很健康，身体棒棒"
        }
        // With the health flag set, free text is joined after the phrase, as in "我很健康，身体棒棒_花粉".
        if (allergyEditValue.isNotEmpty()) {
            allergy += if (allergyHealth) "_$allergyEditValue" else allergyEditValue
        }

        var medical = ""
        // Built the same way as the allergy string, using only the checked presets.
        for (i in medicalList.filter { it.checked }) {
            medical += i.name + "_"
        }
        if (medical.isNotEmpty()) {
            medicalHealth = false
        }
        if (medicalHealth) {
            medical = "我很健康，身体棒棒"
        }
        if (medicalEditValue.isNotEmpty()) {
            medical += if (medicalHealth) "_$medicalEditValue" else medicalEditValue
        }

        val logUrl = "http://203.0.113.10:8080/security-api/user/saveUserInfo.json"
        val logParams = FormBody.Builder()
        logParams.add("stature", stature)
        logParams.add("allergyReaction", allergy)
        logParams.add("medicalHistory", medical)
        logParams.add("weight", weight)
        logParams.add("bloodType", bloodType)
        // The saved uid is sent as the token parameter.
        logParams.add("token", PreferenceStore.getInstance(context.applicationContext).uid)
        HttpClient.getInstance().postFormUtf8(logUrl, logParams, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                // Results go through handler messages rather than touching views here, so view
                // changes run on the handler's thread.
                try {
                    val dataBean = Gson().fromJson(result, AidJsonBean::class.java)
                    Message.obtain(handler, 1000, dataBean).sendToTarget()
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    handler.sendEmptyMessage(10)
                }
            }

            override fun onFailure(e: IOException?) {
                handler.sendEmptyMessage(10)
            }

            override fun onExpired() {

            }
        })
    }

    private fun initPopupWindow() {
        // Built once; its views are cached in fields that the row click listeners, setPopData and
        // commit all use.
        val popupView = layoutInflater.inflate(R.layout.first_aid_pop, null)
        val close = popupView.findViewById(R.id.aid_pop_close) as ImageView
        popEdit = popupView.findViewById(R.id.aid_pop_edit) as AppCompatEditText
        popTitle = popupView.findViewById(R.id.aid_pop_title) as AppCompatTextView
        popContent = popupView.findViewById(R.id.aid_pop_layout) as LinearLayout
        popRecycler = popupView.findViewById(R.id.aid_pop_recycler) as RecyclerView
        healthLabel = popupView.findViewById(R.id.aid_pop_label1) as CheckedTextView
        healthLabel!!.setCheckedBackground(R.drawable.lb_round)
        healthLabel!!.setNormalBackground(R.drawable.lg_round)
        healthLabel!!.setCheckedTextColor(resources.getColor(R.color.blue_bg))
        healthLabel!!.setNormalTextColor(resources.getColor(R.color.text_gray3))
        popAdapter = AidPopAdapter(context, popList)

        // Choosing a preset unchecks the health label, and checking the health label clears every
        // preset, so the two are exclusive inside the popup. Free text may accompany either.
        popAdapter!!.setOnItemClick {
            healthLabel!!.isChecked = false
        }
        healthLabel!!.setOnClickListener {
            healthLabel!!.isChecked = !healthLabel!!.isChecked
            if (healthLabel!!.isChecked) {
                popList.forEach {
                    it.checked = false
                }
                popAdapter?.notifyDataSetChanged()
            }
        }
        // Fills both checklists with unchecked entries; initData relies on this having run first.
        allergyNames.mapTo(allergyList) { AidPopBean(it, false) }
        medicalNames.mapTo(medicalList) { AidPopBean(it, false) }
        popRecycler!!.layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        popRecycler!!.adapter = popAdapter!!
        val commit = popupView.findViewById(R.id.aid_pop_commit) as Button

        // Full-screen and focusable, so touches do not reach the form behind it while it is open.
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow!!.isOutsideTouchable = false
        popupWindow!!.setBackgroundDrawable(ColorDrawable(0xffffff))
        // Plays the slide-down animation and delays the dismissal so the animation is visible;
        // popup edits are not saved.
        close.setOnClickListener {
            popContent!!.clearAnimation()
            popContent!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.detail_pop_down))
            handler.sendEmptyMessageDelayed(1, 300)
        }
        // Edits reach allergyList or medicalList only here; closing without commit leaves them
        // unchanged.
        commit.setOnClickListener {
            if (popType == "allergy") {
                allergyEditValue = popEdit!!.text.toString()
                // Underscores separate tokens in the saved string, so free text containing one
                // would split into extra tokens when initData reads it back.
                allergyEditValue = allergyEditValue.replace("_", ",")
                // Rebuilt from popList with fresh beans, so later popup toggles do not alter the
                // committed state.
                allergyList.clear()
                var allergy = ""
                for (i in popList) {
                    if (i.checked) {
                        allergy += i.name + "_"
                    }
                    allergyList.add(AidPopBean(i.name, i.checked))
                }
                allergyHealth = healthLabel!!.isChecked
                if (allergyHealth) {
                    allergy = if (allergyEditValue.isNotEmpty()) {
                        "我很健康，身体棒棒_$allergyEditValue"
                    } else {
                        "我很健康，身体棒棒"
                    }
                } else {
                    allergy = allergy + allergyEditValue
                }
                // The handler updates the row text and dismisses the popup, without the slide-down
                // animation.
                Message.obtain(handler, 1001, allergy).sendToTarget()
            } else {
                medicalEditValue = popEdit!!.text.toString()
                medicalEditValue = medicalEditValue.replace("_", ",")
                medicalList.clear()
                var medical = ""
                for (i in popList) {
                    if (i.checked) {
                        medical += i.name + "_"
                    }
                    medicalList.add(AidPopBean(i.name, i.checked))
                }
                medicalHealth = healthLabel!!.isChecked
                if (medicalHealth) {
                    medical = if (medicalEditValue.isNotEmpty()) {
                        "我很健康，身体棒棒_$medicalEditValue"
                    } else {
                        "我很健康，身体棒棒"
                    }
                } else {
                    medical += medicalEditValue
                }
                Message.obtain(handler, 1002, medical).sendToTarget()
            }
        }
    }

    /**
     * Copies each bean instead of sharing it, so toggles in the popup affect only popList until
     * commit.
     */
    private fun setPopData(type: String) {
        popType = type
        if (type == "allergy") {
            popEdit?.setText(allergyEditValue)
            popEdit?.setSelection(allergyEditValue.length)
            popList.clear()
            for (i in allergyList) {
                popList.add(AidPopBean(i.name, i.checked))
            }
            healthLabel!!.isChecked = allergyHealth
            popAdapter?.notifyDataSetChanged()
        } else {
            popEdit?.setText(medicalEditValue)
            popEdit?.setSelection(medicalEditValue.length)
            popList.clear()
            for (i in medicalList) {
                popList.add(AidPopBean(i.name, i.checked))
            }
            healthLabel!!.isChecked = medicalHealth
            popAdapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        popupWindow?.dismiss()
        // Drops pending messages, such as the delayed dismissal or a late HTTP result, so none
        // reach the views of a destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns the activity itself.
     */
    fun getContext(): Context {
        return context
    }

}
