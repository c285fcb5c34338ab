/*
 * Jumps the pager straight to the given page index with no animation.
 */
package com.jalrimex.digidrama.ui.drama

import androidx.compose.foundation.pager.PagerState

internal suspend fun dramaPlayerScrollToPage(pagerState: PagerState, idx: Int) {
    pagerState.scrollToPage(idx)
}
