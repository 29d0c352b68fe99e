/*
 * Reusable Compose widgets: tap surfaces that shrink while pressed, labels and cards, a button
 * driven by phase, a progress ring, animated check rows, a snapping wheel picker and a pill tab
 * bar. rememberHaptics supplies one Haptics per view. animatedPressScale turns an interaction
 * source's pressed state into a spring-animated scale, which Tappable and FeedbackButton apply
 * through graphicsLayer with the ripple turned off. DrawnCheck is used by both FeedbackButton's
 * Done state and CheckMark, and CheckRow builds on CheckMark; CheckRow and PillTabBar wrap their
 * content in Tappable when it can be clicked. Colours and text styles come from Palette and Type,
 * and all animation state lives inside each composable rather than being shared.
 */
package io.connect.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Haptics bound to the current view; recreated when the view changes.
 */
@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    // Keyed on the view, so a new Haptics is built only when LocalView supplies a different view;
    // recompositions on the same view reuse the one instance.
    return remember(view) { Haptics(view) }
}

/**
 * Returns the current frame of a spring that runs toward pressed while the source reports a press
 * and back to 1 on release. For example, with 0.97 the scale settles at 0.97 while held. The
 * medium-bouncy damping is underdamped, so the value briefly swings past its target before it
 * settles.
 */
@Composable
private fun animatedPressScale(source: MutableInteractionSource, pressed: Float): Float {
    val isPressed by source.collectIsPressedAsState()
    return animateFloatAsState(
        targetValue = if (isPressed) pressed else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "press",
    ).value
}

/**
 * Clickable surface that scales down while pressed, without a ripple, and ticks a haptic on click.
 */
@Composable
fun Tappable(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pressed: Float = 0.97f,
    content: @Composable () -> Unit,
) {
    // The same source goes to both animatedPressScale and clickable, so the press events that
    // clickable emits are what drive the scale; with two separate sources the shrink would never
    // happen.
    val source = remember { MutableInteractionSource() }
    val haptics = rememberHaptics()
    val scale = animatedPressScale(source, pressed)
    // Scaling in graphicsLayer changes only how the box is drawn, not its measured size, so
    // neighbouring layout does not move while it is pressed. When enabled is false, clickable
    // ignores taps and reports no press, so the box neither scales nor ticks.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clickable(interactionSource = source, indication = null, enabled = enabled) {
                // The haptic runs before the caller's onClick, so feedback is given even if
                // onClick is slow or throws.
                haptics.press()
                onClick()
            },
    ) { content() }
}

/* --------------------------- primitives --------------------------- */

@Composable
fun MonoLabel(text: String, color: Color = Palette.LilacInk, modifier: Modifier = Modifier) {
    // Upper-cases the text with the default locale before rendering, so callers pass text in any
    // case.
    Text(text.uppercase(), style = Type.Mono, color = color, modifier = modifier)
}

@Composable
fun LilacCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clipping comes before background so the fill follows the 30dp rounded corners; padding comes
    // after background, so the lilac reaches the edges and only the content is inset.
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(30.dp))
            .background(Palette.Lilac)
            .padding(horizontal = 24.dp, vertical = 26.dp),
    ) { content() }
}

@Composable
fun PageHeader(title: String, label: String) {
    // The title takes all leftover width through weight(1f) and wraps inside it, while the label
    // keeps its natural width at the end. Both align to the bottom, and the label's 9dp bottom
    // padding lifts it above that shared edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 28.dp, bottom = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(title, style = Type.Display, color = Palette.Ink, modifier = Modifier.weight(1f))
        Text(label, style = Type.Mono, color = Palette.InkSoft, modifier = Modifier.padding(start = 12.dp, bottom = 9.dp))
    }
}

/* ------------------------- FeedbackButton ------------------------- */

/**
 * Action button driven by [ButtonPhase]:
 *  - Idle: full-width pill with the label.
 *  - Busy: collapses to a circle.
 *  - Done: fills with the check colour and confirms with a haptic.
 * Taps are only accepted while Idle and enabled; a disabled button is muted.
 */
