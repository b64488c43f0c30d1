package com.dordenia.pulse.overlay

/**
 * Routing for a quick-access dispatch, as a pure function of the action, the per-game scope
 * flag, the foreground package, and the currently bound package.
 *
 * [Route.LiveEdit] is reachable only when the foreground package equals `boundPackage`; any
 * other foreground package falls to [Route.Bind].
 */
object QuickAccessDispatch {

    enum class Route { NotPerApp, Global, NoTarget, LiveEdit, Bind }

    fun route(
        action: QuickAccessAction,
        perGameScope: Boolean,
        pkg: String?,
        boundPackage: String?,
    ): Route = when {
        !QuickAccessPerApp.isPerAppAction(action) -> Route.NotPerApp
        // Order matters: the global check runs before the package check, so a global route wins
        // even when no foreground package is known.
        QuickAccessScope.routesGlobal(action, perGameScope) -> Route.Global
        pkg == null -> Route.NoTarget
        // A null bound package never matches here, because null foreground was already handled.
        pkg == boundPackage -> Route.LiveEdit
        else -> Route.Bind
    }
}
