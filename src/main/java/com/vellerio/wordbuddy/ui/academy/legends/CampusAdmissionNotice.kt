/*
 * Shows a full-screen admission certificate with fireworks, two cropped celebrant portraits, a
 * title, the letter and a continue button. CampusAdmissionNotice picks a palette from the
 * destination, loads the nickname and fixes an issue timestamp once, then lays everything out
 * inside CampusFrame with sizes scaled from the frame width. AdmissionLetter stacks the paper
 * layers, avatar, text and date. AdmissionSeal paints a round stamp on the native canvas with
 * fanned text, the timestamp along an arc and a tinted logo crop. The printed date and the seal
 * both come from one stamp string, so they match.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.ui.academy.AcademyPlayerAvatar
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Palettes per destination; the letter reads them as ink for headings, accent for rules and
 * borders, and tint for the avatar disc.
 */
private val juniorAdmission = AdmissionPalette(Color(0xFF1C503E), Color(0xFF4E9573), Color(0xFFD8EDDB))
private val seniorAdmission = AdmissionPalette(Color(0xFF234C78), Color(0xFF4A7EBD), Color(0xFFD8E8F5))
private val universityAdmission = AdmissionPalette(Color(0xFF593462), Color(0xFF9466A2), Color(0xFFEAD9F1))
private val admissionCream = Color(0xFFFFF5DC)
private val admissionGold = Color(0xFFECC176)
private val admissionPaperInk = Color(0xFF4B3330)
private val admissionSeal = Color(0xFFAA383E)
/**
 * Human-readable date printed on the letter, produced by reparsing the compact stamp below.
 */
private val admissionDateFormat = DateTimeFormatter.ofPattern("uuuu年M月d日", Locale.SIMPLIFIED_CHINESE)
/**
 * Compact 14-digit stamp. It is kept as a plain string so rememberSaveable can store it, and it
 * parses back losslessly because it holds every field down to seconds.
 */
private val admissionStampFormat = DateTimeFormatter.ofPattern("uuuuMMddHHmmss", Locale.ROOT)

@Composable
fun CampusAdmissionNotice(
    art: CampusArt,
    destination: String,
    points: Int,
    onExit: () -> Unit,
    onContinue: () -> Unit,
) {
    val context = LocalContext.current
    // Loaded once per context; the fallback name covers both a missing session and a missing
    // nickname, since the elvis operator catches either null.
    val player = remember(context) { SessionStore(context).load()?.displayNickname ?: "词搭子" }
    // Saved across recreation, so the issue time stays at the first showing instead of moving on
    // rotation.
    val stamp = rememberSaveable { LocalDateTime.now().format(admissionStampFormat) }
    // Only the two exact strings switch palette; any other destination, including an unknown one,
    // gets the junior palette.
    val accent = when (destination) {
        "高中" -> seniorAdmission
        "大学" -> universityAdmission
        else -> juniorAdmission
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn before the inset-padded box, so the backdrop also fills the cutout area.
        CelebrationBackdrop()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.displayCutout),
            contentAlignment = Alignment.TopStart,
        ) {
            CampusFrame { width ->
                val screen = this
                val centeredX = width / 2F
                // Fireworks span width minus 18 units of margin at a 750-unit design width: width
                // 768 gives (768 − 18) / 750 = 1.0. The cap at 1.03 stops growth above a width of
                // 790.5.
                val calculatedScale = (width - 18F) / 750F
                val scale = calculatedScale.coerceAtMost(1.03F)
                CampusFireworks(screen.bounds(centeredX, 198F, 750F * scale, 365F * scale))
                // The letter takes 72% of the width against a 432-unit design. Width 600 gives 600
                // × 0.72 / 432 = 1.0, and the cap keeps it from growing beyond 432 wide.
                val letterScale = (width * 0.72F / 432F).coerceAtMost(1F)
                // Gets the scaled letter width so the portraits fill only the space left beside
                // the letter.
                AdmissionCelebrants(screen, art, width, 432F * letterScale)
                ResultLabel(
                    "祝贺升入$destination",
                    screen.bounds(centeredX, 41F, width * 0.65F, 43F),
                    screen.sp(29F),
                    admissionCream,
                )
                AdmissionLetter(
                    screen,
                    destination,
                    player,
                    points,
                    stamp,
                    accent,
                    letterScale,
                    screen.bounds(centeredX, 194F, 432F * letterScale, 248F * letterScale),
                )
                Button(
                    onClick = onContinue,
                    modifier = screen.bounds(centeredX, 348F, 164F, 46F)
                        .border(screen.dp(1.5F), admissionGold, CircleShape),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF751E34),
                        contentColor = admissionCream,
                    ),
                ) {
                    Text("前往$destination", fontSize = screen.sp(17F), fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
        // Sits in the outer box after the content, so it draws on top and ignores the cutout
        // padding.
        CampusMenu(Modifier.align(Alignment.TopEnd), onExit)
    }
}