@Composable
fun FeedbackButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    phase: ButtonPhase = ButtonPhase.Idle,
    dark: Boolean = true,
    enabled: Boolean = true,
) {
    val haptics = rememberHaptics()
    // Keyed on phase, so the effect restarts only when phase changes. confirm therefore fires once
    // each time the button enters Done, including a return to Done after another phase, and not on
    // ordinary recompositions.
    LaunchedEffect(phase) { if (phase == ButtonPhase.Done) haptics.confirm() }

    val source = remember { MutableInteractionSource() }
    val scale = animatedPressScale(source, 0.95f)

    // The height is also the width Busy collapses to, and height / 2 is the corner radius. A 60dp
    // square with 30dp corners is a circle, and any wider box becomes a pill.
    val height = 60.dp
    // Conditions are checked in order, so Done wins over disabled: a disabled button that reaches
    // Done still turns the check colour. A light, enabled button has a transparent fill and relies
    // on the border added below.
    val bg by animateColorAsState(
        when {
            phase == ButtonPhase.Done -> Palette.Check
            !enabled -> Palette.Hairline
            dark -> Palette.Ink
            else -> Color.Transparent
        },
        tween(220),
        label = "bg",
    )
    // enabled is ignored here; the muted look of a disabled Idle label comes from the InkFaint
    // override where the text is drawn.
    val fg = when {
        phase == ButtonPhase.Done -> Color.White
        dark -> Color.White
        else -> Palette.Ink
    }

    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // maxWidth is the width the parent allows. Idle and Done spring to it, and Busy springs
        // down to 60dp. For example, with a 320dp parent the width shrinks from 320 to 60 and the
        // button becomes a circle.
        val targetWidth = if (phase == ButtonPhase.Busy) height else maxWidth
        val width by animateDpAsState(
            targetValue = targetWidth,
            animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
            label = "width",
        )

        // Scale is applied first, so the clip, fill, border and touch target all shrink together.
        // The outline appears only for a light button in Idle, and clicks are accepted only while
        // it is enabled and Idle.
        Box(
            Modifier
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .width(width)
                .height(height)
                .clip(RoundedCornerShape(height / 2))
                .background(bg)
                .then(
                    if (!dark && phase == ButtonPhase.Idle)
                        Modifier.border(1.5.dp, Palette.Ink, RoundedCornerShape(height / 2))
                    else Modifier
                )
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = enabled && phase == ButtonPhase.Idle, // busy/done swallow taps
                ) {
                    haptics.press()
                    onClick()
                },
            contentAlignment = Alignment.Center,
        ) {
            // On a phase change, the incoming content fades in over 140ms while scaling up from
            // 0.8, and the outgoing content fades out over 100ms; both are shown at once during
            // the swap.
            AnimatedContent(
                targetState = phase,
                transitionSpec = { (fadeIn(tween(140)) + scaleIn(initialScale = 0.8f)).togetherWith(fadeOut(tween(100))) },
                label = "content",
            ) { current ->
                // The fixed square holds the spinner and the check; the label takes the button's width.
                Box(if (current == ButtonPhase.Idle) Modifier else Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                    when (current) {
                        // A disabled button shows its label in InkFaint instead of fg; the fill is
                        // already Hairline from the colour chosen above.
                        ButtonPhase.Idle -> Text(text, style = Type.Button.copy(color = if (enabled) fg else Palette.InkFaint))
                        ButtonPhase.Busy -> CircularProgressIndicator(strokeWidth = 3.dp, color = fg, modifier = Modifier.size(24.dp))
                        ButtonPhase.Done ->
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                                DrawnCheck(1f, Color.White, size = 24.dp, stroke = 2.5.dp)
                            }
                    }
                }
            }
        }
    }
}

