/*
 * Turns session-expiry notices into flags on the view model's state. Each handled notice reads the
 * current state and writes back a copy, changing only the two session flags. The most recent
 * EXPIRED or NEED_LOGIN notice therefore decides which flag is set.
 */
package com.garmevik.bruxism

import com.garmevik.bruxism.api.SessionExpiry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the view model only to reach its _state value.
 */
private class NoticeCollector(
    private val viewModel: BruxismViewModel
) : FlowCollector<SessionExpiry.Notice> {
    override suspend fun emit(value: SessionExpiry.Notice) {
        // Other notices leave state untouched.
        when (value) {
            SessionExpiry.Notice.EXPIRED -> {
                // sessionExpired and sessionNeedLogin are set opposite, so never both true afterwards.
                viewModel._state.value = viewModel._state.value.copy(
                    sessionExpired = true,
                    sessionNeedLogin = false,
                )
            }
            // Mirrors EXPIRED: a login request clears any earlier expired flag.
            SessionExpiry.Notice.NEED_LOGIN -> {
                viewModel._state.value = viewModel._state.value.copy(
                    sessionExpired = false,
                    sessionNeedLogin = true,
                )
            }
            else -> Unit
        }
    }
}