@Composable
private fun AdmissionCelebrants(screen: NewsFrame, art: CampusArt, width: Float, letterWidth: Float) {
    // Each side gets half the leftover width: 600 wide with a 432 letter leaves 84, so portraits
    // are 84 × 0.88 = 73.92, capped at 160.
    val textFreeSideSpace = (width - letterWidth) / 2F
    val size = (textFreeSideSpace * 0.88F).coerceAtMost(160F)
    // Both painters crop one shared image and are rebuilt only when art changes. Each crop takes
    // the outer 31% of the width and the bottom 54% of the height: a 1000×800 image gives 310×432
    // crops at x = 0 and x = 690, y = 368.
    val portraits = remember(art) {
        val sides = art.image("summary_sides")
        val cropLeft = (sides.width * 0.31F).toInt()
        val cropTop = (sides.height * 0.46F).toInt()
        val cropSize = IntSize(cropLeft, sides.height - cropTop)
        listOf(0, sides.width - cropLeft).map {
            BitmapPainter(sides, IntOffset(it, cropTop), srcSize = cropSize)
        }
    }
    // The left portrait centres at the middle of the left gap, and the right one mirrors it from
    // the right edge.
    val sideCenter = textFreeSideSpace / 2F
    Image(portraits[0], null, screen.bounds(sideCenter, 258F, size, size), contentScale = ContentScale.Fit)
    Image(portraits[1], null, screen.bounds(width - sideCenter, 258F, size, size), contentScale = ContentScale.Fit)
}

