/*
 * Checks SessionExpiryRule.classify. A 401 asks for re-login when a user token is held, clears an
 * anonymous-only token, and needs login when neither is held; a 403 gives NONE.
 */
package com.garmevik.bruxism.api

import com.garmevik.bruxism.api.SessionExpiryRule.Action
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionExpiryRuleTest {
    @Test
    fun threeOutcomesOf401() {
        assertEquals(Action.RELOGIN, SessionExpiryRule.classify(401, hasUserToken = true, hasAnonToken = true))
        assertEquals(Action.CLEAR_ANON, SessionExpiryRule.classify(401, hasUserToken = false, hasAnonToken = true))
        assertEquals(Action.NEED_LOGIN, SessionExpiryRule.classify(401, hasUserToken = false, hasAnonToken = false))
        assertEquals(Action.NONE, SessionExpiryRule.classify(403, hasUserToken = true, hasAnonToken = true))
    }
}
