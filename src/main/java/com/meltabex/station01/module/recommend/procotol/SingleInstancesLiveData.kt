/*
 * Keeps one process-wide cache of live-room entries and splits them by their type string into
 * football, basketball and other lists. updateData replaces the full list and rebuilds the three
 * category lists. getListByType and the getters then return the result of the last update. The
 * getters always return the same ArrayList instances, which are cleared and refilled in place, so
 * a caller holding one of them sees every later update.
 */
package com.meltabex.station01.module.recommend.procotol

import com.meltabex.station01.entity.LiveDetailsBean

/**
 * 管理直播间数据缓存的单例类
 */
class SingleInstancesLiveData private constructor() {

    companion object {
        /**
         * lazy defaults to synchronized mode, so the first getInstance call from any thread
         * creates the only instance and later calls reuse it.
         */
        private val instance: Lazy<SingleInstancesLiveData> = lazy { SingleInstancesLiveData() }

        /**
         * 获取单例实例
         */
        fun getInstance(): SingleInstancesLiveData {
            return instance.value
        }
    }

    /**
     * Stays null until the first updateData call, so getListByType returns null for any type other
     * than 1 to 3 before then.
     */
    private var list: List<LiveDetailsBean>? = null

    private val _footData: ArrayList<LiveDetailsBean> by lazy {
        ArrayList()
    }

    /**
     * 获取 BasketData 数据
     * @return ArrayList<LiveDetailsBean>
     */
    fun getBasketData(): ArrayList<LiveDetailsBean> {
        return _basketData
    }

    /**
     * 获取 OtherData 数据
     * @return ArrayList<LiveDetailsBean>
     */
    fun getOtherData(): ArrayList<LiveDetailsBean> {
        return _otherData
    }

    private val _otherData: ArrayList<LiveDetailsBean> by lazy {
        ArrayList()
    }

    private val _basketData: ArrayList<LiveDetailsBean> by lazy {
        ArrayList()
    }

    var position: Int = 0

    /**
     * 获取 FootData 数据
     * @return ArrayList<LiveDetailsBean>
     */
    fun getFootData(): ArrayList<LiveDetailsBean> {
        return _footData
    }

    /**
     * 更新数据
     * @param list List<LiveDetailsBean>
     * @param position Int
     */
    fun updateData(list: List<LiveDetailsBean>, position: Int) {
        this.position = position
        this.list = list

        // Clearing first keeps repeated updates from piling up duplicates in the category lists.
        getFootData().clear()
        getBasketData().clear()
        getOtherData().clear()

        if (list.isNotEmpty()) {
            for (item in list) {
                // Example: items with types "1", "2", "-1" and "5" give one football, one
                // basketball and one other entry; the "-1" item is left out of every category but
                // still sits in list.
                when (item.type) {
                    "1" -> getFootData().add(item)
                    "2" -> getBasketData().add(item)
                    // 类型 -1 的数据不归入任何分类
                    "-1" -> {
                    }
                    else -> getOtherData().add(item)
                }
            }
        }
    }

    /**
     * 根据类型获取对应数据列表
     * @param type Int 类型值：1-足球，2-篮球，3-其他，默认-返回所有数据
     * @return List<LiveDetailsBean> 对应类型的数据列表
     */
    fun getListByType(type: Int): List<LiveDetailsBean>? {
        // Example: type 0 or 4 returns the whole last list, including "-1" items; before any
        // update this is null.
        return when (type) {
            1 -> getFootData()
            2 -> getBasketData()
            3 -> getOtherData()
            else -> list
        }
    }

}
