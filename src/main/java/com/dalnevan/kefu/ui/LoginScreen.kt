/*
 * Renders a phone-and-SMS-code login form and runs two asynchronous actions against Kefu:
 * requesting a code and logging in. All inputs and flags live in remembered Compose state, so
 * every change recomposes the form and recomputes the derived checks phoneValid and canSend.
 * Requesting a code sets sending. On success it stores the returned text as a tip and starts a
 * 60-second countdown, which a LaunchedEffect ticks down once per second. Logging in sets busy,
 * which also blocks code requests until the call finishes, and any thrown exception's message is
 * shown as the error line.
 */
package com.dalnevan.kefu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.kefu.core.Kefu
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 登录页：用短信验证码登录。 */
@Composable
fun LoginScreen() {
    // Holds at most 11 digits, because the field's onValueChange strips non-digits and truncates;
    // for example, pasting "139-1234-5678" yields "13912345678".
    var phone by remember { mutableStateOf("") }
    // Likewise digits only, capped at 6 characters by its field.
    var code by remember { mutableStateOf("") }
    // True while a login call is in flight; it disables the login button and, through canSend, the
    // code button too.
    var busy by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    // Seconds left before another code may be requested; 0 means no wait.
    var countdown by remember { mutableIntStateOf(0) }
    // error and tip are separate message lines below the code row, and an empty string hides each
    // one.
    var error by remember { mutableStateOf("") }
    var tip by remember { mutableStateOf("") }
    // Coroutine scope tied to this composable, so a pending sendCode or login call is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // 倒计时（60s 防重发）
    LaunchedEffect(countdown) {
        // Because the effect is keyed on countdown, each decrement restarts it, forming a
        // one-second chain: 60 becomes 59 after a second, and so on down to 0, where the effect
        // does nothing and the chain stops.
        if (countdown > 0) { delay(1000); countdown -= 1 }
    }

    // UI 层号码校验
    val phoneValid = phone.trim().matches(Regex("^1[3-9]\\d{9}$"))
    // Recomputed on every recomposition. All four conditions must hold, so the button stays
    // disabled during a countdown, a pending send, a pending login, or while the number fails the
    // pattern (11 digits, a leading 1, then 3–9).
    val canSend = countdown == 0 && !sending && !busy && phoneValid

    // 发送验证码：phone 先 .trim()
    fun doSendCode() {
        // Repeats the check the clickable already applies, covering a tap delivered before
        // recomposition disables the button.
        if (!canSend) return
        // sending is set before the coroutine starts so the button disables at once, and the
        // previous error and tip are cleared so only this attempt's result shows.
        sending = true; error = ""; tip = ""
        scope.launch {
            try {
                tip = Kefu.sendCode(phone.trim())
                // The countdown starts only after sendCode returns; if it throws, countdown stays
                // 0 and the user can retry immediately.
                countdown = 60
            } catch (e: Exception) {
                // Shows the exception's own message, or a fixed text when it has none; finally
                // resets sending on both paths.
                error = e.message ?: "验证码发送失败"
            } finally { sending = false }
        }
    }

    // 登录：phone、code 先 .trim()
    fun doLogin() {
        // Guards against a second tap arriving before recomposition disables the login button.
        if (busy) return
        if (!phoneValid) { error = "请输入正确的 11 位手机号"; return }
        // Together with the field's 6-character cap, this accepts codes of 4 to 6 digits.
        if (code.trim().length < 4) { error = "请输入短信验证码"; return }
        // The tip is not cleared here, so a send-code message stays visible while logging in.
        busy = true; error = ""
        scope.launch {
            try {
                // The return value is not used here. Only a thrown exception changes what this
                // screen shows, and busy is reset in finally either way.
                Kefu.login(phone.trim(), code.trim())
            } catch (e: Exception) {
                error = e.message ?: "登录失败"
            } finally { busy = false }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF0F3A2A), ink)))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(82.dp).clip(CircleShape).background(green),
            contentAlignment = Alignment.Center,
        ) {
            Text("客服", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        Text("8754 客服工作台", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("客户消息 · 会话管理 · 实时提醒", color = Color(0xB3FFFFFF), fontSize = 12.5.sp)

        Spacer(Modifier.height(30.dp))

        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 手机号
            Text("手机号", color = muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier.fillMaxWidth()
                    .heightIn(min = 46.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF4F8F6))
                    .padding(13.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The hint is drawn first inside the Box, so the text field stacks on top of it;
                // the hint disappears as soon as phone holds any digit.
                if (phone.isEmpty()) Text("请输入客服账号绑定的手机号", color = muted2, fontSize = 14.sp)
                BasicTextField(
                    value = phone, onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
                    modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = textMain, fontSize = 14.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                    singleLine = true,
                )
            }

            Spacer(Modifier.height(14.dp))
            // 验证码 + 获取按钮
            Text("短信验证码", color = muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.weight(1f)
                        .heightIn(min = 46.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFF4F8F6))
                        .padding(13.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (code.isEmpty()) Text("6 位验证码", color = muted2, fontSize = 14.sp)
                    BasicTextField(
                        value = code, onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
                        modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = textMain, fontSize = 14.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        singleLine = true,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Tapping is disabled whenever canSend is false, and the background and text
                // colour switch on the same flag so the button looks inactive.
                Box(
                    Modifier
                        .heightIn(min = 46.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (canSend) Color(0xFFE8F7F0) else Color(0xFFF1F3F2))
                        .clickable(enabled = canSend) { doSendCode() }
                        .padding(horizontal = 12.dp, vertical = 13.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Sending takes priority over countdown. During the request the label reads
                    // "发送中…", then after success "60s", "59s" and so on, until "获取验证码" returns at
                    // 0.
                    Text(
                        if (sending) "发送中…" else if (countdown > 0) "${countdown}s" else "获取验证码",
                        color = if (canSend) green else Color(0xFF9AA7A1),
                        fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Rendered only when non-empty, so the spacer appears only together with its message.
            if (tip.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(tip, color = green, fontSize = 12.sp)
            }
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = red, fontSize = 12.sp)
            }

            Spacer(Modifier.height(16.dp))
            // Unlike the code button, this one stays enabled when the phone or code is invalid;
            // doLogin then reports the problem through error instead.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (busy) Color(0xFF9FD9BD) else green)
                    .clickable(enabled = !busy) { doLogin() }
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows busy, matching the lighter background used while the call
                // runs.
                Text(
                    if (busy) "登录中…" else "登录工作台",
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(Modifier.height(18.dp))
        Text(
            "登录后 App 会常驻在线：客户发来新消息会响铃/震动提醒，\n离开 App 也能收到。",
            color = Color(0x99FFFFFF), fontSize = 11.5.sp, textAlign = TextAlign.Center, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text("账号由后台「客服账号」开通 · 登录有效期 30 天", color = Color(0x66FFFFFF), fontSize = 11.sp)
    }
}