@Composable
private fun AdmissionLetter(
    screen: NewsFrame,
    destination: String,
    player: String,
    points: Int,
    stamp: String,
    accent: AdmissionPalette,
    scale: Float,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(screen.dp(13F * scale))
    // Reparses the saved stamp rather than reading the clock, so the letter date matches the
    // seal's date text.
    val date = remember(stamp) {
        LocalDateTime.parse(stamp, admissionStampFormat).format(admissionDateFormat)
    }
    val congratulation = buildAnnotatedString {
        append("恭喜你以")
        withStyle(SpanStyle(color = accent.ink, fontWeight = FontWeight.Bold)) {
            append("${formatPoints(points.toLong())}分")
        }
        append("通过升学考试。")
    }
    // Children draw in order, so the dark backing box goes first and the clipped paper, frame and
    // text are layered over it.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        val seal = 85F * scale
        Box(
            screen
                .bounds(216F * scale, 129F * scale, 432F * scale, 248F * scale)
                .background(Color(0xFF54182C), shape),
        )
        Box(
            Modifier
                .fillMaxSize()
                .clip(shape)
                .background(Brush.verticalGradient(listOf(admissionCream, Color(0xFFFFE9BE))))
                .border(screen.dp(2.5F * scale), admissionGold, shape),
        )
        Box(screen.bounds(216F * scale, 124F * scale, 409F * scale, 225F * scale).border(screen.dp(1F * scale), accent.accent.copy(alpha = 0.65F), RoundedCornerShape(screen.dp(7F * scale))))
        Box(screen.bounds(216F * scale, 27F * scale, 106F * scale, 24F * scale).background(accent.ink, CircleShape)) {
            ResultLabel("校园传奇", Modifier.fillMaxSize(), screen.sp(12F * scale), admissionCream)
        }
        ResultLabel("${destination}录取通知书", screen.bounds(216F * scale, 61F * scale, 360F * scale, 43F * scale), screen.sp(30F * scale), accent.ink)
        // Divider with a diamond in the middle. With a height of 8, centerY is 4 and the stroke is
        // 4/3. Each line stops 8 from the centre, while the diamond reaches only 4 out, leaving a
        // 4-unit gap on each side.
        Canvas(screen.bounds(216F * scale, 87F * scale, 356F * scale, 8F * scale)) {
            val centerY = size.height / 2F
            val centerX = size.width / 2F
            val line = centerY / 3F
            drawLine(
                accent.accent.copy(alpha = 0.65F),
                Offset(0F, centerY),
                Offset(centerX - centerY * 2F, centerY),
                strokeWidth = line,
            )
            drawLine(
                accent.accent.copy(alpha = 0.65F),
                Offset(centerX + centerY * 2F, centerY),
                Offset(size.width, centerY),
                strokeWidth = line,
            )
            drawPath(
                Path().apply {
                    moveTo(centerX, 0F)
                    lineTo(centerX + centerY, centerY)
                    lineTo(centerX, size.height)
                    lineTo(centerX - centerY, centerY)
                    close()
                },
                accent.accent,
            )
        }
        Box(
            screen
                .bounds(82F * scale, 146F * scale, 84F * scale, 84F * scale)
                .background(accent.tint, CircleShape)
                .border(screen.dp(1.5F * scale), accent.accent, CircleShape)
                .padding(screen.dp(5F * scale)),
            contentAlignment = Alignment.Center,
        ) { AcademyPlayerAvatar(Modifier.fillMaxSize().clip(CircleShape)) }
        // weight with fill = false lets a long nickname shrink and ellipsize while the suffix Text
        // stays visible; without it the name could push the suffix out of the row.
        Row(
            screen.bounds(270F * scale, 112F * scale, 258F * scale, 28F * scale),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                player,
                Modifier.weight(1F, fill = false),
                color = accent.ink,
                fontSize = screen.sp(22F * scale),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "同学：",
                color = accent.ink,
                fontSize = screen.sp(22F * scale),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        Box(screen.bounds(270F * scale, 139F * scale, 258F * scale, 33F * scale), contentAlignment = Alignment.CenterStart) {
            Text(
                congratulation,
                color = admissionPaperInk,
                fontSize = screen.sp(16F * scale),
                lineHeight = screen.sp(17F * scale),
            )
        }
        Box(screen.bounds(228F * scale, 173F * scale, 174F * scale, 25F * scale), contentAlignment = Alignment.CenterStart) {
            Text(
                "现录取你为${destination}新生。",
                color = admissionPaperInk,
                fontSize = screen.sp(16F * scale),
            )
        }
        ResultLabel(date, screen.bounds(70F * scale, 215F * scale, 98F * scale, 26F * scale), screen.sp(11F * scale), admissionPaperInk)
        // Only the junior destination gets its own fixed seal name; every other destination is
        // appended to the shared prefix.
        AdmissionSeal(
            text = if (destination == "初中") "宇宙第一中学" else "宇宙第一$destination",
            dateText = stamp,
            modifier = screen.bounds(367F * scale, 193F * scale, seal, seal),
        )
    }
}

