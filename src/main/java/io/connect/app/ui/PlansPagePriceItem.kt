/*
 * Renders the price of the plan at the shown page index as AnimatedContent content.
 */
package io.connect.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.connect.app.core.api.PlanOffer

class PlansPagePriceItem(private val plans: List<PlanOffer>) :
    @Composable AnimatedContentScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, page: Int) {
        // getOrNull turns an index past the list, such as 3 with three plans, into null instead of
        // throwing, so it shows a dash like a missing price.
        val plan = plans.getOrNull(page)
        Text(
            text = plan?.price?.let(::formatPrice) ?: "—",
            style = Type.number, color = Palette.ink,
        )
    }
}
