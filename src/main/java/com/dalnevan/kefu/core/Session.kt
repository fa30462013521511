/*
 * One member conversation, with derived closed state, display title and list time.
 */
package com.dalnevan.kefu.core

// 一个用户对话
data class Session(
    val id: Int,
    val memberId: Int,
    val memberName: String,
    val memberPhone: String,
    val status: String,          // open / closed
    val lastMsg: String,
    val lastMsgAt: String,
    val unread: Int,
    val createdAt: String,
    val online: Boolean,
    val houseId: Int = 0,            // 用户当前咨询的房源(0=无)
    val lastHouseTitle: String = "", // 该房源标题
) {
    /**
     * Anything but exactly open counts as closed.
     */
    val closed get() = status != "open"
    val title get() = if (memberName.isBlank()) "会员 $memberId" else memberName
    /**
     * Uses createdAt when lastMsgAt is blank, then keeps characters 5 to 15 (MM-dd HH:mm); short
     * stamps pass through whole.
     */
    val time get() = (if (lastMsgAt.isBlank()) createdAt else lastMsgAt).let { if (it.length >= 16) it.substring(5, 16) else it }
}
