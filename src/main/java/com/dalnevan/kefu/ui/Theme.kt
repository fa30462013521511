/*
 * Defines the app's light palette, maps selected colors into a Material 3 color scheme and type
 * scale, and provides KefuTheme, which installs both so composables inside it read them through
 * MaterialTheme; the public colors can also be used directly.
 */
package com.dalnevan.kefu.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// 亮色主题：白色卡片 + 浅灰背景 + 绿色点缀。
val ink = Color(0xFF0B2B20)
/**
 * green is the primary color; greenDark and greenLight pair with it as the container text and
 * container background in the scheme below.
 */
val green = Color(0xFF00B578)
val greenDark = Color(0xFF007A43)
val greenLight = Color(0xFFE9F9F0)     // 绿色浅底
val textMain = Color(0xFF16241D)       // 正文
val muted = Color(0xFF8A9A93)
val muted2 = Color(0xFFA3B0A9)
val Line = Color(0xFFEDF3EF)
val bg = Color(0xFFF2F5F3)             // 浅灰背景
val CardBg = Color(0xFFFFFFFF)
val red = Color(0xFFE5484D)
private val SurfaceVariant = Color(0xFFF3F7F5)

/**
 * Roles not passed here keep the lightColorScheme defaults, so a new role must be added here to
 * follow this palette.
 */
private val Colors: ColorScheme = lightColorScheme(
    primary = green,
    onPrimary = Color.White,
    primaryContainer = greenLight,
    onPrimaryContainer = greenDark,
    background = bg,
    onBackground = textMain,
    surface = CardBg,
    onSurface = textMain,
    surfaceVariant = SurfaceVariant,
    onSurfaceVariant = muted,
    error = red,
    outline = Line,
)

/**
 * Each style carries its own color, so text using a style gets that color without a color
 * argument; unlisted styles keep the Material defaults.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp, color = textMain),
    titleMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, color = textMain),
    titleSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = textMain),
    bodyLarge = TextStyle(fontSize = 14.sp, color = textMain),
    bodyMedium = TextStyle(fontSize = 13.sp, color = textMain),
    bodySmall = TextStyle(fontSize = 11.sp, color = muted),
    labelSmall = TextStyle(fontSize = 9.5.sp, color = muted2),
)

/**
 * Composables outside this wrapper see the default Material theme instead of these colors and
 * styles.
 */
@Composable
fun KefuTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, typography = AppTypography, content = content)
}