/** A check glyph that draws itself on. */
@Composable
fun DrawnCheck(
    progressTarget: Float,
    color: Color,
    size: Dp = 22.dp,
    stroke: Dp = 2.5.dp,
) {
    // animateFloatAsState starts at the first target it is given, so the stroke animates over
    // 280ms only when progressTarget changes after the first composition.
    val p by animateFloatAsState(progressTarget, tween(280), label = "check")
    Canvas(Modifier.size(size)) {
        // The vertices are fractions of the canvas. On a 100px canvas they are (14, 54), (40, 78)
        // and (88, 24): a short leg of about 35px and a long leg of about 72px.
        val w = this.size.width
        val h = this.size.height
        // Normalized check: short leg down, long leg up.
        val path = Path().apply {
            moveTo(w * 0.14f, h * 0.54f)
            lineTo(w * 0.40f, h * 0.78f)
            lineTo(w * 0.88f, h * 0.24f)
        }
        // forceClosed is false, so the measured length covers only the two legs and excludes a
        // closing edge back to the start.
        val measure = PathMeasure().apply { setPath(path, false) }
        val drawn = Path()
        // Extracts the first p of the total length, starting with a moveTo. On the 100px example,
        // p = 0.5 keeps about 54px, so the whole short leg and about 18px of the long leg are
        // drawn. At p = 0 the segment is empty and nothing is drawn.
        measure.getSegment(0f, measure.length * p, drawn, true)
        drawPath(drawn, color, style = Stroke(stroke.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/* -------------------------- ProgressRing -------------------------- */

/** Soft circular progress. */
@Composable
fun ProgressRing(
    progress: Float,
    modifier: Modifier = Modifier,
    size: Dp = 132.dp,
    stroke: Dp = 14.dp,
    track: Color = Palette.LilacDeep.copy(alpha = 0.55f),
    color: Color = Palette.Ink,
) {
    // Clamping the target keeps out-of-range input, such as 1.3 or -0.2, at the full or empty
    // ring.
    val animated by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = spring(dampingRatio = 0.8f, stiffness = Spring.StiffnessLow),
        label = "ring",
    )
    Canvas(modifier.size(size)) {
        // The spring can overshoot, so clamp again before drawing.
        val p = animated.coerceIn(0f, 1f)
        val strokePx = stroke.toPx()
        // A stroke is centred on its path, so the arc is inset by half the stroke and its box is
        // shrunk by the full stroke to keep the ring inside the canvas. With the defaults, the arc
        // box is 118dp square, placed 7dp in from each edge.
        val inset = strokePx / 2
        val arcSize = Size(this.size.width - strokePx, this.size.height - strokePx)
        // The track is a full circle. The progress arc starts at -90°, the top, and sweeps
        // clockwise by 360 × p; for example, p = 0.25 ends at three o'clock.
        drawArc(
            color = track, startAngle = 0f, sweepAngle = 360f, useCenter = false,
            topLeft = Offset(inset, inset), size = arcSize,
            style = Stroke(strokePx),
        )
        // When progress is exactly zero, the rounded arc is skipped and only the track and dot
        // show.
        if (p > 0f) {
            drawArc(
                color = color, startAngle = -90f, sweepAngle = 360f * p, useCenter = false,
                topLeft = Offset(inset, inset), size = arcSize,
                style = Stroke(strokePx, cap = StrokeCap.Round),
            )
        }
        // Centre dot that brightens as progress grows.
        drawCircle(color = color.copy(alpha = 0.35f + 0.65f * p), radius = 3.dp.toPx())
    }
}

/* -------------------------- tri-state row ------------------------- */

/**
 * Round check mark: the ring fades out while a check draws itself in.
 */
@Composable
fun CheckMark(checked: Boolean, modifier: Modifier = Modifier) {
    // The ring fades from 1 to 0 over 180ms when checked, and its scale of 0.7 + 0.3 × alpha
    // shrinks it to 0.7 as it vanishes.
    val ringAlpha by animateFloatAsState(if (checked) 0f else 1f, tween(180), label = "ring")
    // The damping of 0.35 makes the check's scale overshoot 1 before settling, which gives the
    // pop; unchecked, it springs back to 0.6.
    val fillScale by animateFloatAsState(
        targetValue = if (checked) 1f else 0.6f,
        animationSpec = spring(dampingRatio = 0.35f, stiffness = Spring.StiffnessMedium),
        label = "pop",
    )

    Box(modifier.size(28.dp), contentAlignment = Alignment.Center) {
        // Ring
        Box(
            Modifier
                .size(24.dp)
                .graphicsLayer { alpha = ringAlpha; scaleX = 0.7f + 0.3f * ringAlpha; scaleY = 0.7f + 0.3f * ringAlpha }
                .border(2.dp, Palette.Ink, CircleShape)
        )
        // Drawn check
        Box(
            Modifier.graphicsLayer { scaleX = fillScale; scaleY = fillScale },
            contentAlignment = Alignment.TopStart,
        ) {
            // Unchecking sets the target to 0, so the check is erased along its length over 280ms
            // while the ring fades back in.
            DrawnCheck(if (checked) 1f else 0f, color = Palette.Check, size = 24.dp)
        }
    }
}

@Composable
fun CheckRow(
    title: String,
    trailing: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    strike: Boolean = true,
    faintUntilChecked: Boolean = false,
    subtitle: String? = null,
    trailingColor: Color = Palette.InkSoft,
    onClick: (() -> Unit)? = null,
) {
    // Rules are checked in order: faint while unchecked when faintUntilChecked is set, soft once
    // checked when strike is set, and Ink otherwise. For example, checked with strike false gives
    // Ink.
    val textColor by animateColorAsState(
        when {
            !checked && faintUntilChecked -> Palette.InkFaint
            checked && strike -> Palette.InkSoft
            else -> Palette.Ink
        },
        tween(220),
        label = "rowText",
    )

    // The layout is built once as a lambda, so the clickable and static branches render the same
    // row and only the wrapper differs.
    val content: @Composable () -> Unit = {
        Column {
            Row(Modifier.fillMaxWidth().padding(vertical = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                CheckMark(checked)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    // Strike-through appears only when checked and strike is set. Bold appears
                    // only when checked, strike is off and faintUntilChecked is off; every other
                    // case keeps the body weight.
                    Text(
                        title,
                        style = Type.Body.copy(
                            textDecoration = if (checked && strike) TextDecoration.LineThrough else null,
                            fontWeight = if (checked && !strike && !faintUntilChecked) FontWeight.Bold else Type.Body.fontWeight,
                        ),
                        color = textColor,
                    )
                    subtitle?.let { Text(it, style = Type.Small, color = Palette.InkSoft) }
                }
                Text(trailing, style = Type.Mono, color = trailingColor)
            }
            // The 1dp divider sits inside content, so it shrinks together with the row when a
            // clickable row is pressed.
            Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.Hairline))
        }
    }

    // With onClick set, the row shrinks to 0.98 while pressed and ticks a haptic; without it, the
    // row is a plain Box with no touch handling.
    if (onClick != null) Tappable(onClick = onClick, pressed = 0.98f, modifier = modifier) { content() }
    else Box(modifier) { content() }
}

/* ---------------------------- WheelPicker ---------------------------- */

/**
 * A vertical reel of text items that snaps to the centre band. The item that settles in
 * the band is reported through [onSelected], with a haptic detent.
 */
@Composable
fun WheelPicker(
    items: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    itemHeight: Dp = 56.dp,
    visibleCount: Int = 5,
    textStyle: TextStyle = Type.Title,
) {
    // selectedIndex sets only the initial scroll position, so later changes to it do not move the
    // reel. The upper bound is lifted to at least 0 because coerceIn throws when max is below min;
    // an empty list would otherwise give a range of 0..-1.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    val snapper = rememberSnapFlingBehavior(lazyListState = listState)
    val haptics = rememberHaptics()
    // Scroll offsets are reported in pixels, so the row height is converted once here for the
    // comparisons below.
    val itemPx = with(LocalDensity.current) { itemHeight.toPx() }

    // Pad so the first/last item can still reach the centre highlight band.
    val padding = itemHeight * (visibleCount / 2)

    // The index of the row nearest the vertical centre band.
    val centerIndex by remember {
        // Rounds to the nearest row. For example, with itemPx 154, first 3 and offset 80 (more
        // than 77), the centre row is 4; with offset 70 it stays 3. The result is clamped to valid
        // indices, so an empty list yields 0.
        derivedStateOf {
            val offset = listState.firstVisibleItemScrollOffset
            val first = listState.firstVisibleItemIndex
            (first + if (offset > itemPx / 2f) 1 else 0).coerceIn(0, (items.size - 1).coerceAtLeast(0))
        }
    }

    LaunchedEffect(listState) {
        // The flow's first value is the starting index. Skipping it means onSelected and the
        // haptic fire only on changes after launch, not for the initial position.
        var primed = true
        // distinctUntilChanged gives one detent per row crossing. Because centerIndex changes
        // during a drag or fling, onSelected can receive the intermediate rows a fling passes, not
        // only the row it stops on.
        snapshotFlow { centerIndex }.distinctUntilChanged().collect { index ->
            if (primed) { primed = false; return@collect } // don't fire on first composition
            haptics.tick()
            onSelected(index)
        }
    }

    // The reel is visibleCount rows tall (280dp with the defaults). The band is declared before
    // the list, so it is drawn behind the text.
    Box(modifier.height(itemHeight * visibleCount), contentAlignment = Alignment.Center) {
        // Centre highlight band — the "this is the value" capsule.
        Box(
            Modifier
                .fillMaxWidth()
                .height(itemHeight)
                .clip(RoundedCornerShape(18.dp))
                .background(Palette.Ink.copy(alpha = 0.06f)),
        )

        LazyColumn(
            state = listState,
            flingBehavior = snapper,
            horizontalAlignment = Alignment.CenterHorizontally,
            contentPadding = PaddingValues(vertical = padding),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Rows are exactly itemHeight tall, which the index rounding in centerIndex and the
            // alpha distance in WheelPickerLayer both assume.
            itemsIndexed(items) { i, _ ->
                WheelPickerItem(items, i, itemHeight, listState, itemPx, textStyle)
            }
        }
    }
}

/* ----------------------------- tab bar ----------------------------- */

@Composable
fun PillTabBar(
    icons: List<ImageVector>,
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = rememberHaptics()
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(68.dp)
            .clip(RoundedCornerShape(34.dp))
            .background(Palette.Ink)
            .padding(6.dp),
    ) {
        // maxWidth is measured inside the 6dp padding. Equal shares line up with the weight(1f)
        // tabs in the Row. For example, 348dp across 4 icons gives 87dp tabs, and selecting index
        // 2 springs the indicator to 174dp.
        val tabWidth = maxWidth / icons.size
        val indicatorX by animateDpAsState(
            targetValue = tabWidth * selected,
            animationSpec = spring(dampingRatio = 0.72f, stiffness = 400f),
            label = "indicator",
        )

        // The white indicator is declared before the Row, so it is drawn behind the icons; the
        // selected tab's Ink tint shows against it.
        Box(
            Modifier
                .offset(x = indicatorX)
                .width(tabWidth)
                .fillMaxHeight()
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
        )

        Row(Modifier.fillMaxSize()) {
            // labels is indexed with each icon's position, so it needs at least as many entries as
            // icons.
            icons.forEachIndexed { i, icon ->
                val iconTint by animateColorAsState(
                    if (i == selected) Palette.Ink else Color.White.copy(alpha = 0.85f),
                    tween(200),
                    label = "tint",
                )
                // onSelect is called even when the current tab is tapped again, but the detent
                // haptic fires only when the selection changes.
                Tappable(
                    onClick = {
                        if (i != selected) haptics.tick()
                        onSelect(i)
                    },
                    pressed = 0.9f,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                ) {
                    Column(
                        Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(icon, contentDescription = labels[i], tint = iconTint, modifier = Modifier.size(19.dp))
                        Spacer(Modifier.height(3.dp))
                        Text(labels[i].uppercase(), style = Type.Mono, color = iconTint)
                    }
                }
            }
        }
    }
}
