/*
 * Shows the phone's contacts in a list grouped by pinyin initial, with a letter side bar for
 * jumping and a search box for filtering, and hands the chosen contact's name and phone back to
 * the caller through setResult. The "invite" extra sets the mode: in modes 0 and 2 a tap returns
 * the contact at once, and in mode 1 the user checks a single contact and sends it from the menu.
 * Mode 2 also adds two fixed entries and the logged-in user's contacts. The list is built only
 * once READ_CONTACTS is granted, either in onCreate or in onRequestPermissionsResult. Building it
 * runs getContentData, sorts SourceDateList and hands it to SortGroupMemberAdapter, and after that
 * filterData swaps in filtered lists.
 */
package com.ty.safepolice.module.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SectionIndexer
import com.github.lzyzsd.randomcolor.RandomColor
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.util.PinyinUtils
import com.ty.safepolice.view.sidebarview.ClearEditText
import com.ty.safepolice.view.sidebarview.GroupMemberBean
import com.ty.safepolice.view.sidebarview.PinyinComparator
import com.ty.safepolice.view.sidebarview.SideBar
import com.ty.safepolice.view.sidebarview.SortGroupMemberAdapter
import kotterknife.bindView
import java.util.Collections

/**
 * 通讯录
 */
class TxlActivity : BaseActivity(), SectionIndexer {