@Composable
private fun AdmissionSeal(text: String, dateText: String, modifier: Modifier) {
    val resources = LocalContext.current.resources
    // Decoded once per Resources and closed by use. checkNotNull throws IllegalStateException if
    // the resource cannot be decoded as a bitmap.
    val source = remember(resources) {
        resources.openRawResource(R.drawable.ic_wordbuddy_logo).use {
            checkNotNull(BitmapFactory.decodeStream(it)).asImageBitmap()
        }
    }
    // Paints the logo in the seal colour; its alpha comes from the inverted red channel.
    val symbolFilter = remember {
        // Offsets are scaled by 255 because the matrix works on 0–255 channel values. Alpha = 270
        // − 1.08 × red, clamped: red 0 gives fully opaque, and red 250 or above gives transparent,
        // so only dark logo pixels show.
        ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    0F, 0F, 0F, 0F, admissionSeal.red * 255F,
                    0F, 0F, 0F, 0F, admissionSeal.green * 255F,
                    0F, 0F, 0F, 0F, admissionSeal.blue * 255F,
                    -1.08F, 0F, 0F, 0F, 270F,
                ),
            ),
        )
    }
    // Created once and shared by both text passes; textSize is reassigned before each pass, so
    // that order must be kept.
    val textPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = admissionSeal.toArgb()
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
    }
    Canvas(
        modifier.semantics { contentDescription = "$text，签发时间 $dateText" },
    ) {
        val outerRadius = size.minDimension / 2F
        drawCircle(admissionSeal, radius = outerRadius * 0.96F, style = Stroke(outerRadius * 0.045F))
        drawCircle(admissionSeal, radius = outerRadius * 0.90F, style = Stroke(outerRadius * 0.012F))
        val canvas = drawContext.canvas.nativeCanvas
        // Baseline sits 0.55 radius above centre; each character is then rotated about the seal
        // centre so the text bends along the top.
        val centerY = center.y - outerRadius * 0.55F
        // Middle index, so rotations are symmetric. Six characters give 2.5 and angles of −75,
        // −45, −15, 15, 45 and 75 degrees.
        val centerIndex = (text.lastIndex / 2F)
        textPaint.textSize = outerRadius * 0.34F
        // Fans the seal name across the top, rotating each character around the centre.
        text.forEachIndexed { index, character ->
            val saved = canvas.save()
            canvas.rotate((index - centerIndex) * 30F, center.x, center.y)
            try {
                canvas.drawText(character.toString(), center.x, centerY, textPaint)
            } finally {
                canvas.restoreToCount(saved)
            }
        }
        val datePath = android.graphics.Path().apply {
            val radius = outerRadius * 0.79F
            // Android measures angles clockwise from the positive x-axis. Starting at 180 (left)
            // with a −180 sweep traces the lower half from left to right, so the date reads
            // upright along the bottom.
            addArc(
                center.x - radius,
                center.y - radius,
                center.x + radius,
                center.y + radius,
                180F,
                -180F,
            )
        }
        textPaint.textSize = outerRadius * 0.21F
        canvas.drawTextOnPath(dateText, datePath, 0F, 0F, textPaint)
        val iconCenter = center + Offset(0F, outerRadius * 0.04F)
        drawCircle(admissionSeal, radius = outerRadius * 0.43F, center = iconCenter, style = Stroke(outerRadius * 0.036F))
        // Kept at least one pixel so a very small seal still gets a non-empty destination size.
        val iconWidth = (outerRadius * 0.59F).toInt().coerceAtLeast(1)
        val iconHeight = (outerRadius * 0.40F).toInt().coerceAtLeast(1)
        // Stretches a fixed 82×56 pixel region of the logo into the inner ring. The destination
        // ratio of 0.59 / 0.40 ≈ 1.48 is close to 82 / 56 ≈ 1.46, so the crop is barely distorted.
        drawImage(
            image = source,
            srcOffset = IntOffset(145, 117),
            srcSize = IntSize(82, 56),
            dstOffset = IntOffset(
                (iconCenter.x - iconWidth / 2F).toInt(),
                (iconCenter.y - iconHeight / 2F).toInt(),
            ),
            dstSize = IntSize(iconWidth, iconHeight),
            colorFilter = symbolFilter,
        )
    }
}