    /**
     * Master list of every loaded entry. filterData reads it on every keystroke and
     * getPositionForSection scans it, so it must be filled before initView creates the adapter.
     */
    private val SourceDateList = ArrayList<GroupMemberBean>()
    private val pinyinComparator = PinyinComparator()
    private val pinyinUtil = PinyinUtils()
    /**
     * Mode 0 and mode 2 finish on a tap, and mode 1 enables checkboxes and the send menu item.
     * With any other value a tap does nothing.
     */
    private var inviteMode = 0
    private val randomColor = RandomColor()
    /**
     * Stays null unless initView ran, which needs the contacts permission. The listeners use !!
     * because initView installs them only after this is set.
     */
    private var adapter: SortGroupMemberAdapter? = null
    /**
     * Identifies the READ_CONTACTS request, so onRequestPermissionsResult ignores results for
     * other requests.
     */
    private val requestCode = 3
    var context: Context = this

    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val listView: ListView by bindView(R.id.txl_list_view)
    val searchEdit: ClearEditText by bindView(R.id.txl_head_search)
    val noDataTitle: AppCompatTextView by bindView(R.id.txl_no_data_title)
    val mDialog: AppCompatTextView by bindView(R.id.txl_dialog)
    val sideBar: SideBar by bindView(R.id.txl_sidebar)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_txl)
        // Defaults to 0 when the extra is absent.
        inviteMode = intent.getIntExtra("invite", 0)
        initToolBar()
        //判断有没有相关权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // initView is deferred until the grant arrives; if the user denies it, the list, side
            // bar and search are never set up.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), requestCode)
        } else {
            initView()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode ==this.requestCode){
            // Only the first result is checked because exactly one permission was requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //权限请求成功
                initView()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initToolBar() {
        toolbar.title = "通讯录"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener { v -> onBackPressed() }
    }



    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.txl_menu, menu)
        // The send item is shown only in mode 1.
        menu!!.findItem(R.id.txl_send).isVisible=inviteMode==1
        return super.onCreateOptionsMenu(menu)
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId){
            R.id.txl_send->{
                // At most one contact is selected, so lastOrNull returns that one or null.
                // Without the contacts permission there is no adapter and nothing to send.
                val b=adapter?.contacts?.lastOrNull { it.isSelected }
                if (b!=null)
                    // The selected bean rides in the message's obj, and what 1000 is handled
                    // inside the handler below.
                    Message.obtain(handler,1000,b).sendToTarget()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Created during construction, so it uses the constructing thread's looper, which is the main
     * thread for an activity. Message 1000 returns the bean's name and phone with RESULT_OK and
     * closes the screen.
     */
    val handler:Handler=object :Handler(){
        override fun handleMessage(msg: Message?) {
            when(msg!!.what){
                1000->{
                    val b=msg.obj as GroupMemberBean
                    val intent=Intent()
                    intent.putExtra("name",b.name)
                    intent.putExtra("phone",b.phone)
                    setResult(Activity.RESULT_OK,intent)
                    finish()
                }
            }

        }
    }

    private fun initView() {
        sideBar.setTextView(mDialog)
        sideBar.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                //该字母首次出现的位置
                val position = adapter!!.getPositionForSection(s[0].toInt())
                if (position != -1) {
                    listView.setSelection(position)
                }
            }
        })
        listView.onItemClickListener=object :AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when(inviteMode){
                    0->{
                        val intent = Intent()
                        intent.putExtra("name", adapter!!.contacts[position].name)
                        intent.putExtra("phone", adapter!!.contacts[position].phone)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    1->{
                        // Tapping a checked entry unchecks it. Otherwise both lists are cleared
                        // first, so at most one entry stays checked even when the adapter is
                        // showing a filtered list.
                        if (adapter!!.contacts[position].isSelected){
                            adapter!!.contacts[position].isSelected=false
                        }else{
                            //只能选择一个联系人
                            SourceDateList.forEach {
                                it.isSelected=false
                            }
                            adapter!!.contacts.forEach {
                                it.isSelected=false
                            }
                            adapter!!.contacts[position].isSelected=true
                        }
                        adapter!!.notifyDataSetChanged()
                    }
                    2->{
                        val intent = Intent()
                        intent.putExtra("name", adapter!!.contacts[position].name)
                        intent.putExtra("phone", adapter!!.contacts[position].phone)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
        // The data is loaded and sorted before the adapter is created, so the adapter starts with
        // the sorted list and the hint can show the total.
        getContentData()
        //排序
        Collections.sort(SourceDateList, pinyinComparator)
        adapter = SortGroupMemberAdapter(this, SourceDateList)
        adapter!!.showCheckbox=inviteMode==1
        // The txl_hint string is formatted with the number of loaded entries.
        searchEdit.hint = resources.getString(R.string.txl_hint, SourceDateList.size)
        listView.adapter = adapter
        // 根据输入框输入值的改变来过滤搜索
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(sourceObjects: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun beforeTextChanged(sourceObjects: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // 根据输入框中的值来过滤数据并更新ListView
                filterData(editable.toString())
            }

        })
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private fun filterData(filterStr: String) {
        var filterDateList: MutableList<GroupMemberBean> = ArrayList()
        // An empty query keeps every entry. Otherwise a name matches anywhere, but a phone must
        // start with the query, so "12" matches "123" but not "312".
        if (TextUtils.isEmpty(filterStr)) {
            // This is the master list itself, not a copy, so the sort below reorders
            // SourceDateList in place.
            filterDateList = SourceDateList
            noDataTitle.visibility = View.GONE
        } else {
            filterDateList.clear()
            for (sortModel in SourceDateList) {
                val name = sortModel.name
                val number = sortModel.phone
                if (name.contains(filterStr) || number.startsWith(filterStr)) {
                    filterDateList.add(sortModel)
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filterDateList, pinyinComparator)
        adapter!!.contacts = filterDateList
        // The noDataTitle view is shown only when nothing matched.
        if (filterDateList.size == 0) {
            noDataTitle.visibility = View.VISIBLE
        } else {
            noDataTitle.visibility = View.GONE
        }
    }

    /**
     * No section objects are given. Sections here are the char codes of initials, as used by
     * getPositionForSection.
     */
    override fun getSections(): Array<Any>? {
        return null
    }

    override fun getSectionForPosition(position: Int): Int {
        // Returns the char code of the entry's first sortLetter character, without upper-casing
        // it.
        return SourceDateList[position].sortLetter[0].toInt()
    }

    override fun getPositionForSection(section: Int): Int {
        // Scans from the top and returns the first index whose upper-cased initial equals the
        // section code, so it lands on the first entry of that group in the current sort order.
        for (i in 0 until SourceDateList.size) {
            val sortstr = SourceDateList[i].sortLetter
            val firstChar = sortstr.toUpperCase()
            if (firstChar[0].toInt() == section) {
                return i
            }
        }
        return -1
    }


    private fun getSortkey(sortKeyString: String): String {
        val key: String
        // The sort key is converted to pinyin and its first character is upper-cased. For example,
        // a key whose pinyin is "zhang" gives "Z", and a leading digit or symbol gives "#".
        val pingYin = pinyinUtil.getPingYin(sortKeyString)
        val sortString = pingYin.substring(0, 1).toUpperCase()
        if (sortString.matches("[A-Z]".toRegex())) {
            key = sortString
        } else {
            key = "#"
        }
        return key
    }

    /**
     * 得到手机通讯录联系人信息
     **/
    private fun getContentData() {
        // Cleared first so that a repeated load does not duplicate entries.
        SourceDateList.clear()

        // These entries get a fixed sortLetter string instead of a getSortkey letter. When
        // loginData is null, only the two fixed entries come before the phone contacts.
        if (inviteMode==2){
            val item=GroupMemberBean()
            item.name = "中国大使馆"
            item.phone = "0086 10 12308"
            item.sortLetter = "中国"
            item.isSelected = false
            SourceDateList.add(item)

            val item2=GroupMemberBean()
            item2.name = "报警电话"
            item2.phone = "110"
            item2.sortLetter = "中国"
            item2.isSelected = false
            SourceDateList.add(item2)

            MyApplication.loginData?.let {
                it.contacts.forEach {b->
                    val item3=GroupMemberBean()
                    item3.name = b.name
                    item3.phone = b.mobile
                    item3.sortLetter = "紧急联系人"
                    item3.isSelected = false
                    SourceDateList.add(item3)
                }
            }
        }

        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        try {
            // The projection order is name, sort_key, number, and the rows are ordered by
            // sort_key. The getString(1) call below relies on this order.
            val cursor = context.contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "sort_key", ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, "sort_key")
            //遍历cursor 将联系人姓名和电话添加到集合中 //游标默认位于第一行上面 //使用cursor.movetoNext()判断下一行是否存在 //返回true则指向下一行并获取数据
            while (cursor.moveToNext()) {
                //首先获取cursor的联系人名字所在的索引位置
                val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                //获取这一行指向的联系人名字
                val name = cursor.getString(nameIndex)
                val columnNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val number = cursor.getString(columnNumberIndex)
                // Column 1 is sort_key, taken from the projection order above.
                val groupId = cursor.getString(1)
                //获取sortKey第一个拼音的首字母
                val sortLetter = getSortkey(groupId)
                //获取手机号码去掉空格和-
                val phone = number.trim().replace(" ", "").replace("-", "")

                //将联系人信息封装为GroupMemberBean对象
                val item = GroupMemberBean()
                item.name = name
                item.phone = phone
                item.sortLetter = sortLetter
                item.isSelected = false
                //去掉没有名字的联系人
                if (name != null) {
                    SourceDateList.add(item)
                }
            }
            cursor.close()
        } catch (e: Exception) {
            // Any exception while querying or reading stops the loop. Entries added before it stay
            // in the list.
            e.printStackTrace()
        } finally {
            //随机背景色
            val colors = randomColor.randomColor(SourceDateList.size + 1)
            run {
                var i = 0
                while (i < SourceDateList.size) {
                    CommonUtils.printLog("color", colors[i].toString())
                    SourceDateList[i].color = colors[i]
                    i++
                }
            }

        }
    }
}
